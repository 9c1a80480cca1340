/*
 * Drives the login page's web view through every route other than a plain form login, and checks
 * what each route leaves in FParame._LoginData, the saved preferences, the cookie and the page.
 * Each test starts from open(), which clears the static login state and walks MainActivity's
 * Login() through StartActivity to LoginActivity. go() and call() then feed the page an address or
 * an SDK command, and the test answers the screens the SDK starts by calling onActivityResult.
 * submit() posts the page's form and waits for the address the SDK should load next. FParame and
 * Passport hold static state, so every test relies on open() resetting it first.
 */
package com.milelix.login;

import static com.milelix.SdkHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.facebook.FacebookActivity;
import com.funmilypermission.MilelixSignInpermission;
import com.milelix.activity.LoginActivity;
import com.milelix.activity.StartActivity;
import com.milelix.activity.WebActivity;
import com.milelix.jdsy.MainActivity;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.webview.MilelixWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The login page's other ways in and out: Facebook, Google, platform button, switch account, bind, update. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // a guest login saves its recover picture through MediaStore
@RunWith(RobolectricTestRunner.class)
public class LoginVariantsTest {

	LoginActivity login;
	WebView page;

	@Before
	public void open() throws Exception {
		// These statics outlive a test, and clearing them keeps one test's login or forward value
		// from steering the next.
		FParame._LoginData = null;
		Passport._Forward = 0;
		MilelixWebView.isFinish = false; // as in a new process
		backend();
		// Granted before Login() runs, so no storage permission request interrupts the start-up.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// startNext is called in the order the screens are launched: StartActivity first, then
		// LoginActivity.
		Robolectric.buildActivity(MainActivity.class).setup().get().Login();
		startNext(StartActivity.class);
		login = startNext(LoginActivity.class);
		page = webView(login);
	}

	/** The page navigates; the SDK blanks it (loadData, which the shadow does not count as a load). */
	private void go(String url) {
		// Loading about:blank first means lastLoaded can only match an address the SDK loads after
		// this navigation, not one left over from before.
		page.loadUrl("about:blank");
		navigate(page, url);
	}

	private void call(String command, String json) throws Exception {
		// The JSON is URL-encoded after the command name, so {"logintype":"4"} travels as
		// %7B%22logintype%22%3A%224%22%7D.
		go(FParame.sdkCall + command + URLEncoder.encode(json, "UTF-8"));
	}

	private void submit(String expect, String... fields) throws Exception {
		// Posts the current page's form with the given name/value pairs, then idles until the page
		// lands on expect, which also names the wait.
		navigate(page, submitForm(lastLoaded(page), fields));
		idleUntil(expect, () -> expect.equals(lastLoaded(page)));
	}

	private boolean plainPage() {
		// The first-login page in mode 4 is what the page falls back to after a cancelled or
		// failed login or a switch of account.
		return lastLoaded(page).contains("method=firstLogin") && lastLoaded(page).contains("mode=4");
	}

	private IntentForResult started() {
		// Takes and removes the next activity the login screen started for a result, so each call
		// sees a newer one.
		return shadowOf(login).getNextStartedActivityForResult();
	}

	private static AlertDialog dialog() {
		// The update tests rely on the latest dialog being an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Three Facebook answers are tried in turn: a cancel, an OK that carries an error message, and
	 * a token with a user id.
	 */
	@Test
	public void facebookLoginLogsInInMode1AndCancelOrErrorReloadsThePlainPage() throws Exception {
		go("http://" + FParame.FacebookLoginURLCat);
		// The test checks that the Facebook screen is started with request code 64206 and feeds
		// that code back.
		assertEquals(64206, started().requestCode);
		login.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		assertTrue(plainPage());
		// The https form of the address is caught the same way as the http one.
		go("https://" + FParame.FacebookLoginURLCat);
		// An OK result that carries an error message is handled like a cancel.
		login.onActivityResult(started().requestCode, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.RESULT_ERROR_MESSAGE, "denied"));
		assertTrue(plainPage());

		go("http://" + FParame.FacebookLoginURLCat);
		IntentForResult fb = started();
		assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
		// The token and user id become a mode 1 login address carrying fb_uid=4711, and submitting
		// it stores mode 1 both in memory and in preferences.
		login.onActivityResult(fb.requestCode, Activity.RESULT_OK, new Intent().putExtra("access_token", "EAAtoken4711").putExtra("user_id", "4711"));
		assertTrue(lastLoaded(page).contains("mode=1") && lastLoaded(page).contains("fb_uid=4711"));
		submit(FParame.BasicUrl);
		assertEquals("1", FParame._LoginData.get("mode"));
		assertEquals("1", FParame.ReadPreferences(login, "mode"));
	}

