/*
 * Static entry point that a game calls to start the SDK, log in, pick a server, report characters,
 * start purchases and reach Facebook features, handing each request to other screens and helpers.
 * Init stores the activity and login listener, starts the Facebook SDK and, once the
 * milelix_app_id meta-data lookup succeeds, opens StartActivity. GetWebConfig gathers package,
 * meta-data and device values into FParame._appData on a worker thread, then requests the app info
 * URL through getConfigHandler and RunupListener. State is shared through static fields here and
 * the maps in FParame, above all the "sid" entry of FParame._LoginData, which role creation,
 * Recharge and OpenMemberWeb compare with "0" before acting. Results reach the game through the
 * registered login, recharge and system listeners.
 */
package com.milelix.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.milelix.activity.AppPurchase;
import com.milelix.activity.FbActivity;
import com.milelix.activity.StartActivity;
import com.milelix.activity.UploadLayout;
import com.milelix.activity.WebActivity;
import com.milelix.facebook.FBLikeButton;
import com.milelix.facebook.FacebookCore;
import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.HttpListener;
import com.milelix.httpconn.RequestHandle;
import com.milelix.iap.Billingclass;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.listener.FacebookGetInvitableFriendListener;
import com.milelix.listener.FacebookLikeListener;
import com.milelix.listener.FacebookShareListener;
import com.milelix.listener.MilelixLoginListener;
import com.milelix.listener.MilelixRechargeListener;
import com.milelix.listener.MilelixSystemListener;
import com.milelix.login.Passport;
import com.milelix.tools.ADTracker;
import com.milelix.tools.FParame;
import com.milelix.tools.SendHttpData;

import java.util.HashMap;

public class Funmilyframework {
	
	private static String TAG = "Funmilyframework";
	/**
	 * Set only through the register methods; onUserLogin and OnLoginError skip the call while it
	 * is null.
	 */
	public static MilelixLoginListener _loginlistener;
	public static MilelixRechargeListener _rechargelistener;
	public static MilelixSystemListener _systemlistener;
	/**
	 * Assigned by Init and read later by InitFacebookDeepLink, CheckIap and RunupListener, so Init
	 * must have run before any of them.
	 */
	public static Activity _activity;
	/**
	 * Written by Init and overwritten by GetWebConfig, so it holds whichever context was passed
	 * last.
	 */
	public static Context _context;
	static {
		// Runs once when the class is first initialized; if the native library cannot be found,
		// class initialization fails and no method here can be used.
		System.out.println(" Milelix native loading ");
		System.loadLibrary("RunupUserKey");
	}

	/**
	 * Starts true but is replaced in GetAppInfo by the milelix_debug meta-data, which reads as
	 * false when the key is absent; it gates the debug logging in RunupListener and GetAppInfo.
	 */
	public static boolean Runup_Debug = true;
	public static String sDKVersionString = "50.1";
	public static int jdxy = 0;
	public static Activity iapCheckAct;

	public Funmilyframework() {

	}

	/**
	 * Replaces any earlier listener; passing null silences the login callbacks that check for
	 * null.
	 */
	public static void register_login_Listener(
			MilelixLoginListener RunupLoginListener) {
		_loginlistener = RunupLoginListener;

	}

	public static void register_recharge_listener(
			MilelixRechargeListener rechargeListener) {
		_rechargelistener = rechargeListener;

	}

	public static void register_system_Listener(
			MilelixSystemListener systemlistener) {
		_systemlistener = systemlistener;

	}

	/**
	 * Converts the id with Integer.toString, so 42 becomes "42" and -5 becomes "-5"; a numeric id
	 * never fails the null or empty checks of the String overload.
	 */
	public static void CreateCharacter(final Activity activity,
			final String Charactername, final int character_id) {

		CreateCharacter(activity, Charactername, Integer.toString(character_id));

	}

	/**
	 * Uses the activity from the most recent CreateCharacter(Activity, ...) call, or the one given
	 * to Init when the role came through another overload.
	 */
	public static void CheckIap() {
		System.out.println("  CheckIap ");

		IappPromote Iapp = new IappPromote();
		Iapp.IappPromoteCheck(iapCheckAct != null ? iapCheckAct : _activity);

	}

