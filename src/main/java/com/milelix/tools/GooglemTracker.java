/*
 * Application subclass that, at startup, stores itself in a static field and configures the
 * Kochava tracker from the kochava_guid manifest meta-data. It also creates one shared Google
 * Analytics tracker lazily, on the first getDefaultTracker call.
 */
package com.milelix.tools;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class GooglemTracker extends Application {  
      
    public static GooglemTracker instance;
    public static GoogleAnalytics analytics;  
    public static Tracker mTracker;  
  
    /**
     * Synchronized so that concurrent first calls create only one Tracker. Later calls return the
     * cached static instance.
     */
    public synchronized Tracker getDefaultTracker() {  
        if (mTracker == null) {  
        	analytics = GoogleAnalytics.getInstance(this);  
        	mTracker = analytics.newTracker("UA-00000000-0");
        }  
  
        return mTracker;  
    }
    
    public static GooglemTracker getInstance()
    {
    	return instance;
    }
    
    @Override
    public void onCreate()
    {
    	// instance is set before anything else, so getInstance returns this application from here
    	// on.
    	instance = this;
    	InitKochava();
    	super.onCreate();
    }
    
    
    
    
    public void InitKochava()
    {
    	String kochavaguid = null;
   	 try {
			// Without GET_META_DATA, metaData is not filled in.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
			kochavaguid = ai.metaData.getString("kochava_guid");
			System.out.println(" kochavaguid : "+kochavaguid);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Kochava is configured only when the meta-data key was found. A missing key leaves it
		// unconfigured.
		if (kochavaguid != null) {
			try {
				com.kochava.base.Tracker.configure(new com.kochava.base.Tracker.Configuration(getApplicationContext()).setAppGuid(kochavaguid).setLogLevel(Log.DEBUG));
		     	System.out.println("  kochavaguid start ");
			} catch (Exception e) {
			}
		}
    	
    }
    
    
    
}