	@Test
	public void googleLoginAsksForAccountsPicksOneAndSavesItsGmail() throws Exception {
		String[] accounts = { Manifest.permission.GET_ACCOUNTS };
		go("http://" + FParame.GoogleLoginURLCat);
		// The Google address first opens a permission screen, which asks for GET_ACCOUNTS only.
		MilelixSignInpermission screen = startNext(MilelixSignInpermission.class);
		assertArrayEquals(accounts, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(accounts);
		// Once granted, the permission screen's result (code 7101) makes the login screen start
		// the account picker with request code 1000.
		screen.onRequestPermissionsResult(7101, accounts, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(1000, started().requestCode);
		// canGoBack makes the cancelled pick step the page back once instead of reloading it.
		shadowOf(page).setCanGoBack(true); // the page came from the login page
		login.onActivityResult(1000, Activity.RESULT_CANCELED, null);
		assertEquals(1, shadowOf(page).getGoBackInvocations());

		go("http://" + FParame.GoogleLoginURLCat);
		assertEquals(1000, started().requestCode);
		// The mode 2 address with its google_id_token arrives asynchronously, hence the wait.
		login.onActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@gmail.com"));
		idleUntil("the Google login address", () -> lastLoaded(page).contains("mode=2"));
		assertTrue(lastLoaded(page).contains("google_id_token=ya29."));
		submit(FParame.BasicUrl);
		assertEquals("2", FParame._LoginData.get("mode"));
		assertEquals("player@gmail.com", FParame.ReadPreferences(login, "gmail"));

		// GoogleLogin: a completed recovery fetches the token again and logs in with it
		GoogleLogin.picker(login);
		// A recovery result with an account name fetches the token again, and this time the
		// address carries it as google_access_token.
		GoogleLogin.onActivityResult(GoogleLogin.REQUEST_CODE_RECOVER_FROM_AUTH_ERROR, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@gmail.com"));
		idleUntil("its login address", () -> lastLoaded(page).contains("google_access_token=ya29."));
	}

	@Test
	public void platformButtonThenSwitchAccountLogsOutForThisAndTheNextStart() throws Exception {
		// The platform button with logintype 4 shows the plain first-login page, where a username
		// and password are submitted.
		call("LOGINBUTTON", "{\"logintype\":\"4\"}");
		assertTrue(plainPage());
		submit(FParame.BasicUrl, "username", "switcher", "password", "pw1");
		// The session cookie is set by hand so the switch below has one to clear.
		CookieManager.getInstance().setCookie(FParame.CookIeDomain, "mlx_at=" + FParame._LoginData.get("access_token"));

		// SWITCH_ACCOUNT clears the login from memory, sets both tokens in preferences to "-1",
		// removes the saved mode and leaves only mobiletype=1 in the cookie.
		go(link(FParame.BasicUrl, "SWITCH_ACCOUNT"));
		assertTrue(plainPage());
		assertNull(FParame._LoginData);
		assertEquals("-1", FParame.ReadPreferences(login, "login_token"));
		assertEquals("-1", FParame.ReadPreferences(login, "access_token"));
		assertNull(FParame.ReadPreferences(login, "mode"));
		assertEquals("mobiletype=1", Funmilyframework.GetCoookie(login));

		// A fresh LoginActivity, as at the next start, also opens on the plain page, so the
		// cleared tokens do not log in again.
		page = webView(Robolectric.buildActivity(LoginActivity.class).setup().get());
		assertTrue(plainPage());
	}

	@Test
	public void bindLogsInAgainByTokenThenOpensBindUrlAndTheMemberPageLoginIsHandedToBindHandling() throws Exception {
		// Logintype 3 submits with no fields and still reaches the game page, which gives a user
		// id to compare against later.
		call("LOGINBUTTON", "{\"logintype\":\"3\"}");
		submit(FParame.BasicUrl);
		String uid = FParame._LoginData.get("user_id");
		go(link(FParame.BasicUrl, "BIND"));
		// BIND logs in again by token (method=tokenLogin, mode=3), and submitting that lands on
		// BindUrl with the same user.
		assertTrue(lastLoaded(page).contains("method=tokenLogin") && lastLoaded(page).contains("mode=3"));
		submit(FParame.BindUrl);
		assertEquals(uid, FParame._LoginData.get("user_id"));

		// The member centre in WebActivity: its bind form answers with the `login` command.
		WebActivity.StartUrl = Funmilyframework.GetMemberURL();
		WebView member = webView(Robolectric.buildActivity(WebActivity.class).setup().get());
		HttpURLConnection bind = (HttpURLConnection) new URL(backend.baseUrl() + "/bind/submit?username=bound1&password=pw").openConnection();
		// Redirects are not followed, so the Location header, which holds the login command the
		// bind form answers with, can be read and handed to the member page.
		bind.setInstanceFollowRedirects(false);
		bind.setRequestProperty("Cookie", "mlx_at=" + FParame._LoginData.get("access_token"));
		String loginCall = bind.getHeaderField("Location");
		member.loadUrl("about:blank");
		navigate(member, loginCall);
		// That command reloads the start address, switches the login to mode 4 for the same user
		// and sets Passport._Forward to 50.
		assertEquals(WebActivity.StartUrl, lastLoaded(member));
		assertEquals("4", FParame._LoginData.get("mode"));
		assertEquals(uid, FParame._LoginData.get("user_id"));
		assertEquals(50, Passport._Forward);

		// With _Forward 50 the login page's next LOGIN goes to BindDataHandleDo and the member address.
		call("LOGINBUTTON", "{\"logintype\":\"4\"}");
		// With _Forward at 50 the login ends on the member URL instead of BasicUrl, keeps the same
		// user and resets _Forward to 0.
		submit(Funmilyframework.GetMemberURL(), "username", "bound1", "password", "pw");
		assertEquals(uid, FParame._LoginData.get("user_id"));
		assertEquals(0, Passport._Forward);

		// a Google login handed to bind handling keeps its gmail too
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// _Forward is set back to 50 by hand, so the Google login below also goes through bind
		// handling.
		Passport._Forward = 50;
		go("http://" + FParame.GoogleLoginURLCat);
		login.onActivityResult(started().requestCode, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "bound@gmail.com"));
		idleUntil("the Google login address", () -> lastLoaded(page).contains("mode=2"));
		submit(Funmilyframework.GetMemberURL());
		assertEquals("bound@gmail.com", FParame.ReadPreferences(login, "gmail"));
	}

	@Test
	public void updateShowsItsMessageOrTheDefaultAndOkOpensTheAddressAndClosesLogin() throws Exception {
		// Without update_msg the dialog shows the default text.
		call("UPDATE", "{\"update_url\":\"market://details?id=x\"}");
		assertEquals("Please update application", shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		call("UPDATE", "{\"update_msg\":\"Version 2 is out\",\"update_url\":\"market://details?id=com.milelix.jdsy\"}");
		assertEquals("Version 2 is out", shadowOf(dialog()).getMessage().toString());
		// The positive button opens update_url with ACTION_VIEW and finishes the login screen;
		// idling the main looper lets the click's work run before the checks.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.milelix.jdsy", view.getDataString());
		assertTrue(login.isFinishing());
	}
}
