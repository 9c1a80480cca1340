/*
 * Gets the auto-login URL from Passport.AutoLogin on Start and keeps a Handler task reposting
 * itself every minute on the creating thread's looper.
 */
package com.milelix.login;

import android.app.Activity;
import android.os.Handler;

public class ReLogin {
	
	private String url;
	
	private Activity _activity;
	
	/**
	 * 1 * 60 * 1000 = 60000 ms, one minute between runs.
	 */
	private int interval = 1 * 60 * 1000; 
	
    Handler handler = new Handler();  
    
    public void Start(Activity mActivity) {
    	
    	_activity = mActivity;
    	
    	url = Passport.AutoLogin(_activity);
    	
    	// A repeated Start restarts the one loop rather than adding another.
    	handler.removeCallbacks(runnable);
    	handler.postDelayed(runnable, interval);
    	
    }
    
    Runnable runnable = new Runnable() {  
        @Override  
        public void run() { 
            
        	handler.postDelayed(this, interval);

        }  
    };
	
}
