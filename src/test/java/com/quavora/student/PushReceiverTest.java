package com.quavora.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

public class PushReceiverTest extends AppTestBase {
	/** A pushtype 0 message with one entry, its alert settings in configuation.noti. */
	static String message(String srcid, String version, String detail, int style, int ring, int quake) {
		return "{pushtype:0,version:'" + version + "',msgs:[{srcid:'" + srcid + "',title:'通知',detail:'" + detail
				+ "'}],configuation:{noti:{style:" + style + ",ring:" + ring + ",quake:" + quake + "}}}";
	}

	/** Plays the ringtone's media, and forgets the last alert. */
	@Before
	public void quietStart() throws Exception {
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
		lastAlertAt(0);
	}

	private static void lastAlertAt(long time) throws Exception {
		Field lastsing = BaiduPushReceiver.class.getDeclaredField("lastsing");
		lastsing.setAccessible(true);
		lastsing.setLong(null, time);
	}

	private void push(String message) {
		broadcast(PushMessageReceiver.ACTION_MESSAGE, "message", message);
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
	}

	private SharedPreferences datas() {
		return MyService.getInstance().getDatasSharedPreferences();
	}

	private String startedActivity() {
		Intent started = shadowOf(app).getNextStartedActivity();
		return started == null ? null : started.getComponent().getClassName();
	}

	/** MainActivity with its page registered, paused so that no activity is on top. */
	private Page mainPageInBackground() throws Exception {
		ActivityController<MainActivity> main = startMain(launcher());
		Page page = call(main.get(), "regcallback");
		main.pause();
		shadowOf(app).clearNextStartedActivities();
		return page;
	}

	@Test
	public void bindStoresTheChannelAndTellsThePageOnce() throws Exception {
		MainActivity main = startMain(launcher()).get();
		Page page = call(main, "regcallback");
		PushManager.startWork(main, 0, Utils.getMetaValue(main, "api_key"));
		idle();
		String channel = datas().getString("userinfo.channelid", "");
		assertFalse(channel.isEmpty() || datas().getString("userinfo.userid", "").isEmpty());
		assertEquals(1, page.sent().size());
		assertTrue(page.sent().get(0).contains(channel));
		PushManager.startWork(main, 0, Utils.getMetaValue(main, "api_key"));
		idle();
		assertEquals(1, page.sent().size());
	}

