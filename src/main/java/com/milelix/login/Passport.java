/*
 * Drives a WebView login page from static state. start() splits SDK-call URLs from the page into a
 * command and a URL-decoded JSON payload, then dispatches to login, server selection, account
 * switching, Facebook sharing, binding, update and login-button handling. Most paths end by
 * building a URL with CreateURL and handing it to the registered WebViewCallBack through CallBack,
 * or by closing the page through PassportFinish. Calls share static state such as _Activity,
 * loginUserType, _Forward, _GetPermissionId, sId and the FParame maps, so registerCallBack and an
 * entry point that stores an Activity must run before these paths.
 */
package com.milelix.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.milelix.activity.LoginActivity;
import com.milelix.facebook.FacebookCore;
import com.milelix.google.GoogleAuth;
import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.HttpListener;
import com.milelix.httpconn.RequestHandle;
import com.milelix.listener.FacebookShareListener;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.tools.MilelixCatScreenShot;
import com.milelix.tools.ServerListHandle;
import com.milelix.webview.WebViewCallBack;
import com.funmilypermission.F_PermissionListener;
import com.funmilypermission.MilelixSignInpermission;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Silences the lint warning for toUpperCase() without a Locale in start; under a Turkish default
 * locale "login" upper-cases to "LOGİN" and would miss the "LOGIN" branch.
 */
@SuppressLint("DefaultLocale")
public class Passport {

	/**
	 * Mode codes kept in loginUserType, sent as the "mode" URL parameter and matched against the
	 * saved "mode" preference in AutoLogin.
	 */
	public static final String  FACEBOOK_MODE    = "1";
	public static final String  GOOGLE_MODE      = "2";
	public static final String  FAST_MODE        = "3";
	public static final String  PLATFORM_MODE    = "4";
	public static final String  COOPER_MODE      = "5";
	public static final String  GOOGLE_GAME_MODE = "6";

	public static String        loginUserType;
	public static String        GoogleId;
	/**
	 * When non-null, serverListener uses it as the "sid" and skips offering a server list.
	 */
	public static String        sId;

	private static String       TAG              = "MilelixPassport";

	/**
	 * The most recent Activity passed to start, startGoogleActivity, FastLogin or AutoLogin; later
	 * listeners and callbacks use it.
	 */
	private static Activity     _Activity;
	/**
	 * Replaced by a new instance on each LoginFacebook call, and the Facebook result callback is
	 * registered on that new instance.
	 */
	public static CallbackManager callbackManager;
	/**
	 * Set by registerCallBack; CallBack and PassportFinish call it without a null check, so it
	 * must be registered before any navigation.
	 */
	static WebViewCallBack      mWebViewCallBack;
	/**
	 * GGameId holds the last Google game id, read from the "ggameId" preference in AutoLogin or
	 * set by GoogleGameIdLogin.
	 */
	public static String        GmailAccount, GGameId;
	/**
	 * Which permission request is pending: 8 for GET_ACCOUNTS from startGoogleActivity, 7 for
	 * storage from FastLogin; mListener branches on it.
	 */
	static int                  _GetPermissionId;
	/**
	 * Routing flag for login(): 10, set by BindErrorForward, sends the next successful LOGIN to
	 * BindUrl; 50 makes login() treat the payload as bind data. It is reset to 0 when acted on.
	 */
	public static int           _Forward;
	static String               fBAccessTokenString;

