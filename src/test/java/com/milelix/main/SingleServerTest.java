package com.milelix.main;

import static com.milelix.SdkHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.milelix.jdsy.MainActivity;
import com.milelix.tools.FParame;

import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Unity bridge on a single-server app (1001): characters, server choice and SubmitExtraData, in this order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SingleServerTest {

	static MainActivity unity;
	static String app;

	static String sid() {
		return FParame._LoginData.get("sid");
	}

	static String role(String sid, String id) {
		return backend.roles().get(app + sid + "/" + id);
	}

	static List<String> events(String holding) {
		List<String> found = new ArrayList<String>();
		for (String e : new ArrayList<String>(AppEventsLogger.flushed)) {
			if (e.contains(holding)) {
				found.add(e.substring(e.indexOf(' ') + 1));
			}
		}
		return found;
	}

	static List<String> started() {
		List<String> names = new ArrayList<String>();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			names.add(i.getComponent().getShortClassName());
		}
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void a_charactersAndServerChoice() throws Exception {
		unity = unityLogsIn("knight");
		app = "1001/" + FParame._LoginData.get("user_id") + "/";
		assertEquals("0", sid());

		// no server chosen yet: purchases and the member centre are refused, and an empty id too
		Funmilyframework.Recharge("gem_pack_1", unity);
		Funmilyframework.OpenMemberWeb(unity);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("server id is 0 , Forget to run SetActionServerId?", ShadowToast.getTextOfLatestToast());
		Funmilyframework.SetActionServerId(unity, "");
		assertEquals("server_Id Error (is is null).", FParame.ErrorString);

		// the server-index overload sends at once; the reply to a first character runs CheckIap
		// (no CreateCharacter(Activity, ...) came before it) and then AppCreateRole
		Funmilyframework.CreateCharacter("Scout", 70, 3);
		idleUntil("AppCreateRole", () -> events("fb_mobile_complete_registration").size() == 1);
		assertEquals("Scout", role("3", "70"));

		// the activity overload waits while sid is "0" and goes once a server is chosen
		Funmilyframework.CreateCharacter(unity, "Knight", "55");
		assertEquals("Error Run CreateCharacter after SetActionServerId (now sid = 0 ) .", FParame.ErrorString);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		assertEquals(null, role("3", "55"));
		Funmilyframework.SetActionServerId(unity, "3");
		idleUntil("the parked role", () -> role("3", "55") != null);
		assertEquals("3", sid());
		assertEquals("Knight", role("3", "55"));

		Funmilyframework.Recharge("gem_pack_1", unity);
		Funmilyframework.OpenMemberWeb(unity);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("[com.milelix.activity.AppPurchase, com.milelix.activity.WebActivity]", started().toString());
	}

	@Test
	public void b_submitExtraData() {
		// 1 (or 0): server and role, by server index; the name and the id land in their places
		unity.SubmitExtraData("1;4;Server 4;Hero;77;1;x;1");
		idleUntil("the role", () -> role("4", "77") != null && "4".equals(sid()));
		assertEquals("Hero", role("4", "77"));
		// 10: server only
		unity.SubmitExtraData("10;3;Server 3;Hero;77;1;x;1");
		idleUntil("the server", () -> "3".equals(sid()));
		// 2: tutorial at 30, achievements at 100 and 128, nothing otherwise
		for (String progress : new String[] { "30", "50", "100", "128" }) {
			unity.SubmitExtraData("2;3;Server 3;Hero;77;" + progress + ";x;1");
		}
		assertEquals("[fb_mobile_tutorial_completion {fb_content_id=30, fb_success=true}, "
				+ "fb_mobile_achievement_unlocked {fb_content_id=100}, fb_mobile_achievement_unlocked {fb_content_id=128}]",
				events("fb_content_id").toString());
	}
}
