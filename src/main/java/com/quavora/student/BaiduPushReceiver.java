/*
 * Handles push-service callbacks: bind results, pushed messages, and notification arrivals and
 * clicks. A bind stores the channel and user ids. If they changed, it passes a script to the web
 * layer through MainActivity's callback, or PushPopActivity's. A failed bind sets an alarm and
 * schedules a retry. Each message goes through notiMsgCome, which drops srcids it has already
 * seen, records the highest id, and then either forwards the group message or queues the message
 * in msgdeque for doMsgsSend. It also raises a notification, a popup, or a tone and vibration. All
 * state is static, so every instance and caller shares it.
 */
package com.quavora.student;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.teldeto.plugins.WebFunc;
import com.teldeto.plugins.WebFunc.CallbackData;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushReceiver extends PushMessageReceiver {

	private static final String TAG = "Web Console";
	/**
	 * Capacity of msgdeque; notiMsgCome drops the oldest entry once the size reaches this value.
	 */
	static int maxelums = 20;
	static int minsing = 3000; /* 提示音间最小间隔(毫秒) */
	/**
	 * New messages are pushed at the head, so the tail holds the oldest and doMsgsSend pops the
	 * newest first.
	 */
	private static LinkedBlockingDeque<String> msgdeque = new LinkedBlockingDeque<String>(maxelums);
	/**
	 * These three are set by onBind before errorCode is checked, so the getters also return ids
	 * from a failed bind; they are null until the first bind callback.
	 */
	private static String s_appid = null;
	private static String s_userId = null;
	private static String s_channelId = null;
	/**
	 * Lets only one doMsgsSend call at a time drain msgdeque.
	 */
	private static final ReentrantLock rlock = new ReentrantLock();
	/**
	 * Time in ms of the last accepted dosing call; starting at 0 lets the first call pass the
	 * interval check.
	 */
	private static long lastsing=0;

	/**
	 * Recent srcids of pushtype 0 messages; a repeat is detected only among the last 100 kept.
	 */
	private static final ArrayBlockingQueue<String> msgcheckque = new ArrayBlockingQueue<String>(100);
	/**
	 * Recent srcids of group messages whose msgtype is not 4.
	 */
	private static final ArrayBlockingQueue<String> groupcheckque = new ArrayBlockingQueue<String>(100);
	/**
	 * Recent srcids of group messages with msgtype 4.
	 */
	private static final ArrayBlockingQueue<String> grouplinkque = new ArrayBlockingQueue<String>(100);

	@Override
	public void onBind(Context context, int errorCode, String appid,
					   String userId, String channelId, String requestId){
		s_appid = appid;
		s_channelId = channelId;
		s_userId = userId;
		Log.i(TAG, "onBind appid=" + appid + ",channelId=" + channelId + ",userId=" + userId);

		JSONObject job = new JSONObject();
		try {
			job.put("appid", appid);
			job.put("user_id", userId);
			job.put("channel_id", channelId);
			Log.i(TAG, "通道绑定:errorCode=" + errorCode + ",appid=" + appid
					+ ",userId=" + userId + ",channelId=" + channelId);
			MyService.DebugMsg(context,"调试,BaiduPushReceiver,onBind","通道绑定:errorCode=" + errorCode + ",appid=" + appid
					+ ",userId=" + userId + ",channelId=" + channelId);
			
			// The success path needs both a running service and errorCode 0; a bind with errorCode
			// 0 while the service instance is null still takes the retry branch.
			if(MyService.getInstance()!=null&&errorCode==0) {
				MyService.isBadiduBindErr=false;
				String storedChannelId = MyService.getInstance().getDatasSharedPreferences().getString("userinfo.channelid", "");
				String storedUserId = MyService.getInstance().getDatasSharedPreferences().getString("userinfo.userid", "");
				// Preferences and the web layer are touched only when an id changed, so an
				// unchanged bind leaves isChannelReady as it was.
				if(!channelId.equals(storedChannelId) || ! userId.equals(storedUserId)) {
					try {
						MyService.getInstance().getDatasSharedPreferences().edit().putString("userinfo.channelid",channelId).commit();
						MyService.getInstance().getDatasSharedPreferences().edit().putString("userinfo.userid",userId).commit();
						
						// Script text handed to the web page as the plugin result; it stores the
						// ids in localStorage, sets channel type 3 and calls onChannelReady.
						String cmd = "localStorage.setItem(\"userinfo.channelid\", \""+channelId+"\");localStorage.setItem(\"userinfo.channeltype\", 3);localStorage.setItem(\"userinfo.userid\", \""+userId+"\");onChannelReady();";
						CallbackData maindata = WebFunc.getJsonCallbackContext(MainActivity.class.getName());
						CallbackData popdata = WebFunc.getJsonCallbackContext(PushPopActivity.class.getName());
						// MainActivity's callback is preferred and PushPopActivity's is used only
						// when the main one is absent. If neither exists, nothing is delivered,
						// but the preferences already hold the new ids, so a later bind with the
						// same ids will not resend the script.
						if(maindata!=null && maindata.getCallbackContext()!=null) {
							MyService.isChannelReady.set(true);
							PluginResult result = new PluginResult(PluginResult.Status.OK, cmd);
							// Keeping the callback open lets later pushes reuse the same callback
							// context.
							result.setKeepCallback(true);
							maindata.getCallbackContext().sendPluginResult(result);
						}else if(popdata!=null && popdata.getCallbackContext()!=null) {
							MyService.isChannelReady.set(true);
							PluginResult result = new PluginResult(PluginResult.Status.OK, cmd);
							result.setKeepCallback(true);
							popdata.getCallbackContext().sendPluginResult(result);
						}
					} catch (Exception e) {
						Log.e(TAG, "onMessage error", e);
					}
				}
			}else{
				MyService.isBadiduBindErr=true;
				/* 通道绑定失败，重新绑定 */
				Log.i(TAG, "通道绑定失败,重新绑定:errorCode=" + errorCode + ",appid=" + appid
						+ ",userId=" + userId+ "channelId=" + channelId);
				MyService.DebugMsg(context,"调试,BaiduPushReceiver,onBind","通道绑定失败,重新绑定:errorCode=" + errorCode + ",appid=" + appid
						+ ",userId=" + userId+ "channelId=" + channelId,false);
				/* 设置闹钟，并在30秒后重试绑定 */
				MyService.setAlarm(context,1);
				// A new executor is made for each failed bind and shut down once its retry has run.
				// After 30 s startWork runs only if MainActivity still has an instance; otherwise
				// only the alarm set above remains.
				ScheduledExecutorService retry = Executors.newSingleThreadScheduledExecutor();
				retry.schedule(new Runnable() {
					@Override
					public void run() {
						Log.i(TAG,"PushManager.startWork retry");
						MyService.DebugMsg(context,"调试,WebFunc","PushManager.startWork retry");
						if (MainActivity.getInstance() != null) {
							PushManager.startWork(MainActivity.getInstance(), 0,
									Utils.getMetaValue(MainActivity.getInstance(), "api_key"));
						}
					}
				},30,TimeUnit.SECONDS);
				retry.shutdown();
			}
		} catch (JSONException e) {
			MyService.DebugMsg(context,"调试,BaiduPushReceiver,onBind","异常:",e);
		}
	}

	/**
	 * Tag and unbind results are ignored.
	 */
	@Override
	public void onDelTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {

	}

	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {

	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		// The same flag value is set by onNotificationArrived.
		MyService.newMsgSign.set(2);
		notiMsgCome(context, message);
	}

	
	/**
	 * Any exception, including a missing "pushtype" or "groupname", is caught at the end and only
	 * logged, so every step after the failing one is skipped.
	 */
	public static void notiMsgCome(Context context, String message) {
		try {
			Log.i(TAG, "notiMsgCome message=" + message);
			MyService.DebugMsg(context,"调试,notiMsgCome","onMessage:message=" + message);
			if (null == message || message.isEmpty())
				return;

			MyService app = MyService.getInstance();
			JSONObject jmsg = new JSONObject(message);
			String lastmsg = "";
			String lasttitle = "";

			int pushtype = jmsg.getInt("pushtype");
			switch (pushtype) {
				// Only the first entry of "msgs" is checked; its title and detail are kept for the
				// notification built further down.
				case 0 : { /* 检查重复消息 */
					if (jmsg.has("msgs")) {
						JSONArray jmsgs = jmsg.getJSONArray("msgs");
						if (jmsgs.length() > 0) {
							if(jmsgs.getJSONObject(0).has("srcid")) {
								String srcid = jmsgs.getJSONObject(0)
										.getString("srcid");
								lasttitle = jmsgs.getJSONObject(0).getString("title");
								lastmsg = jmsgs.getJSONObject(0).getString("detail");
								/* 比较 */
								for (String srcid1 : msgcheckque) {
									if (srcid1.equals(srcid)) {
										MyService.DebugMsg(context,"调试,BaiduPushReceiver","重复srcid=" + srcid);
										return;
									}
								}

								// offer fails only when 100 ids are held; polling the oldest and
								// retrying keeps the newest 100.
								while (!msgcheckque.offer(srcid))
									msgcheckque.poll();

								// A longer srcid is the later one, so numeric ids order by value:
								// "10" sorts after "9".
								String lastsrcid = app.getDatasSharedPreferences().getString("userinfo.lastsrcid", "");
								if(srcid.length()>lastsrcid.length() || srcid.length()==lastsrcid.length() && srcid.compareTo(lastsrcid)>0) {
									app.getDatasSharedPreferences().edit().putString("userinfo.lastsrcid", srcid).commit();
								}
							}
						}
					}
				}
				break;
				// msgtype 4 is checked against grouplinkque and raises userinfo.lastgroupcdrid;
				// every other msgtype uses groupcheckque and userinfo.lastlinkcdrid. Other
				// pushtypes skip deduplication entirely.
				case 1: { /* 群聊消息，检查重复，并更新cdrid */
					if(jmsg.has("groupmsgs")) {
						JSONArray jgroupmsgs = jmsg.getJSONArray("groupmsgs");
						if (jgroupmsgs.length() > 0) {
							JSONObject jgmsg = jgroupmsgs.getJSONObject(0);
							if(jgmsg.has("srcid") && jgmsg.has("msgtype")) {
								int msgtype = jgmsg.getInt("msgtype");
								String srcid = jgroupmsgs.getJSONObject(0).getString("srcid");
								
								if(msgtype==4) {
									/* 比较 */
									for (String srcid1 : grouplinkque) {
										if (srcid1.equals(srcid)) {
											MyService.DebugMsg(context,"调试,BaiduPushReceiver","重复srcid=" + srcid);
											return;
										}
									}

									while (!grouplinkque.offer(srcid))
										grouplinkque.poll();

									// A non-numeric srcid, or one outside int range, leaves 0,
									// which never exceeds the stored value, so the preference
									// stays. For example, "12345" against a stored 12000 is saved.
									long curlastgroupcdrid=0;
									try{
										curlastgroupcdrid=Integer.parseInt(srcid);
									}catch(NumberFormatException e){}

									if(curlastgroupcdrid>app.getDatasSharedPreferences().getLong("userinfo.lastgroupcdrid", 0)) {
										app.getDatasSharedPreferences().edit().putLong("userinfo.lastgroupcdrid", curlastgroupcdrid).commit();
									}
								}else{
									/* 比较 */
									for (String srcid1 : groupcheckque) {
										if (srcid1.equals(srcid)) {
											MyService.DebugMsg(context,"调试,BaiduPushReceiver","重复srcid=" + srcid);
											return;
										}
									}
									
									while (!groupcheckque.offer(srcid))
										groupcheckque.poll();
									
									long curlastlinkcdrid=0;
									try{
										curlastlinkcdrid=Integer.parseInt(srcid);
									}catch(NumberFormatException e){}
									
									if(curlastlinkcdrid>app.getDatasSharedPreferences().getLong("userinfo.lastlinkcdrid", 0)) {
										app.getDatasSharedPreferences().edit().putLong("userinfo.lastlinkcdrid", curlastlinkcdrid).commit();
									}
								}
							}
						}
					}
				}
				break;
			}

			// PushPopActivity is checked second, so it wins if both report being on top. Clearing
			// msgdeque when MainActivity is on top drops any queued messages before this one is
			// added.
			int attop = 0; /* 0 不在顶层 ， 1是mainActivity ，2 是pushpopActivity */
			if(!MyService.isBackground(context)) {
				if (MainActivity.isOnTop()) {
					attop = 1;
					msgdeque.clear();
				}
				if (PushPopActivity.isOnTop()) {
					attop = 2;
				}
			}
			// Counted for every message that passes the duplicate checks, whatever its pushtype.
			MyService.addUnreadNum();
			
			if(pushtype==1) {
				// notifytype 1 rings, 2 vibrates, 3 does both, and any other value does neither.
				int notifytype = jmsg.getInt("notifytype");
				int ring = 0;
				int quake = 0;
				if (notifytype == 1 || notifytype == 3) {
					ring = 1;
				}
				if (notifytype == 2 || notifytype == 3) {
					quake = 1;
				}
				
				if(attop!=1) {
					String groupname = jmsg.getString("groupname");
					MyService.setNotification("",groupname+"有新消息","请点击进入相应栏目查看",ring>0,quake>0);
				}
				
				try{
					CallbackData mainback = WebFunc.getJsonCallbackContext(MainActivity.class.getName());
					// Group messages go to MainActivity's callback if present, otherwise to
					// PushPopActivity's, wrapped as cmd "newgroupmsg".
					if(mainback!=null && mainback.getCallbackContext()!=null) {
						JSONObject job = new  JSONObject();
						job.put("cmd", "newgroupmsg");
						job.put("data", jmsg);
						PluginResult result = new PluginResult(PluginResult.Status.OK, job.toString());
						result.setKeepCallback(true);
						mainback.getCallbackContext().sendPluginResult(result);
					}else{
						CallbackData pushback = WebFunc.getJsonCallbackContext(PushPopActivity.class.getName());
						if(pushback!=null && pushback.getCallbackContext()!=null) {
							JSONObject job = new  JSONObject();
							job.put("cmd", "newgroupmsg");
							job.put("data", jmsg);
							PluginResult result = new PluginResult(PluginResult.Status.OK, job.toString());
							result.setKeepCallback(true);
							pushback.getCallbackContext().sendPluginResult(result);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "onMessage error", e);
				}
			}else{
				// Removing the tail when the size reaches 20 leaves room for push; if push still
				// throws because the deque is full, the tail is dropped again and the push
				// repeated.
				synchronized (msgdeque) {
					if (msgdeque.size() >= maxelums) {
						msgdeque.removeLast();
					}
					try {
						msgdeque.push(message);
					} catch (IllegalStateException e) {
						msgdeque.removeLast();
						msgdeque.push(message);
					}
				}
				
				MyService.DebugMsg(context,"调试,BaiduPushReceiver","onMessage:attop=" + attop);
				// With PushPopActivity on top, the queue is delivered to it at once rather than
				// waiting for its next doMsgsSend call.
				if(attop==2) {
					PushPopActivity.setShow(true);
					doMsgsSend();
				}
				
				// These defaults hold when "configuation" or "noti" is missing, since
				// getJSONObject throws and the catch leaves them. If "noti" has "style" but lacks
				// "ring", style is kept and ring and quake stay 1.
				int ring=1;
				int quake=1;
				int style=0;
				if (null != message && message.startsWith("{")) {
					try {
						JSONObject job = new JSONObject(message);

						JSONObject jcfg = job.getJSONObject("configuation");
						if (null != jcfg) {
							JSONObject jnoti = jcfg.getJSONObject("noti");
							if (null != jnoti) {
								style= jnoti.getInt("style");
								ring = jnoti.getInt("ring");
								quake = jnoti.getInt("quake");
							}
						}
					} catch (JSONException e) {
					}
				}
				
				try{
					CallbackData mainback = WebFunc.getJsonCallbackContext(MainActivity.class.getName());
					// Only MainActivity receives "newmsgcome" here; PushPopActivity gets ordinary
					// messages through doMsgsSend.
					if(mainback!=null && mainback.getCallbackContext()!=null) {
						JSONObject job = new  JSONObject();
						job.put("cmd", "newmsgcome");
						JSONObject jdata = new  JSONObject(message);
						job.put("data", jdata);
						PluginResult result = new PluginResult(PluginResult.Status.OK, job.toString());
						result.setKeepCallback(true);
						mainback.getCallbackContext().sendPluginResult(result);
					}
				} catch (Exception e) {
					MyService.DebugMsg(context,"调试,BaiduPushReceiver","onMessage error",e);
				}
				
				MyService.DebugMsg(context,"调试,BaiduPushReceiver","onMessage:style=" + style);
				
				// The popup opens only for style 0 while the app is in the background or neither
				// activity is on top.
				if(style==0 && attop==0){
					/* 不在顶层时弹出窗口 */
					MyService.startPop(context);
				}
				
				// lastmsg is non-empty only for a pushtype 0 message with a srcid and detail;
				// otherwise only the tone and vibration run. A 25-character detail is cut to its
				// first 20.
				if (attop != 1) {
					if (null != lastmsg && !lastmsg.isEmpty()) {
						/* 截取前20字作为通知内容 */
						if (lastmsg.length() > 20) {
							lastmsg = lastmsg.substring(0, 20);
						}
						
						MyService.setNotification("有新消息",lasttitle,lastmsg,ring>0,quake>0);
					} else {
						dosing(context,ring,quake);
					}
				} else {
					dosing(context,ring,quake);
				}
			}
		} catch (Exception e) {
			MyService.DebugMsg(context,"调试,BaiduPushReceiver","异常:",e);
		}
	}

	/**
	 * Calls within minsing of the last accepted one are ignored: after one at t=0, a call at 2000
	 * ms does nothing and one at 3000 ms runs. lastsing moves even when ring and quake are both 0,
	 * which starts a new quiet window.
	 */
	private static void dosing(final Context context,int ring,int quake) {
		long curtime = new Date().getTime();
		if (curtime-lastsing >= minsing) {
			lastsing=curtime;
			if(ring==1) {
				// 播放提示音
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context,
						notification);
				r.play();
			}
			
			if(quake==1) {
				// 振动 
				Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(new long[]{100,400,100,400},-1);   // 第一个参数是节奏数组，第二个参数是重复起始下标，-1为不重复
			}
		}
	}
	
	/**
	 * Returns how many results were sent; this is 0 if the lock is not taken within 1 s, the wait
	 * is interrupted, or PushPopActivity has no callback. Consecutive messages with the same
	 * "version" are merged by appending their "msgs" to the first one's array. With A(v1), B(v1),
	 * C(v2) popped in that order, A and B go out as one result, then C, giving 2.
	 */
	public static int doMsgsSend() {
		int count = 0;
		try {
			if (rlock.tryLock(1, TimeUnit.SECONDS)) {
				try {
					CallbackData popdata = WebFunc
							.getJsonCallbackContext(PushPopActivity.class
									.getName());
					if (popdata != null) {
						// Repeats if messages were pushed while the inner loop was draining.
						while (!msgdeque.isEmpty()) {
							
							JSONObject job = null;
							
							String ver0 = null;
							JSONArray msgs0 = null;
							
							String ver = null;
							JSONArray msgs = null;
							while (!msgdeque.isEmpty()) {
								String msg = msgdeque.pop();
								if (msg != null && !msg.isEmpty()) {
									JSONObject job1;
									try {
										job1 = new JSONObject(msg);
										ver = job1.getString("version");
										msgs = job1.getJSONArray("msgs");
										if(job==null) {
											job=job1;
											ver0=ver;
											msgs0 = msgs;
											continue;
										}
									} catch (JSONException e) {
										// A message without "version" or "msgs" is skipped.
										continue;
									}
									if(ver0.equals(ver)) {
										for(int ii=0;ii<msgs.length();ii++) {
											try {
												msgs0.put(msgs.get(ii));
											} catch (JSONException e) {
												
											}
										}
									}else{
										Log.i(TAG,"job="+job.toString());
										PluginResult result = new PluginResult(
												PluginResult.Status.OK,job.toString());
										result.setKeepCallback(true);
										popdata.getCallbackContext()
												.sendPluginResult(result);
										job=job1;
										ver0=ver;
										msgs0=msgs;
										count++;
									}
								}
							}
							
							// Sends the last object still being built when the deque ran empty.
							if(job!=null) {
								Log.i(TAG,"job1="+job.toString());
								PluginResult result = new PluginResult(
										PluginResult.Status.OK,job.toString());
								result.setKeepCallback(true);
								popdata.getCallbackContext()
										.sendPluginResult(result);
								count++;
							}
						}
					}
				} finally {
					rlock.unlock();
				}
			}
		} catch (InterruptedException e) {

		}

		return count;
	}


	
	@Override
	public void onNotificationClicked(final Context context, String title,
			String description, String customContentString) {
		
		// MyService.startMain runs on a thread from a new cached pool rather than on the caller's
		// thread.
		Executors.newCachedThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				MyService.startMain(context);
			}
		});
	}

	@Override
	public void onSetTags(Context context, int errorCode, List<String> sucessTags,
			List<String> failTags, String requestId) {

	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {

	}

	@Override
	public void onNotificationArrived(Context context, String title,
			String description, String customContentString) {
		MyService.newMsgSign.set(2);

		CallbackData maindata = WebFunc
				.getJsonCallbackContext(MainActivity.class.getName());
		if (maindata != null && maindata.getCallbackContext() != null) {
			try {
				JSONObject job = new JSONObject();
				job.put("cmd", "newmsgcome");
				// The custom content must be a JSON object; otherwise the JSONException is
				// swallowed and nothing is sent.
				JSONObject jdata = new JSONObject(customContentString);
				job.put("data", jdata);
				PluginResult result = new PluginResult(PluginResult.Status.OK,
						job.toString());
				result.setKeepCallback(true);
				maindata.getCallbackContext().sendPluginResult(result);
			} catch (JSONException e) {
			}
		}
	}

	public static String getS_appid() {
		return s_appid;
	}

	public static String getS_userId() {
		return s_userId;
	}
	
	public static String getS_channelId() {
		return s_channelId;
	}
}
