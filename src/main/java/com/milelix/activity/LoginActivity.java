/*
 * Runs the login screen as one full-screen web view that other classes drive through static
 * methods. onCreate builds the layout, stores the activity and web view in static fields and
 * registers mCallBack with Passport. It then calls Browser, which installs the clients and picks
 * the start page from the saved "mode" preference and Passport.AutoLogin. Each navigation goes
 * through AnalysisUrl, which hands SDK calls to Passport, upload URLs to FParame and blanks
 * Facebook or Google login URLs. Passport later uses mCallBack to reload the page (followed by
 * IapCheck) or to close the activity, and onActivityResult forwards results to the Facebook and
 * Google handlers.
 */
package com.milelix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.facebook.FacebookCore;
import com.milelix.google.GoogleAuth;
import com.milelix.httpconn.CreateURL;
import com.milelix.iap.Billingclass;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.login.Passport;
import com.milelix.main.MilelixService;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.tools.SqlLiteComm;
import com.milelix.webview.MilelixWebChromeClient;
import com.milelix.webview.MilelixWebClient;
import com.milelix.webview.MilelixWebView;
import com.milelix.webview.WebViewCallBack;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("ResourceAsColor")
public class LoginActivity extends Activity {

	/**
	 * Last URL passed to AnalysisUrl, read by onKeyDown and isMilelixDomain; it stays null until
	 * the first navigation, so back then takes the canGoBack path.
	 */
	String newurl = null;
	/**
	 * Static so that static helpers called from other classes can reach the single web view; it is
	 * valid only between onCreate and onDestroy, which destroys it.
	 */
	private static MilelixWebView thisBrowser;
	public static Context _Context;
	/**
	 * Set in onCreate; the static helpers below use it for the UI thread, dialogs and finish.
	 */
	public static Activity _activity;
	public static String StartUrl;
	private static String TAG = "LoginView";
	private static RelativeLayout rootlayout;
	Billingclass iapDoIt;
	public static boolean isCheckIap = false;
	public static TextView txv;
	public static ProgressBar progressbar;
	public static boolean isCanLoginGoogleGame;

	@SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Theme and window feature are set before super.onCreate and before any content is added,
		// because requestWindowFeature fails once content exists.
		setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		rootlayout = new RelativeLayout(this);
		rootlayout.setBackgroundColor(Color.WHITE);
		LayoutParams rootlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addContentView(rootlayout, rootlp);

		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		thisBrowser = new MilelixWebView(this);
		thisBrowser.setBackgroundColor(Color.WHITE);
		rootlayout.addView(thisBrowser, lp);

		_activity = this;
		_Context = this;
		// mCallBack is an instance field initialized at construction, so it is already non-null
		// when Passport stores it here.
		Passport.registerCallBack(mCallBack);

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		// While a QR-code login URL is pending, the user is told to log in to the game first.
		if (FParame._sdkqrcodeLoginUrl != null) {
			toast("請先登陸遊戲後繼續. ", this);
		}

