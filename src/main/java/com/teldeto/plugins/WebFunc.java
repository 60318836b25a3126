/*
 * Bridges the web page in the app's WebView to native Android through Cordova: `execute`
 * dispatches on the action string to send the app to the background, push script strings to other
 * screens, read and write the shared "datas" preferences, pick or share files, install updates,
 * launch apps, make encrypted posts and start downloads. Actions that answer later store their
 * `CallbackContext` in the static `callbackmap` and reply `NO_RESULT` with `keepCallback` true,
 * which keeps the page's callback alive. The stored context can then be fetched through
 * `getJsonCallbackContext` to deliver further results. `remapUri` separately redirects bundled
 * asset URLs to an area-specific folder when that asset exists.
 */
package com.teldeto.plugins;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.quavora.student.BaiduPushReceiver;
import com.quavora.student.MainActivity;
import com.quavora.student.MyService;
import com.quavora.student.PushPopActivity;
import com.quavora.student.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tools.share.net.FutureURL;

public class WebFunc extends CordovaPlugin {
	/**
	 * Request code given to `startActivityForResult` with the file chooser, so the returned result
	 * can be told apart from other activity results.
	 */
	public static final int FILE_SELECT_CODE = 91001;
	/**
	 * Request code given to `startActivityForResult` with the share chooser.
	 */
	public static final int SHARE_SEND_CODE = 91002;
	private static final String TAG = "Web Console";
	/**
	 * Shared by every `WebFunc` instance. Keys are the activity class name (regcallback),
	 * "<class>,filechoose", "<class>,sharesend" and "downid_<id>" (wifiDownload). The synchronized
	 * wrapper makes each single get, put or remove atomic. A `TreeMap` rejects null keys.
	 */
	private static Map<String, CallbackData> callbackmap = Collections
			.synchronizedMap(new TreeMap<String, CallbackData>());

