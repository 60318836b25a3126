/*
 * A Cordova host activity that loads a web page, either a URL from the intent's "toUrl" extra or
 * the bundled index.html, and passes the results of file-chooser and share activities back to
 * JavaScript callbacks that WebFunc stores under keys built from this class name. A static
 * reference to the live instance backs static show and on-top flags. Each lifecycle step updates
 * these flags together with PushPopActivity's, so the web and service code can ask which screen is
 * in front. It also writes the screen orientation into the page's localStorage and asks for
 * external storage permissions on create and on each new intent.
 */
package com.quavora.student;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.teldeto.plugins.WebFunc;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;

public class MainActivity extends CordovaActivity 
{
	/**
	 * When set, onDestroy unregisters it and releases its wake lock before dropping the reference.
	 */
	private MyReceiver breceiver = null;
	private static final String TAG = "Web Console";
	/**
	 * Equals 600,000 milliseconds.
	 */
	public static final int CHECKTIME = 10 * 60 * 1000;	//10分钟
	/**
	 * Request code passed to requestPermissions by checkPermission.
	 */
	public static final int P_EXTERNAL_STORAGE = 1;

	@Override
    public void onReceivedError(int errorCode, String description, String failingUrl)
    {
		super.onReceivedError(errorCode, description, failingUrl);
		Log.i(TAG, "调试,MainActivity，onReceivedError,errorCode=" + String.valueOf(errorCode) + ",description=" + description + ",failingUrl=" + failingUrl);
    }    

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Log.i(TAG, "调试,MainActivity,onDestroy");
		
		// Must run before me is cleared below, since setOnTop only acts through me.
		setOnTop(false);

		if(breceiver!=null)
		{
			unregisterReceiver(breceiver);
			breceiver.releaseWakeLock();
			breceiver = null;
		}
		
		WebFunc.removeJsonCallbackContext(MainActivity.class.getName());
		