	/**
	 * Reports a new role for the server already stored in _LoginData "sid"; the request goes out
	 * only when CreateCharacterCheckServerId accepts that sid, otherwise it may be deferred to
	 * CreateCharacterRun.
	 */
	public static void CreateCharacter(final Activity activity,
			final String Charactername, final String character_id) {

		// Stored before any validation, so even a call rejected for an empty id changes the
		// activity that CheckIap uses.
		iapCheckAct = activity;

		String _juserid, _name;

		System.out.println("charaCreatw id : " + character_id);
		System.out.println("charaCreatw name : " + Charactername);

		_juserid = character_id;
		_name = Charactername;

		// A null or empty id returns silently: no ErrorString, no log and no listener callback.
		if (_juserid == null) {
			return;
		}

		if (_juserid.length() < 1) {
			return;
		}

		HashMap<String, String> _Parame = new HashMap<String, String>();
		_Parame.put("user_id", _juserid);

		// The name goes through GetCharacterName first and is URL-encoded afterwards, so the map
		// holds the encoded, processed name.
		_name = FParame.GetCharacterName(_name);
		_Parame.put("role_name", FParame.UREncode(_name));

		
		// When sid is "0" this returns false and, for the first such call, keeps this same map so
		// CreateCharacterRun can send it later.
		if (CreateCharacterCheckServerId(_Parame)) {
			String ChaURL = CreateURL.CreateRoleURL(_Parame);
			SendHttpData SendChara = new SendHttpData();
			SendChara.Start(ChaURL, "role");
		}
	}

	/**
	 * For example userid 7 and server_Id 3 are sent on as "7" and "3".
	 */
	public static void CreateCharacter(final String Charactername, int userid,
			int server_Id) {
		
		CreateCharacter(Charactername, Integer.toString(userid), Integer.toString(server_Id));
	}

	/**
	 * True only when first_active is exactly "1"; a missing entry or any other value gives false.
	 */
	public static boolean isFirstLogin() {
		return FParame._LoginData.get("first_active") != null
				&& FParame._LoginData.get("first_active").equals("1");
	}
	
	/**
	 * Ids below 1, including 0, are reported through ErrorHandle and nothing is stored.
	 */
	public static void SetServerId(int sId) {
		
		if (sId < 1) {
			FParame.ErrorString = "SId Error";
			StartActivity.ErrorHandle();
			return;
		}

		String _sid = "";
		try {
			_sid = Integer.toString(sId);
		} catch (Exception e) {
			FParame.ErrorString = "SId Error";
			StartActivity.ErrorHandle();			
			return;
		}
		// check empty
		if (_sid.length() < 1) {
			FParame.ErrorString = "SId Error";
			StartActivity.ErrorHandle();
			return;
		}

		// The sid has to be in _LoginData before Passport.GetOpenIdDo runs, so these two steps
		// keep this order.
		FParame._LoginData.put("sid", _sid);
		Passport.GetOpenIdDo();
	}
	
	/**
	 * "sid" must hold a decimal integer here, since Integer.valueOf throws on null or non-numeric
	 * text; with no listener registered nothing is read.
	 */
	public static void onUserLogin() {

		if (_loginlistener != null) {
			
			String _uid = FParame._LoginData.get("game_account");

			int _sid = Integer.valueOf(FParame._LoginData.get("sid"));

			String _time = FParame._LoginData.get("game_account_time");
			String _key = FParame._LoginData.get("game_check_key");
			String _appid = FParame._appData.get("app_id");
			
			_loginlistener.onUserLogin(_uid, _sid, _time, _key, _appid);
		}

	}
	
	/**
	 * Unlike the activity overloads, this one passes the server id in the request as server_index
	 * via CreateRoleASServerIdURL, skips CreateCharacterCheckServerId and leaves iapCheckAct
	 * alone, so it sends even while "sid" is "0".
	 */
	public static void CreateCharacter(final String Charactername,
			final String character_id, final String server_Id) {

		String _juserid, _name;

		System.out.println("charaCreatw id : " + character_id);
		System.out.println("charaCreatw name : " + Charactername);
		System.out.println("charaCreatw Server_Id : " + server_Id);

		_juserid = character_id;
		_name = Charactername;

		// Either value null or empty ends the call silently.
		if (_juserid == null || server_Id == null) {
			return;
		}

		if (_juserid.length() < 1 || server_Id.length() < 1) {
			return;
		}

		HashMap<String, String> _Parame = new HashMap<String, String>();

		_Parame.put("user_id", _juserid);

		_name = FParame.GetCharacterName(_name);
		_Parame.put("role_name", FParame.UREncode(_name));

		_Parame.put("server_index", server_Id);
		String ChaURL = CreateURL.CreateRoleASServerIdURL(_Parame);

		SendHttpData SendChara = new SendHttpData();
		SendChara.Start(ChaURL, "role");
	}	
	
	public static void CreateCharacterForAD(final Activity activity) {
		return;
	}
	
	/**
	 * Counts every call to SetActionServerId, including the ones rejected below.
	 */
	static int SetActionServerIdCount = 0;

