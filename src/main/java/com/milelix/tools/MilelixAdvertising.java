/*
 * Reports gameplay milestones and purchases to both Facebook app events and Kochava. AppStartUp
 * must run first, because it stores the activity and creates the shared appEventsLogger that the
 * other methods use; only AppPURCHASED creates a logger itself when none exists. Each method wraps
 * the Facebook call and the Kochava call in separate try blocks, so a failure in one is printed
 * and the other still runs. Kochava events are sent only while FParame.IskochavaGuId is true.
 */
package com.milelix.tools;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.kochava.base.Tracker;

import java.math.BigDecimal;
import java.util.Currency;

public class MilelixAdvertising {
	
	public static AppEventsLogger appEventsLogger;
	public static Activity activity = null;

	public static void AppStartUp(Activity activity) {
		MilelixAdvertising.activity = activity;
		appEventsLogger = AppEventsLogger.newLogger(MilelixAdvertising.activity);
		AppEventsLogger.activateApp(MilelixAdvertising.activity.getApplication());
		System.out.println(" AppEventsLogger activateApp");
	}

	
	public static void MilelixAchievementEvent(String content_id, double score) {
		try {

			Bundle params = new Bundle();
			params.putString("fb_content_id", content_id);
			// If AppStartUp was never called, appEventsLogger is null, and the printed
			// NullPointerException means this event is skipped.
			appEventsLogger.logEvent("fb_mobile_achievement_unlocked", params);
			appEventsLogger.flush();
			
			System.out.println(" AppEventsLogger facebook EVENT_NAME_UNLOCKED_ACHIEVEMENT ");
		} catch (Exception ex) {
			System.out.println(" AppEventsLogger  error"+ex.toString());
		}
		
		try {
			if(FParame.IskochavaGuId){
			Tracker.sendEvent( new Tracker.Event(1)
		    .setContentId(content_id)
		    .setUserName(FParame._LoginData.get("user_id"))
		    .setDuration(score)
		    );
			System.out.println(" kochava  EVENT_TYPE_ACHIEVEMENT");
			}
		} catch (Exception ex) {
			System.out.println(" kochava  error"+ex.toString());
		}
	}
	
	public static void MilelixCompletedTutorial(String content_id, Boolean success, double score) {
		try {
			if(FParame.IskochavaGuId){
			Tracker.sendEvent( new Tracker.Event(10)
		    .setContentId(content_id)
		    .setUserName(FParame._LoginData.get("user_id"))
		    .setDuration(score)
		    );
			System.out.println(" kochava  EVENT_TYPE_TUTORIAL_COMPLETE");
			}
		} catch (Exception ex) {
			System.out.println(" kochava  error"+ex.toString());
		}
		
		try {
			Bundle params = new Bundle();
			params.putString("fb_content_id", content_id);
			// putBoolean takes a primitive, so a null success fails on unboxing with a
			// NullPointerException and the Facebook event is skipped.
			params.putBoolean("fb_success", success);
			appEventsLogger.logEvent("fb_mobile_tutorial_completion", params);
			appEventsLogger.flush();
			System.out.println(" AppEventsLogger facebook FBSCompletedTutorial ");
		} catch (Exception ex) {
			System.out.println(" AppEventsLogger  error"+ex.toString());
		}
	}


    public static void firebaseCreateRole() {
	}

	
	public static void AppCreateRole() {
		try {
			Bundle params = new Bundle();
			// The user id goes under the registration-method key.
			params.putString("fb_registration_method", FParame._LoginData.get("user_id"));
			appEventsLogger.logEvent("fb_mobile_complete_registration", params);
			appEventsLogger.flush();
			System.out.println(" AppEventsLogger facebook CreateRole ");
		} catch (Exception ex) {
			System.out.println(" AppEventsLogger  error"+ex.toString());
		}
		
		try {
			if(FParame.IskochavaGuId){
			Tracker.sendEvent( new Tracker.Event(8)
		    .addCustom("user_id", FParame._LoginData.get("user_id"))
		    );
			System.out.println(" kochava EVENT_TYPE_REGISTRATION_COMPLETE ");
			}
		} catch (Exception ex) {
			System.out.println(" kochava  error"+ex.toString());
		}
	}
	
	public static void AppPURCHASED(String products_id, String price) {
		try {
			
			if(FParame.IskochavaGuId){
			// A price that does not parse, such as "NT$150", skips only the Kochava event; the
			// Facebook block parses the price again on its own.
			double m = Double.parseDouble(price);
			Tracker.sendEvent(new Tracker.Event(6)
					.setPrice(m)
					.setCurrency("TWD")
					.addCustom("product_id", products_id));
			System.out.println(" kochava  AppPURCHASED");
			}
		} catch (Exception ex) {
			System.out.println(" kochava  error"+ex.toString());
		}
		
		try {
			if(appEventsLogger == null){
				// Falls back to the static activity, which is null unless AppStartUp ran.
				appEventsLogger = AppEventsLogger.newLogger(activity);
			}
			double m = Double.parseDouble(price);
			// The currency is fixed to TWD; "150" parses to 150.0, and BigDecimal.valueOf gives an
			// amount of 150.0.
			BigDecimal amount = BigDecimal.valueOf(m);
			appEventsLogger.logPurchase(amount, Currency.getInstance("TWD"));
			System.out.println(" AppEventsLogger logPurchase ");
		} catch (Exception ex) {
			System.out.println(" AppEventsLogger  error"+ex.toString());
		}
	}

}
