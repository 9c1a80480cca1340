/*
 * Checks which advertising events reach Facebook's AppEventsLogger, Kochava's Tracker and the
 * Google Analytics Tracker, reading what each recorded from static lists. freshStart() empties
 * those lists and the SDK's static flags before each test, because both survive from one test to
 * the next. The first test drives a full Unity login, so the SDK itself turns IskochavaGuId on.
 * The other two tests set _LoginData and the flag by hand and call MilelixAdvertising and
 * ADTracker directly.
 */
package com.milelix.tools;

import static com.milelix.SdkHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.webkit.WebView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.milelix.activity.LoginActivity;
import com.milelix.activity.StartActivity;
import com.milelix.jdsy.MainActivity;
import com.milelix.listener.MilelixLoginListener;
import com.milelix.main.Funmilyframework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MilelixAdvertising, ADTracker and the Kochava set-up of GooglemTracker (kochava_guid in the manifest). */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	/**
	 * Every Kochava event in the expected lists starts with this value, trailing space included.
	 */
	static final String GUID = "komilelix-demo-guid ";
	static final List<String> kochava = com.kochava.base.Tracker.events;

	@Before
	public void freshStart() {
		// IskochavaGuId decides whether Kochava hears anything at all, so every test starts with
		// it off.
		FParame.IskochavaGuId = false;
		FParame._LoginData = null;
		AppEventsLogger.pending.clear();
		AppEventsLogger.flushed.clear();
		kochava.clear();
		Tracker.hits.clear();
	}

	private static String facebook() {
		// Flushed events come first and pending ones after, so the expected strings list what was
		// already flushed before the rest.
		List<String> all = new ArrayList<String>(AppEventsLogger.flushed);
		all.addAll(AppEventsLogger.pending);
		return all.toString();
	}

	@Test
	public void blankMembercenterSendsTheGameEventsToKochavaAfterLogin() throws Exception {
		backend().addApp("1003", "1", " ", "Milelix Kochava");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity unity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<String> logins = new ArrayList<String>();
		Funmilyframework.UnityInit(unity, new MilelixLoginListener() {
			public void onUserLogin(String uid, int sid, String time, String key, String appid) {
				logins.add(uid);
			}

			public void onError(String message) {
				logins.add("error " + message);
			}

			public void onLoadingComplete() {
			}

			public void SendServerList(TreeMap<Integer, String> serverList, Boolean firstLogin, int id) {
			}
		}, "1003", "mlx-demo-app-key");
		startNext(StartActivity.class);
		LoginActivity login = startNext(LoginActivity.class);
		// By the time the login screen opens, Kochava is on and only the app activation has gone
		// to Facebook; AppInfo stays null until a login.
		assertTrue(FParame.IskochavaGuId);
		assertEquals("[com.milelix.jdsy fb_mobile_activate_app {}]", facebook());
		assertNull(Funmilyframework.AppInfo());

		WebView page = webView(login);
		navigate(page, submitForm(lastLoaded(page), "username", "tracked", "password", "secret9"));
		idleUntil("the game page", () -> FParame.BasicUrl.equals(lastLoaded(page)));
		// START_GAME hands the login to the listener, which records the game account as its uid.
		navigate(page, link(lastLoaded(page), "START_GAME"));
		idleUntil("onUserLogin", () -> !logins.isEmpty());
		String uid = FParame._LoginData.get("user_id");
		assertEquals(FParame._LoginData.get("game_account"), logins.get(0));
		assertTrue(Funmilyframework.isFirstLogin());
		// After the first login AppInfo ends with the app id and the user id, and the full text is
		// shown if the check fails.
		assertTrue(Funmilyframework.AppInfo(), Funmilyframework.AppInfo().endsWith("app_id =1003\n user_id = " + uid));

		// The calls below each add one Kochava event, in this order: the active event, tutorial
		// progress 30, achievement 128 and a purchase of 30 TWD.
		ADTracker.onUserSignInX(unity);
		ADTracker.SendActiveEventX();
		unity.SubmitExtraData("2;0;x;Hero;77;30;x;1");
		unity.SubmitExtraData("2;0;x;Hero;77;128;x;1");
		MilelixAdvertising.AppPURCHASED("gem_pack_1", "30");
		assertEquals("[" + GUID + "GameActive {\"user_id\":\"" + uid + "\"}, "
				+ GUID + "10 {\"content_id\":\"30\",\"user_name\":\"" + uid + "\",\"duration\":1}, "
				+ GUID + "1 {\"content_id\":\"128\",\"user_name\":\"" + uid + "\",\"duration\":1}, "
				+ GUID + "6 {\"price\":30,\"currency\":\"TWD\",\"product_id\":\"gem_pack_1\"}]", kochava.toString());
		assertEquals("[com.milelix.jdsy fb_mobile_activate_app {}, "
				+ "com.milelix.jdsy fb_mobile_tutorial_completion {fb_content_id=30, fb_success=true}, "
				+ "com.milelix.jdsy fb_mobile_achievement_unlocked {fb_content_id=128}, "
				+ "com.milelix.jdsy fb_mobile_purchase {_valueToSum=30.0, fb_currency=TWD}]", facebook());
		// onUserSignInX sends one Google hit, a UX event whose action is the user id.
		assertEquals("{&tid=UA-00000000-0, &uid=" + uid + ", &t=event, &ec=UX, &ea=" + uid + "}", Tracker.hits.get(0).toString());
	}

	/** Without IskochavaGuId only Facebook hears; with it, the active event waits for a first activation. */
	@Test
	public void kochavaOnlyWhileIskochavaGuId() {
		FParame._LoginData = new HashMap<String, String>();
		FParame._LoginData.put("user_id", "42");
		FParame._LoginData.put("first_active", "1");
		// With IskochavaGuId off, all five calls reach Facebook only; registration carries user id
		// 42 as its method, and the purchase price becomes the float value 30.0.
		MilelixAdvertising.AppStartUp(Robolectric.buildActivity(Activity.class).setup().get());
		MilelixAdvertising.AppCreateRole();
		MilelixAdvertising.MilelixAchievementEvent("100", 2.0);
		MilelixAdvertising.MilelixCompletedTutorial("30", false, 1.0);
		MilelixAdvertising.AppPURCHASED("gem", "60");
		// first_active is "1" here, yet nothing goes to Kochava because the flag is off.
		ADTracker.SendActiveEventX();
		assertEquals("[]", kochava.toString());
		assertEquals("[com.milelix.jdsy fb_mobile_activate_app {}, "
				+ "com.milelix.jdsy fb_mobile_complete_registration {fb_registration_method=42}, "
				+ "com.milelix.jdsy fb_mobile_achievement_unlocked {fb_content_id=100}, "
				+ "com.milelix.jdsy fb_mobile_tutorial_completion {fb_content_id=30, fb_success=false}, "
				+ "com.milelix.jdsy fb_mobile_purchase {_valueToSum=60.0, fb_currency=TWD}]", facebook());

		// With the flag on, only one of the three calls below reaches Kochava: the final list
		// holds a single event 8 carrying user id 42.
		FParame.IskochavaGuId = true;
		MilelixAdvertising.AppCreateRole();
		FParame._LoginData.put("first_active", "0");
		ADTracker.SendActiveEventX();
		FParame._LoginData.remove("first_active");
		ADTracker.SendActiveEventX();
		assertEquals("[" + GUID + "8 {\"user_id\":\"42\"}]", kochava.toString());
	}

	/** A price that is not a number is dropped; Google's purchase event takes whole numbers only. */
	@Test
	public void nonNumericPricesAreDropped() {
		FParame._LoginData = new HashMap<String, String>();
		FParame._LoginData.put("user_id", "42");
		Funmilyframework.Game_Sign = "milelix_demo_1001";
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		MilelixAdvertising.AppStartUp(act);
		FParame.IskochavaGuId = true;
		// NT$30 is not a number, so neither Kochava nor Facebook gets a purchase.
		MilelixAdvertising.AppPURCHASED("gem", "NT$30");
		assertEquals("[]", kochava.toString());
		assertEquals("[com.milelix.jdsy fb_mobile_activate_app {}]", facebook());

		ADTracker.onUserSignInX(act);
		// 30.5 sends no hit, so the two hits are the sign-in hit and this purchase of 30, labelled
		// with Game_Sign.
		ADTracker.SendGooglePURCHASEDX("gem", "30.5");
		ADTracker.SendGooglePURCHASEDX("gem", "30");
		assertEquals(2, Tracker.hits.size());
		assertEquals("{&tid=UA-00000000-0, &uid=42, &t=event, &ec=Pay, &ea=Success, &el=milelix_demo_1001, &ev=30}",
				Tracker.hits.get(1).toString());
	}
}