	/**
	 * Only works in single server mode.
	 * 
	 * @param ServerId : server id
	 */
	public static void SetActionServerId(final Activity act , String ServerId) {

		SetActionServerIdCount++;

		// Outside single server mode the call only sets ErrorString and logs; no listener hears
		// about it.
		if (!FParame.SingleServerMode) {
				FParame.ErrorString = "check your milelix_server_mode setting on AndroidManifest.xml .";
				Log.d(TAG, FParame.ErrorString);
				return;
		}
		
		if (ServerId == null || ServerId.length() <= 0) {
			FParame.ErrorString = "server_Id Error (is is null).";
			Log.d(TAG, FParame.ErrorString);
			return;
		}

		System.out.println("-------------------SetActionServerId---------------------- ");
		// Sends the server id with the "active" tag; this method does not write "sid" to
		// _LoginData itself.
		String actsIdUrl = CreateURL.CreateActsIdURL(ServerId);		
		SendHttpData ActsIdSend = new SendHttpData();
		ActsIdSend.Start(actsIdUrl, "active");
	}

	/**
	 * Has no sid check, unlike Recharge; after the id check it opens WebActivity at
	 * FParame.RunsPayURL.
	 */
	public static void RunspayRecharge(final String PurchaseID, final Activity act) {

		if (PurchaseID == null || "null" == PurchaseID
				|| "NULL" == PurchaseID || PurchaseID.length() <= 0) {
			FParame.ErrorString = "PurchaseID Error .";
			StartActivity.toast(FParame.ErrorString, act);
			return;
		}

		// Posting to the UI thread lets a game call this from any thread; StartUrl is a static
		// field, so it is set inside the same task right before the activity starts.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebActivity.StartUrl = FParame.RunsPayURL;
				Intent intent = new Intent(act, WebActivity.class);
				act.startActivity(intent);
			}
		});

	}

	/**
	 * Opens WebActivity at FParame.serviecURL through the static StartUrl, on the UI thread.
	 */
	public static void OpenCSActivity(final Activity act) {

		if (act == null) {
			Log.d(TAG, "activity is null");
			return;
		}

		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebActivity.StartUrl = FParame.serviecURL;
				Intent intent = new Intent(act, WebActivity.class);
				act.startActivity(intent);
			}
		});

	}

	public static void OpenMemberWeb(final Activity act) {

		if (act == null) {
			Log.d(TAG, "activity is null");
			return;
		}

		// "sid" must be present in _LoginData, since equals is called on it; "0" means no server
		// has been chosen yet, so the page is refused with a toast.
		if (FParame._LoginData.get("sid").equals("0")) {
			FParame.ErrorString = "server id is 0 , Forget to run SetActionServerId?";
			Log.d(TAG, FParame.ErrorString);
			StartActivity.toast(FParame.ErrorString, act);
			return;
		}

		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebActivity.StartUrl = GetMemberURL();
				Intent intent = new Intent(act, WebActivity.class);
				act.startActivity(intent);
			}
		});
	}

	/**
	 * Builds BasicUrl + "?from_game=1&package=" + app_name; with package com.example.game the
	 * query ends in "&package=com.example.game", and before GetAppInfo fills app_name the text
	 * "null" is appended.
	 */
	public static String GetMemberURL() {

		return FParame.BasicUrl + "?from_game=1"+ "&package=" + FParame._appData.get("app_name");
	}

	/**
	 * Holds the first parameter map deferred while sid was "0"; it is set once and not cleared in
	 * this class.
	 */
	static HashMap<String, String> _CreateCharacterWebParame;
	/**
	 * Created during class initialization, so it posts to the looper of the thread that first
	 * touched this class.
	 */
	private static Handler CreateCharacterhandler = new Handler();
	// Retries role creation until the server id is set, then sends it
	private static Runnable CreateCharacterRun = new Runnable() {
		// One counter for every run of this Runnable: at most 50 retries 10 seconds apart, about
		// 500 seconds in all, after which the role is sent even if sid is still "0".
		int count = 0;

		@Override
		public void run() {

			// Example: the first run comes 100 ms after scheduling; while sid stays "0" it reposts
			// itself, count going 1, 2, up to 50, then falls through to the send.
			if (FParame._LoginData.get("sid").equals("0") && count < 50) {
				count++;
				CreateCharacterhandler.postDelayed(this, 10000);
				System.out.println("CreateCharacterRun #1 : " + count + "  sid : " + FParame._LoginData.get("sid"));
				return;
			}
			
			// Uses CreateRoleURL, not the server_index variant, with the map stored by
			// CreateCharacterCheckServerId.
			String roleUrl = CreateURL.CreateRoleURL(_CreateCharacterWebParame);
			SendHttpData SendRole = new SendHttpData();
			SendRole.Start(roleUrl, "role");

		}
	};

	/**
	 * Returns true only when "sid" is non-empty and not "0"; a missing or empty sid gives false
	 * with no retry, and "0" gives false with a deferred send for the first such map.
	 */
	public static boolean CreateCharacterCheckServerId(HashMap<String, String> _Parame) {

		if (FParame._LoginData.get("sid") == null | "null" == FParame._LoginData.get("sid")
				| "NULL" == FParame._LoginData.get("sid") || FParame._LoginData.get("sid").length() <= 0) {
			FParame.ErrorString = "server_Id Error (now sid = null ).";
			Log.d(TAG, FParame.ErrorString);
			return false;
		}

		if (FParame._LoginData.get("sid").equals("0")) {
			FParame.ErrorString = "Error Run CreateCharacter after SetActionServerId (now sid = 0 ) .";
			Log.d(TAG, FParame.ErrorString);

			// Because the field is never reset here, only the first map ever gets scheduled; later
			// calls while sid is "0" just return false.
			if (_CreateCharacterWebParame == null) {
				_CreateCharacterWebParame = _Parame;
				System.out.println("_tmpgameId : SetActionServerIdCount");
				CreateCharacterhandler.postDelayed(CreateCharacterRun, 100);
			}
			
			
			return false;
		}
		return true;
	}

	/**
	 * Validates the id and the server choice, then hands the product id to Billingclass and starts
	 * AppPurchase on the UI thread.
	 */
	public static void Recharge(final String _PurchaseID, final Activity act) {

		if (_PurchaseID == null || "null" == _PurchaseID
				|| "NULL" == _PurchaseID || _PurchaseID.length() <= 0) {
			FParame.ErrorString = "PurchaseID Error .";
			Log.d(TAG, FParame.ErrorString);
			StartActivity.toast(FParame.ErrorString, act);
			return;
		}

		// Needs "sid" present; "0" means SetActionServerId has not taken effect, so the purchase
		// is refused with a toast.
		if (FParame._LoginData.get("sid").equals("0")) {
			FParame.ErrorString = "server id is 0 , Forget to run SetActionServerId?";
			Log.d(TAG, FParame.ErrorString);
			StartActivity.toast(FParame.ErrorString, act);
			return;
		}

		Log.d(TAG, " Recharge _PurchaseID : " + _PurchaseID);
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Billingclass reads the product from this static field, so it must be set before
				// AppPurchase starts.
				Billingclass.product_mark = _PurchaseID;
				Intent intent = new Intent(act, AppPurchase.class);
				act.startActivity(intent);
			}
		});

	}

	/**
	 * Same flow as the two-argument Recharge but also passes the order code; a bad purchase id is
	 * only logged, with no toast.
	 */
	public static void Recharge(final String cooperOrderCode,
			final String _PurchaseID, final Activity act) {

		if (_PurchaseID == null || "null" == _PurchaseID
				|| "NULL" == _PurchaseID || _PurchaseID.length() <= 0) {
			FParame.ErrorString = "PurchaseID Error .";
			Log.d(TAG, FParame.ErrorString);
			return;
		}

		if (FParame._LoginData.get("sid").equals("0")) {
			FParame.ErrorString = "server id is 0 , Forget to run SetActionServerId?";
			Log.d(TAG, FParame.ErrorString);
			StartActivity.toast(FParame.ErrorString, act);
			return;
		}

		Log.d(TAG, " Recharge cooperOrderCode : " + cooperOrderCode);
		Log.d(TAG, " Recharge _PurchaseID : " + _PurchaseID);

		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Billingclass.product_mark = _PurchaseID;
				Billingclass.cooperorderCode = cooperOrderCode;
				Intent intent = new Intent(act, AppPurchase.class);
				act.startActivity(intent);
			}
		});

	}

	/**
	 * Same as the three-argument Recharge except that neither failure shows a toast; both are only
	 * logged.
	 */
	public static void SDKRecharge(String cooperOrderCode, String _PurchaseID, Activity act) {
	
		if (_PurchaseID == null || "null" == _PurchaseID
				|| "NULL" == _PurchaseID || _PurchaseID.length() <= 0) {
			FParame.ErrorString = "PurchaseID Error .";
			Log.d(TAG, FParame.ErrorString);
			return;
		}

		if (FParame._LoginData.get("sid").equals("0")) {
			FParame.ErrorString = "server id is 0 , Forget to run SetActionServerId?";
			Log.d(TAG, FParame.ErrorString);
			return;
		}

		Log.d(TAG, " Recharge cooperOrderCode : " + cooperOrderCode);
		Log.d(TAG, " Recharge _PurchaseID : " + _PurchaseID);
		
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Billingclass.product_mark = _PurchaseID;
				Billingclass.cooperorderCode = cooperOrderCode;
				Intent intent = new Intent(act, AppPurchase.class);
				act.startActivity(intent);
			}
		});

	}
	
	
	/**
	 * UploadLayout is checked before FacebookCore; false means the result was forwarded here, true
	 * means neither claimed it and the caller should handle it. A new UploadLayout instance
	 * receives each forwarded result.
	 */
	public static boolean SdkActivityResult(int requestCode, int resultCode, Intent intent){
		if(UploadLayout.isRunning){
			new UploadLayout().onActivityResult(requestCode, resultCode, intent);
			return false;
		}
		
		//facebook callback
		if(FacebookCore.isRunning){
			FacebookCore.getInstance().onActivityResult(requestCode, resultCode, intent);
			return false;
		}
		return true;
	}
	
	@SuppressLint("HandlerLeak")
	private static Handler getConfigHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HttpConnect.register_Listener(RunupListener);
			HttpConnect.sUrl = CreateURL.CreateAppinfoURL(_cContext);
			HttpConnect.Gethttp(TAG);
		}
	};
	/**
	 * The context that CreateAppinfoURL builds from; set by GetWebConfig just before its worker
	 * thread starts.
	 */
	private static Context _cContext;

	/**
	 * Both are reset at the start of each response, so after one is handled at most one of them is
	 * true; both stay false until the first response.
	 */
	public static boolean isError = false;
	public static boolean isFinish = false;

	static HttpListener RunupListener = new HttpListener() {
		@Override
		public void onRequest(String result, int errorCode) {
			isError = false;
			isFinish = false;

			if (Runup_Debug) {
				Log.d(TAG, result);
			}

			// Any positive errorCode counts as failure; zero or negative values go on to parsing.
			if (errorCode > 0) {
				isError = true;
				return;
			}

			// The response is parsed against _activity, so Init must have run before the reply
			// arrives.
			if (RequestHandle.RequestAppInfoHandleDo(_activity, result)) {
				isFinish = true;
			} else {
				isError = true;
			}
		}
	};

	/**
	 * The id and key are stored before Init so that GetAppInfo keeps them instead of reading the
	 * manifest; if either is null the call stops after a console message and no listener is
	 * registered.
	 */
	public static void UnityInit(Activity act, MilelixLoginListener _RunupListener, final String appId, final String appKey) {
		
		if (appId == null || appKey == null) {
			System.out.println("  app id or app key is null  ");
			return;
		}

		THIS_APP_ID = appId;
		THIS_APP_KEY = appKey;

		Init(act, _RunupListener);

	}

	public static String Game_Sign ;
	/**
	 * When set, these take precedence over the milelix_app_id and milelix_app_key meta-data in
	 * GetAppInfo.
	 */
	public static String THIS_APP_ID;
	public static String THIS_APP_KEY;
	
	public static void Init(final Activity act, MilelixLoginListener _RunupListener) {

		Log.d(TAG, "---MILELIX SDK VERSION : " + sDKVersionString + "---");
		Log.d(TAG, "---FACEBOOK SDK VERSION : " + FacebookSdk.getSdkVersion() + "---");
		Log.d(TAG, "---FACEBOOK GRAPH API VERSION : " + FacebookSdk.getGraphApiVersion() + "---");
		
		// Returns before storing anything, so no listener or activity is kept after this error.
		if (act == null || _RunupListener == null) {
			FParame.ErrorString = "Activity Or Listener is null";
			StartActivity.ErrorHandle();
			return;
		}

		// 註冊 loginlistener
		register_login_Listener(_RunupListener);

		// Facebook init
		_activity = act;
		// Reads _activity, so it has to run after the assignment above.
		InitFacebookDeepLink();
		
		
		_context = act;

		// Both signatures are computed from the context before StartActivity is launched.
		FParame.GetAndroidHashKey(_context);
		FParame.getSha1Sign(_context);
		
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ApplicationInfo appInfo = null;
				String appId = null;
				try {
					appInfo = _activity.getPackageManager().getApplicationInfo(
							_activity.getPackageName(),
							PackageManager.GET_META_DATA);

					// Bundle.getInt returns 0 for a missing key, so appId becomes "0" rather than
					// null. It stays null only when the package lookup throws.
					appId = Integer.toString(appInfo.metaData.getInt("milelix_app_id"));

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				if (appId == null) {
					FParame.ErrorString = "Milelix App Id Error";
					StartActivity.ErrorHandle();
					return;
				}
				
				// StartActivity opens only when the meta-data lookup succeeded; the id itself is
				// not stored here, as GetAppInfo reads it again.
				Intent intent = new Intent(act, StartActivity.class);
				act.startActivity(intent);
			}
		});

	}
	
	public static void InitFacebookDeepLink() {
		System.out.println("InitFacebookDeepLink");
		// Initialized with the application context before the deferred app link fetch, which needs
		// the SDK started.
		FacebookSdk.sdkInitialize(_activity.getApplicationContext());
	    AppLinkData.fetchDeferredAppLinkData(
	            _activity,
	            new AppLinkData.CompletionHandler() {
	                @Override
	                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
	                }
	            });
	}
	
	

	/**
	 * Must be called on the UI thread, since it creates a WebView; the dialog cannot be cancelled
	 * by back or outside taps, only the Close button dismisses it.
	 */
	public static void ShowNoteDialog(Activity act) {

		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setCancelable(false);
		WebView wv = new WebView(act);
		wv.loadUrl(FParame.NoteURL);
		// Returning true after loadUrl keeps every followed link inside this dialog's WebView
		// instead of opening another app.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				view.loadUrl(url);
				return true;
			}
		});
		builder.setView(wv);
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					return;
				}
			});

		builder.show();
	}

	/**
	 * Replaces _appData with a new map, so any earlier entries are dropped before the package,
	 * meta-data and device values are added; every path that finishes returns true.
	 */
	public static boolean GetAppInfo(Context context, Activity act) {

		FParame._appData = new HashMap<String, String>();

		// A failed package lookup is swallowed, leaving app_name and app_version absent.
		try {
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getApplication().getPackageName(), 0);
			long nVersion = pInfo.versionCode;
			FParame._appData.put("app_name", act.getPackageName());
			FParame._appData.put("app_version", String.valueOf(nVersion));
		} catch (Exception ex) {
		}

		ApplicationInfo appInfo = null;
		try {
			appInfo = act.getPackageManager().getApplicationInfo(act.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		Integer.toString(appInfo.metaData.getInt("com.google.android.gms.games.APP_ID"));

		// Values given to UnityInit win; otherwise the meta-data is used, and a missing
		// milelix_app_id reads as "0".
		if (THIS_APP_ID == null) {
			THIS_APP_ID = Integer.toString(appInfo.metaData.getInt("milelix_app_id"));
		}

		if (THIS_APP_KEY == null) {
			THIS_APP_KEY = appInfo.metaData.getString("milelix_app_key");
		}

		String fbappid = appInfo.metaData.getString("com.facebook.sdk.ApplicationId");

		// A missing milelix_debug key reads as false, which turns the debug logging off.
		Runup_Debug = appInfo.metaData.getBoolean("milelix_debug");

		FParame._appData.put("app_key", THIS_APP_KEY);
		
		String _value = appInfo.metaData.getString("milelix_app_name");
		FParame._appData.put("game_name", _value);
		FParame._appData.put("app_id", THIS_APP_ID);
		FParame._appData.put("fbappid", fbappid);
		
		// device_uuid is added only when IsSDPermission is set.
		if(FParame.IsSDPermission) {
			String uuid = FParame.getDeviceUuid(context);
			FParame._appData.put("device_uuid", uuid);
		}
		
		_value = FParame.AdvertisingId(context);
		// ad_id is added only when non-null, while the other device values are put even when null.
		if (_value != null) {
			FParame._appData.put("ad_id", _value);
		}

		_value = FParame.getBuildVersion();
		FParame._appData.put("build_version", _value);

		_value = FParame.ReplaceBlank(FParame.getDeviceMode());
		FParame._appData.put("device_mode", _value);

		_value = FParame.getMacAddress(context);
		FParame._appData.put("device_mac", _value);
		
		
		FParame._appData.put("cooper_id",FParame.defCooperId);	
		FParame._appData.put("cooper_key",FParame.defCooperKey);
		FParame._appData.put("tracker",FParame.defGoogleTracker);
		

		if (Runup_Debug) {
			Log.d(TAG, "game_name(@STRING) = "
					+ FParame._appData.get("game_name"));
			Log.d(TAG, "Cooper ID = " + FParame._appData.get("cooper_id"));
			Log.d(TAG, "APP ID = " + FParame._appData.get("app_id"));
			Log.d(TAG, "device_uuid  = " + FParame._appData.get("device_uuid"));
			Log.d(TAG, "device_imei  = " + FParame._appData.get("imei"));
			Log.d(TAG,"build_version = " + FParame._appData.get("build_version"));
			Log.d(TAG, "device_mode = " + FParame._appData.get("device_mode"));
			Log.d(TAG, "device_mac = " + FParame._appData.get("device_mac"));
			Log.d(TAG, "ad_id = " + FParame._appData.get("ad_id"));
			Log.d(TAG, "app_version = " + FParame._appData.get("app_version"));
			Log.d(TAG, "appsflyerkey = " + ADTracker.AppsFlyerDevKey);
		}

		// Marks that the app data has been collected, as the string "true".
		FParame._SDKInitObj = "true";

		return true;
	}

	public static void GetWebConfig(Context context, Activity act) {

		_context = context;
		_cContext = context;

		// App and device data are gathered off the calling thread; the HTTP request is then
		// started from getConfigHandler's thread.
		new Thread() {
			public void run() {
				Message msg = new Message();
				boolean appInfoLoaded = GetAppInfo(context, act);
				if (appInfoLoaded) {
					msg.obj = true;
				} else {
					msg.obj = false;
				}
				// handleMessage starts the request whatever msg.obj holds.
				getConfigHandler.sendMessage(msg);
			}
		}.start();

	}

	public static void FacebookShare(Activity act) {

		FacebookShare(act, null);
	}

	public static void FacebookShare(Activity act,
			FacebookShareListener _FacebookShareListener) {

		// All four fb_share_* entries must be in _appData; none of these keys are written in this
		// class.
		if (FParame._appData.get("fb_share_title") == null
				|| FParame._appData.get("fb_share_url") == null
				|| FParame._appData.get("fb_share_imageurl") == null
				|| FParame._appData.get("fb_share_description") == null) {
			Toast.makeText(act, "請檢查後台設置！！！", Toast.LENGTH_LONG).show();
			return;
		}

		String share_title = FParame._appData.get("fb_share_title");
		String share_url = FParame._appData.get("fb_share_url");
		String share_image = FParame._appData.get("fb_share_imageurl");
		String share_description = FParame._appData.get("fb_share_description");

		System.out.println("------------------------------ : " + share_title);
		System.out.println("------------------------------ : " + share_url);
		System.out.println("------------------------------ : " + share_image);
		System.out.println("------------------------------ : " + share_description);

		FacebookShare(act, share_title, share_url, share_image,
				share_description, _FacebookShareListener);

	}
	
	/**
	 * Both FacebookCore init and share run on the UI thread with the activity itself.
	 */
	public static void FacebookShare(final Activity context, String title, String share_url,
						String share_image, String share_description, FacebookShareListener mListener) {
		
		if (context == null) {
			System.out.println("Actvivty is null ");
		}
		
		if (mListener == null) {
			System.out.println("mListener is null ");
		}
		
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FacebookCore.getInstance().init(context);
				FacebookCore.getInstance().share(title, share_description, share_url, share_image, context, null, mListener);
			}
		});
		
	}


	/**
	 * Unlike FacebookShare, this runs on the caller's thread and initializes FacebookCore with the
	 * application context.
	 */
	public static void Facebook_Share(Activity act, String title,
			String share_url, String share_image, String share_description,
			FacebookShareListener mListener) {

		if (act == null) {
			System.out.println("Actvivty is null ");
		}
		
		if (mListener == null) {
			System.out.println("mListener is null ");
		}

		FacebookCore.getInstance().init(act.getApplicationContext());
		FacebookCore.getInstance().share(title, share_description, share_url, share_image, act, null, mListener);

	}

	/**
	 * Does nothing when the listener is null; otherwise the listener goes into the static
	 * FBLikeButton.mListener before that screen starts.
	 */
	public static void ShowLikeView(final Activity act, FacebookLikeListener mListener) {

		if (mListener != null) {
			FBLikeButton.mListener = mListener;
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent(act, FBLikeButton.class);
					act.startActivity(intent);
				}
			});
		}
	}
	
	public static void FacebookGameRequest(Activity act) {
		FacebookGameRequest(act, null);
	}
	
	public static void FacebookGameRequest(Activity act, FacebookGameRequestListener mListener){
		FacebookGameRequest(act, null, mListener);
	}	
	
	/**
	 * Title and message default to the fb_invite_title and fb_invite_message entries of _appData;
	 * the shorter overloads pass a null recipient.
	 */
	public static void FacebookGameRequest(Activity act, String recipient, FacebookGameRequestListener mListener){
		
		FacebookGameRequest(act, FParame._appData.get("fb_invite_title"), FParame._appData.get("fb_invite_message"), recipient, mListener);
	}
	
	public static void FacebookGameRequest(Activity act, String title, String message, FacebookGameRequestListener mListener){
		FacebookGameRequest(act, title, message, null, mListener);
	}
	
	public static void FacebookGameRequest(Activity act, String title, String message, String recipient, FacebookGameRequestListener mListener){
		
		FacebookCore.getInstance().init(act.getApplicationContext());
		FacebookCore.getInstance().inviteGame(act, message, null, title, null, recipient, mListener);
		
	}
	
	public static void FacebookGameRequestUI(Activity act){
		FacebookGameRequestUI(act, null);
	}
	
	public static void FacebookGameRequestUI(Activity act, FacebookGameRequestListener mListener){
		FacebookGameRequestUI(act, null, mListener);
	}
	
	/**
	 * Title and message default to the fb_invite_* entries, as in FacebookGameRequest.
	 */
	public static void FacebookGameRequestUI(Activity act, String webUrl, FacebookGameRequestListener facebookgamerequestlistener){
		FacebookGameRequestUI(act, FParame._appData.get("fb_invite_title"), FParame._appData.get("fb_invite_message"), webUrl, facebookgamerequestlistener);
	}
	
	public static void FacebookGameRequestUI(Activity act, String title, String message, String webUrl, FacebookGameRequestListener fbgamerequestlistener){
		
		// Stored statically before the launch, replacing any listener from an earlier request; the
		// values reach FbActivity as extras with action 3.
		FbActivity.fbgamerequestlistener = fbgamerequestlistener;
		
		Intent intent = new Intent(act, FbActivity.class);
		intent.putExtra("action", 3);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("webUrl", webUrl);
		act.startActivity(intent);
		
	}
	
	/**
	 * Initializes FacebookCore with the application context before asking it for the friend list.
	 */
	public static void FacebookInvitableFriends(Activity act, FacebookGetInvitableFriendListener mListener) {
		
		FacebookCore.getInstance().init(act.getApplicationContext());
		FacebookCore.getInstance().getInvitableFriends(act, mListener);
		
	}

	/**
	 * Copies the arguments into final locals so the UI-thread task can use them with
	 * MainButton.MemberButton.
	 */
	public static void MainButton(final Activity act, boolean isCanMove,
			int Iconheight, int Iconwidth, int paddingLeft,
			int paddingTop, int paddingRight, int paddingBottom) {

		final boolean _isCanMove = isCanMove;
		final int _Iconheight = Iconheight;
		final int _Iconwidth = Iconwidth;
		final int _paddingLeft = paddingLeft;
		final int _paddingTop = paddingTop;
		final int _paddingRight = paddingRight;
		final int _paddingBottom = paddingBottom;

		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MainButton.MemberButton(act, _isCanMove, _Iconheight,
						_Iconwidth, _paddingLeft, _paddingTop,
						_paddingRight, _paddingBottom);
			}
		});

	}

	/**
	 * Forwards orientation and other configuration changes to MainButton.
	 */
	public static void onMButtonActConfigurationChanged(Configuration newConfig) {
		MainButton.onConfigurationChanged(newConfig);
	}

	/**
	 * Errors are dropped when no login listener is registered.
	 */
	public static void OnLoginError(String StringMessage) {

		if (_loginlistener != null) {
			_loginlistener.onError(StringMessage);
		}

	}

	/**
	 * The amount is passed through unchanged; with no recharge listener nothing happens.
	 */
	public static void onRecharge(int amount) {
		if (_rechargelistener != null) {
			_rechargelistener.onRecharge(amount);
		}
	}

	/**
	 * The context argument is not passed on; only the system listener is told.
	 */
	public static void onLogOut(Context context) {
		if (_systemlistener != null) {
			_systemlistener.onLogOut();
		}

	}

	/**
	 * An absent or empty FirstLoginServerId sends 0; otherwise it is parsed, so "12" sends 12 and
	 * non-numeric text throws. Returns true on every path that completes.
	 */
	public static boolean sendServerList() {

		int _sId = 0;

		if (FParame.FirstLoginServerId == null
				|| FParame.FirstLoginServerId.length() < 1) {
			_loginlistener
					.SendServerList(FParame._FServerList, FParame.FirstLogin, 0);
			return true;
		}

		_sId = Integer.valueOf(FParame.FirstLoginServerId);

		_loginlistener.SendServerList(FParame._FServerList,
				FParame.FirstLogin, _sId);

		return true;
	}

	/**
	 * Returns null when no login data exists; otherwise a multi-line summary of the account, app
	 * and user ids.
	 */
	public static String AppInfo() {

		if (FParame._LoginData == null) {
			return null;
		}

		return "game account = " + FParame._LoginData.get("game_account")
				+ "\n cooper_id = " + FParame._appData.get("cooper_id")
				+ "\n fbappid = " + FParame._appData.get("fbappid")
				+ "\n app_id =" + FParame._appData.get("app_id")
				+ "\n user_id = " + FParame._LoginData.get("user_id");

	}

	/**
	 * createInstance must come before CookieSyncManager.getInstance, which throws otherwise; the
	 * result is the cookie string for FParame.CookIeDomain, or null when there is none.
	 */
	public static String GetCoookie(Activity act) {
		CookieManager cm = null;
		String cookiestring = "";
		CookieSyncManager.createInstance(act);
		cm = CookieManager.getInstance();
		CookieSyncManager.getInstance().sync();
		cookiestring = cm.getCookie(FParame.CookIeDomain);
		return cookiestring;
	}
}
