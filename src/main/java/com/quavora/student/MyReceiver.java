package com.quavora.student;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.baidu.android.pushservice.PushManager;

/**
 * Receives MyService's alarm, which binds the push channel again while the last bind failed, and
 * the end of a Wi-Fi download. It keeps the device awake while it works.
 */
public class MyReceiver extends BroadcastReceiver {
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "student:MyReceiver");
		wakeLock.acquire(60 * 1000L);
		try {
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (MyService.getInstance() != null)
					MyService.getInstance().downloadComplete(id);
			} else if (MyService.ACTION_ALARM.equals(intent.getAction()) && MyService.isBadiduBindErr) {
				MyService.DebugMsg(context, "调试,MyReceiver", "PushManager.startWork retry");
				PushManager.startWork(context, 0, Utils.getMetaValue(context, "api_key"));
			}
		} finally {
			releaseWakeLock();
		}
	}

	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
	}
}
