/*
 * Covers Unity's Login from MainActivity: the splash loads the app info, and the login page's form
 * logs in. The redirect to the game page saves the login token and mode 4, and START_GAME sends
 * Unity the login result. The next Login then uses tokenLogin. Logout and a reply with the wrong
 * app secret are also covered. Before each test, the splash gate and Unity's messages are reset,
 * both storage permissions are granted, and MainActivity is started.
 */
package com.milelix.login;

import static com.milelix.SdkHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.milelix.activity.LoginActivity;
import com.milelix.activity.StartActivity;
import com.milelix.httpconn.HttpConnect;
import com.milelix.jdsy.MainActivity;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1 (init and splash), 2 (platform login, auto login) and 5 (single-server start) from Unity's Login(). */
@RunWith(RobolectricTestRunner.class)
public class LoginJourneyTest {

	private MainActivity unity;

	@Before
	public void unityStarts() throws Exception {
		backend();
		UnityPlayer.messages.clear();
		Funmilyframework.isFinish = false; // as in a new process: the splash waits for this start's app info
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		unity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Each call runs Unity's Login, then the splash, and returns the login page's WebView.
	 */
	private WebView loginPage() {
		unity.Login();
		startNext(StartActivity.class);
		return webView(startNext(LoginActivity.class));
	}

	@Test
	public void loginStartGameAndAutoLoginOnTheNextStart() throws Exception {
		WebView page = loginPage();
		assertEquals("1001", FParame._appData.get("app_id"));
		assertEquals("1", FParame._appData.get("server_mode"));
		assertTrue(lastLoaded(page), lastLoaded(page).startsWith(FParame.loginUrlString + "?"));
		assertTrue(lastLoaded(page), lastLoaded(page).contains("method=firstLogin"));

		// Submits the login form with these fields and returns the address the backend redirects
		// to.
		String redirect = submitForm(lastLoaded(page), "username", "journey", "password", "pw1");
		navigate(page, redirect);
		idleUntil("the game page", () -> FParame.BasicUrl.equals(lastLoaded(page)));
		String uid = FParame._LoginData.get("user_id");
		assertTrue(redirect, redirect.contains(uid));
		assertEquals(FParame._LoginData.get("login_token"), FParame.ReadPreferences(unity, "login_token"));
		assertEquals("4", FParame.ReadPreferences(unity, "mode"));

		navigate(page, link(lastLoaded(page), "START_GAME"));
		// The first message is the start's StartGameCallBack, so a second message is the login
		// result.
		idleUntil("LoginResultCallback", () -> UnityPlayer.messages.size() == 2);
		String account = FParame._LoginData.get("game_account");
		assertNotNull(account);
		// The result is the game account, 0, the account time and the check key, joined by
		// semicolons.
		assertEquals("GameManager|LoginResultCallback|" + account + ";0;" + FParame._LoginData.get("game_account_time") + ";"
				+ FParame._LoginData.get("game_check_key"), UnityPlayer.messages.get(1));

		WebView next = loginPage();
		assertTrue(lastLoaded(next), lastLoaded(next).contains("method=tokenLogin"));
		assertTrue(lastLoaded(next), lastLoaded(next).contains(FParame.ReadPreferences(unity, "login_token")));
		navigate(next, submitForm(lastLoaded(next)));
		idleUntil("the game page again", () -> FParame.BasicUrl.equals(lastLoaded(next)));
		assertEquals(uid, FParame._LoginData.get("user_id"));
	}

	@Test
	public void unityLogoutTellsTheGameAndTheNextLoginShowsThePlainPage() throws Exception {
		StringBuilder heard = new StringBuilder();
		Funmilyframework.register_system_Listener(() -> heard.append("logout"));
		unity = unityLogsIn("leaver");
		unity.LoginOut();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("logout", heard.toString());
		// Logout overwrites the saved token with "-1", so the next login page uses firstLogin
		// instead of tokenLogin.
		assertEquals("-1", FParame.ReadPreferences(unity, "login_token"));
		WebView next = loginPage();
		assertTrue(lastLoaded(next), lastLoaded(next).contains("method=firstLogin"));
	}

	@Test
	public void aLoginReplyWithTheWrongAppSecretIsRefused() throws Exception {
		WebView page = loginPage();
		String redirect = submitForm(lastLoaded(page), "username", "tamper", "password", "pw2");
		// Finds where the app secret's value starts inside the URL-encoded JSON, where %22%3A%22
		// is the encoded ":" between the key and the value.
		int at = redirect.indexOf("app_secret%22%3A%22") + "app_secret%22%3A%22".length();
		// Flips that first character between 0 and 1, so "0ab…" becomes "1ab…" and the secret no
		// longer matches.
		String forged = redirect.substring(0, at) + (redirect.charAt(at) == '0' ? '1' : '0') + redirect.substring(at + 1);
		navigate(page, forged);

		assertEquals("App Key Error", FParame.ErrorString);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("App Key Error", shadowOf(dialog).getMessage().toString());
		assertFalse(FParame.BasicUrl.equals(lastLoaded(page)));
		// A refused reply saves no login token.
		assertEquals(null, FParame.ReadPreferences(unity, "login_token"));
		// An unparseable reply makes TestJsonString return false instead of throwing.
		assertFalse(HttpConnect.TestJsonString("} a broken reply {")); // a Data Error, not a crash
	}
}
