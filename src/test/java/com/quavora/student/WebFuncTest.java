/*
 * Tests the WebFunc plugin actions that the web page calls on MainActivity. Each action runs
 * through call(main, action, args...), which returns a Page: sent() holds the strings sent back to
 * the page and last() holds the final PluginResult. Each test starts a fresh MainActivity, and
 * values are stored through the docmd action via setdatas. Robolectric shadows stand in for
 * PowerManager, PackageManager and DownloadManager. For downloads, wifiDownload queues a request
 * and completeDownload then acts as the system to finish it.
 */
package com.quavora.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;
import com.teldeto.plugins.WebFunc;

import cryptpost.CryptPostServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

public class WebFuncTest extends AppTestBase {
	private MainActivity main;

	@Before
	public void startApp() {
		main = startMain(launcher()).get();
		// Clears the intents started during launch, so getNextStartedActivity sees only those
		// started by the action under test.
		shadowOf(main).clearNextStartedActivities();
	}

	/**
	 * The key and value are pasted unescaped into single-quoted JSON, so neither may contain a
	 * quote.
	 */
	private void setdatas(String key, String value) throws Exception {
		call(main, "docmd", "{cmd:'setdatas',values:[{key:'" + key + "',value:'" + value + "'}]}");
	}

	@Test
	public void regcallbackSendsStoredChannelAndUnregcallbackDropsIt() throws Exception {
		setdatas("userinfo.channelid", "c-7");
		Page page = call(main, "regcallback");
		// The first script sent carries the stored channel pair and ends by calling
		// onChannelReady(). keepCallback stays true so that later sends can reuse the same
		// callback.
		assertTrue(page.sent().get(0).contains("\"userinfo.channelid\", \"c-7\"") && page.sent().get(0).endsWith("onChannelReady();"));
		assertTrue(page.last().getKeepCallback());
		call(main, "unregcallback");
		// The callback is stored under the activity's class name, and unregcallback removes it.
		assertNull(WebFunc.getJsonCallbackContext(MainActivity.class.getName()));
	}

	@Test
	public void bindchannelStartsPushOnceThenResendsChannel() throws Exception {
		Page page = call(main, "regcallback");
		call(main, "bindchannel");
		// The channel arrives asynchronously after bindchannel, so the test waits for the first
		// send.
		await(() -> page.sent().size() == 1);
		// The bind stored the channel under userinfo.channelid in MyService's data preferences.
		String channel = MyService.getInstance().getDatasSharedPreferences().getString("userinfo.channelid", "");
		assertFalse(channel.isEmpty());
		assertTrue(page.sent().get(0).contains(channel));
		call(main, "bindchannel");
		await(() -> page.sent().size() == 2);
		// A second bindchannel sends the same script again, so the channel id is kept rather than
		// made anew.
		assertEquals(page.sent().get(0), page.sent().get(1));
	}

	@Test
	public void docmdStoresAndReadsValuesAndRejectsBadJson() throws Exception {
		setdatas("a", "1");
		Page page = call(main, "docmd", "{cmd:'getvalues',keys:[{key:'a',defvalue:'x'},{key:'b',defvalue:'d'}]}");
		// getvalues answers in the order the keys were asked. A missing key gets its defvalue, so
		// b gives "d".
		assertEquals("[{\"key\":\"a\",\"value\":\"1\"},{\"key\":\"b\",\"value\":\"d\"}]", page.sent().get(0));
		page = call(main, "docmd", "{not json");
		// Malformed JSON is reported as an ERROR result rather than thrown.
		assertEquals(PluginResult.Status.ERROR.ordinal(), page.last().getStatus());
	}

	@Test
	public void tohomeAndForwardtourl() throws Exception {
		Page page = call(main, "regcallback");
		call(main, "forwardtourl", "http://127.0.0.1/notice.html");
		// forwardtourl loads the URL into the page's mframe through a javascript: URL. It also
		// restarts MainActivity with noload set to true.
		assertEquals("javascript:mframe.location.href='http://127.0.0.1/notice.html';", page.sent().get(0));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("noload", false));
		call(main, "tohome");
		assertTrue(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void isscreenonFollowsThePowerManager() throws Exception {
		PowerManager pm = (PowerManager) app.getSystemService(PowerManager.class);
		// isscreenon reports PowerManager's interactive state as the text "true" or "false".
		shadowOf(pm).setIsInteractive(true);
		assertEquals("true", call(main, "isscreenon").sent().get(0));
		shadowOf(pm).setIsInteractive(false);
		assertEquals("false", call(main, "isscreenon").sent().get(0));
	}

	@Test
	public void filechooseAndSharesendAreAnsweredWithThePickersResult() throws Exception {
		Page chosen = call(main, "filechoose", "image/*");
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WebFunc.FILE_SELECT_CODE, picker.requestCode);
		// The picker returns a file URI, and the page receives only its path.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
		assertEquals("/sdcard/a.png", chosen.sent().get(0));

		Page shared = call(main, "sharesend", "text/plain", "", "subject", "text", "Share");
		picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WebFunc.SHARE_SEND_CODE, picker.requestCode);
		// With no file given, an OK result from the share picker is passed on as OK.
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
		assertEquals(PluginResult.Status.OK.ordinal(), shared.last().getStatus());

