package com.milelix.main;

import static com.milelix.SdkHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import com.milelix.activity.LoginActivity;
import com.milelix.activity.StartActivity;
import com.milelix.listener.MilelixLoginListener;
import com.milelix.tools.DatabaseManager;
import com.milelix.tools.FParame;
import com.milelix.tools.ServerListHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A multi-server app (1002 in the backend stand-in) started through UnityInit with the game's own listener. */
@RunWith(RobolectricTestRunner.class)
public class MultiServerTest {

	final List<String> got = new ArrayList<String>();

	final MilelixLoginListener game = new MilelixLoginListener() {
		public void onUserLogin(String uid, int sid, String time, String key, String appid) {
			got.add("login " + uid + " " + sid + " " + appid);
		}

		public void onError(String message) {
			got.add("error " + message);
		}

		public void onLoadingComplete() {
		}

		public void SendServerList(TreeMap<Integer, String> list, Boolean firstLogin, int firstLoginServerId) {
			got.add("list " + list.values() + " " + firstLogin + " " + firstLoginServerId);
		}
	};

	/** UnityInit, the login page, then START_GAME from the game page; returns the login page. */
	LoginActivity startGame(Activity act, String app, String user) throws Exception {
		LoginActivity login = logIn(act, app, user);
		WebView page = webView(login);
		// START_GAME is an SDK call, no page: the client keeps the web view from loading it
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link(lastLoaded(page), "START_GAME")));
		return login;
	}

	LoginActivity logIn(Activity act, String app, String user) throws Exception {
		Funmilyframework.UnityInit(act, game, app, "key-" + app);
		startNext(StartActivity.class);
		LoginActivity login = startNext(LoginActivity.class);
		WebView page = webView(login);
		navigate(page, submitForm(lastLoaded(page), "username", user, "password", "pw-" + user));
		idleUntil("the game page", () -> FParame.BasicUrl.equals(lastLoaded(page)));
		return login;
	}

	@Test
	public void serverListThenTheChosenServerLogsIn() throws Exception {
		backend();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LoginActivity login = startGame(act, "1002", "realm-player");
		idleUntil("the server list", () -> !got.isEmpty());
		assertEquals("list [{sid:2,ser_name:Realm 2,server_index:2,protect:0}, {sid:1,ser_name:Realm 1,server_index:1,protect:0}] true 2", got.get(0));

		// no server yet: a character is refused, and server choice belongs to single-server mode
		Funmilyframework.CreateCharacter(act, "Mage", "501");
		assertEquals("server_Id Error (now sid = null ).", FParame.ErrorString);
		Funmilyframework.SetActionServerId(act, "1");
		assertEquals("check your milelix_server_mode setting on AndroidManifest.xml .", FParame.ErrorString);

		Funmilyframework.SetServerId(2);
		idleUntil("onUserLogin", () -> got.size() == 2);
		assertEquals("login " + FParame._LoginData.get("game_account") + " 2 1002", got.get(1));
		String uid = FParame._LoginData.get("user_id");

		// with a server chosen, the activity overload sends at once
		Funmilyframework.CreateCharacter(act, "Mage", 501);
		idleUntil("the role", () -> backend.roles().containsKey("1002/" + uid + "/2/501"));
		assertEquals("Mage", backend.roles().get("1002/" + uid + "/2/501"));

		// a one-entry list goes straight to the open id of its server, no list is offered
		login.onDestroy(); // Android destroys the finished login page
		backend.addApp("1003", "0", "", "Solo Realms");
		backend.openServer("1003", "Solo");
		LoginActivity solo = startGame(act, "1003", "realm-player"); // the saved token logs in again
		idleUntil("onUserLogin", () -> got.size() == 3);
		assertEquals("login " + FParame._LoginData.get("game_account") + " 1 1003", got.get(2));
		assertTrue(solo.isFinishing());

		// an entry without a sid spoils its list, and only its list
		assertFalse(new ServerListHandle(act).makeServerList("{\"server_list\":{\"0\":{\"sid\":null,\"ser_name\":\"Lost\"}}}"));
		assertEquals("SID is Null", FParame.ErrorString);
		assertTrue(new ServerListHandle(act).makeServerList("{\"server_list\":{\"0\":{\"sid\":\"5\"}}}"));
	}

	/**
	 * Rows of the api table (nothing in the SDK writes them, so the test does, as the table's
	 * schema says) replayed by MilelixService through APIConnHttp once the player has logged in.
	 */
	@Test
	public void queuedApiRowsAreReplayedUntilAccepted() throws Exception {
		backend();
		logIn(Robolectric.buildActivity(Activity.class).setup().get(), "1002", "queue-player");
		String uid = FParame._LoginData.get("user_id");
		Funmilyframework.iapCheckAct = null; // no role came through CreateCharacter(Activity, ...) here
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		offlinePass(MilelixService::StartAPI, () -> MilelixService.Apiruning); // the rows wait for the next pass
		queue(db, "r1", 0, "role", "sid", "1", "gameuid", "900", "gamename", "Rogue");
		queue(db, "a1", 0, "active", "sid", "1");
		queue(db, "s1", 0, "share_invite", "request_id", "req-9", "event_type", "1");
		queue(db, "r2", 120, "role", "sid", "1", "gameuid", "901", "gamename", "Ghost");
		MilelixService.StartAPI();
		idleUntil("the accepted rows to go", () -> status(db, null) == null);
		assertEquals("Rogue", backend.roles().get("1002/" + uid + "/1/900"));
		assertFalse("a row at 120 attempts is dropped unsent", backend.roles().containsKey("1002/" + uid + "/1/901"));

		// a busy server (202) is no answer: the row stays, its attempt count raised, until one is accepted
		backend.apiStatus = 202;
		queue(db, "r3", 5, "role", "sid", "2", "gameuid", "902", "gamename", "Bard");
		idleUntil("a raised status", () -> Integer.parseInt(status(db, "r3")) > 5);
		backend.apiStatus = 200;
		idleUntil("the row to go", () -> status(db, "r3") == null);
		assertEquals("Bard", backend.roles().get("1002/" + uid + "/2/902"));
	}

	void queue(SQLiteDatabase db, String tmpid, int status, String api, String... fields) {
		ContentValues v = new ContentValues();
		v.put("uid", FParame._LoginData.get("user_id"));
		v.put("mode", FParame._LoginData.get("mode"));
		v.put("api", api);
		v.put("tmpid", tmpid);
		v.put("status", status);
		for (int i = 0; i < fields.length; i += 2) {
			v.put(fields[i], fields[i + 1]);
		}
		db.insert("api", null, v);
	}

	/** The status of the row, or of any row when tmpid is null; null when there is none. */
	String status(SQLiteDatabase db, String tmpid) {
		try (Cursor c = db.query("api", new String[] { "status" }, tmpid == null ? null : "tmpid = ?",
				tmpid == null ? null : new String[] { tmpid }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
