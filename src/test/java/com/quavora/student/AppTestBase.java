package com.quavora.student;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.teldeto.plugins.WebFunc;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Starts the app's parts as Android does, and plays the page that calls WebFunc. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected final android.app.Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<?>> activities = new ArrayList<>();
	private ServiceController<MyService> service;

	/** A page's callback: keeps what the app sends it. */
	protected static class Page extends CallbackContext {
		final List<PluginResult> results = new CopyOnWriteArrayList<>();

		Page() {
			super("callback", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		/** The messages of the OK results, in order. */
		List<String> sent() {
			List<String> out = new ArrayList<>();
			for (PluginResult r : results)
				if (r.getStatus() == PluginResult.Status.OK.ordinal())
					out.add(r.getStrMessage());
			return out;
		}

		PluginResult last() {
			return results.get(results.size() - 1);
		}
	}

	@Before
	public void resetAppState() throws Exception {
		MyService.isChannelReady.set(false);
		MyService.isBadiduStart.set(false);
		MyService.isBadiduBindErr = false;
		WebFunc.removeJsonCallbackContext(MainActivity.class.getName());
		WebFunc.removeJsonCallbackContext(PushPopActivity.class.getName());
		Field queue = BaiduPushReceiver.class.getDeclaredField("msgdeque");
		queue.setAccessible(true);
		((Collection<?>) queue.get(null)).clear();
	}

	@After
	public void stopAppParts() {
		for (ActivityController<?> a : activities)
			a.destroy();
		if (service != null)
			service.destroy();
	}

	protected static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.quavora.student", MainActivity.class.getName());
	}

	protected <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller);
		return controller;
	}

	/** Launches MainActivity and creates the service it asks for. */
	protected ActivityController<MainActivity> startMain(Intent intent) {
		ActivityController<MainActivity> main = start(MainActivity.class, intent);
		Intent asked = shadowOf(main.get()).getNextStartedService();
		if (asked != null)
			startService(asked);
		return main;
	}

	protected void startService(Intent intent) {
		service = Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
	}

	protected static CordovaWebView appView(CordovaActivity activity) throws Exception {
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView) field.get(activity);
	}

	protected static String lastUrl(CordovaActivity activity) throws Exception {
		return shadowOf((android.webkit.WebView) appView(activity).getView()).getLastLoadedUrl();
	}

	/** Calls WebFunc as the page does, through the activity's plugin manager. */
	protected static Page call(CordovaActivity activity, String action, Object... args) throws Exception {
		Page page = new Page();
		WebFunc plugin = (WebFunc) appView(activity).getPluginManager().getPlugin("WebFunc");
		plugin.execute(action, new JSONArray(Arrays.asList(args)), page);
		return page;
	}

	/** Sends a broadcast to the app, as the push service or the system does. */
	protected void broadcast(String action, String... extras) {
		Intent intent = new Intent(action).setPackage(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(intent);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for work that the app hands to other threads. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		await(5, done);
	}

	protected static void await(int seconds, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
