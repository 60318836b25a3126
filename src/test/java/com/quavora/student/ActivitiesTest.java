package com.quavora.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ActivitiesTest extends AppTestBase {
	@Test
	public void launcherStartsServiceLoadsIndexClearsUnreadAndAsksForStorage() throws Exception {
		MyService.addUnreadNum();
		MainActivity main = startMain(launcher()).get();
		assertEquals("file:///android_asset/www/index.html", lastUrl(main));
		assertTrue(MainActivity.isShow());
		assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
				.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
		MyService.setNotification("", "t", "t", false, false);
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		assertEquals(0, n.number);
	}

	@Test
	public void launchExtrasPickTheUrlHideAndOpenThePopup() throws Exception {
		MainActivity main = startMain(launcher().putExtra("toUrl", "file:///android_asset/www/popup.html")
				.putExtra("hide", true).putExtra("pushpop", true)).get();
		assertEquals("file:///android_asset/www/popup.html", lastUrl(main));
		assertFalse(MainActivity.isShow());
		assertEquals(PushPopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newIntentShowsMainAndLoadsUnlessNoload() throws Exception {
		ActivityController<MainActivity> main = startMain(launcher().putExtra("hide", true));
		main.newIntent(new Intent().putExtra("toUrl", "file:///android_asset/www/a.html"));
		assertTrue(MainActivity.isShow());
		assertEquals("file:///android_asset/www/a.html", lastUrl(main.get()));
		main.newIntent(new Intent().putExtra("toUrl", "file:///android_asset/www/b.html").putExtra("noload", true));
		assertEquals("file:///android_asset/www/a.html", lastUrl(main.get()));
	}

	@Test
	public void orientationChangeIsWrittenToThePage() throws Exception {
		ActivityController<MainActivity> main = startMain(launcher());
		Configuration landscape = new Configuration(main.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.configurationChange(landscape);
		assertEquals("javascript:localStorage.setItem(\"main.orientation\", \"landscape\");", lastUrl(main.get()));
	}

	@Test
	public void popupIsSizedLoadsItsPageGoesBackAndSendsQueueOnNewIntentOrGetmsgs() throws Exception {
		startService(new Intent(app, MyService.class));
		ActivityController<PushPopActivity> controller = start(PushPopActivity.class, new Intent());
		PushPopActivity pop = controller.get();
		Point screen = new Point();
		pop.getWindowManager().getDefaultDisplay().getSize(screen);
		WindowManager.LayoutParams window = pop.getWindow().getAttributes();
		assertEquals((int) (screen.x * 0.93), window.width);
		assertEquals((int) (screen.y * 0.41), window.height);
		assertEquals("file:///android_asset/www/popup.html", lastUrl(pop));

		Page page = call(pop, "regcallback");
		controller.pause();
		BaiduPushReceiver.notiMsgCome(app, PushReceiverTest.message("p1", "1", "queued", 1, 0, 0));
		assertTrue(page.sent().isEmpty());
		controller.newIntent(new Intent());
		assertTrue(page.sent().get(0).contains("queued"));
		controller.pause();
		BaiduPushReceiver.notiMsgCome(app, PushReceiverTest.message("p2", "1", "asked for", 1, 0, 0));
		call(pop, "docmd", "{cmd:'getmsgs'}");
		assertTrue(page.sent().get(1).contains("asked for"));

		pop.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(pop).isTaskMovedToBack());
	}

	@Test
	public void hideActivityMovesBackAndFinishesOnlyWhenAsked() {
		HideActivity hide = start(HideActivity.class, new Intent().putExtra("hide", true)).get();
		assertTrue(shadowOf(hide).isTaskMovedToBack() && hide.isFinishing());
		assertFalse(start(HideActivity.class, new Intent()).get().isFinishing());
	}
}
