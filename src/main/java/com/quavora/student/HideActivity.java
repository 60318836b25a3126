/*
 * When started, or handed a new intent, with the boolean extra "hide" set to true, this activity
 * moves its task to the back and finishes. Without the extra it stays open, setting no content
 * view.
 */
package com.quavora.student;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HideActivity extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
		boolean hide = getIntent().getBooleanExtra("hide", false);
		if(hide) {
			try{
				moveTaskToBack(true);
			}catch(Exception e){}

			finish();
		}
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
		boolean hide = intent.getBooleanExtra("hide", false);
		if(hide) {
			try{
				moveTaskToBack(true);
			}catch(Exception e){}
			finish();
		}
    }
}
