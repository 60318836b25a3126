/*
 * A Cordova activity that shows the bundled popup.html in a window sized to a fraction of the
 * screen. It hides MainActivity and marks itself shown and on top when created or given a new
 * intent. It keeps the same static instance and show/on-top flags as MainActivity, and the two
 * classes set each other's flags on resume and pause.
 */
package com.quavora.student;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.teldeto.plugins.WebFunc;

import org.apache.cordova.CordovaActivity;

public class PushPopActivity extends CordovaActivity 
{
	private static final String TAG = "Web Console";

	@Override
    public void onReceivedError(int errorCode, String description, String failingUrl)
    {
		super.onReceivedError(errorCode, description, failingUrl);
		MyService.DebugMsg(this, "调试,PushPopActivity", "onReceivedError,errorCode=" + String.valueOf(errorCode) + ",description=" + description + ",failingUrl=" + failingUrl);
    }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		// Back moves the whole task to the background instead of finishing. Every key-up is
		// reported as handled.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			moveTaskToBack(true);
		}
		else
			super.onKeyUp(keyCode, event);
		return true;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		// Must run before me is cleared, since setOnTop acts only through me.
		setOnTop(false);
		
		WebFunc.removeJsonCallbackContext(PushPopActivity.class.getName());
		
		me = null;
	}
	
	@Override 
    public void onResume() 
	{
        super.onResume();
    	
		// While the popup is not shown, the on-top flag goes to MainActivity instead.
		if(isShow)
		{
			PushPopActivity.setOnTop(true);
			MainActivity.setOnTop(false);
		}
		else
		{
			PushPopActivity.setOnTop(false);
			MainActivity.setOnTop(true);
		}
    }

    @Override
    public void onPause() 
    {
        super.onPause();
		
		// Both flags stay false until one of the activities resumes.
		MainActivity.setOnTop(false);
		PushPopActivity.setOnTop(false);
    }
	
	/**
	 * Holds the most recently constructed popup instance, and all static accessors go through it;
	 * onDestroy clears it.
	 */
	private static PushPopActivity me = null;
	private boolean isOnTop = false;
	private boolean isShow = false;
    
	public PushPopActivity()
	{
		me = this;
	}
	
    public static PushPopActivity getInstance()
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
	
	public static void setShow(boolean isShow)
	{
		if(me != null)
		{
			me.setVisible(isShow);
			me.isShow = isShow;
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        super.init();

    	Log.i(TAG, "调试,PushPopActivity,onCreate");
		MyService.DebugMsg(this, "调试,PushPopActivity", "onCreate,processname=" + JytApp.getCurProcessName(this));
		
    	// Hides the main window before marking the popup shown and on top.
    	MainActivity.setShow(false);
    	setShow(true);
		setOnTop(true);
        
    	WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		
		Point outSize = new Point();
        d.getSize(outSize);
        // On a 1080x1920 screen this gives a height of 787 (1920*0.41=787.2, truncated) and a
        // width of 1004 (1080*0.93=1004.4).
        p.height = (int) (outSize.y * 0.41);   //高度设置为屏幕的0.41
        p.width = (int) (outSize.x * 0.93);    //宽度设置为屏幕的0.93
        p.alpha = 0.93f;      //设置本身透明度
        p.dimAmount = 0.8f;      //设置黑暗度

        getWindow().setAttributes(p);     //设置生效   
        
		loadUrl("file:///android_asset/www/popup.html");
		
		MainActivity.checkPermission(this);
    }

    @Override 
    public void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        
        // As in onCreate, the popup takes the shown and on-top flags from MainActivity.
        MainActivity.setShow(false);
    	setShow(true);
		setOnTop(true);

		Log.i(TAG, "调试,PushPopActivity,onNewIntent");
		MyService.DebugMsg(this, "调试,PushPopActivity", "onNewIntent,processname=" + JytApp.getCurProcessName(this));
		BaiduPushReceiver.doMsgsSend();
		
		MainActivity.checkPermission(this);
    }
}
