/*
 * Stand-in for the push SDK's PushManager, which can't be had here (see README). startWork
 * answers at once through the app's PushMessageReceiver: a non-empty API key binds with ids that
 * this stand-in generates once and keeps in its own preferences; an empty one fails.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Random;

public class PushManager {
	/** The error code of a bind without an API key. */
	public static final int ERROR_NO_API_KEY = 1;

	public static void startWork(Context context, int loginType, String apiKey) {
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE).setPackage(context.getPackageName());
		intent.putExtra("request_id", Long.toString(System.nanoTime()));
		if (apiKey == null || apiKey.isEmpty()) {
			intent.putExtra("error_code", ERROR_NO_API_KEY);
		} else {
			SharedPreferences ids = context.getSharedPreferences("pushservice_standin", Context.MODE_PRIVATE);
			Random random = new Random();
			if (!ids.contains("channel_id")) {
				ids.edit().putString("channel_id", Long.toString(1000000000000000000L + (random.nextLong() >>> 4)))
						.putString("user_id", Long.toString(100000000000L + (random.nextLong() >>> 26)))
						.commit();
			}
			intent.putExtra("error_code", 0)
					.putExtra("appid", Integer.toString(apiKey.hashCode() & 0x7fffffff))
					.putExtra("user_id", ids.getString("user_id", ""))
					.putExtra("channel_id", ids.getString("channel_id", ""));
		}
		context.sendBroadcast(intent);
	}
}