	@Test
	public void failedBindRetriesByTheAlarmAndAfter30Seconds() throws Exception {
		MainActivity main = startMain(launcher()).get();
		PushManager.startWork(main, 0, "");
		idle();
		assertTrue(MyService.isBadiduBindErr);
		AlarmManager am = app.getSystemService(AlarmManager.class);
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		idle();
		assertFalse(MyService.isBadiduBindErr);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(datas().getString("userinfo.channelid", "").isEmpty());

		datas().edit().clear().commit();
		await(40, () -> !datas().getString("userinfo.channelid", "").isEmpty());
		await(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey().getName().startsWith("pool-")
				&& Arrays.stream(t.getValue()).anyMatch(frame -> frame.getClassName().endsWith("DelayedWorkQueue"))));
	}

	@Test
	public void messageIsNotifiedCountedSentAndOpensThePopupOnce() throws Exception {
		Page page = mainPageInBackground();
		push(message("s100", "1", "一二三四五六七八九十一二三四五六七八九十多出来的字", 0, 0, 0));
		Notification n = notification();
		assertEquals("通知", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("一二三四五六七八九十一二三四五六七八九十", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, n.number);
		assertEquals("s100", datas().getString("userinfo.lastsrcid", ""));
		assertEquals("newmsgcome", new JSONObject(page.sent().get(0)).getString("cmd"));
		assertEquals(PushPopActivity.class.getName(), startedActivity());

		push(message("s100", "1", "again", 0, 0, 0));
		assertEquals(1, page.sent().size());
		assertNull(startedActivity());
	}

	@Test
	public void srcidWindowKeepsTheLatest100AndLastSrcidGrowsByNumber() throws Exception {
		startService(new Intent(app, MyService.class));
		BaiduPushReceiver.notiMsgCome(app, message("9", "1", "d", 1, 0, 0));
		BaiduPushReceiver.notiMsgCome(app, message("10", "1", "d", 1, 0, 0));
		assertEquals("10", datas().getString("userinfo.lastsrcid", ""));
		for (int i = 0; i <= 100; i++)
			BaiduPushReceiver.notiMsgCome(app, message("w" + i, "1", "d", 1, 0, 0));
		int counted = notification().number;
		BaiduPushReceiver.notiMsgCome(app, message("w100", "1", "d", 1, 0, 0));
		assertEquals(counted, notification().number);
		BaiduPushReceiver.notiMsgCome(app, message("w0", "1", "d", 1, 0, 0));
		assertEquals(counted + 1, notification().number);
	}

	@Test
	public void groupMessagesKeepTheirCdridsAndAlertAsTheirNotifytype() throws Exception {
		Page page = mainPageInBackground();
		String[] channels = { "msg_silent", "msg_ring", "msg_silent_quake", "msg_ring_quake" };
		for (int type = 0; type < 4; type++) {
			push("{pushtype:1,notifytype:" + type + ",groupname:'三班',groupmsgs:[{srcid:'" + (700 + type)
					+ "',msgtype:" + (type == 0 ? 4 : 1) + "}]}");
			assertEquals(channels[type], notification().getChannelId());
		}
		assertEquals("三班有新消息", notification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(700, datas().getLong("userinfo.lastgroupcdrid", 0));
		assertEquals(703, datas().getLong("userinfo.lastlinkcdrid", 0));
		assertEquals("newgroupmsg", new JSONObject(page.sent().get(0)).getString("cmd"));
		push("{pushtype:1,notifytype:0,groupname:'三班',groupmsgs:[{srcid:'700',msgtype:4}]}");
		assertEquals(4, page.sent().size());
	}

	@Test
	public void whereTheMessageGoesDependsOnTopActivityAndStyle() throws Exception {
		ActivityController<MainActivity> main = startMain(launcher());
		shadowOf(app).clearNextStartedActivities();
		push(message("t1", "1", "on top", 0, 1, 1));
		assertNull(notification());
		assertNull(startedActivity());
		assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

		main.pause();
		push(message("t2", "1", "styled", 1, 0, 0));
		assertEquals("styled", notification().extras.getString(Notification.EXTRA_TEXT));
		assertNull(startedActivity());

		PushPopActivity pop = start(PushPopActivity.class, new Intent()).get();
		Page popup = call(pop, "regcallback");
		push(message("t3", "1", "to the popup", 0, 0, 0));
		assertTrue(popup.sent().get(popup.sent().size() - 1).contains("to the popup"));
	}

	@Test
	public void alertsAreSpacedByThreeSeconds() throws Exception {
		startMain(launcher());
		Vibrator vibrator = app.getSystemService(Vibrator.class);
		push(message("a1", "1", "d", 0, 0, 1));
		assertTrue(shadowOf(vibrator).isVibrating());
		vibrator.cancel();
		push(message("a2", "1", "d", 0, 0, 1));
		assertFalse(shadowOf(vibrator).isVibrating());
		lastAlertAt(System.currentTimeMillis() - 3000);
		push(message("a3", "1", "d", 0, 0, 1));
		assertTrue(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void notificationArrivedTellsThePageAndClickedOpensMain() throws Exception {
		Page page = mainPageInBackground();
		broadcast(PushMessageReceiver.ACTION_NOTIFICATION_ARRIVED, "custom_content", "{id:5}");
		assertEquals("{\"cmd\":\"newmsgcome\",\"data\":{\"id\":5}}", page.sent().get(0));
		broadcast(PushMessageReceiver.ACTION_NOTIFICATION_CLICK, "custom_content", "{}");
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), startedActivity());
	}

	@Test
	public void queuedMessagesAreMergedByVersionNewestFirst() throws Exception {
		startService(new Intent(app, MyService.class));
		BaiduPushReceiver.notiMsgCome(app, message("q1", "1", "m1", 1, 0, 0));
		BaiduPushReceiver.notiMsgCome(app, message("q2", "1", "m2", 1, 0, 0));
		BaiduPushReceiver.notiMsgCome(app, message("q3", "2", "m3", 1, 0, 0));
		Page popup = call(start(PushPopActivity.class, new Intent()).get(), "regcallback");
		assertEquals(2, popup.sent().size());
		JSONObject newest = new JSONObject(popup.sent().get(0));
		JSONObject merged = new JSONObject(popup.sent().get(1));
		assertEquals("2", newest.getString("version"));
		assertEquals(1, newest.getJSONArray("msgs").length());
		assertEquals("1", merged.getString("version"));
		assertEquals("m2", merged.getJSONArray("msgs").getJSONObject(0).getString("detail"));
		assertEquals("m1", merged.getJSONArray("msgs").getJSONObject(1).getString("detail"));
	}
}