	/**
	 * Receives the result of the MilelixSignInpermission activity. A grant for request 8 reruns
	 * startGoogleActivity, which checks the permission again before opening the picker. A grant
	 * for request 7 runs the fast login. A denial, or a grant for any other id, reloads the plain
	 * login page.
	 */
	static F_PermissionListener mListener        = new F_PermissionListener() {

		                                             @Override
		                                             public void onPermission(boolean granted) {
			                                             System.out.println(" F_PermissionListener F_PermissionListener  ");
			                                             if (_GetPermissionId == 8 && granted) {
				                                             loginUserType = GOOGLE_MODE;
				                                             startGoogleActivity(_Activity);
			                                             } else if (_GetPermissionId == 7 && granted) {
				                                             DoFastLogin();
			                                             } else {
				                                             CallBack(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
			                                             }
			                                             ;

		                                             }
	                                             };

	/**
	 * Every share outcome, whether success, cancel or error, only returns the browser through
	 * LoginActivity.BrowserBack, so the result never changes the login flow.
	 */
	public static FacebookShareListener fbshareReturn    = new FacebookShareListener() {

		                                                     @Override
		                                                     public void onSuccess(String message) {
			                                                     System.out.println("  onSuccess  ");
			                                                     LoginActivity.BrowserBack();

		                                                     }

		                                                     @Override
		                                                     public void onCancel() {
			                                                     System.out.println("  onCancel  ");
			                                                     LoginActivity.BrowserBack();

		                                                     }

		                                                     @Override
		                                                     public void onError(String error) {
			                                                     System.out.println("  onError  ");
			                                                     LoginActivity.BrowserBack();

		                                                     }
	                                                     };

	/**
	 * Handles the response to the open-id request from GetOpenIdDo. On a parsed success,
	 * single-server mode first closes the login page with PassportFinish, then the game is told
	 * through onUserLogin. A parse failure goes to OnLoginError with FParame.ErrorString.
	 */
	static HttpListener         openIdListener               = new HttpListener() {

		                                                 @Override
		                                                 public void onRequest(String response, int status_code) {
			                                                 if (Funmilyframework.Runup_Debug) {
				                                                 Log.d(TAG, response);
			                                                 }

			                                                 // A positive status_code is treated as a failed
			                                                 // request and shows the error dialog; zero or below
			                                                 // means the body is parsed.
			                                                 if (status_code > 0) {
				                                                 LoginActivity.MessageDialog(FParame.ErrorString, FParame.BasicUrl);
			                                                 } else {

				                                                 if (RequestHandle.RequestOpenIdHandleDo(response)) {
					                                                 if (FParame.SingleServerMode) {
						                                                 PassportFinish(null);
					                                                 }

					                                                 Funmilyframework.onUserLogin();
				                                                 } else {
					                                                 Funmilyframework.OnLoginError(FParame.ErrorString);
				                                                 }
			                                                 }
		                                                 }
	                                                 };

	public static boolean       ServerlistisNull     = false;
	/**
	 * Handles the server list response. When sId is already set, it is stored as "sid", the login
	 * page closes as it does for a list, and GetOpenIdDo is called instead of offering a list.
	 */
	static HttpListener         serverListener       = new HttpListener() {

		                                                 @Override
		                                                 public void onRequest(String response, int status_code) {
			                                                 if (Funmilyframework.Runup_Debug) {
				                                                 Log.d(TAG, response);
			                                                 }

			                                                 if (status_code > 0) {
				                                                 LoginActivity.MessageDialog(FParame.ErrorString, FParame.BasicUrl);
			                                                 } else {

				                                                 if (RequestHandle.RequestServerListHandleDo(response, _Activity)) {
					                                                 FParame.CloseLoading();
					                                                 System.out.println("----------------------" + sId);
					                                                 if (sId != null) {
						                                                 FParame._LoginData.put("sid", sId);
						                                                 PassportFinish(null);

						                                                 GetOpenIdDo();
					                                                 } else {
						                                                 ServerListHandle sHandle = new ServerListHandle(_Activity);

						                                                 // ServerListHandle parses the list a second time.
						                                                 // Only if it builds does the page close and the list
						                                                 // reach the game, and it is stored in _FServerList
						                                                 // before sendServerList is called.
						                                                 if (sHandle.makeServerList(response)) {
							                                                 PassportFinish(null);
							                                                 FParame._FServerList = sHandle.GetServerList();

							                                                 Funmilyframework.sendServerList();
						                                                 } else {
							                                                 LoginActivity.MessageDialog(FParame.ErrorString, FParame.BasicUrl);
						                                                 }
					                                                 }
				                                                 } else {
					                                                 LoginActivity.MessageDialog(FParame.ErrorString, FParame.BasicUrl);
				                                                 }
			                                                 }
		                                                 }
	                                                 };

	/**
	 * Entry point for URLs raised by the login page, and _Activity is stored even when the URL is
	 * not a command. For example, a URL made of FParame.sdkCall, then "login", then the JSON
	 * string yields the command "login", which becomes "LOGIN" after upper-casing, and the decoded
	 * JSON goes to login().
	 */
	public static void start(Activity mActivity, String Requesturl) {
		_Activity = mActivity;

		String command = null, msgType;

		try {

			// Only URLs containing the sdkCall marker are commands; any other URL returns here.
			int index = Requesturl.indexOf(FParame.sdkCall);

			if (index < 0) {
				return;
			}

			// Removing the marker and then the embedded JSON string leaves just the command name.
			command = Requesturl.replace(FParame.sdkCall, "");
			command = command.replace(FParame.GetJsonString(Requesturl), "");

		} catch (Exception e) {
		}

		// The single-argument decode uses the platform default charset.
		String jsstr = URLDecoder.decode(FParame.GetJsonString(Requesturl));

		msgType = command.toUpperCase();

		Log.d(TAG, "--megType-- : " + msgType);
		Log.d(TAG, "--jsstr --:" + jsstr);

		// Commands from LOGIN to BIND are handled before the JSON check below, so they run even
		// when the payload is not valid JSON.
		if (msgType.equals("LOGIN")) {

			try {

				login(jsstr);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return;
		}

		// Single-server games go straight to the open-id request; otherwise the server list is
		// fetched first and serverListener decides what follows.
		if (msgType.equals("START_GAME")) {

			if (FParame.SingleServerMode) {
				GetOpenIdDo();
			} else {

				GetServerListDo();
			}

			return;
		}

		if (msgType.equals("SWITCH_ACCOUNT")) {
			LogOut(_Activity);

			return;
		}

		if (msgType.equals("FACEBOOK_SHARE")) {

			Funmilyframework.FacebookShare(_Activity, fbshareReturn);

			return;
		}

		// Posted to the UI thread so the game request starts on the main thread, whichever thread
		// calls start.
		if (msgType.equals("FACEBOOK_GAMEREQUEST")) {
			_Activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					LoginActivity.FacebookGameRequest(_Activity);
				}
			});

			return;
		}

