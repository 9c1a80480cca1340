/*
 * Hosts a full-screen WebView that opens the static StartUrl, which must be set before the
 * activity starts, and acts on the URLs the page navigates to. AnalysisUrl sends upload URLs to
 * FParame.UploadFile. URLs starting with FParame.sdkCall are turned into a call name: login,
 * comeback_game, FACEBOOK_SHARE or FACEBOOK_GAMEREQUEST. Login data is checked and saved into
 * FParame._LoginData and preferences, after which the browser returns to StartUrl. The activity
 * and browser are kept in static fields so the static BrowserBack and the Facebook listeners act
 * on the newest instance. The shared MilelixWebView.isFinish flag, set by CloseWebView, makes
 * onResume finish and is cleared in onDestroy.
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
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.facebook.FacebookCore;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.listener.FacebookShareListener;
import com.milelix.login.Passport;
import com.milelix.login.RunupUserKey;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.webview.MilelixWebChromeClient;
import com.milelix.webview.MilelixWebClient;
import com.milelix.webview.MilelixWebView;
import com.milelix.webview.WebViewCallBack;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

public class WebActivity extends Activity {
	private static String TAG = "LoginView";

	public static Activity _activity;
	public static Context _Context;

	private static MilelixWebView thisBrowser;

	private RelativeLayout rootlayout;

	public static String StartUrl;

	private TextView titleView;

	boolean isCangoback;
	
	String currentSid; 

	@SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_activity = this;
		_Context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The browser takes this id and the title takes the next one; the BELOW rule depends on
		// that pairing.
		int webID = Integer.valueOf(FParame.getThisUnixTime());
		rootlayout = new RelativeLayout(this);
		rootlayout.setBackgroundColor(Color.WHITE);
		rootlayout.setId(100);
		addContentView(rootlayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		thisBrowser = new MilelixWebView(this);
		thisBrowser.setId(webID);
		// title bar sits on top, the browser is placed below it
		titleView = new TextView(this);
		titleView.setId(++webID);
		titleView.setText(" VENDOR ");
		titleView.setTextColor(Color.BLACK);
		titleView.setBackgroundColor(Color.WHITE);
		LayoutParams browserParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// webID has already been incremented here, so the rule points at the title view, not at
		// the browser itself.
		browserParams.addRule(RelativeLayout.BELOW, webID);
		rootlayout.addView(thisBrowser, browserParams);
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rootlayout.addView(titleView, titleParams);
		thisBrowser.setWebChromeClient(new MilelixWebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				titleView.setText(" " + title);
				super.onReceivedTitle(view, title);
			}
		});
		thisBrowser.setWebViewClient(new MilelixWebClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Log.d("URL", url);
					AnalysisUrl(url);
				} catch (Exception e) {
				}
				// An SDK call is no page: AnalysisUrl has loaded what it leads to, so the WebView
				// must not load it too. Every other URL loads, even when AnalysisUrl threw.
				return url.indexOf(FParame.sdkCall) == 0;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Clearing history once StartUrl has loaded makes it the bottom of the back stack,
				// so the back key there reaches the exit dialog in onKeyDown.
				if (url.equals(StartUrl)) {
					thisBrowser.clearHistory();
				}
				super.onPageFinished(view, url);
			}
		});
		thisBrowser.loadUrl(StartUrl);
	}
	
	/**
	 * Records the sid from the current login data before loading the auto-login URL that Passport
	 * builds.
	 */
	private void ReLogin(){
		currentSid = FParame._LoginData.get("sid");
		String autoLoginUrl = Passport.AutoLogin(_activity);
		thisBrowser.loadUrl(autoLoginUrl);
	}

	/**
	 * Checks run in order and the first matching branch returns; a URL that matches none of them
	 * leaves the browser alone.
	 */
	private void AnalysisUrl(String url) {
		if (url.indexOf("mobile.vendor.example/sdk/login?") >= 0) {
			System.out.println("mobile.vendor.example/sdk/login?");
			thisBrowser.loadUrl(StartUrl);
			return;
		}
		// An upload URL first blanks the page; if FParame.isUploadURL rejects it, it falls through
		// to the sdkCall parsing below.
		if (url.indexOf(FParame.UploadPic) == 0 || url.indexOf(FParame.REUploadPic) == 0) {
			thisBrowser.loadData("", "text/html", "utf-8");
			if (FParame.isUploadURL(url)) {
				FParame.UploadFile(this, StartUrl, FParame.ActivityMode, mCallBack);
				return;
			}
		}
		// Stays empty for any URL not starting with sdkCall, so none of the named branches can
		// match it.
		String callName = "";
		if (url.indexOf(FParame.sdkCall) == 0) {
			try {
				if (url.indexOf(FParame.sdkCall) < 0) {
					return;
				}
				// The prefix and the JSON part are both stripped, so sdkCall + "login" + J, where
				// GetJsonString returns J, gives "login". Any exception leaves the name empty.
				callName = url.replace(FParame.sdkCall, "").replace(FParame.GetJsonString(url), "");
			} catch (Exception e) {
			}
		}
		if (callName.equals("comeback_game")) {
			thisBrowser.loadUrl(StartUrl);
			ShowBuilderView();
			return;
		}
		if (callName.equals("login")) {
			Passport._Forward = 50;
			// Blanks the page while the login data is processed; each outcome of reloginDataDoIt
			// reloads StartUrl.
			thisBrowser.loadData("", "text/html", "utf-8");
			try {
				reloginDataDoIt(url);
			} catch (Exception e) {
				FParame.ErrorString = "Login Data Error:" + e.getMessage();
				thisBrowser.loadUrl(StartUrl);
			}
			// Form data and history are cleared whatever the login outcome, so back cannot return
			// to the login page.
			thisBrowser.clearFormData();
			thisBrowser.clearHistory();
			return;
		}
		if (callName.equals("FACEBOOK_SHARE")) {
			Funmilyframework.FacebookShare(_activity, fbshareReturn);
			thisBrowser.loadUrl(StartUrl);
			return;
		}
		if (callName.equals("FACEBOOK_GAMEREQUEST")) {
			// The game request dialog is opened on the UI thread; its listener later steps the
			// browser back instead of reloading StartUrl.
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					FacebookGameRequest(_activity);
				}
			});
			return;
		}
	}

	/**
	 * Every exit reloads StartUrl, and each failure also sets FParame.ErrorString: an "error" key,
	 * a failed client-key check, an access or login token under 32 characters, or an empty uid.
	 */
	public void reloginDataDoIt(String url) throws UnsupportedEncodingException, JSONException {
		String dicJson = URLDecoder.decode(FParame.GetJsonString(url));
		HashMap<String, String> dic = FParame.GetJSONObject(dicJson);
		if (dic.get("error") != null) {
			FParame.ErrorString = dic.get("error");
			thisBrowser.loadUrl(StartUrl);
			return;
		}
		if (RunupUserKey.CheckClientKey(dicJson, 1)) {
			String accesstoken = dic.get("access_token");
			String time = dic.get("time");
			String user_id = dic.get("uid");
			String login_token = dic.get("login_token");
			String recover_code = dic.get("recover_code");
			if (accesstoken == null || accesstoken.length() < 32) {
				FParame.ErrorString = "Access Token Error";
				thisBrowser.loadUrl(StartUrl);
				return;
			}
			if (user_id == null || user_id.length() < 1) {
				FParame.ErrorString = "User Id Error";
				thisBrowser.loadUrl(StartUrl);
				return;
			}
			if (login_token == null || login_token.length() < 32) {
				FParame.ErrorString = "User Id Error";
				thisBrowser.loadUrl(StartUrl);
				return;
			}

			// Login data is only written after all three checks pass.
			FParame._LoginData.put("access_token", accesstoken);
			FParame._LoginData.put("time", time);
			FParame._LoginData.put("user_id", user_id);
			FParame._LoginData.put("mode", dic.get("mode"));
			FParame._LoginData.put("login_token", login_token);
			FParame._LoginData.put("recover_code", recover_code);
			// Logs only whether the token was present, never its value.
			System.out.println("----- : " + (accesstoken == null ? "null" : "***"));
			System.out.println("-----sid : " + FParame._LoginData.get("sid"));
			try {
				FParame.SavePreferences(_activity, "access_token", accesstoken);
				FParame.SavePreferences(_activity, "login_token", login_token);
				FParame.SavePreferences(_activity, "mode", dic.get("mode"));
				// A missing mode throws here and is reported as a SavePreferences error, although
				// _LoginData has already been updated.
				if (dic.get("mode").equals("2")) {
					FParame.SavePreferences(_activity, "gmail", Passport.GmailAccount);
				}
				if (dic.get("mode").equals("6")) {
					FParame.SavePreferences(_activity, "ggameId", Passport.GGameId);
				}
				thisBrowser.loadUrl(StartUrl);
			} catch (Exception e) {
				FParame.ErrorString = "SavePreferences Error:" + e.getMessage();
				thisBrowser.loadUrl(StartUrl);
			}

		} else {
			FParame.ErrorString = "App Key Error";
			thisBrowser.loadUrl(StartUrl);
		}
	}

	/**
	 * Success, cancel and error all step the browser back; only an error also shows a toast.
	 */
	public void FacebookGameRequest(Activity activity) {
		Funmilyframework.FacebookGameRequestUI(_activity, new FacebookGameRequestListener() {
			@Override
			public void onSuccess(String requestId, ArrayList<String> recipients) {
				BrowserBack();
			}

			@Override
			public void onCancel() {
				BrowserBack();
			}

			@Override
			public void onError(String error) {
				BrowserBack();
				Toast.makeText(_activity.getBaseContext(), error, Toast.LENGTH_SHORT).show();

			}
		});
	}

	/**
	 * Posts goBack to the UI thread so listeners can call it from any thread; it acts on the
	 * browser of the last created instance.
	 */
	public static void BrowserBack() {
		System.out.println("BrowserBack");
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				thisBrowser.goBack();
			}
		});

	}

	public static void toast(String text, Activity activity) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Back steps through the browser history, and at its bottom asks whether to exit.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (thisBrowser.canGoBack()) {
				System.out.println("ACTIVITY  onKeyDown");
				thisBrowser.goBack();
				return true;
			}
			ShowBuilderView();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public FacebookShareListener fbshareReturn = new FacebookShareListener() {
		@Override
		public void onSuccess(String postId) {
			System.out.println("  onSuccess  ");
			BrowserBack();
		}

		@Override
		public void onCancel() {
			System.out.println("  onCancel  ");
			BrowserBack();
		}

		@Override
		public void onError(String error) {
			System.out.println("  onError  ");
			BrowserBack();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// This request code only reloads the start page.
		if (requestCode == 10098761) {
			thisBrowser.loadUrl(StartUrl);
		}
		// Results of the Facebook screens that FACEBOOK_SHARE and FACEBOOK_GAMEREQUEST open from here.
		if (FacebookCore.isRunning) {
			FacebookCore.getInstance().onActivityResult(requestCode, responseCode, intent);
		}
		super.onActivityResult(requestCode, responseCode, intent);
	}

	public void ShowBuilderView() {
		// Only the Yes button closes the activity; Cancel just dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage("Confirm Exit?").setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				WebActivity.this.CloseWebView();
			}
		});
		builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Setting the static flag before finishing tells onResume in this and other MilelixWebView
	 * screens to finish.
	 */
	public void CloseWebView() {
		Log.d(TAG, "CloseWebView");
		MilelixWebView.isFinish = true;
		FParame.CloseLoading();
		thisBrowser.clearHistory();
		finish();
	}

	/**
	 * Passed to FParame.UploadFile: a reload shows the given URL, and a finish reports the login,
	 * then closes.
	 */
	WebViewCallBack mCallBack = new WebViewCallBack() {
		@Override
		public void WebViewReload(String url) {
			thisBrowser.loadUrl(url);
		}

		@Override
		public void WebViewFinish(String url) {
			Funmilyframework.onUserLogin();
			CloseWebView();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Closes at once when a close was requested while this screen was in the background.
		if (MilelixWebView.isFinish) {
			finish();
		}
		System.out.println(" onResume   ");

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Clears the flag so that the next launch is not finished immediately.
		MilelixWebView.isFinish = false;
		System.out.println(" onDestroy   ");

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged : ");
	}

}