	/**
	 * Returns true for every handled action. It returns false for an unknown action, or for a
	 * docmd whose cmd is not recognised; Cordova reports either case to the page as an invalid
	 * action. Replying `NO_RESULT` with `keepCallback` false ends the call without invoking either
	 * page callback.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		if (action.equals("tohome")) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			// Passing true moves the whole task to the back even when this is not the root
			// activity; nothing is finished.
			cordova.getActivity().moveTaskToBack(true);
			return true;
		} else if (action.equals("forwardtourl")) {
			MyService.startMain(cordova.getActivity(), true);
			try {
				// The script is sent to whatever context `MainActivity` registered through
				// regcallback, not to the caller. If `MainActivity` never registered, nothing is
				// sent. The first argument goes between the single quotes as given, e.g.
				// "page2.html" gives "javascript:mframe.location.href='page2.html';".
				CallbackData maindata = getJsonCallbackContext(MainActivity.class.getName());
				if (maindata != null && maindata.getCallbackContext() != null) {
					String cmd = "javascript:mframe.location.href='"
							+ args.getString(0) + "';";
					Log.i(TAG, "sendcmd=" + cmd);
					PluginResult pluginResult = new PluginResult(
							PluginResult.Status.OK, cmd);
					pluginResult.setKeepCallback(true);
					maindata.getCallbackContext().sendPluginResult(pluginResult);
				}
			} catch (Exception e) {
				// Failures here, including a missing first argument, are only logged, so the
				// caller still gets the `NO_RESULT` below.
				Log.e(TAG, "onMessage error", e);
			}
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("regcallback")) {
			String activityclassname = cordova.getActivity().getClass()
					.getName();
			// A later regcallback from the same activity class replaces this entry.
			CallbackData callbackdata = new CallbackData(callbackContext);
			callbackmap.put(activityclassname, callbackdata);
			// Only a call that finds the flag false runs this block. The flag becomes true even
			// when no channel id is stored, so later registrations skip it until something clears
			// the flag.
			if (MyService.isChannelReady.compareAndSet(false, true)) {
				String channelid = MyService.getInstance().getDatasSharedPreferences()
						.getString("userinfo.channelid", "");
				String userid = MyService.getInstance().getDatasSharedPreferences()
						.getString("userinfo.userid", "");
				if (!channelid.isEmpty()) {
					// With channelid "abc" and userid "u1" this yields:
					// localStorage.setItem("userinfo.channelid",
					// "abc");localStorage.setItem("userinfo.channeltype",
					// 3);localStorage.setItem("userinfo.userid", "u1");onChannelReady();
					String cmd = "localStorage.setItem(\"userinfo.channelid\", \""
							+ channelid
							+ "\");localStorage.setItem(\"userinfo.channeltype\", 3);localStorage.setItem(\"userinfo.userid\", \""
							+ userid + "\");onChannelReady();";
					MyService.isChannelReady.set(true);
					PluginResult pluginResult = new PluginResult(
							PluginResult.Status.OK, cmd);
					pluginResult.setKeepCallback(true);
					callbackdata.getCallbackContext().sendPluginResult(pluginResult);
				}
			}
			// Keeps the page's callback registered, so the OK results later sent through the
			// stored context still reach it.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			// Runs only after the `PushPopActivity` context is already in `callbackmap`.
			if (activityclassname.equals(PushPopActivity.class.getName())) {
				BaiduPushReceiver.doMsgsSend();
			}
			return true;
		} else if (action.equals("unregcallback")) {
			String activityclassname = cordova.getActivity().getClass()
					.getName();
			// Removes only the plain class-name key; ",filechoose", ",sharesend" and "downid_"
			// entries stay in the map.
			callbackmap.remove(activityclassname);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("isscreenon")) {
			PluginResult pluginResult;
			// The answer is the string "true" or "false", not a JSON boolean.
			if (MyService.isScreenOn())
				pluginResult = new PluginResult(PluginResult.Status.OK, "true");
			else
				pluginResult = new PluginResult(PluginResult.Status.OK, "false");
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("bindchannel")) {
			// The work runs on a thread from a new pool created per call, and the caller gets
			// `NO_RESULT` at once, before that work ends.
			ExecutorService exec = Executors.newCachedThreadPool();
			exec.execute(new Runnable() {
				@Override
				public void run() {
					// The first call that finds the flag false starts push registration, using the
					// "api_key" meta-data value. Every later call takes the else branch and
					// resends the stored channel data instead.
					if (MyService.isBadiduStart.compareAndSet(false, true)) {
						Log.i(TAG, "PushManager.startWork");
						MyService.DebugMsg(cordova.getActivity(), "调试,WebFunc",
								"PushManager.startWork");
						PushManager.startWork(MainActivity.getInstance(),
								0,
								Utils.getMetaValue(cordova.getActivity(), "api_key"));
					} else {
						String channelid = MyService.getInstance().getDatasSharedPreferences()
								.getString("userinfo.channelid", "");
						String userid = MyService.getInstance().getDatasSharedPreferences()
								.getString("userinfo.userid", "");
						if (!channelid.isEmpty()) {
							String cmd = "localStorage.setItem(\"userinfo.channelid\", \""
									+ channelid
									+ "\");localStorage.setItem(\"userinfo.channeltype\", 3);localStorage.setItem(\"userinfo.userid\", \""
									+ userid + "\");onChannelReady();";
							// `MainActivity`'s registered callback is preferred and
							// `PushPopActivity`'s is the fallback. `isChannelReady` is set only
							// when one of them actually receives the script.
							CallbackData maindata = getJsonCallbackContext(MainActivity.class.getName());
							if (maindata != null
									&& maindata.getCallbackContext() != null) {
								MyService.isChannelReady.set(true);
								PluginResult pluginResult = new PluginResult(
										PluginResult.Status.OK, cmd);
								pluginResult.setKeepCallback(true);
								maindata.getCallbackContext().sendPluginResult(
										pluginResult);
							} else {
								CallbackData popdata = getJsonCallbackContext(PushPopActivity.class.getName());
								if (popdata != null
										&& popdata.getCallbackContext() != null) {
									MyService.isChannelReady.set(true);
									PluginResult pluginResult = new PluginResult(
											PluginResult.Status.OK, cmd);
									pluginResult.setKeepCallback(true);
									popdata.getCallbackContext().sendPluginResult(
											pluginResult);
								}
							}
						}
					}
				}
			});
			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("docmd")) {
			// The first argument must be a JSON object string with a "cmd" field. Example:
			// {"cmd":"setdatas","values":[{"key":"k","value":"v"}]}.
			JSONObject jcmd = null;
			try {
				jcmd = new JSONObject(args.getString(0));				
			} catch (Exception e) {
				MyService.DebugMsg(cordova.getActivity(), "调试", "异常:", e);
				callbackContext.error(e.getMessage());
				return true;
			}
			try {				
				if (jcmd != null && jcmd.has("cmd")) {
					String cmd = jcmd.getString("cmd");
					if (cmd.equals("setdatas") && jcmd.has("values")) {
						JSONArray jvalues = jcmd.getJSONArray("values");
						for (int ii = 0; ii < jvalues.length(); ++ii) {
							JSONObject jset = jvalues.getJSONObject(ii);
							// Entries missing "key" or "value" are skipped silently.
							if (jset.has("key") && jset.has("value")) {
								String key = jset.getString("key");
								String value = jset.getString("value");
								// Each pair is committed on its own, synchronously. If a later
								// element is not a JSON object, the `JSONException` reaches the
								// handler below after earlier pairs are already stored.
								MyService.getInstance().getDatasSharedPreferences().edit()
								.putString(key, value).commit();
							}
						}
						PluginResult pluginResult = new PluginResult(
								PluginResult.Status.NO_RESULT);
						pluginResult.setKeepCallback(false);
						callbackContext.sendPluginResult(pluginResult);
						return true;
					} else if (cmd.equals("getvalues") && jcmd.has("keys")) {
						// The reply is a JSON array string. For keys [{"key":"a","defvalue":"x"}]
						// with nothing stored under "a", the reply is [{"key":"a","value":"x"}].
						// Entries lacking "key" or "defvalue" are left out of the reply.
						JSONArray jaout = new JSONArray();
						JSONArray jkeys = jcmd.getJSONArray("keys");
						for (int ii = 0; ii < jkeys.length(); ++ii) {
							JSONObject jset = jkeys.getJSONObject(ii);
							if (jset.has("key") && jset.has("defvalue")) {
								String key = jset.getString("key");
								String defvalue = jset.getString("defvalue");
								String value = MyService.getInstance().getDatasSharedPreferences()
										.getString(key, defvalue);
								JSONObject job = new JSONObject();
								job.put("key", key);
								job.put("value", value);
								jaout.put(job);
							}
						}
						PluginResult pluginResult = new PluginResult(
								PluginResult.Status.OK, jaout.toString());
						pluginResult.setKeepCallback(false);
						callbackContext.sendPluginResult(pluginResult);
						return true;
					} else if (cmd.equals("getmsgs") &&
							cordova.getActivity().getClass().getName().equals(PushPopActivity.class.getName())) {
						BaiduPushReceiver.doMsgsSend();
						return true;
					}
				}
			} catch (JSONException e) {
				MyService.DebugMsg(cordova.getActivity(), "调试", "异常:", e);
				PluginResult pluginResult = new PluginResult(
						PluginResult.Status.ERROR,
						e.getMessage());
				pluginResult.setKeepCallback(false);
				callbackContext.sendPluginResult(pluginResult);
				return true;
			}
			// Reached when "cmd" is missing, unknown, or lacks its "values" or "keys" field.
			return false;
		} else if (action.equals("filechoose")) {
			// The callback is stored and kept alive before the chooser opens, so the chosen file
			// can be reported later through the "<class>,filechoose" entry.
			String activityclassname = cordova.getActivity().getClass()
					.getName();
			CallbackData callbackdata = new CallbackData(callbackContext);
			callbackmap.put(activityclassname + ",filechoose", callbackdata);
			PluginResult pluginResult = new PluginResult(
					PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(true);
			callbackContext.sendPluginResult(pluginResult);
			try {
				if (args.length()>0) {
				  if (args.getString(0).startsWith("image/*") ) {
					Intent intent = new Intent(Intent.ACTION_PICK,
						      android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType(args.getString(0));
					cordova.getActivity().startActivityForResult(
							Intent.createChooser(intent, "请选择上传的文件"),
							FILE_SELECT_CODE);					  
				  } else if (args.getString(0).startsWith("audio/*") ) {
					Intent intent = new Intent(Intent.ACTION_PICK,
						      android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
					intent.setType(args.getString(0));
					cordova.getActivity().startActivityForResult(
							Intent.createChooser(intent, "请选择上传的文件"),
							FILE_SELECT_CODE);					  
				  } else if (args.getString(0).startsWith("video/*") ) {
					Intent intent = new Intent(Intent.ACTION_PICK,
						      android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
					intent.setType(args.getString(0));
					cordova.getActivity().startActivityForResult(
							Intent.createChooser(intent, "请选择上传的文件"),
							FILE_SELECT_CODE);					  
				  } else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType(args.getString(0));
					cordova.getActivity().startActivityForResult(
							Intent.createChooser(intent, "请选择上传的文件"),
							FILE_SELECT_CODE);
				  }
				} else {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					cordova.getActivity().startActivityForResult(
							Intent.createChooser(intent, "请选择上传的文件"),
							FILE_SELECT_CODE);
				}
			} catch (android.content.ActivityNotFoundException ex) {
				// Only a toast is shown here. The stored callback remains in the map with no
				// result delivered.
				Toast.makeText(cordova.getActivity(), "请安装一个文件选择软件",
						Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (action.equals("movefile")) {
			PluginResult pluginResult = null;
			// Replies OK "true" or "false" from `moveFile`, or ERROR when fewer than two paths are
			// given.
			if (args.length() >= 2) {
				String srcFileName = args.getString(0);
				String destFileName = args.getString(1);
				if (moveFile(srcFileName, destFileName))
					pluginResult = new PluginResult(PluginResult.Status.OK,
							"true");
				else
					pluginResult = new PluginResult(PluginResult.Status.OK,
							"false");
			} else {
				pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"args.length()<2");
			}
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("setOrientation")) {
			// An unrecognised value leaves the orientation unchanged and still replies
			// `NO_RESULT`.
			String orientation = args.getString(0);
			if (orientation.equals("portrait")) {
				cordova.getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (orientation.equals("landscape")) {
				cordova.getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (orientation.equals("sensor")) {
				cordova.getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else if (orientation.equals("nosensor")) {
				cordova.getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			} else if (orientation.equals("unspecified")) {
				cordova.getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
			PluginResult pluginResult = new PluginResult(
					PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("getOrientation")) {
			PluginResult pluginResult = null;
			// Reads the current configuration. Any value other than portrait or landscape is
			// reported as an error carrying the raw integer.
			if (cordova.getActivity().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
				pluginResult = new PluginResult(PluginResult.Status.OK,
						"portrait");
			} else if (cordova.getActivity().getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
				pluginResult = new PluginResult(PluginResult.Status.OK,
						"landscape");
			} else {
				pluginResult = new PluginResult(
						PluginResult.Status.ERROR,
						"unknown orientation="
								+ cordova.getActivity().getResources()
										.getConfiguration().orientation);
			}
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("isAppInstalled")) {
			PluginResult pluginResult = null;
			if (args.length() >= 1) {
				String packageName = args.getString(0);
				PackageManager packageManager = cordova.getActivity()
						.getPackageManager();
				// Scans every installed package for an exact name match. The list can only contain
				// packages visible to this app.
				List<PackageInfo> pinfo = packageManager
						.getInstalledPackages(0);
				boolean installed = false;
				if (pinfo != null) {
					for (int i = 0; i < pinfo.size(); i++) {
						String pn = pinfo.get(i).packageName;
						if (pn.equals(packageName)) {
							installed = true;
							break;
						}
					}
				}
				if (installed)
					pluginResult = new PluginResult(PluginResult.Status.OK,
							"true");
				else
					pluginResult = new PluginResult(PluginResult.Status.OK,
							"false");
			} else {
				pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"need packageName");
			}
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("startApp")) {
			PluginResult pluginResult = null;
			if (args.length() >= 1) {
				String packagename = args.getString(0);
				String extaname = null;
				String extavalue = null;
				// The extra is used only when both its name and value are given; with exactly two
				// arguments the second is ignored.
				if (args.length() >= 3) {
					extaname = args.getString(1);
					extavalue = args.getString(2);
				}				
				PackageInfo packageinfo = null;
		        try {
		            packageinfo = cordova.getActivity().getPackageManager()
		                    .getPackageInfo(packagename, 0);
		        } catch (PackageManager.NameNotFoundException e) {
		            // An unknown package leaves `packageinfo` null, which produces "false".
		            e.printStackTrace();
		        }
		        boolean isStarted = false;
		        if(packageinfo !=null){
		            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		            resolveIntent.setPackage(packageinfo.packageName);
		            // Finds the launcher activity of that package; only the first match is used.
		            List<ResolveInfo> resolveinfos = cordova.getActivity().getPackageManager()
		                    .queryIntentActivities(resolveIntent, 0);
		            ResolveInfo resolveinfo = resolveinfos.isEmpty() ? null : resolveinfos.get(0);
		            if (resolveinfo != null) {
		                String packageName = resolveinfo.activityInfo.packageName;
		                String className = resolveinfo.activityInfo.name;
		                final Intent intent = new Intent(Intent.ACTION_MAIN);
		                intent.addCategory(Intent.CATEGORY_LAUNCHER);
		                ComponentName cn = new ComponentName(packageName, className);
		                intent.setComponent(cn);
		                if (extaname != null) {
		                	intent.putExtra(extaname, extavalue);
		                }
		                // The start is posted to another thread, so "true" means a launcher
		                // activity was found, not that it started.
		                ExecutorService exec = Executors.newCachedThreadPool();
		    			exec.execute(new Runnable() {
		    				@Override
		    				public void run() {
		    					cordova.getActivity().startActivity(intent);
		    				}
		    			});
		    			isStarted = true;
		            }	            	      
				}
				if (isStarted)
					pluginResult = new PluginResult(PluginResult.Status.OK,
							"true");
				else
					pluginResult = new PluginResult(PluginResult.Status.OK,
							"false");
			} else {
				pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"need packageName");
			}
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("open")) {		
			// With fewer than two arguments nothing is opened. The reply is `NO_RESULT` either
			// way, and a failure to start the viewer on the worker thread is not reported to the
			// page.
			if (args.length() >= 2) {
				String datauri = args.getString(0);
				String datatype = args.getString(1);		
				Uri uri = Uri.parse(datauri); 	        
				final Intent intent = new Intent(Intent.ACTION_VIEW); 
				intent.setDataAndType(uri, datatype);	                
		        ExecutorService exec = Executors.newCachedThreadPool();
				exec.execute(new Runnable() {
					@Override
					public void run() {
						cordova.getActivity().startActivity(intent);
					}
				});			        
			}		
			PluginResult pluginResult = new PluginResult(
					PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("debug")) {
			// Fewer than three arguments are ignored silently. `getBoolean` accepts a JSON boolean
			// or the strings "true" and "false".
			if (args.length() >= 3) {
				String params = args.getString(0);
				String msg = args.getString(1);
				boolean isdebug = args.getBoolean(2);		
				
				MyService.DebugMsg(cordova.getActivity(), params, msg, isdebug);
			}	
			PluginResult pluginResult = new PluginResult(
					PluginResult.Status.NO_RESULT);
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("doAESPost")) {
			PluginResult pluginResult = null;
			if (args.length() >= 3) {
				String url = args.getString(0);
				String params = args.getString(1);
				// The timeout is in milliseconds. It is handed to `FutureURL` and also bounds how
				// long this call blocks, e.g. 5000 waits at most five seconds.
				int timeout = args.getInt(2);
				
				try {
					// The target url and its params are wrapped as {"url":...,"params":...} and
					// posted to the service's "/CryptPost" endpoint with the service's AES key.
					JSONObject job = new JSONObject();
					job.put("url", url);
					job.put("params", params);
					
					FutureURL ft = FutureURL.DoPostCryptFutureURL(MyService.getUrlHead()+"/CryptPost", job.toString(),
							MyService.getAeskey(), timeout);
					
					// A timeout is swallowed here so the `isDone` check below decides the reply.
					// When done, `ft.get()` returns at once; a failed task throws into the outer
					// catch and becomes ERROR.
					try { ft.get(timeout, TimeUnit.MILLISECONDS); } catch (TimeoutException e) {}
					if (ft.isDone()) {
						pluginResult = new PluginResult(PluginResult.Status.OK, ft.get());
					} else {						
						pluginResult = new PluginResult(PluginResult.Status.ERROR,
								"异常中断");
					}
				} catch (Exception e) {					
					pluginResult = new PluginResult(PluginResult.Status.ERROR,
							e.getMessage());
				}
			} else {
				pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"参数错误，至少需要3个参数");
			}
			
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("hasUpdate")) {
			PluginResult pluginResult = null;
			// Needs the service instance and a known update file path.
			if (MyService.getInstance() != null &&
				MyService.getInstance().getNewAppFile() != null) {
				File file = new File(MyService.getInstance().getNewAppFile());
				try {
					if (file.exists()) {
						// The reply is brace-wrapped text with an unquoted key, e.g.
						// {versioncode:12}, or "{}" when the file is absent.
						pluginResult = new PluginResult(PluginResult.Status.OK,
								"{versioncode:"+MyService.getInstance().getNewversionCode()+"}");
					} else {
						pluginResult = new PluginResult(PluginResult.Status.OK,
								"{}");
					}
				} catch (Exception e) {
					pluginResult = new PluginResult(PluginResult.Status.ERROR,
							e.getMessage());
				}
			} else {
				pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"参数错误，至少需要3个参数");
			}
			
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("doUpdate")) {
			PluginResult pluginResult = null;
			if (MyService.getInstance() != null &&
				MyService.getInstance().getNewAppFile() != null) {
				File df = new File(MyService.getInstance().getNewAppFile());
				try {
					if (df.exists()) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							Uri apkUri = FileProvider.getUriForFile(cordova.getActivity(),
									"com.quavora.student.fileprovider", df);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
						}
						else {
							intent.setDataAndType(
									Uri.fromFile(df),
									"application/vnd.android.package-archive");
						}
						// `NEW_TASK` lets the installer start in its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						cordova.getActivity().startActivity(intent);
						
						pluginResult = new PluginResult(PluginResult.Status.OK,
								"ok");
					} else {
						pluginResult = new PluginResult(PluginResult.Status.ERROR,
								"no file");
					}
				} catch (Exception e) {
					pluginResult = new PluginResult(PluginResult.Status.ERROR,
							e.getMessage());
				}
			} else {
				pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"MyService没有找到更新文件");
			}
			
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("wifiDownload")) {
			PluginResult pluginResult = null;
			if (args.length() >= 2) {
				if (MyService.getInstance() != null) {
					// Arguments: remote url, a path relative to the app's external Downloads
					// folder, and an optional force flag. Only "0" or "false" count as not forced;
					// any other value re-downloads.
					String fileurl = args.getString(0);
					String filelocal = args.getString(1);
					String force = args.optString(2, "false");
					if (!filelocal.startsWith("/"))
						filelocal = "/"+filelocal;
					File downloadDir = MyService.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
					// With "apk/a.apk" the name becomes "<Downloads dir>/apk/a.apk", since a
					// leading "/" is added first.
					String filename = downloadDir+
							filelocal;					
					File df = new File(filename);				
					// Rejects paths that resolve outside the Downloads folder. For example, "../x"
					// canonicalises to the parent folder's x.
					if (!isInsideDir(new File(String.valueOf(downloadDir)), df)) {
						pluginResult = new PluginResult(PluginResult.Status.ERROR,
								"invalid file path");
						pluginResult.setKeepCallback(false);
					} else if ((force.equals("0") || force.equals("false")) && df.exists()) {
						// An existing file is answered at once with its full path, and no download
						// starts.
						pluginResult = new PluginResult(PluginResult.Status.OK, filename);
						pluginResult.setKeepCallback(false);
					} else {
						long downloadid = MyService.getInstance().wifiDownload(fileurl, filelocal);
					
						JSONObject job = new JSONObject();
						job.put("downloadid", downloadid);
											
						CallbackData callbackdata = new CallbackData(callbackContext);
						// The relative path, with its leading "/", is kept with the callback under
						// "downid_<id>". Completion can then be reported through the kept-alive
						// context.
						callbackdata.setAttobj(filelocal);
						callbackmap.put("downid_"+downloadid, callbackdata);
						
						pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
						pluginResult.setKeepCallback(true);
					}
				} else {
					pluginResult = new PluginResult(PluginResult.Status.ERROR,
							"MyService不存在");
					pluginResult.setKeepCallback(false);
				}						
			} else {
				pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"参数错误，至少需要2个参数");
				pluginResult.setKeepCallback(false);
			}
			
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("appInstall")) {
			PluginResult pluginResult = null;
			if (MyService.getInstance() != null) {
				// The argument is an absolute path used as given. On N and later, `getUriForFile`
				// throws for a file outside the provider's configured paths, and the catch below
				// turns that into ERROR.
				String filelocal = args.getString(0);				
				File df = new File(filelocal);
				try {
					if (df.exists()) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
								? FileProvider.getUriForFile(cordova.getActivity(), "com.quavora.student.fileprovider", df)
								: Uri.fromFile(df),
								"application/vnd.android.package-archive");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
						cordova.getActivity().startActivity(intent);
						
						pluginResult = new PluginResult(PluginResult.Status.OK,
								"ok");
					} else {
						pluginResult = new PluginResult(PluginResult.Status.ERROR,
								"no file");
					}
				} catch (Exception e) {
					pluginResult = new PluginResult(PluginResult.Status.ERROR,
							e.getMessage());
				}
			} else {
				pluginResult = new PluginResult(PluginResult.Status.ERROR,
						"MyService实例不存在");
			}
			
			pluginResult.setKeepCallback(false);
			callbackContext.sendPluginResult(pluginResult);
			return true;
		} else if (action.equals("sharesend")) {
			try {										
				// Needs at least five arguments: MIME type, stream URI, subject, text and chooser
				// title. "text/" types ignore the stream URI.
				if (args.length() > 4) {
					Intent intentSend = new Intent(Intent.ACTION_SEND);
					intentSend.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intentSend.setType(args.getString(0));
					if (args.getString(0).startsWith("text/")) {
						intentSend.putExtra(Intent.EXTRA_SUBJECT,
								args.getString(2));
						intentSend.putExtra(Intent.EXTRA_TEXT,
							    args.getString(3));
					} else if (args.getString(0).startsWith("image/")) {
						intentSend.putExtra(Intent.EXTRA_STREAM,
								Uri.parse(args.getString(1)));
						intentSend.putExtra(Intent.EXTRA_SUBJECT,
							    args.getString(2));
						intentSend.putExtra(Intent.EXTRA_TEXT,
							    args.getString(3));
					} else {
						intentSend.putExtra(Intent.EXTRA_STREAM,
							    Uri.parse(args.getString(1)));
						intentSend.putExtra(Intent.EXTRA_SUBJECT,
							    args.getString(2));
						intentSend.putExtra(Intent.EXTRA_TEXT,
							    args.getString(3));
					}			
					
					cordova.getActivity().startActivityForResult(
							Intent.createChooser(intentSend, args.getString(4)),
							SHARE_SEND_CODE);
					
					// The callback is stored only after the chooser call returns. If that call
					// throws, no entry is stored and no result is sent.
					String activityclassname = cordova.getActivity().getClass().getName();
					CallbackData callbackdata = new CallbackData(callbackContext);
					callbackmap.put(activityclassname+",sharesend", callbackdata);
					PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
				} else {
					// An ERROR status with no message is sent when arguments are missing.
					PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
					pluginResult.setKeepCallback(false);
					callbackContext.sendPluginResult(pluginResult);
				}
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(cordova.getActivity(), "请安装一个文件选择软件",
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		return false;
	}

	/**
	 * Succeeds only when the source is an existing regular file and the destination does not
	 * exist. The parent folder comes from the last separator, e.g. "/sdcard/a/b.txt" creates
	 * "/sdcard/a". A destination with no separator returns false. `renameTo` can also fail, for
	 * example across file systems.
	 */
	public boolean moveFile(String srcFileName, String destFileName) {
		boolean retv = false;
		File srcFile = new File(srcFileName);
		if (srcFile.exists() && srcFile.isFile()) {
			File destFile = new File(destFileName);
			if (!destFile.exists()) {
				int pos = destFileName.lastIndexOf(File.separator);
				if (pos != -1) {
					String destDirName = destFileName.substring(0, pos);
					File destDir = new File(destDirName);
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					retv = srcFile.renameTo(destFile);
				}
			}
		}
		return retv;

	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The separator suffix stops
	 * "/a/bc" from counting as inside "/a/b". The directory itself counts as inside, and any
	 * `IOException` answers false.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(dirPath)
					|| filePath.startsWith(dirPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Removes one exact key; suffixed keys for the same activity are separate entries.
	 */
	public static void removeJsonCallbackContext(String activityclassname) {
		callbackmap.remove(activityclassname);
	}

	/**
	 * Returns null when nothing is stored under that key.
	 */
	public static CallbackData getJsonCallbackContext(
			String activityclassname) {
		return callbackmap.get(activityclassname);
	}
	
	@Override
	public Uri remapUri(Uri uri) {
		Uri touri = null;
		String str = uri.toString();
		if (str.startsWith("file:///android_asset/www/")) {
			touri = Uri.parse(str.replaceFirst("www", "www/local/"+
				MyService.getAreacode()));
			AssetManager assetManager = cordova.getActivity()
					.getBaseContext().getAssets();
			// strip the leading "/android_asset/" from the path
			String assetPath = touri.getPath()
					.substring(15); 
			// `openFd` throws for compressed assets, so `open` is tried as a second existence
			// check. If both fail, the original URI is kept.
			try {
				AssetFileDescriptor fd = assetManager
						.openFd(assetPath);
				fd.close();
			} catch (IOException e) {
				try {
					assetManager.open(assetPath).close();
				} catch (IOException e1) {
					touri = null;
				}
			}
		}
		
		if (touri != null) {
			Log.i(TAG, "remapUri " + uri + " To " + touri);
		}
		
		return touri;
	}
	
	/**
	 * Pairs a stored callback with optional extra data. As a non-static inner class, each instance
	 * also holds the `WebFunc` that created it for as long as it stays in the map.
	 */
	public class CallbackData {
		CallbackContext callbackContext;
		/**
		 * Extra data kept with the callback; wifiDownload stores the relative local path here.
		 */
		Object attobj = null;

		public CallbackData(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		public void setCallbackContext(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		public Object getAttobj() {
			return attobj;
		}

		public void setAttobj(Object attobj) {
			this.attobj = attobj;
		}

	}

}
