/*
 * Sends analytics hits for sign-in, game start, role creation, login and payment to a Google
 * Analytics Tracker, along with a Kochava activation event and a Facebook app activation. The
 * tracker lives in the static mTracker, and only onUserSignInX and SendGoogleStartGameX assign it
 * from the application object. Until one of those has run, the create-role, purchase and login
 * methods send nothing. Every method catches its own exceptions, so a failed send never reaches
 * the caller.
 */
package com.milelix.tools;

import android.app.Activity;
import android.content.SharedPreferences;

import com.facebook.appevents.AppEventsLogger;
import com.milelix.main.Funmilyframework;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ADTracker {

	public static Activity activity = null;
	/**
	 * Shared by all methods; it stays null until a sign-in or start-game call fetches it.
	 */
	private static Tracker mTracker;
	private static SharedPreferences mPrefs;

	public static String AppsFlyerDevKey;

	public static String googleplayPrice;
	public static String product_mark;

	public static void onUserSignInX(Activity activity) {

		try {
			if (FParame._LoginData.get("user_id") != null) {
				// The application must be a GooglemTracker; otherwise the cast throws, the empty
				// catch swallows it and no user id is set.
				mTracker = ((GooglemTracker) activity.getApplication()).getDefaultTracker();
				// Setting &uid on the tracker tags this hit and later hits from the same tracker
				// with the user id.
				mTracker.set("&uid", FParame._LoginData.get("user_id"));
				mTracker.send(new HitBuilders.EventBuilder().setCategory("UX")
						.setAction(FParame._LoginData.get("user_id"))
						.build());
				System.out.println("------onUserSignIn------");
			}
		} catch (Exception e) {

		}

	}

	public static void SendGoogleStartGameX(Activity activity) {
		if (Funmilyframework.Game_Sign != null) {
			try{
				mTracker = ((GooglemTracker) activity
						.getApplication()).getDefaultTracker();
		// This also assigns mTracker, so later Google calls get their tracker from here when no
		// sign-in has run.
		if(mTracker!=null){
					mTracker.send(new HitBuilders.EventBuilder().setCategory(
							"StartGame").setAction("Success").setLabel(Funmilyframework.Game_Sign).build());
					mTracker.setScreenName(Funmilyframework.Game_Sign);
					mTracker.send(new HitBuilders.AppViewBuilder().build());
					System.out.println("--------------------SendGoogleStartGame--------------------");
				}
		}catch(Exception ex){
			System.out.println(ex.toString());
		}
		}
		// Runs even when Game_Sign is null; if the static activity was never assigned, the
		// NullPointerException is printed and activation is skipped.
		try{
			// uses the shared static activity, not the parameter
			AppEventsLogger.activateApp(ADTracker.activity.getApplication());
			System.out.println(" AppEventsLogger activateApp");
		}catch(Exception ex){
			System.out.println(ex.toString());
		}
	}

	public static void SendActiveEventX() {
		try {
			// Sends only on a first activation: Kochava must be enabled and first_active must be
			// the string "1".
			if (FParame.IskochavaGuId && FParame._LoginData.get("first_active") != null ) {
				if(FParame._LoginData.get("first_active").equals("1")){
					com.kochava.base.Tracker.sendEvent(new com.kochava.base.Tracker.Event("GameActive").addCustom("user_id", FParame._LoginData.get("user_id")));
				} 
			}
		}catch (Exception e) {
			System.out.println(" SendActiveEvent kochava  error" + e.toString());
		}
	}

	public static void SendGoogleCreateRoleX() {
		try {
			if (Funmilyframework.Game_Sign != null && mTracker!=null) {
					mTracker.send(new HitBuilders.EventBuilder().setCategory(
							"CreateRole").setAction("Success").setLabel(Funmilyframework.Game_Sign).build());
					System.out.println(" AppEventsLogger google CreateRole ");
			}
		} catch (Exception e) {
			System.out.println(" AppEventsLogger CreateRole error");
		}
	}
	
	public static void SendGooglePURCHASEDX(String product_id, String price) {
		try {
			if (Funmilyframework.Game_Sign != null && mTracker!=null) {
				System.out.println(price);
				// price must be a whole-number string such as "150"; "1.99" or "NT$150" makes
				// Long.valueOf throw, and the empty catch drops the hit.
				long money = Long.valueOf(price).longValue();
				mTracker.send(new HitBuilders.EventBuilder().setCategory("Pay")
						.setAction("Success").setLabel(Funmilyframework.Game_Sign).setValue(money).build());
				System.out.println(" AppEventsLogger SendGooglePURCHASED ");
			}
		} catch (Exception e) {

		}
	}
	
	public static void SendGoogleLoginGameX(Activity activity) {
		
		try {
			if (Funmilyframework.Game_Sign != null && mTracker!=null) {

				mTracker.send(new HitBuilders.EventBuilder().setCategory("LoginGame")
						.setAction("Success").setLabel(Funmilyframework.Game_Sign).build());
			}
		} catch (Exception e) {

		}
	}
	
	/**
	 * Keeps only the ASCII digits of money, so "NT$1,290" gives "1290"; null or empty input gives
	 * an empty string.
	 */
	private static String _processMoneyToString(String money) {
		StringBuilder sb = new StringBuilder();
		if (money != null && !"".equals(money)) {
			for (int i = 0; i < money.length(); i++) {
				if (money.charAt(i) >= '0' && money.charAt(i) <= '9') {
					sb.append(money.charAt(i));
				}
			}
		}
		return sb.toString();
	}



}
