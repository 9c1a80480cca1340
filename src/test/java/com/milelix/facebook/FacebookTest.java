/*
 * Exercises the SDK's Facebook features through Funmilyframework and FacebookCore as a game calls
 * them, with the test playing the host: it answers each Facebook screen the SDK opens with a
 * result, then checks what the listeners heard and which events reached the backend. setUp logs
 * the player in to the platform once, because FParame._LoginData stays set between tests, and
 * clears the Facebook session before each test.
 */
package com.milelix.facebook;

import static android.app.Activity.*;
import static com.milelix.SdkHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent.ActionType;
import com.facebook.share.widget.AppInviteDialog;
import com.milelix.activity.FbActivity;
import com.milelix.activity.LoginActivity;
import com.milelix.activity.StartActivity;
import com.milelix.facebook.callback.MyFacebookInviteCallback;
import com.milelix.facebook.vo.UserInfoVo;
import com.milelix.listener.*;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** Share, game requests, friend picker, invitable friends, invite, user info and like, from a game. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/** The game hands its activity results to the SDK, as SdkActivityResult asks. */
	public static class Game extends Activity {
		/**
		 * Without this, the results that answer hands to the game would never reach the SDK's
		 * Facebook callbacks.
		 */
		@Override
		protected void onActivityResult(int request, int result, Intent data) {
			Funmilyframework.SdkActivityResult(request, result, data);
		}
	}

	/**
	 * Every listener call lands here as text in call order; tests compare its toString, for
	 * example "[cancel, error no network]".
	 */
	static final ArrayList<String> heard = new ArrayList<String>();

	/**
	 * One listener for every feature; the login listener's methods do nothing because only the
	 * Facebook answers are checked.
	 */
	static class Ear implements FacebookShareListener, FacebookGameRequestListener, FacebookGetInvitableFriendListener,
			FacebookLikeListener, MilelixLoginListener {
		public void onSuccess(String id) { heard.add("success " + id); }
		public void onSuccess(String id, ArrayList<String> to) { heard.add("success " + id + " " + to); }
		public void onCompleted(String json) { heard.add(json); }
		public void onCancel() { heard.add("cancel"); }
		public void onError(String message) { heard.add("error " + message); }
		public void onUserLogin(String uid, int sid, String time, String key, String appid) {}
		public void onLoadingComplete() {}
		public void SendServerList(TreeMap<Integer, String> list, Boolean first, int firstSid) {}
	}

	Game game;
	/**
	 * The last setJSONData address read by shown, so that the next call waits for a different one.
	 */
	String shown = "";

	@Before
	public void setUp() throws Exception {
		backend();
		game = Robolectric.buildActivity(Game.class).setup().get();
		// Only the first test of a run logs in; _LoginData is static and stays set for the
		// following ones.
		if (FParame._LoginData == null) { // the player logs in to the platform through the login page
			Funmilyframework.Init(game, new Ear());
			startNext(StartActivity.class);
			WebView page = webView(startNext(LoginActivity.class));
			navigate(page, submitForm(lastLoaded(page), "username", "fbfan", "password", "secret"));
			idleUntil("the login data", () -> FParame._LoginData != null);
		}
		// Clearing the Facebook session and isRunning before each test keeps one test's state from
		// reaching the next.
		FacebookCore.getInstance().logout();
		FacebookCore.isRunning = false;
		heard.clear();
	}

	/** The next Facebook screen that the SDK opened, or null. */
	static IntentForResult nextScreen(Activity from) {
		IntentForResult s;
		do {
			// Each call consumes one started activity; those that are not FacebookActivity are
			// skipped, and null means none is left.
			s = shadowOf(from).getNextStartedActivityForResult();
		} while (s != null && !s.intent.getComponent().getClassName().equals("com.facebook.FacebookActivity"));
		return s;
	}

	static IntentForResult screen(Activity from, String action) {
		IntentForResult[] s = new IntentForResult[1];
		idleUntil("Facebook " + action, () -> (s[0] = nextScreen(from)) != null);
		// The action extra tells which Facebook dialog was opened, such as login, share or
		// game_request.
		assertEquals(action, s[0].intent.getStringExtra("action"));
		return s[0];
	}

	/** The host finishes the screen with a result (extras as name/value pairs) to the activity. */
	static void answer(Activity to, IntentForResult screen, int resultCode, String... extras) {
		Intent data = new Intent();
		// Extras come in name/value pairs; an odd last name is ignored.
		for (int i = 0; i + 1 < extras.length; i += 2) {
			data.putExtra(extras[i], extras[i + 1]);
		}
		// The result goes out under the request code the screen was started with, as the host
		// would deliver it when the screen finishes.
		shadowOf(to).callOnActivityResult(screen.requestCode, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String fbUser(String token) throws Exception {
		// Asks the backend's Graph me address which user id the token belongs to.
		return new JSONObject(get(backend.baseUrl() + "/graph/me?access_token=" + token)).getString("id");
	}

	static void fbLogin(Activity from, String token) throws Exception {
		// Answers the login screen that the SDK opened with the token and the Graph user id
		// belonging to it.
		answer(from, screen(from, "login"), RESULT_OK, "access_token", token, "user_id", fbUser(token));
	}

	/** The share_invite report that reached the backend. */
	static String report(String id) {
		// The trailing comma keeps an id from matching a longer one: request_id=req-1, does not
		// occur in request_id=req-10,.
		idleUntil("the report " + id, () -> backend.fbEvents().toString().contains("request_id=" + id + ","));
		// Once seen, the event whose request_id equals the id is returned as text for contains
		// checks.
		return backend.fbEvents().stream().filter(e -> id.equals(e.get("request_id"))).findFirst().get().toString();
	}

	@Test
	public void shareLogsInFirstReportsThePostAndFillsTheUserInfo() throws Exception {
		String me = fbUser("share-token");
		Funmilyframework.FacebookShare(game, new Ear());
		// With no Facebook session, the share opens the login screen first and the share screen
		// only after the login is answered.
		fbLogin(game, "share-token");
		IntentForResult share = screen(game, "share");
		assertEquals(64207, share.requestCode);
		assertEquals(backend.baseUrl() + "/1001.html", share.intent.getStringExtra("link"));
		// The post id answered here is what the share listener should hear and what the backend
		// should get as request_id.
		answer(game, share, RESULT_OK, "post_id", me + "_7");
		assertEquals("[success " + me + "_7]", heard.toString());
		String r = report(me + "_7");
		assertTrue(r, r.contains("uid=" + FParame._LoginData.get("user_id") + ",") && r.contains("event_type=1"));
		assertFalse(FacebookCore.isRunning);

		UserInfoVo vo = FacebookCore.getInstance().userInfoVo; // the login asked Graph who the user is
		idleUntil("the user info", () -> me.equals(vo.user_id));
		assertEquals("Facebook User " + me, vo.name);
		assertEquals(backend.baseUrl() + "/graph/" + me + "/picture", vo.picture);

		heard.clear(); // logged in now: cancel, error, and a missing setting
		Funmilyframework.Facebook_Share(game, "T", "http://x/y", "http://x/y.png", "D", new Ear());
		answer(game, screen(game, "share"), RESULT_CANCELED);
		Funmilyframework.Facebook_Share(game, "T", "http://x/y", "http://x/y.png", "D", new Ear());
		answer(game, screen(game, "share"), RESULT_OK, "error_message", "no network");
		assertEquals("[cancel, error no network]", heard.toString());
		// fb_share_url is removed for this one call and put back at once so later tests keep it;
		// without it the share shows a toast and opens no screen.
		String url = FParame._appData.remove("fb_share_url");
		Funmilyframework.FacebookShare(game, new Ear());
		FParame._appData.put("fb_share_url", url);
		assertEquals("請檢查後台設置！！！", ShadowToast.getTextOfLatestToast());
		assertNull(nextScreen(game));
	}

	@Test
	public void gameRequestReportsTheRequestAndItsRecipients() throws Exception {
		String a = fbUser("friend-a"), b = fbUser("friend-b");
		Funmilyframework.FacebookGameRequest(game, new Ear());
		fbLogin(game, "gamer-token");
		IntentForResult request = screen(game, "game_request");
		assertEquals(64210, request.requestCode);
		assertEquals("Join me in Milelix Demo", request.intent.getStringExtra("message"));
		// Two recipients are answered, and the report should list them as frends_num=2 and
		// comma-joined frends_fbid.
		answer(game, request, RESULT_OK, "request", "req-1", "to[0]", a, "to[1]", b);
		assertEquals("[success req-1 [" + a + ", " + b + "]]", heard.toString());
		String r = report("req-1");
		assertTrue(r, r.contains("event_type=2, frends_num=2, frends_fbid=" + a + "," + b));

		FacebookCore core = FacebookCore.getInstance();
		// For every action type, a missing or empty object id makes inviteGame return false and
		// open no screen.
		for (ActionType type : ActionType.values()) {
			assertFalse(core.inviteGame(game, "m", null, "t", null, null, null, type, new Ear()));
			assertFalse(core.inviteGame(game, "m", null, "t", null, null, "", type, new Ear()));
		}
		assertNull(nextScreen(game));
		heard.clear(); // an object id alone goes as SEND; a request without recipients is not reported
		assertTrue(core.inviteGame(game, "m", null, "t", null, null, "obj-1", null, new Ear()));
		request = screen(game, "game_request");
		assertEquals("obj-1", request.intent.getStringExtra("object_id"));
		assertEquals("SEND", request.intent.getStringExtra("action_type"));
		answer(game, request, RESULT_OK, "request", "req-2");
		assertEquals("[success req-2 []]", heard.toString());
		// There is no event to wait for, so a short pause gives a report time to arrive before
		// checking that none did.
		Thread.sleep(300);
		assertFalse(backend.fbEvents().toString().contains("req-2"));
	}

	@Test
	public void invitableFriendsPageAndErrorAnswer() throws Exception {
		String me = fbUser("lister"), friend = fbUser("friend-c");
		FacebookCore.getInstance().pageSize = 25;
		// Two rounds: a real token, then an empty one whose answer should be an OAuthException
		// error with code 2500 instead of a list.
		for (String token : new String[] { "lister", "" }) {
			FacebookCore.getInstance().logout();
			Funmilyframework.FacebookInvitableFriends(game, new Ear());
			answer(game, screen(game, "login"), RESULT_OK, "access_token", token, "user_id", me);
			// The second round waits for a second entry, since the first round's list is already
			// in heard.
			idleUntil("the friends", () -> heard.size() > (token.isEmpty() ? 1 : 0));
		}
		assertFalse(FacebookCore.isRunning);
		String friends = new JSONObject(heard.get(0)).getJSONArray("data").toString();
		// The list should hold the other user and not the one logged in.
		assertTrue(friends, friends.contains("\"" + friend + "\"") && !friends.contains("\"" + me + "\""));
		JSONObject error = new JSONObject(heard.get(1)).getJSONObject("error");
		assertEquals(2500, error.getInt("errorCode"));
		assertEquals("OAuthException", error.getString("errorType"));

		FacebookSdk.graphBaseUrl = "http://127.0.0.1:1/graph"; // Graph gives no answer at all
		FacebookCore.getInstance().logout();
		Funmilyframework.FacebookInvitableFriends(game, new Ear());
		answer(game, screen(game, "login"), RESULT_OK, "access_token", "lister", "user_id", me);
		// The failure should reach the listener as an error entry with code -1.
		idleUntil("the failure", () -> heard.size() > 2);
		// backend() points graphBaseUrl back at the backend, so later tests are not left with the
		// unreachable address.
		backend();
		assertEquals(-1, new JSONObject(heard.get(2)).getJSONObject("error").getInt("errorCode"));
	}

	@Test
	public void inviteHandsTheResultToItsCallback() throws Exception {
		assertTrue(FacebookCore.getInstance().invite(game, "https://fb.me/demo", "http://x/p.png",
				new MyFacebookInviteCallback() {
					public void onSuccess(AppInviteDialog.Result r) {
						heard.add(r.getData().getString("done"));
						super.onSuccess(r);
					}
				}));
		IntentForResult invite = screen(game, "app_invite");
		assertEquals(64213, invite.requestCode);
		assertEquals("https://fb.me/demo", invite.intent.getStringExtra("app_link_url"));
		answer(game, invite, RESULT_OK, "done", "yes");
		assertEquals("[yes]", heard.toString());
		assertNull(FacebookCore.getInstance().callbackManager);
	}

	/** Builds the activity that the SDK started, as Android would. */
	static <T extends Activity> ActivityController<T> launched(Class<T> type) {
		Intent[] i = new Intent[1];
		// Started activities of other types are drained and skipped until one of the wanted class
		// appears.
		idleUntil("the start of " + type.getSimpleName(), () -> {
			do {
				i[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			} while (i[0] != null && !i[0].getComponent().getClassName().equals(type.getName()));
			return i[0] != null;
		});
		// Unlike startNext, the controller is returned so that the test can end the activity's
		// life with finishes.
		return Robolectric.buildActivity(type, i[0]).setup();
	}

	/** The activity finished itself, and Android ends its life. */
	static void finishes(ActivityController<?> c) {
		// Idling first lets a finish posted to the main looper take effect before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
	}

	/** The friend page calls the SDK's JavaScript interface. */
	static void js(Object page, String method, Object... args) throws Exception {
		// Every declared method of that name is invoked with the same arguments; setAccessible
		// allows this even when the method or its class is not public.
		for (Method m : page.getClass().getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(page, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The friends the SDK handed the page next through setJSONData (its text escaped for JavaScript). */
	JSONObject shown(WebView view) throws Exception {
		String before = shown;
		idleUntil("setJSONData", () -> lastLoaded(view).startsWith("javascript:setJSONData('") && !lastLoaded(view).equals(before));
		shown = lastLoaded(view);
		// The prefix javascript:setJSONData(' is 24 characters and the suffix ') is 2, so the
		// substring is the escaped text; wrapping it as a JSON string value undoes the JavaScript
		// escaping, and the result is parsed as the friends object.
		return new JSONObject(new JSONObject("{\"s\":\"" + shown.substring(24, shown.length() - 2) + "\"}").getString("s"));
	}

	@Test
	public void friendPickerPagesThroughTheFriendsAndSendsTheRequest() throws Exception {
		// Seven more Graph users are looked up first, so the friend list has more than one page
		// for next and previous to move between.
		for (int i = 0; i < 7; i++) {
			fbUser("picker-friend-" + i);
		}
		Funmilyframework.FacebookGameRequestUI(game, new Ear());
		ActivityController<FbActivity> c = launched(FbActivity.class);
		WebView view = webView(c.get());
		Object page = shadowOf(view).getJavascriptInterface("JSInterface");
		assertEquals(FParame.FacebookFriendListURL + "?app_id=1001", lastLoaded(view));
		// The page size comes from the friend page's own text: the regex replaces the whole page
		// with the digits after pageSize=.
		int size = Integer.parseInt(get(lastLoaded(view)).replaceAll("(?s).*pageSize=(\\d+).*", "$1"));
		// The size is handed back through the page's load report, and the first list shown should
		// hold exactly that many friends.
		js(page, "onLoadCompleted", size);
		fbLogin(c.get(), "picker");
		JSONObject first = shown(view);
		JSONArray friends = first.getJSONArray("data");
		assertEquals(size, friends.length());
		js(page, "nextPage", first.getJSONObject("paging").getString("next"));
		JSONObject second = shown(view);
		assertNotEquals(friends.toString(), second.getJSONArray("data").toString());
		// Going back from the second page must show the first page's friends again.
		js(page, "prePage", second.getJSONObject("paging").getString("previous"));
		assertEquals(friends.toString(), shown(view).getJSONArray("data").toString());

		String to = friends.getJSONObject(0).getString("id") + "," + friends.getJSONObject(1).getString("id");
		// Two comma-joined ids open a game request screen that carries them in its to extra.
		js(page, "onSubmit", to);
		IntentForResult request = screen(c.get(), "game_request");
		assertEquals(to, request.intent.getStringExtra("to"));
		answer(c.get(), request, RESULT_OK, "request", "req-ui", "to[0]", to.split(",")[0], "to[1]", to.split(",")[1]);
		assertEquals("[success req-ui [" + to.replace(",", ", ") + "]]", heard.toString());
		assertTrue(report("req-ui").contains("frends_fbid=" + to));
		finishes(c);
	}

	@Test
	public void friendPickerCancelAndBack() throws Exception {
		Funmilyframework.FacebookGameRequestUI(game, new Ear());
		ActivityController<FbActivity> c = launched(FbActivity.class);
		// launched again while it runs: the second one passes Android's check that onCreate called
		// super (mCalled), ends at once and leaves the first to answer
		Funmilyframework.FacebookGameRequestUI(game, new Ear());
		ActivityController<FbActivity> again = Robolectric.buildActivity(FbActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
		assertTrue(ReflectionHelpers.getField(again.get(), "mCalled"));
		finishes(again);
		js(shadowOf(webView(c.get())).getJavascriptInterface("JSInterface"), "onCancel");
		finishes(c);
		Funmilyframework.FacebookGameRequestUI(game, new Ear());
		c = launched(FbActivity.class);
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		finishes(c);
		// One cancel comes from the page's onCancel and one from the back key; the extra instance
		// launched above adds none.
		assertEquals("[cancel, cancel]", heard.toString());
	}

	@Test
	public void likeViewLogsInShowsThePageAndReportsTheLike() throws Exception {
		Funmilyframework.ShowLikeView(game, new Ear());
		ActivityController<FBLikeButton> c = launched(FBLikeButton.class);
		fbLogin(c.get(), "liker");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The like page sits in a dialog that the activity shows after the login, and is found by
		// its resource id.
		WebView page = dialog.findViewById(FParame.getId(c.get(), "likewebView"));
		assertTrue(lastLoaded(page), lastLoaded(page).startsWith(backend.baseUrl() + "/1001.html?tiem="));
		dialog.findViewById(FParame.getId(c.get(), "likeView")).performClick();
		IntentForResult like = screen(c.get(), "like");
		assertEquals(64209, like.requestCode);
		assertEquals("https://www.facebook.com/milelix.demo", like.intent.getStringExtra("object_id"));
		answer(c.get(), like, RESULT_OK);
		finishes(c);
		// A like is heard with an empty id, hence the space before the closing bracket.
		assertEquals("[success ]", heard.toString());
	}

	@Test
	public void likeViewBackCancelAndMissingUrl() throws Exception {
		Funmilyframework.ShowLikeView(game, new Ear());
		ActivityController<FBLikeButton> c = launched(FBLikeButton.class);
		fbLogin(c.get(), "liker");
		// One cancel per launch: the back key in the like dialog, then a cancelled login, then a
		// cancelled like dialog.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		finishes(c);
		Funmilyframework.ShowLikeView(game, new Ear());
		c = launched(FBLikeButton.class);
		answer(c.get(), screen(c.get(), "login"), RESULT_CANCELED);
		finishes(c);
		Funmilyframework.ShowLikeView(game, new Ear()); // the like dialog itself cancelled
		c = launched(FBLikeButton.class);
		fbLogin(c.get(), "liker");
		ShadowDialog.getLatestDialog().findViewById(FParame.getId(c.get(), "likeView")).performClick();
		answer(c.get(), screen(c.get(), "like"), RESULT_CANCELED);
		finishes(c);

		// Without facebook_like_url in the application's meta-data, the like view opens no
		// Facebook screen and shows a message instead.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData
				.remove("facebook_like_url");
		Funmilyframework.ShowLikeView(game, new Ear());
		c = launched(FBLikeButton.class);
		assertNull(nextScreen(c.get()));
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("功能尚未就緒！", shadowOf(message).getMessage());
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		finishes(c);
		// Four cancels: the three above and one from dismissing the message with its positive
		// button.
		assertEquals("[cancel, cancel, cancel, cancel]", heard.toString());
	}
}