		// After this the static getters return false and the static setters do nothing, until a
		// new instance is constructed.
		me = null;
	}
	
	@Override 
    public void onResume() 
	{
        super.onResume();
		Log.i(TAG, "调试,MainActivity,onResume");
        
		// The show flag decides which activity holds the on-top flag; a main screen created hidden
		// hands it to the popup.
		if(isShow)
		{
			MainActivity.setOnTop(true);
			PushPopActivity.setOnTop(false);
		}
		else
		{
			MainActivity.setOnTop(false);
			PushPopActivity.setOnTop(true);
		}
    }

    @Override
    public void onPause() 
    {
        super.onPause();
		
		// Pausing clears both flags, so neither reports being in front until a resume sets one
		// again.
		MainActivity.setOnTop(false);
		PushPopActivity.setOnTop(false);
		
		Log.i(TAG, "调试,MainActivity,onPause");
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// For the two handled codes, an OK result with data is answered here and returns without
		// calling super; a cancelled result or no data breaks out to super.
		switch (requestCode) 
		{
			case WebFunc.FILE_SELECT_CODE:
			{
				if (resultCode == RESULT_OK && intent != null)
				{
					Uri uri = intent.getData();
					Log.i(TAG, "uri=" + uri.toString());
					// This is null when the path cannot be resolved, and the null is still sent as
					// the OK result.
					String fileURL = MainActivity.getPath(this, uri);
					try
					{
						WebFunc.CallbackData filechoosefn = WebFunc.getJsonCallbackContext(MainActivity.class.getName() + ",filechoose");
						CallbackContext callbackContext;
						if(filechoosefn != null && (callbackContext = filechoosefn.getCallbackContext()) != null)
						{
							PluginResult result = new PluginResult(PluginResult.Status.OK, fileURL);
							// False marks this as the final result for that JavaScript callback.
							result.setKeepCallback(false);
							callbackContext.sendPluginResult(result);
							return;
						}
					}
					catch (Exception e) 
					{
						Log.e(TAG, "onMessage error", e);
					}
					// Returns even when no callback was stored or sending failed, so super never
					// sees an OK result for this code.
					return;
				}
				break;
			}
			case WebFunc.SHARE_SEND_CODE:
			{
				if (resultCode == RESULT_OK && intent != null)
				{
					try
					{
						WebFunc.CallbackData sharesendfn = WebFunc.getJsonCallbackContext(MainActivity.class.getName() + ",sharesend");
						CallbackContext callbackContext;
						if(sharesendfn != null && (callbackContext = sharesendfn.getCallbackContext()) != null)
						{
							// The share result carries only the OK status, with no payload.
							PluginResult result = new PluginResult(PluginResult.Status.OK);
							result.setKeepCallback(false);
							callbackContext.sendPluginResult(result);
							return;
						}
					}
					catch (Exception e) 
					{
						Log.e(TAG, "onMessage error", e);
					}
					return;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	public static String getPath(final Context context, final Uri uri)
	{
	    String scheme = uri.getScheme();
	    if ("content".equalsIgnoreCase(scheme)) 
	    {
	        String[] projection = { "_data" };
	        Cursor cursor = null;
	        try 
	        {
	        	cursor = context.getContentResolver().query(uri, projection, null, null, null);
	            int column_index = cursor.getColumnIndexOrThrow("_data");
	            if (cursor.moveToFirst())
	            {
	                return cursor.getString(column_index);
	            }
	        } 
	        catch (Exception e) 
	        {
	            // Eat it
	        }
	        finally
	        {
	            // Runs on the early return as well, so the cursor is closed on every path.
	            if (cursor != null)
	            {
	                cursor.close();
	            }
	        }
	    }
        else if ("file".equalsIgnoreCase(scheme)) 
        {
            return uri.getPath();
        }
	    return null;
	}

	/**
	 * Set by the constructor to the most recently built instance and cleared in onDestroy; every
	 * static accessor goes through it.
	 */
	private static MainActivity me = null;
	private boolean isOnTop = false;
	private boolean isShow = false;
    
	public MainActivity()
	{
		me = this;
	}
	
    public static MainActivity getInstance()
	{
		return me;
	}

	public static void setOnTop(boolean v)
    {
        if(me != null)
        {
            me.isOnTop = v;
        }
    }

    public static boolean isOnTop()
    {
        return me!=null ? me.isOnTop : false;
    }
	
	public static boolean isShow()
	{
		return me==null ? false : me.isShow;
	}
	
	/**
	 * Changes the window's visibility and records the flag that onResume uses to choose which
	 * activity is on top.
	 */
	public static void setShow(boolean isShow)
	{
		if(me != null)
		{
			me.setVisible(isShow);
			me.isShow = isShow;
		}
	}
	
	public static boolean isCreated = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);

		String portrait = "javascript:localStorage.setItem(\"main.orientation\", \"portrait\");";
		String landscape = "javascript:localStorage.setItem(\"main.orientation\", \"landscape\");";
		
		// Store the current orientation in the page's localStorage
		String url = null;
		// An undefined orientation matches neither check, so url stays null and nothing is loaded.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
		{
			url = portrait;
		}
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
		{
			url = landscape;
		}
		if (url != null)
			loadUrl(url);
	}
	
    @Override
    public void onPostCreate(Bundle savedInstanceState) 
    {
        super.onPostCreate(savedInstanceState);
        // When launched with the "pushpop" extra set to true, it hands off to MyService.startPop
        // using the application context.
        boolean pushpop = getIntent().getBooleanExtra("pushpop", false);
        if(pushpop)
        {
        	MyService.startPop(this.getApplicationContext());
        }
    }

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // loadUrl below relies on the web view that init sets up.
        super.init();

        isCreated = true;
        
    	MyService.mainStarted(MainActivity.this);
        
        // Drops any callbacks left under this class name before the page loads.
        WebFunc.removeJsonCallbackContext(getClass().getName());

        boolean hide = getIntent().getBooleanExtra("hide", false);
        String toUrl = getIntent().getStringExtra("toUrl");
        if(toUrl == null)
        {
            toUrl = "file:///android_asset/www/index.html";
        }
        
		MyService.DebugMsg(this, "调试,MainActivity", "onCreate,toUrl=" + toUrl  + ",processname=" + JytApp.getCurProcessName(this));
		// A hidden start makes the window invisible and leaves it off top; a normal start also
		// hides the popup.
		if(hide)
		{
			MainActivity.setShow(false);
			MainActivity.setOnTop(false);
		}
		else
		{
			MainActivity.setShow(true);
			PushPopActivity.setShow(false);
			MainActivity.setOnTop(true);
		}
		Log.i(TAG, "调试,MainActivity,onCreate,toUrl=" + toUrl);
        //load the web page
        if(toUrl != null)
            loadUrl(toUrl);
 
		MyService.setUnreadNum(0);
		
        checkPermission(this);
    }

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void checkPermission(Activity act)
    {
        if (ContextCompat.checkSelfPermission(act, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED || 
	    		ContextCompat.checkSelfPermission(act, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
	    	ActivityCompat.requestPermissions(act, new String[] { android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, P_EXTERNAL_STORAGE);
        }
    }

    @Override 
    public void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        
        // A new intent always makes this screen visible and on top, whatever its extras say.
        MainActivity.setShow(true);
		MainActivity.setOnTop(true);

        String toUrl = intent.getStringExtra("toUrl");
		MyService.DebugMsg(this, "调试,MainActivity", "onNewIntent,toUrl=" + toUrl + ",processname=" + JytApp.getCurProcessName(this));
		// The "noload" extra skips loading. Otherwise it loads the given URL, or reloads the
		// current URL when no URL is given and the web view is not yet initialized.
		if(intent.getBooleanExtra("noload", false)==false)
		{
	        if(toUrl != null)
	        {
		        loadUrl(toUrl);
	        }
	        else if(!appView.isInitialized())
	        {
		        loadUrl(appView.getUrl());
	        }
		}
		MyService.setUnreadNum(0);
		
        checkPermission(this);
    }
}
