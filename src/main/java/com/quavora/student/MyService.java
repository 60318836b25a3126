package com.quavora.student;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.teldeto.plugins.WebFunc;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.PluginResult;

/**
 * The app's long-lived service: it holds the page's stored settings, the push state, the unread
 * count and its notification, and the Wi-Fi downloads.
 */
public class MyService extends Service {
	private static final String TAG = "Web Console";
	private static final int NOTIFY_ID = 1;
	static final String ACTION_ALARM = "com.quavora.student.action.ALARM";

	public static AtomicBoolean isChannelReady = new AtomicBoolean(false);
	public static AtomicBoolean isBadiduStart = new AtomicBoolean(false);
	public static boolean isBadiduBindErr = false;
	public static AtomicInteger newMsgSign = new AtomicInteger(0);

	private static MyService me = null;
	private static int unreadNum = 0;

	private String newAppFile = null;
	private int newversionCode = 0;

	public static MyService getInstance() {
		return me;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		me = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		me = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public SharedPreferences getDatasSharedPreferences() {
		return getSharedPreferences("datas", Context.MODE_PRIVATE);
	}

	public String getNewAppFile() {
		return newAppFile;
	}

	public int getNewversionCode() {
		return newversionCode;
	}

	public static void mainStarted(Activity activity) {
		if (me == null)
			activity.startService(new Intent(activity, MyService.class));
	}

	public static void DebugMsg(Context context, String params, String msg) {
		DebugMsg(context, params, msg, true);
	}

	/**
	 * Logs params and msg; a message marked isdebug is logged only in a debug build.
	 */
	public static void DebugMsg(Context context, String params, String msg, boolean isdebug) {
		if (!isdebug || BuildConfig.DEBUG)
			Log.i(TAG, params + ":" + msg);
	}

	public static void DebugMsg(Context context, String params, String msg, Exception e) {
		Log.e(TAG, params + ":" + msg, e);
	}

	/**
	 * Wakes MyReceiver after the given minutes.
	 */
	public static void setAlarm(Context context, int minutes) {
		Intent intent = new Intent(context, MyReceiver.class).setAction(ACTION_ALARM);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + minutes * 60 * 1000L, pi);
	}

	/**
	 * True unless this app's process is listed as running in the foreground.
	 */
	public static boolean isBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
				if (info.processName.equals(context.getPackageName()))
					return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return true;
	}

	public static void addUnreadNum() {
		unreadNum++;
	}

	public static void setUnreadNum(int num) {
		unreadNum = num;
	}

	/**
	 * Posts the app's notification, carrying the unread count; tapping it opens MainActivity.
	 */
	public static void setNotification(String ticker, String title, String text, boolean ring, boolean quake) {
		MyService app = me;
		if (app == null)
			return;
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// sound and vibration belong to the channel from Android 8 on: one channel for each choice
		String channelId = "msg_" + (ring ? "ring" : "silent") + (quake ? "_quake" : "");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId,
					app.getApplicationInfo().loadLabel(app.getPackageManager()), NotificationManager.IMPORTANCE_HIGH);
			if (!ring)
				channel.setSound(null, null);
			channel.enableVibration(quake);
			nm.createNotificationChannel(channel);
		}
		Intent intent = new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(app, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(app, channelId)
				.setSmallIcon(app.getApplicationInfo().icon)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setNumber(unreadNum)
				.setAutoCancel(true)
				.setContentIntent(pi)
				.setDefaults((ring ? NotificationCompat.DEFAULT_SOUND : 0) | (quake ? NotificationCompat.DEFAULT_VIBRATE : 0));
		nm.notify(NOTIFY_ID, builder.build());
	}

	public static void startPop(Context context) {
		context.startActivity(new Intent(context, PushPopActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static void startMain(Context context) {
		startMain(context, false);
	}

	public static void startMain(Context context, boolean noload) {
		context.startActivity(new Intent(context, MainActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("noload", noload));
	}

	public static boolean isScreenOn() {
		MyService app = me;
		return app != null && ((PowerManager) app.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	public static String getUrlHead() {
		return getData("userinfo.urlhead");
	}

	public static String getAeskey() {
		return getData("userinfo.aeskey");
	}

	public static String getAreacode() {
		return getData("userinfo.areacode");
	}

	private static String getData(String key) {
		MyService app = me;
		return app == null ? "" : app.getDatasSharedPreferences().getString(key, "");
	}

	/**
	 * Downloads url over Wi-Fi only, into local under the app's external Downloads folder.
	 */
	public long wifiDownload(String url, String local) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, local);
		return ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}

	/**
	 * A download has ended: the page's callback for it gets the file's path, or an error, and is
	 * removed. A downloaded .apk becomes the update that hasUpdate and doUpdate offer.
	 */
	void downloadComplete(long id) {
		WebFunc.CallbackData callbackdata = WebFunc.getJsonCallbackContext("downid_" + id);
		if (callbackdata == null)
			return;
		WebFunc.removeJsonCallbackContext("downid_" + id);
		String filename = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + (String) callbackdata.getAttobj();
		int status = -1;
		Cursor cursor = ((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE))
				.query(new DownloadManager.Query().setFilterById(id));
		if (cursor != null) {
			if (cursor.moveToFirst())
				status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			cursor.close();
		}
		PluginResult result;
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			if (filename.endsWith(".apk")) {
				PackageInfo info = getPackageManager().getPackageArchiveInfo(filename, 0);
				if (info != null) {
					newAppFile = filename;
					newversionCode = info.versionCode;
				}
			}
			result = new PluginResult(PluginResult.Status.OK, filename);
		} else {
			result = new PluginResult(PluginResult.Status.ERROR, "download failed, status=" + status);
		}
		result.setKeepCallback(false);
		callbackdata.getCallbackContext().sendPluginResult(result);
	}
}