		if (msgType.equals("BIND")) {

			BindErrorForward();

			return;
		}

		// UPDATE, ERROR and LOGINBUTTON need a payload that passes TestJsonString. A failing
		// payload is dropped, and so is any unknown command.
		if (HttpConnect.TestJsonString(jsstr) == false) {

			return;
		}

		if (msgType.equals("UPDATE")) {

			LoginActivity.UpdateVersion(jsstr);

			return;
		}
		;

		if (msgType.equals("ERROR")) {

			return;
		}

		if (msgType.equals("LOGINBUTTON")) {

			LoginSelect(jsstr);

			return;
		}

	}

	public static Boolean CheckFacebookLoginURL(String Url) {

		String Requesturl = Url;

		Requesturl = Requesturl.replace("http://", "");
		Requesturl = Requesturl.replace("https://", "");

		int index = Requesturl.indexOf(FParame.FacebookLoginURLCat);

		if (index < 0) {

			return false;
		}

		loginUserType = FACEBOOK_MODE;

		LoginFacebook();

		return true;
	}

	/**
	 * Uses the same match as CheckFacebookLoginURL, against GoogleLoginURLCat. A match sets
	 * GOOGLE_MODE and starts the account-permission check with the stored _Activity.
	 */
	public static Boolean CheckGoogleLoginURL(String Url) {

		String Requesturl = Url;

		Requesturl = Requesturl.replace("http://", "");
		Requesturl = Requesturl.replace("https://", "");

		int index = Requesturl.indexOf(FParame.GoogleLoginURLCat);

		if (index < 0) {

			return false;
		}

		loginUserType = GOOGLE_MODE;

		startGoogleActivity(_Activity);

		return true;
	}

	/**
	 * Without GET_ACCOUNTS, records request 8 and opens the permission activity with that
	 * permission mapped to its refusal text; the outcome comes back through mListener. With the
	 * permission, it goes straight to GoogleAuth.picker.
	 */
	public static void startGoogleActivity(Activity mActivity) {

		_Activity = mActivity;

		FParame.IsGoogleAccountPermission = FParame.runCheckSDIng("android.permission.GET_ACCOUNTS", _Activity);

		if (!FParame.IsGoogleAccountPermission) {

			_GetPermissionId = 8;
			HashMap<String, String> map = new HashMap<String, String>();
			String refusalText = "\u6c92\u6709\u53d6\u5f97\u5e33\u865f\u6b0a\u9650\uff0c\u5c07\u7121\u6cd5\u4f7f\u7528Google\u5e33\u865f\u767b\u9678\u529f\u80fd\uff0c\u8acb\u91cd\u65b0\u9078\u64c7";

			map.put("android.permission.GET_ACCOUNTS", refusalText);

			MilelixSignInpermission.RegisterFunPermission(map, mListener, false, false);

			Intent in = new Intent(_Activity, MilelixSignInpermission.class);
			_Activity.startActivity(in);

		} else {
			System.out.println(" SDPermission  true ");

			GoogleAuth.picker();
		}

	}

	/**
	 * Handles the LOGINBUTTON payload. A missing "logintype" leaves everything unchanged. Any
	 * other value becomes loginUserType even when no branch below acts on it, as with
	 * GOOGLE_GAME_MODE.
	 */
	private static void LoginSelect(String JsonString) {
		HashMap<String, String> map;

		map = FParame.GetJSONObject(JsonString);

		String type = map.get("logintype");

		if (type == null) {

			return;
		}

		loginUserType = type;

		if (loginUserType.equals(PLATFORM_MODE)) {

			map = new HashMap<String, String>();
			map.put("mode", PLATFORM_MODE);
			CallBack(CreateURL.CreateLoginURL(map, FParame.getLoginURL()));
			return;
		}
		if (loginUserType.equals(FAST_MODE)) {

			FastLogin(_Activity);

			return;
		}
		if (loginUserType.equals(GOOGLE_GAME_MODE)) {

			return;
		}

	}

	/**
	 * Checks WRITE_EXTERNAL_STORAGE. Without it, records request 7 and opens the permission
	 * activity, whose grant reaches DoFastLogin through mListener.
	 */
	public static void FastLogin(Activity mActivity) {

		_Activity = mActivity;

		FParame.IsSDPermission = FParame.runCheckSDIng("android.permission.WRITE_EXTERNAL_STORAGE", _Activity);

		if (!FParame.IsSDPermission) {
			HashMap<String, String> map = new HashMap<String, String>();
			String refusalText = "\u6c92\u6709\u53d6\u5f97\u5132\u5b58\u6b0a\u9650\uff0c\u5c07\u7121\u6cd5\u4f7f\u7528\u5feb\u901f\u5e33\u865f\u767b\u9678\u529f\u80fd\u3002\n\n\u5982\u679c\u4f60\u4e4b\u524d\u66fe\u7d93\u6388\u6b0a\uff0c\u5247\u539f\u4f86\u7684\u5feb\u901f\u5e33\u865f\u53ef\u80fd\u6703\u4e1f\u5931\uff0c\u8acb\u91cd\u65b0\u9078\u64c7";

			_GetPermissionId = 7;

			map.put("android.permission.WRITE_EXTERNAL_STORAGE", refusalText);

			MilelixSignInpermission.RegisterFunPermission(map, mListener, false, false);

			Intent in = new Intent(_Activity, MilelixSignInpermission.class);
			_Activity.startActivity(in);

		} else {

			DoFastLogin();
		}
	}

	/**
	 * Both callers here reach this after the storage permission check passed or was granted, which
	 * is why IsSDPermission is set to true.
	 */
	public static void DoFastLogin() {

		FParame.IsSDPermission = true;
		FParame._appData.put("device_uuid", FParame.getDeviceUuid(_Activity));

		Log.d(TAG, "device_uuid  = " + FParame._appData.get("device_uuid"));

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("mode", FAST_MODE);

		CallBack(CreateURL.CreateLoginURL(map, FParame.getLoginURL()));


		map.clear();
		map = null;
	}

	/**
	 * Restarts binding. All WebView cookies are removed, _Forward is set to 10 and the saved
	 * login_token is replayed as a fast-mode token login, so login() routes the LOGIN answer to
	 * BindUrl. Fast mode is used whatever mode was saved.
	 */
	public static void BindErrorForward() {

		// createInstance runs before CookieManager.getInstance, as older Android versions require.
		CookieSyncManager.createInstance(_Activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		_Forward = 10;
		String token = FParame.ReadPreferences(_Activity, "login_token");

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("mode", FAST_MODE);

		CallBack(CreateURL.CreateTokenLoginURL(map, FParame.getLoginURL(), token));

	}

	/**
	 * Chooses an automatic login from saved preferences, and a missing token or "-1" (written by
	 * LogOut) returns null. Platform and fast modes return a token login URL for the caller to
	 * load. Facebook starts the SDK login, Google may start AutoPicker and Google game mode only
	 * loads GGameId, and all three return null and set isCanLoginGoogleGame to false.
	 */
	public static String AutoLogin(Activity mActivity) {

		_Activity = mActivity;

		String token = FParame.ReadPreferences(_Activity, "login_token");

		if (token != null && !token.equals("-1")) {

			String mode = FParame.ReadPreferences(_Activity, "mode");

			if (mode.equals(PLATFORM_MODE)) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mode", PLATFORM_MODE);

				return CreateURL.CreateTokenLoginURL(map, FParame.getLoginURL(), token);
			}
			if (mode.equals(FAST_MODE)) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("mode", FAST_MODE);

				return CreateURL.CreateTokenLoginURL(map, FParame.getLoginURL(), token);
			}
			if (mode.equals(FACEBOOK_MODE)) {
				LoginActivity.isCanLoginGoogleGame = false;
				loginUserType = FACEBOOK_MODE;
				LoginFacebook();

				return null;
			}
			if (mode.equals(GOOGLE_MODE)) {
				LoginActivity.isCanLoginGoogleGame = false;

				return GoogleAutoLogin(token);
			}
			if (mode.equals(GOOGLE_GAME_MODE)) {
				System.out.println("GOOGLE_GAME_MODE");
				LoginActivity.isCanLoginGoogleGame = false;

				GGameId = FParame.ReadPreferences(_Activity, "ggameId");
				System.out.println("GGameId = " + GGameId);
			}
		}

		return null;
	}

	public static void GoogleGameIdLogin(String ggameId) {
		GGameId = ggameId;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("mode", GOOGLE_GAME_MODE);

		CallBack(CreateURL.CreateGGLoginURL(map, FParame.getLoginURL(), ggameId));
		map.clear();
		map = null;
	}

	/**
	 * Every branch calls GoogleGameIdLogin with a value equal to ggameId, which then becomes
	 * GGameId.
	 */
	public static void CheckGGameId(String ggameId) {
		if (GGameId != null) {
			if (GGameId.equals(ggameId)) {
				GoogleGameIdLogin(GGameId);
			} else {
				GoogleGameIdLogin(ggameId);
			}
		} else {
			GoogleGameIdLogin(ggameId);
		}

		return;
	}

	/**
	 * Looks for the saved "gmail" among the device's com.google accounts by exact, case-sensitive
	 * name, and each match sets GOOGLE_MODE and calls GoogleAuth.AutoPicker. Returns null in every
	 * case, so the login can continue only through AutoPicker.
	 */
	public static String GoogleAutoLogin(String token) {
		String Gmail = FParame.ReadPreferences(_Activity, "gmail");

		System.out.println("ReadPreferences : " + Gmail);

		if (Gmail != null) {
			Account[] accounts = AccountManager.get(_Activity).getAccountsByType("com.google");

			for (int i = 0; i <= accounts.length - 1; i++) {
				System.out.println("accounts : " + accounts[i].name);
				if (accounts[i].name != null) {
					if (accounts[i].name.equals(Gmail)) {
						loginUserType = GOOGLE_MODE;

						GoogleAuth.AutoPicker(Gmail);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Starts the screenshot tool only for a session whose "mode" in _LoginData is fast mode.
	 */
	public static void RecoverCodeDo(Activity mActivity) {

		if (FParame._LoginData.get("mode") != null && FParame._LoginData.get("mode").equals(FAST_MODE)) {

			Log.d(TAG, "----RecoverCodeDo----");

			MilelixCatScreenShot mMilelixCatScreenShot = new MilelixCatScreenShot();

			mMilelixCatScreenShot.start(mActivity);
		}
	}

	/**
	 * Handles the LOGIN payload. A _Forward of 50 takes precedence and is cleared before the bind
	 * data is handled, and a successful bind loads the member URL. Otherwise a successful login
	 * goes to BindUrl when _Forward is 10, clearing it, or sets isCheckIap and loads BasicUrl. A
	 * failed login shows the error dialog and leaves _Forward unchanged, so a pending 10 still
	 * applies to the next successful LOGIN.
	 */
	private static void login(String js) throws UnsupportedEncodingException, JSONException {

		if (_Forward == 50) {
			_Forward = 0;
			if (RequestHandle.BindDataHandleDo(js, _Activity)) {

				CallBack(Funmilyframework.GetMemberURL());
			}
			return;
		}

		if (RequestHandle.LoginDataHandleDo(js, _Activity)) {

			if (_Forward == 10) {
				_Forward = 0;
				CallBack(FParame.BindUrl);
			} else {

				LoginActivity.isCheckIap = true;
				CallBack(FParame.BasicUrl);
			}
		} else {

			LoginActivity.MessageDialog(FParame.ErrorString, FParame.BasicUrl);
		}

	}

	/**
	 * In single-server mode requests an open id only while _LoginData holds no "sid" (START_GAME);
	 * once one is present, it only logs it. In multi-server mode every call requests the open id
	 * for the stored "sid" (SetServerId, or a one-entry server list).
	 */
	public static void GetOpenIdDo() {

		if (FParame.SingleServerMode && FParame._LoginData.get("sid") != null) {

			System.out.println("GetOpenIdDo : " + FParame._LoginData.get("sid"));
		} else {

			HttpConnect.register_Listener(openIdListener);
			HttpConnect.sUrl = CreateURL.CreateOpenIdURL();
			HttpConnect.Gethttp(TAG);
		}
	}

	/**
	 * Shows the waiting spinner, which serverListener closes once the list parses, then requests
	 * the server list with serverListener registered.
	 */
	public static void GetServerListDo() {
		FParame.showLoading(_Activity, "      Wait         ");

		HttpConnect.register_Listener(serverListener);
		HttpConnect.sUrl = CreateURL.CreateServerListURL();
		HttpConnect.Gethttp(TAG);

	}

	/**
	 * Facebook logout errors are swallowed so that local state is still cleared. Cookies are wiped
	 * and only mobiletype=1 is set back. Tokens become "-1", which AutoLogin treats as logged out,
	 * the game's system listener hears it, and the login page is reloaded.
	 */
	public static void LogOut(Context context) {
		try {

			LoginManager.getInstance().logOut();

		} catch (Exception e) {

		}

		FacebookCore.getInstance().logout();

		try {

			CookieSyncManager.createInstance(context);
			CookieManager manager = CookieManager.getInstance();
			manager.removeAllCookie();

			manager.setCookie(FParame.CookIeDomain, "mobiletype=1");

			FParame._LoginData = null;

			// mode is saved as null, but AutoLogin stops at the "-1" login_token before reading
			// it.
			FParame.SavePreferences(context, "mode", null);
			FParame.SavePreferences(context, "access_token", "-1");
			FParame.SavePreferences(context, "login_token", "-1");
			FParame.SavePreferences(context, "usertype", "-1");

		} catch (Exception e) {
			System.out.println(" LogOut Error : " + e);
		}

		Funmilyframework.onLogOut(context);
		CallBack(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));

	}

	/**
	 * Must run before any method that calls CallBack or PassportFinish.
	 */
	public static void registerCallBack(WebViewCallBack mCallBack) {

		mWebViewCallBack = mCallBack;

	}

	/**
	 * Every page change in this class goes through here as WebViewReload on the registered
	 * callback.
	 */
	public static void CallBack(String url) {

		Log.d(TAG, "WebViewReload :" + url);
		mWebViewCallBack.WebViewReload(url);

		return;
	}

	/**
	 * Closes the login page; every call in this class passes null.
	 */
	private static void PassportFinish(String Url) {

		mWebViewCallBack.WebViewFinish(Url);

		return;
	}

	/**
	 * Adds "mode" from loginUserType to the caller's own map, so that map is changed. Loads the
	 * Google login URL built on FParame.loginUrlString rather than on getLoginURL().
	 */
	public static void GoogleLoginMilelix(HashMap<String, String> map) {
		map.put("mode", loginUserType);

		CallBack(CreateURL.CreateGoogleLoginURL(map, FParame.loginUrlString));

	}

	/**
	 * Starts a fresh Facebook login: any SDK session and FParame.accessToken are cleared first,
	 * then a new callbackManager receives the result. Success with a complete user id and token
	 * loads the Facebook login URL; a missing token, a cancel or an error reloads the plain login
	 * page.
	 */
	public static void LoginFacebook() {

		try {

			LoginManager.getInstance().logOut();

		} catch (Exception e) {

		}

		FParame.accessToken = null;

		String permissions = "";
		if (FParame.FBpermissions != null) {
			permissions = FParame.FBpermissions;
		}

		FacebookCore.getInstance().logout();
		callbackManager = CallbackManager.Factory.create();

		// Arrays.asList on one String makes a one-element list, so FBpermissions is passed as a
		// single permission name; "public_profile,email" would be one entry, and a null setting
		// gives a list holding "".
		LoginManager.getInstance().logInWithReadPermissions(_Activity, Arrays.asList(permissions));

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {

				Log.d("FB", "access token got.");

				if (loginResult.getAccessToken() != null && loginResult.getAccessToken().getUserId() != null && loginResult.getAccessToken().getToken() != null) {

					FParame.accessToken = loginResult.getAccessToken();
					String fBAccessId = loginResult.getAccessToken().getUserId();
					fBAccessTokenString = loginResult.getAccessToken().getToken();
					String loginUrl = "";

					HashMap<String, String> map = new HashMap<String, String>();
					map.put("fb_access_token", fBAccessTokenString);
					map.put("fb_uid", fBAccessId);

					loginUrl = CreateURL.CreateFacebookLoginURL(map, FParame.loginUrlString);

					Log.d(TAG + " facebook login Url : ", loginUrl);
					Log.d(TAG + " facebook user id : ", fBAccessId);

					FacebookCore.getInstance().userInfoVo.user_id = fBAccessId;

					CallBack(loginUrl);

				} else {

					Log.d(TAG, " access token is null ");
					CallBack(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
				}

			}

			@Override
			public void onCancel() {
				Log.d(TAG + " onCancel : ", " onCancel");
				CallBack(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
			}

			@Override
			public void onError(FacebookException exception) {
				Log.d(TAG + " onError : ", exception.toString());
				CallBack(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
			}

		});

	}

}