		call(main, "sharesend", "application/pdf", "file:///sdcard/a.pdf", "s", "t", "Share");
		// The started activity is a chooser, and its EXTRA_INTENT holds the actual send, whose
		// EXTRA_STREAM is the given file URI.
		Intent send = shadowOf(main).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file:///sdcard/a.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void movefileMovesButNeverOverwrites() throws Exception {
		File dir = app.getFilesDir();
		File src = new File(dir, "a.txt");
		Files.write(src.toPath(), "A".getBytes());
		File dest = new File(dir, "sub/b.txt");
		// The directory sub does not exist yet, so movefile must create parent directories.
		assertEquals("true", call(main, "movefile", src.getPath(), dest.getPath()).sent().get(0));
		assertEquals("A", new String(Files.readAllBytes(dest.toPath())));
		Files.write(src.toPath(), "B".getBytes());
		// Once the destination exists, movefile answers false and leaves the source in place.
		assertEquals("false", call(main, "movefile", src.getPath(), dest.getPath()).sent().get(0));
		assertTrue(src.exists());
	}

	@Test
	public void setAndGetOrientation() throws Exception {
		call(main, "setOrientation", "landscape");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
		// getOrientation reads the current configuration, which stays portrait after the request
		// until the qualifiers change to "land".
		assertEquals("portrait", call(main, "getOrientation").sent().get(0));
		RuntimeEnvironment.setQualifiers("land");
		assertEquals("landscape", call(main, "getOrientation").sent().get(0));
	}

	@Test
	public void isAppInstalledStartAppAndOpen() throws Exception {
		// The test app's own package counts as installed.
		assertEquals("true", call(main, "isAppInstalled", "com.quavora.student").sent().get(0));
		assertEquals("false", call(main, "isAppInstalled", "org.example.none").sent().get(0));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.quavora.student");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.quavora.student";
		info.activityInfo.name = MainActivity.class.getName();
		// Robolectric's package manager resolves the launcher intent only after this ResolveInfo
		// is added. startApp then starts that activity with the extra from=test.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, info);
		assertEquals("true", call(main, "startApp", "com.quavora.student", "from", "test").sent().get(0));
		// The start happens asynchronously, so the test waits for it before reading the intent.
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("test", started.getStringExtra("from"));

		call(main, "open", "http://127.0.0.1/a.pdf", "application/pdf");
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		// open starts a viewer intent carrying the given MIME type.
		assertEquals("application/pdf", shadowOf(main).getNextStartedActivity().getType());
	}

	@Test
	public void debugLogs() throws Exception {
		call(main, "debug", "page", "hello from the page", true);
		// debug writes "tag:message" to the log under the tag "Web Console".
		assertTrue(ShadowLog.getLogsForTag("Web Console").stream().anyMatch(l -> l.msg.equals("page:hello from the page")));
	}

	@Test
	public void doAESPostRoundTripsThroughCryptPostAndTimesOut() throws Exception {
		HttpServer target = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		target.createContext("/echo", ex -> {
			byte[] body = ("got " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			if (ex.getRequestURI().getQuery() != null) {
				try { Thread.sleep(3000); } catch (InterruptedException e) {}
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		target.start();
		String key = "MDEyMzQ1Njc4OWFiY2RlZg==";
		CryptPostServer server = new CryptPostServer(0, key);
		try {
			setdatas("userinfo.urlhead", "http://127.0.0.1:" + server.getPort());
			// The same key is given to the CryptPostServer and stored for the app, so both sides
			// encrypt with one key.
			setdatas("userinfo.aeskey", key);
			String echo = "http://127.0.0.1:" + target.getAddress().getPort() + "/echo";
			// The params go through userinfo.urlhead's CryptPost and reach the echo target. The
			// reply comes back decrypted with 二 intact.
			assertEquals("got a=1&b=二", call(main, "doAESPost", echo, "a=1&b=二", 5000).sent().get(0));

			long begin = System.currentTimeMillis();
			Page slow = call(main, "doAESPost", echo + "?slow", "a=1", 300);
			assertEquals(PluginResult.Status.ERROR.ordinal(), slow.last().getStatus());
			// A 300 ms timeout must end the call with ERROR well before the target's 3-second wait
			// is over.
			assertTrue(System.currentTimeMillis() - begin < 2500);
		} finally {
			// Both servers are stopped even when an assertion fails, so their ports are not left
			// bound.
			server.stop();
			target.stop(0);
		}
	}

	private File downloads() {
		// wifiDownload paths are relative to this directory.
		return MyService.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
	}

	/** Plays the download service: the file arrives with the status, then the broadcast. */
	private void completeDownload(String local, byte[] content, int status) throws Exception {
		DownloadManager dm = (DownloadManager) app.getSystemService(DownloadManager.class);
		// The shadow numbers requests from 0, so the newest one is count - 1. The "downid_0" check
		// below relies on the same numbering.
		long id = shadowOf(dm).getRequestCount() - 1;
		File file = new File(downloads(), local);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		// The status is set on the shadowed request so that the app reads it when it handles the
		// broadcast.
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	@Test
	public void wifiDownloadAnswersWhenTheDownloadCompletes() throws Exception {
		Page page = call(main, "wifiDownload", "http://127.0.0.1/f.txt", "docs/f.txt", "1");
		// NO_RESULT means the page's call stays pending until the download completes.
		assertEquals(PluginResult.Status.NO_RESULT.ordinal(), page.last().getStatus());
		DownloadManager.Request request = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class)).getRequest(0);
		assertEquals(Uri.parse("http://127.0.0.1/f.txt"), shadowOf(request).getUri());
		completeDownload("docs/f.txt", "F".getBytes(), DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(new File(downloads(), "docs/f.txt").getPath(), page.sent().get(0));
		// The callback waiting under "downid_<id>" is removed once it has answered.
		assertNull(WebFunc.getJsonCallbackContext("downid_0"));

		page = call(main, "wifiDownload", "http://127.0.0.1/g.txt", "g.txt", "1");
		completeDownload("g.txt", new byte[0], DownloadManager.STATUS_FAILED);
		// A STATUS_FAILED download answers the pending call with ERROR.
		assertEquals(PluginResult.Status.ERROR.ordinal(), page.last().getStatus());
	}

	@Test
	public void wifiDownloadRefusesPathsOutsideDownloadsAndKeepsExistingFiles() throws Exception {
		// A path leading out of the downloads directory is refused with a message.
		assertEquals("\"invalid file path\"", call(main, "wifiDownload", "http://127.0.0.1/x", "../x.txt", "1").last().getMessage());
		File existing = new File(downloads(), "have.txt");
		existing.getParentFile().mkdirs();
		Files.write(existing.toPath(), "H".getBytes());
		// An existing file is answered with its path at once, both with "false" and with the
		// argument left out, and no request is queued.
		assertEquals(existing.getPath(), call(main, "wifiDownload", "http://127.0.0.1/x", "have.txt", "false").sent().get(0));
		assertEquals(existing.getPath(), call(main, "wifiDownload", "http://127.0.0.1/x", "have.txt").sent().get(0));
		assertEquals(0, shadowOf((DownloadManager) app.getSystemService(DownloadManager.class)).getRequestCount());
	}

	@Test
	public void downloadedApkIsOfferedAndInstalled() throws Exception {
		call(main, "wifiDownload", "http://127.0.0.1/new.apk", "new.apk", "1");
		// The build's packaged resources file is written as the downloaded APK. hasUpdate then
		// reports versioncode 1, read from that file.
		completeDownload("new.apk", Files.readAllBytes(Paths.get("target/resources.ap_")), DownloadManager.STATUS_SUCCESSFUL);
		assertEquals("{versioncode:1}", call(main, "hasUpdate").sent().get(0));

		assertEquals("ok", call(main, "doUpdate").sent().get(0));
		Intent install = shadowOf(main).getNextStartedActivity();
		// doUpdate installs through the app's FileProvider content URI under the downloads path,
		// not through a file URI.
		assertEquals("content://com.quavora.student.fileprovider/downloads/new.apk", install.getData().toString());
		assertEquals("application/vnd.android.package-archive", install.getType());

		String apk = MyService.getInstance().getNewAppFile();
		assertEquals("ok", call(main, "appInstall", apk).sent().get(0));
		// appInstall, given the path from getNewAppFile, opens the same content URI.
		assertEquals(install.getData(), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void remapUriServesAreaPagesWhenTheyExist() throws Exception {
		Uri index = Uri.parse("file:///android_asset/www/index.html");
		setdatas("userinfo.areacode", "51");
		// With area code 51, index.html is served from www/local/51/ because that page exists.
		// With 52 there is no such page, so the URI comes back unchanged.
		assertEquals("file:///android_asset/www/local/51/index.html", appView(main).getResourceApi().remapUri(index).toString());
		setdatas("userinfo.areacode", "52");
		assertEquals(index, appView(main).getResourceApi().remapUri(index));
	}
}