		// Browser returns without loading anything when there is no app data; onResume then
		// finishes the activity.
		Browser(); // 瀏覽器建置
	}

	public static void TestCookie() {
		// The sync manager instance is created before CookieManager is read; the cookies for
		// FParame.CookIeDomain are only logged.
		CookieSyncManager.createInstance(LoginActivity._Context);
		CookieManager cookieManager = CookieManager.getInstance();
		String cookies = cookieManager.getCookie(FParame.CookIeDomain);
		Log.d("TestCokie start", "------------------------\n");
		Log.d("TestCokie : ", String.valueOf(cookies));
		Log.d("TestCokie end ", "------------------------\n");
	}

	public static void BrowserBack() {
		System.out.println("BrowserBack");
		// Web view calls are posted to the UI thread because callers from other classes may run on
		// any thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				thisBrowser.goBack();
			}
		});

	}

	public static void ReturnMainURL() {
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Loads the same login URL that SetStartUpUrl uses when auto-login yields nothing.
				thisBrowser.loadUrl(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
			}
		});

	}

	private void Browser() {

		if (FParame._appData == null) {
			return;
		}

		thisBrowser.setWebChromeClient(new MilelixWebChromeClient() {

			public void onProgressChanged(WebView view, int progress) {

				boolean isFinish = MilelixWebView.isFinish;

				super.onProgressChanged(view, progress);
			}
		});
		// Every navigation passes through AnalysisUrl. An SDK call is no page, so the web view
		// loads only the other URLs itself.
		thisBrowser.setWebViewClient(new MilelixWebClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				AnalysisUrl(url);
				return url.indexOf(FParame.sdkCall) == 0;
			}
		});

		SetStartUpUrl();

	}

	/**
	 * WebViewReload loads the given URL and then runs IapCheck, which does nothing until login
	 * data exists; WebViewFinish closes the screen through CloseWebView.
	 */
	WebViewCallBack mCallBack = new WebViewCallBack() {
		public void WebViewReload(String url) {
			thisBrowser.loadUrl(url);
			IapCheck();
		}

		public void WebViewFinish(String url) {
			CloseWebView();
		}

	};

	private void AnalysisUrl(String url) {
		newurl = url;
		if (Funmilyframework.Runup_Debug)
			Log.d(TAG, "AnalysisUrl :" + url);

		if (url.indexOf(FParame.sdkCall) == 0) {

			// The current page is replaced by an empty document before Passport takes over the SDK
			// URL.
			LoginActivity.thisBrowser.loadData("", "text/html", "utf-8");
			Passport.start(LoginActivity._activity, url);
			return;
		}

		if (url.indexOf(FParame.UploadPic) == 0 || url.indexOf(FParame.REUploadPic) == 0) {

			LoginActivity.thisBrowser.loadData("", "text/html", "utf-8");
			// An upload-prefixed URL that isUploadURL rejects is not returned here and falls
			// through to the Facebook and Google checks.
			if (FParame.isUploadURL(url)) {
				FParame.UploadFile(LoginActivity.this, StartUrl, FParame.ActivityMode, mCallBack);
				return;
			}
		}

		// When Passport recognizes a Facebook or Google login URL, the page is blanked and
		// analysis stops.
		if (Passport.CheckFacebookLoginURL(url)) {

			LoginActivity.thisBrowser.loadData("", "text/html", "utf-8");

			return;
		}

		if (Passport.CheckGoogleLoginURL(url)) {

			LoginActivity.thisBrowser.loadData("", "text/html", "utf-8");

			return;
		}
	}

	// 初始應用程式網址
	private void SetStartUpUrl() {

		String autoLoginUrl = null;

		// Mode "3" runs FastLogin and then continues to AutoLogin. Mode "2" marks the Google user
		// type and starts the Google activity without loading any page. A null or other value goes
		// straight to AutoLogin.
		String loginusertype = FParame.ReadPreferences(LoginActivity._activity, "mode");
		if (loginusertype != null) {

			if (loginusertype.equals("3")) {
				Passport.FastLogin(LoginActivity._activity);
			} else if (loginusertype.equals("2")) {
				System.out.println("----SetStartUpUrl----");
				Passport.loginUserType = "2";
				Passport.startGoogleActivity(_activity);
				return;
			}
		}

		autoLoginUrl = Passport.AutoLogin(LoginActivity._activity);

		// A null result from AutoLogin means the plain login page is shown; otherwise the
		// auto-login URL is loaded.
		if (autoLoginUrl == null) {
			System.out.println("--------- base : " + CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
			thisBrowser.loadUrl(CreateURL.CreateMilelixLoginURL(FParame.getLoginURL())); // 登入框
			if (Funmilyframework.Runup_Debug) {
				Log.d(TAG, CreateURL.CreateMilelixLoginURL(FParame.getLoginURL()));
			}
		} else {
			thisBrowser.loadUrl(autoLoginUrl);
			System.out.println("--------- auto : " + autoLoginUrl);

			if (Funmilyframework.Runup_Debug) {
				Log.d(TAG, autoLoginUrl);
			}

		}
	}

	/**
	 * Returns at once while FParame._LoginData is null, so the call from WebViewReload has no
	 * effect before login; afterwards it initializes SqlLiteComm, starts the API service and runs
	 * Passport's recovery step.
	 */
	public void IapCheck() {

		if (FParame._LoginData == null) {
			return;
		}
		SqlLiteComm.init(this);
		MilelixService.StartAPI();

		Passport.RecoverCodeDo(LoginActivity._activity);
	}

	/**
	 * Every outcome of the game request UI steps the web view back one page; an error also shows
	 * its message.
	 */
	public static void FacebookGameRequest(Activity activity) {

		Funmilyframework.FacebookGameRequestUI(activity, new FacebookGameRequestListener() {
			public void onSuccess(String requestId, ArrayList<String> selectIDs) {

				BrowserBack();

			}

			public void onCancel() {
				BrowserBack();

			}

			public void onError(String message) {
				BrowserBack();
				Toast.makeText(LoginActivity._activity.getBaseContext(), message, Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * isFinish is set before finish so that onResume closes the activity if it resumes; the page
	 * is blanked and its history cleared first.
	 */
	public static void CloseWebView() {

		Log.d(TAG, "CloseWebView");
		MilelixWebView.isFinish = true;
		FParame.CloseLoading();
		thisBrowser.loadUrl("about:blank");
		thisBrowser.clearHistory();
		LoginActivity._activity.finish();
	}

	public static void UpdateVersion(String json) {

		// A missing update_msg, or the literal string "null", is replaced by a default text.
		HashMap<String, String> UpdateInfo = FParame.GetJSONObject(json);
		String update_msg = UpdateInfo.get("update_msg");
		final String update_url = UpdateInfo.get("update_url");

		if (update_msg == null || update_msg.equals("null")) {
			update_msg = "Please update application";
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity._activity);

		builder.setMessage(update_msg);

		// The dialog cannot be cancelled, so OK is the only way out: it opens update_url and then
		// closes the login screen.
		builder.setCancelable(false);

		builder.setPositiveButton(" O K ", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					@SuppressWarnings("unused") int id) {

				GoToGooglePlay(update_url);
				dialog.dismiss();
				LoginActivity.CloseWebView();

			}
		});

		builder.create().show();
	}

	public static void GoToGooglePlay(String thisUrl) {

		// An ACTION_VIEW intent lets the system pick the app that opens the update URL.
		Intent intent = new Intent("android.intent.action.VIEW");

		intent.setData(Uri.parse(thisUrl));

		_activity.startActivity(intent);

	}

	/**
	 * Shows the error in a dialog that cannot be cancelled; OK loads the given URL in the web
	 * view.
	 */
	public static void MessageDialog(String error, final String url) {
		AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity._activity);

		builder.setMessage(error);

		builder.setCancelable(false);

		builder.setPositiveButton("O K", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				thisBrowser.loadUrl(url);
			}
		});

		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning without calling super keeps the activity open. Off the Milelix domain with no
		// history left, super handles back and the activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (isMilelixDomain()) {
				// On the Milelix domain, going back depends on FParame's rule for the last URL.
				// Otherwise the base URL is reloaded.
				if (FParame.isCanBackURL(newurl)) {
					thisBrowser.goBack();
					return false;
				} else {
					thisBrowser.loadUrl(FParame.BasicUrl);
					return false;
				}

			} else {
				if (thisBrowser.canGoBack()) {
					thisBrowser.goBack();
					return false;
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns false while no URL has been seen; otherwise FParame.GetMilelixDomain decides.
	 */
	private boolean isMilelixDomain() {

		if (newurl != null) {
			if (FParame.GetMilelixDomain(newurl)) {
				return true;
			} else {
				return false;
			}
		} else
			return false;

	}

	/**
	 * "Yes" reports the exit through Funmilyframework.OnLoginError with "use close"; "Cancel" only
	 * dismisses the dialog.
	 */
	public void ShowBuilderView() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("Confirm Exit?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						Funmilyframework.OnLoginError("use close");
					}
				});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();

	}

	public static void toast(String str, Activity act) {

		Toast.makeText(act, str, Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void onResume() {

		System.out.println(" milelix onResume  ");

		if (FParame._appData == null || MilelixWebView.isFinish) // 沒有應用資料或登入已完成時關閉此頁
		{
			finish();
		}

		// The same prompt as in onCreate, repeated on every resume while the QR-code URL is
		// pending.
		if (FParame._sdkqrcodeLoginUrl != null) {

			toast("請先登陸遊戲後繼續. ", this);
		}

		System.out.println(" milelix onResume  ");

		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {

		System.out.println(" milelix onDestroy  ");
		// isFinish is cleared so that the next LoginActivity is not finished immediately in its
		// own onResume.
		MilelixWebView.isFinish = false;
		// The view is detached and its clients removed before destroy.
		rootlayout.removeView(thisBrowser);
		thisBrowser.setWebChromeClient(null);
		thisBrowser.setWebViewClient(null);
		thisBrowser.removeAllViews();
		thisBrowser.destroy();

		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// Results with request code 10098761 step the web view back one page.
		if (requestCode == 10098761) {
			BrowserBack();
		}

		// The Passport callback manager gets the result only for user type "1" while FacebookCore
		// is idle, and FacebookCore gets it while it is running, so at most one of the two handles
		// any result.
		if (Passport.loginUserType == "1") {
			if (Passport.callbackManager != null && !FacebookCore.isRunning) {
				System.out.println(" Passport :" + requestCode);
				Passport.callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}

		if (FacebookCore.isRunning) {
			System.out.println(" FacebookCore :" + requestCode);
			FacebookCore.getInstance().onActivityResult(requestCode, resultCode, data);
		}

		// Results for the Google account-pick and Play-services-recovery requests go to
		// GoogleAuth.
		if (requestCode == GoogleAuth.REQUEST_CODE_PICK_ACCOUNT || requestCode == GoogleAuth.REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {

			System.out.println(" GoogleAuth :" + requestCode);

			GoogleAuth.onActivityResult(requestCode, resultCode, data);
		}
		System.out.println(" requestCode :" + requestCode);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged : ");
	}

}
