package com.quavora.student;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

public class JytApp extends Application {
	/**
	 * The name of the process this code runs in, or null when the system does not list it.
	 */
	public static String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null && am.getRunningAppProcesses() != null) {
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
				if (info.pid == pid)
					return info.processName;
			}
		}
		return null;
	}
}
