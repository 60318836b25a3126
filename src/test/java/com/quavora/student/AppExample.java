package com.quavora.student;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.teldeto.plugins.WebFunc;

/**
 * Starts the app as its host would and prints what the screen loaded and what the page is sent.
 * Run it with: mvn -B test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.quavora.student", MainActivity.class.getName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// the host starts the service the app asked for
		Intent asked = shadowOf(main.get()).getNextStartedService();
		Robolectric.buildService(MyService.class, asked).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		CordovaWebView appView = (CordovaWebView) field.get(main.get());
		WebView web = (WebView) appView.getView();
		System.out.println("MainActivity loaded: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("MyService running: " + (MyService.getInstance() != null));

		WebFunc plugin = (WebFunc) appView.getPluginManager().getPlugin("WebFunc");
		CallbackContext page = new CallbackContext("regcallback1", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal())
					System.out.println("page was sent: " + result.getMessage());
			}
		};
		plugin.execute("regcallback", new JSONArray(), page);
		plugin.execute("bindchannel", new JSONArray(), page);
		// bindchannel starts the push service on its own thread; its bind answer is a broadcast
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
