/*
 * Exercises WebActivity and the other web screens the game opens through Funmilyframework, for a
 * player logged in by play(). Most tests go through play(), chooseServer() and OpenMemberWeb, then
 * drive the member centre's web view. open() acts as the browser: it fetches the real page with
 * the login's session cookie to report its title and completion. href() pulls addresses out of
 * that page. Results of the screens WebActivity starts (Facebook, the picture upload and its
 * chooser) are fed back by hand, and the floating member button is moved with synthetic touch
 * events and the main looper's clock.
 */
package com.milelix.web;

import static com.milelix.SdkHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.milelix.activity.UploadLayout;
import com.milelix.activity.WebActivity;
import com.milelix.facebook.FacebookCore;
import com.milelix.jdsy.MainActivity;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.tools.FileUploader;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Member centre, customer service, web pay and notice pages, WebActivity's commands and picture upload. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	/** The Unity login journey up to START_GAME for a new player (single-server app, sid still "0"). */
	static MainActivity play() throws Exception {
		// System.nanoTime makes each user name unique, so every call logs in a player the server
		// has not seen before.
		return unityLogsIn("web" + System.nanoTime());
	}

	/** The game chooses its server after play(). */
	static MainActivity chooseServer(MainActivity game) {
		// SetActionServerId takes effect asynchronously, so the wait ends only once the stored sid
		// is no longer "0".
		Funmilyframework.SetActionServerId(game, "1");
		idleUntil("a server id", () -> !"0".equals(FParame._LoginData.get("sid")));
		return game;
	}

	/** The member centre opened from the game once the server is chosen. */
	static WebActivity memberCentre() throws Exception {
		Funmilyframework.OpenMemberWeb(chooseServer(play()));
		return startNext(WebActivity.class);
	}

	/** The page as the player's browser gets it, with the session cookie of the login. */
	static String page(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// The mlx_at cookie carries the login's access token, so the server answers with the
		// player's own page.
		c.setRequestProperty("Cookie", "mlx_at=" + FParame._LoginData.get("access_token"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/**
	 * The browser goes to the address: when the client lets it, it loads the page, reports its title
	 * and completion, and keeps it in its history (after completion: a real WebView's clearHistory
	 * keeps the current entry).
	 */
	static void open(WebView v, String url) throws Exception {
		// When shouldOverrideUrlLoading returns true the address is an SDK call: nothing is loaded
		// or added to history, and only the looper is idled so the call's work runs.
		if (!shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, url)) {
			v.loadUrl(url);
			// The title is cut out of the fetched HTML; a page without <title> leaves the regex
			// unmatched, and the whole text becomes the reported title.
			shadowOf(v).getWebChromeClient().onReceivedTitle(v, page(url).replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
			shadowOf(v).getWebViewClient().onPageFinished(v, url);
			shadowOf(v).pushEntryToHistory(url);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The address of the first link on the page whose address holds the text. */
	static String href(String page, String holding) {
		// Matches href or src attributes with holding taken literally; for "/member/upload_pic" on
		// href="/member/upload_pic?a=1&amp;b=2" it returns /member/upload_pic?a=1&b=2.
		Matcher a = Pattern.compile("(?:href|src)=\"([^\"]*" + Pattern.quote(holding) + "[^\"]*)\"").matcher(page);
		// Fails the test, with the page in the message, when no such address is there.
		assertTrue("no " + holding + " in " + page, a.find());
		return a.group(1).replace("&amp;", "&");
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void memberCentreOpensOnceAServerIsChosen() throws Exception {
		MainActivity game = play();
		Funmilyframework.OpenMemberWeb(game);
		// With sid still "0" the member centre is refused with a toast, and no screen is started.
		assertEquals("server id is 0 , Forget to run SetActionServerId?", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Funmilyframework.OpenMemberWeb(chooseServer(game));
		WebView view = webView(startNext(WebActivity.class));
		// The member centre opens on BasicUrl with from_game=1 and the app's package name added.
		assertEquals(FParame.BasicUrl + "?from_game=1&package=com.milelix.jdsy", lastLoaded(view));
		open(view, lastLoaded(view));
		// The title bar is the second child of the web view's parent and shows the page title the
		// browser reported, leading space included.
		assertEquals(" Member centre", ((TextView) ((ViewGroup) view.getParent()).getChildAt(1)).getText().toString());
	}

	@Test
	public void serviceWebPayAndNotice() throws Exception {
		MainActivity game = play();
		Funmilyframework.OpenCSActivity(game);
		assertEquals(FParame.serviecURL, lastLoaded(webView(startNext(WebActivity.class))));

		// An empty purchase id is refused with a toast before any screen starts.
		Funmilyframework.RunspayRecharge("", game);
		assertEquals("PurchaseID Error .", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Funmilyframework.RunspayRecharge("gem_pack_1", game);
		assertEquals(FParame.RunsPayURL, lastLoaded(webView(startNext(WebActivity.class))));

		Funmilyframework.ShowNoteDialog(game);
		AlertDialog note = dialog();
		assertTrue(note.isShowing());
		// The notice dialog's view is a web view loaded with NoteURL, and its negative button,
		// labelled Close, dismisses it.
		assertEquals(FParame.NoteURL, lastLoaded((WebView) shadowOf(note).getView()));
		assertEquals("Close", note.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		note.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil("the notice closing", () -> !note.isShowing());
	}

	@Test
	public void backCommandsAndExit() throws Exception {
		WebActivity web = memberCentre();
		WebView view = webView(web);
		open(view, WebActivity.StartUrl);
		open(view, FParame.serviecURL);
		// With a history entry to go back to, Back returns true and steps the page back to the
		// start address without asking.
		assertTrue(web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(WebActivity.StartUrl, view.getOriginalUrl());
		assertNull(ShadowDialog.getLatestDialog());
		// With nothing left to go back to, Back asks to confirm the exit instead.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Confirm Exit?", shadowOf(dialog()).getMessage());

		open(view, FParame.serviecURL);
		open(view, FParame.sdkCall + "FACEBOOK_SHARE"); // an SDK call: no page to load
		// Handling FACEBOOK_SHARE reloads the start address even though the view was on the
		// service page.
		assertEquals(WebActivity.StartUrl, lastLoaded(view));
		// The host answers the Facebook login, then the share: both results reach FacebookCore through WebActivity.
		IntentForResult fbLogin = shadowOf(web).getNextStartedActivityForResult();
		assertEquals("com.facebook.FacebookActivity", fbLogin.intent.getComponent().getClassName());
		// The Facebook user id is taken from the server's graph/me answer for the token, so the
		// login result matches that token.
		String fbId = get(backend.baseUrl() + "/graph/me?access_token=web-share").replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
		shadowOf(web).callOnActivityResult(fbLogin.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("access_token", "web-share").putExtra("user_id", fbId));
		IntentForResult[] share = new IntentForResult[1];
		// The share screen starts only after the login result is handled, so the test waits for it
		// and keeps it in an array the lambda can set.
		idleUntil("the share screen", () -> (share[0] = shadowOf(web).getNextStartedActivityForResult()) != null);
		shadowOf(web).callOnActivityResult(share[0].requestCode, Activity.RESULT_OK, new Intent().putExtra("post_id", "web-post"));
		// The share result's post_id is reported to the server as request_id, and FacebookCore is
		// no longer running once that has happened.
		idleUntil("the share report", () -> backend.fbEvents().toString().contains("request_id=web-post,"));
		assertFalse(FacebookCore.isRunning);
		navigate(view, FParame.sdkCall + "FACEBOOK_GAMEREQUEST");
		Intent request = shadowOf(web).getNextStartedActivity();
		// FACEBOOK_GAMEREQUEST starts FbActivity with action 3.
		assertEquals("com.milelix.activity.FbActivity", request.getComponent().getClassName());
		assertEquals(3, request.getIntExtra("action", 0));

		open(view, FParame.serviecURL);
		// comeback_game brings back the start address and asks to confirm the exit; only the
		// positive button finishes WebActivity.
		open(view, link(Funmilyframework.GetMemberURL(), "comeback_game"));
		assertEquals(WebActivity.StartUrl, lastLoaded(view));
		assertEquals("Confirm Exit?", shadowOf(dialog()).getMessage());
		assertFalse(web.isFinishing());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(web.isFinishing());
	}

	@Test
	public void uploadPostsThePickedPictureAndReloadsThePage() throws Exception {
		WebActivity web = memberCentre();
		WebView view = webView(web);
		open(view, href(page(WebActivity.StartUrl), "/member/upload_pic"));
		IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
		// The upload_pic link makes WebActivity start UploadLayout for a result with code
		// 10098761.
		assertEquals(10098761, started.requestCode);
		UploadLayout upload = Robolectric.buildActivity(UploadLayout.class, started.intent).setup().get();
		// UploadLayout is built by hand from that intent, so its calling activity is set to give
		// its result somewhere to go.
		shadowOf(upload).setCallingActivity(web.getComponentName());
		Intent chooser = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

		// The player picks a picture that is in the app's cache already.
		File picked = new File(upload.getCacheDir(), "picture.jpg");
		byte[] png = upload.getAssets().open("milelix/images/main.png").readAllBytes();
		Files.write(picked.toPath(), png);
		// The upload posts the picked picture, finishes with RESULT_OK and leaves the file's bytes
		// as they were.
		shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idleUntil("the upload's end", upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		assertArrayEquals(png, Files.readAllBytes(picked.toPath()));

		// WebActivity's result reloads the start address, and the page then links an /upload/file/
		// address that serves the same bytes.
		shadowOf(web).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(WebActivity.StartUrl, lastLoaded(view));
		HttpURLConnection stored = (HttpURLConnection) new URL(href(page(WebActivity.StartUrl), "/upload/file/")).openConnection();
		assertArrayEquals(png, stored.getInputStream().readAllBytes());

		// an error status reaches the listener too
		int[] finished = { 0 };
		FileUploader.upload(backend.baseUrl() + "/upload/none", picked, null, new FileUploader.FileUploadListener() {
			public void onProgress(long uploadedSize, double progress) {}
			public void onFinish(int status, String body, Map<String, List<String>> headers) { finished[0] = status; }
		});
		// The status is read straight after upload returns, so onFinish has already run by then,
		// here with 404 from /upload/none.
		assertEquals(404, finished[0]);
	}

	@Test
	public void otherAddressesAndACancelledPickHandedOverBySdkActivityResult() throws Exception {
		FacebookCore.isRunning = false; // a Facebook dialog left open by another test would take the results
		WebActivity web = memberCentre();
		WebView view = webView(web);
		// An address that only begins with UploadPic, such as its _help page, starts nothing.
		navigate(view, FParame.UploadPic + "_help");
		assertNull(shadowOf(web).getNextStartedActivity());

		open(view, href(page(WebActivity.StartUrl), "/member/reupload_pic"));
		// reupload_pic sets FParame.ActivityMode to 2 before UploadLayout starts.
		assertEquals(2, FParame.ActivityMode);
		IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
		UploadLayout upload = Robolectric.buildActivity(UploadLayout.class, started.intent).setup().get();
		shadowOf(upload).setCallingActivity(web.getComponentName());
		int pick = shadowOf(upload).getNextStartedActivityForResult().requestCode;
		// The first cancelled result handed over through SdkActivityResult returns false while
		// UploadLayout finishes with RESULT_CANCELED; the same result handed over again returns
		// true.
		assertFalse(Funmilyframework.SdkActivityResult(pick, Activity.RESULT_CANCELED, null));
		assertTrue(upload.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(upload).getResultCode());
		assertTrue(Funmilyframework.SdkActivityResult(pick, Activity.RESULT_CANCELED, null));

		shadowOf(web).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(WebActivity.StartUrl, lastLoaded(view));
		// After a cancelled pick the page is reloaded but holds no picture.
		assertFalse(page(WebActivity.StartUrl).contains("<img"));
	}

	/** The floating button in the game's window, after the SDK put it there on the UI thread. */
	static ImageButton button(View v) {
		// Searches depth first, the view itself included, and returns the first ImageButton found,
		// or null when the tree has none.
		if (v instanceof ImageButton) {
			return (ImageButton) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageButton b = button(((ViewGroup) v).getChildAt(i));
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** The player's finger: down on the button, after ms at (x, y), and up there; a frame after each. */
	static void touch(View b, long ms, float x, float y) {
		long t = SystemClock.uptimeMillis();
		int[] at = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 3; i++) {
			// Events are spaced over ms, so for ms 300 the down comes at 0, the move at 150 and
			// the up at 300; the down lands 10 px inside the button and the other two at (x, y).
			b.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 2, at[i], i == 0 ? b.getLeft() + 10 : x, i == 0 ? b.getTop() + 10 : y, 0));
			// Idling 20 ms after each event lets work posted to the main looper run before the
			// next event.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	static int left(View b) {
		// Position is read as the left margin in the FrameLayout, which is what the button's moves
		// change.
		return ((FrameLayout.LayoutParams) b.getLayoutParams()).leftMargin;
	}

	static Intent opened() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void movableMemberButton() throws Exception {
		MainActivity game = chooseServer(play());
		// A movable 100 x 100 button is added on the UI thread, so the looper is idled before the
		// button is looked up.
		Funmilyframework.MainButton(game, true, 100, 100, 0, 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		ImageButton b = button(game.getWindow().getDecorView());
		assertTrue(b.getBackground() instanceof BitmapDrawable);
		assertEquals(320, FParame.getScreen(game).get("width").intValue());

		// Dragged far right and down: it stays on the 320 x 470 screen and snaps to the right edge.
		touch(b, 300, 1000, 1000);
		// Dropped past the screen it is clamped: top 470 - 100 = 370 and left 320 - 100 = 220, and
		// a 300 ms drag is not a tap, so nothing opens.
		assertEquals(370, b.getTop());
		assertEquals(220, left(b));
		assertNull(opened());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// After 3 s idle it slides half its width past the right edge, 220 + 50 = 270, and fades
		// to alpha 60.
		assertEquals(270, left(b));
		assertEquals(60, b.getBackground().getAlpha());

		touch(b, 300, 100, 100);
		// Released at x 100 it goes to the left edge at 0, and after 3 s to -50, half hidden on
		// that side.
		assertEquals(0, left(b));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(-50, left(b));

		// A 50 ms touch counts as a tap: it opens the member centre and restores full alpha 255.
		touch(b, 50, 10, 110);
		assertEquals(WebActivity.class.getName(), opened().getComponent().getClassName());
		assertEquals(255, b.getBackground().getAlpha());

		// The configuration change is passed to the SDK by hand; in landscape the width is 470, so
		// a drag to the right gives 470 - 100 = 370.
		RuntimeEnvironment.setQualifiers("+land");
		Funmilyframework.onMButtonActConfigurationChanged(game.getResources().getConfiguration());
		touch(b, 300, 1000, 100);
		assertEquals(370, left(b));
	}

	@Test
	public void fixedMemberButtonOpensOncePerTapAndStays() throws Exception {
		MainActivity game = chooseServer(play());
		Funmilyframework.MainButton(game, false, 100, 100, 0, 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		ImageButton b = button(game.getWindow().getDecorView());
		long t = SystemClock.uptimeMillis();
		// The fixed button opens the member centre on the down event itself, and the up that
		// follows opens nothing more.
		b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(WebActivity.class.getName(), opened().getComponent().getClassName());
		b.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		assertNull(opened());
		// After 4 s it has neither left margin 0 nor faded to alpha 60.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, left(b));
		assertNotEquals(60, b.getBackground().getAlpha());
	}
}
