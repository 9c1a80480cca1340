/*
 * Shows a splash screen with a logo and a spinner. When the network is up, it fetches a JSON
 * mobile config whose URLs are copied into FParame, then starts Funmilyframework.GetWebConfig. The
 * checkAppStart runnable then polls every checkTime milliseconds until the framework reports
 * finish or error. On finish the layout fades over HideTime milliseconds, after which
 * LoginActivity starts and the splash finishes; on any error a toast and a retry button appear,
 * and the button reruns StartApp. Views and the activity are kept in static fields so the static
 * listener, runnable and helpers can reach them.
 */
package com.milelix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.HttpListener;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.tools.MilelixAdvertising;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

@SuppressLint("ResourceAsColor")
public class StartActivity extends Activity {
private static String TAG = "StartActivity";
public static Activity _activity;
private static Context _Context;
/**
 * Fade-out length in milliseconds: 2500 gives a 2.5 second fade.
 */
private static int HideTime = 2500;
/**
 * Poll interval in milliseconds: 20 means about 50 checks per second.
 */
private static int checkTime = 20;
private static ImageView logoView;
private static RelativeLayout rootlayout;
private static ProgressBar progressBar;
private static ImageButton retryButton;
/**
 * Handler() binds to the looper of the thread that initializes this class.
 */
private static Handler handler = new Handler();
public static boolean isVideo;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		_activity = this;
		_Context = this;
		Drawable retryImage = null;
		Drawable logoImage = null;
		// Both images are loaded in one try block, so if retry.png fails the logo is skipped too
		// and both views are left with no background.
		try {

				InputStream retryStream = getAssets().open("milelix/images/retry.png");
				retryImage = Drawable.createFromStream(retryStream, null);
				retryStream.close();

				InputStream logoStream = getAssets().open("milelix/images/milelix.png");
				logoImage = Drawable.createFromStream(logoStream, null);
				logoStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		rootlayout = new RelativeLayout(this);
		rootlayout.setBackgroundColor(Color.WHITE);

		LayoutParams rootlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addContentView(rootlayout, rootlp);

		LayoutParams logoParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		logoParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		logoView = new ImageView(_activity);
		logoView.setBackground(logoImage);
		logoView.setId(1);

		// Fixed pixel width and height override the MATCH_PARENT values given above.
		logoParams.width = 519;
		logoParams.height = 304;

		rootlayout.addView(logoView, logoParams);

		progressBar = new ProgressBar(_activity);
		retryButton = new ImageButton(_activity);
		retryButton.setBackground(retryImage);

		LayoutParams progressParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		LayoutParams retryParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		progressParams.bottomMargin = 48;
		progressParams.width = 50;
		progressParams.height = 50;

		retryParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		retryParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		retryParams.bottomMargin = 48;
		retryParams.width = 190;
		retryParams.height = 70;
		rootlayout.addView(progressBar, progressParams);

		rootlayout.addView(retryButton, retryParams);
		// The retry button stays hidden until ErrorHandle shows it.
		retryButton.setVisibility(View.GONE);

		// On touch down, polling restarts, the spinner replaces the button and StartApp runs
		// again; returning false leaves the event unconsumed.
		retryButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) { // 動作是觸碰螢幕

					handler.postDelayed(checkAppStart, checkTime);
					retryButton.setVisibility(View.GONE);
					progressBar.setVisibility(View.VISIBLE);

					StartApp();
				}
				return false;
			}
		});

		StartApp();

	}

	/**
	 * MilelixAdvertising.AppStartUp runs on the calling thread. The launch is posted to the UI
	 * thread, where StartUrl is set to BasicUrl before LoginActivity starts and the splash
	 * finishes, so back cannot return to it.
	 */
	private static void ShowLoginView() {

		MilelixAdvertising.AppStartUp(StartActivity._activity);

		StartActivity._activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						LoginActivity.StartUrl = FParame.BasicUrl;
						Intent loginIntent = new Intent(StartActivity._activity, LoginActivity.class);

						StartActivity._activity.startActivity(loginIntent);
						StartActivity._activity.finish();
					}
				});

	}

	/**
	 * Without a network, the error text is set and ErrorHandle shows it; otherwise FParame gets
	 * the activity and the config request is sent.
	 */
	public static void StartApp() {

		if (FParame.checkNetwork(StartActivity._Context)) {

			FParame.GetActivity(StartActivity._activity);
			GetMobileConfig();

		} else {

			FParame.ErrorString = "網絡連接異常";
			ErrorHandle();
		}
	}

	/**
	 * Each known key is copied into a static FParame field. If parsing throws, the fields keep
	 * their earlier values and CheckMobileConfig alone decides whether to go on.
	 */
	static HttpListener MobileConfigListener = new HttpListener() {
		public void onRequest(String response, int errorCode) {

			Log.d(TAG, response);

			HashMap<String, String> mobileConfig;

			try {
				mobileConfig = FParame.GetJSONObject(response);
				FParame.AppinfoURL = mobileConfig.get("AppinfoURL");
				FParame.APIURL = mobileConfig.get("APIURL");
				FParame.BasicUrl = mobileConfig.get("BasicUrl");
				FParame.loginUrlString = mobileConfig.get("loginUrlString");
				FParame.sdkCall = mobileConfig.get("sdkCall");
				FParame.serviecURL = mobileConfig.get("serviecURL");
				FParame.NoteURL = mobileConfig.get("NoteURL");
				FParame.RunsPayURL = mobileConfig.get("RunsPayURL");
				FParame.BindUrl = mobileConfig.get("BindUrl");
				FParame.UploadPic = mobileConfig.get("UploadPic");
				FParame.REUploadPic = mobileConfig.get("REUploadPic");
				FParame.UploadUrl = mobileConfig.get("UploadUrl");
				FParame.ReUploadUrl = mobileConfig.get("ReUploadUrl");
				FParame.licenseUrl = mobileConfig.get("licenseUrl");
				FParame.privateUrl = mobileConfig.get("privateUrl");
				FParame.FacebookLoginURLCat = mobileConfig.get("FacebookLoginURLCat");
				FParame.GoogleLoginURLCat = mobileConfig.get("GoogleLoginURLCat");
				FParame.FacebookFriendListURL = mobileConfig.get("FacebookFriendListURL");
				// FBAutoSend and FBpermissions may stay null, because CheckMobileConfig does not
				// test them.
				FParame.FBAutoSend = mobileConfig.get("fbautosendad");
				FParame.FBpermissions = mobileConfig.get("FBpermissions");

			} catch (Exception e) {
			}

			// On a complete config, the web config load starts and polling begins checkTime
			// milliseconds later.
			if (CheckMobileConfig()) {

				Funmilyframework.GetWebConfig(_Context, _activity);
				handler.postDelayed(checkAppStart, checkTime);

			} else {
				FParame.ErrorString = "獲取 Mobile Config 錯誤！";
				ErrorHandle();

			}

		}
	};

	public static void GetMobileConfig() {

		// The listener is registered before the request so the response reaches MobileConfigListener.
		HttpConnect.register_Listener(MobileConfigListener);
		// The current Unix time from FParame is appended as a time parameter, so the request URL
		// differs on each call.
		HttpConnect.sUrl = FParame.rootUrl + "?time=" + FParame.getThisUnixTime();
		System.out.println(HttpConnect.sUrl);
		HttpConnect.Gethttp(TAG);

	}

	/**
	 * True only when all eighteen listed FParame fields are non-null. Because the fields are
	 * static, values from an earlier successful fetch still pass here.
	 */
	public static boolean CheckMobileConfig() {

		if (FParame.AppinfoURL == null)
			return false;
		if (FParame.BasicUrl == null)
			return false;
		if (FParame.loginUrlString == null)
			return false;
		if (FParame.sdkCall == null)
			return false;
		if (FParame.APIURL == null)
			return false;
		if (FParame.serviecURL == null)
			return false;
		if (FParame.NoteURL == null)
			return false;
		if (FParame.RunsPayURL == null)
			return false;
		if (FParame.BindUrl == null)
			return false;
		if (FParame.UploadPic == null)
			return false;
		if (FParame.REUploadPic == null)
			return false;
		if (FParame.UploadUrl == null)
			return false;
		if (FParame.ReUploadUrl == null)
			return false;
		if (FParame.licenseUrl == null)
			return false;
		if (FParame.privateUrl == null)
			return false;
		if (FParame.FacebookLoginURLCat == null)
			return false;
		if (FParame.GoogleLoginURLCat == null)
			return false;
		if (FParame.FacebookFriendListURL == null)
			return false;

		return true;
	}

	/**
	 * An error without finish shows the logo, reports the error and stops polling; finish without
	 * error stops polling and starts the fade. Otherwise the runnable reposts itself after
	 * checkTime milliseconds, so an error outweighs a finish.
	 */
	private static Runnable checkAppStart = new Runnable() {

		@Override
		public void run() {

			if (!Funmilyframework.isError && Funmilyframework.isFinish) {

				handler.removeCallbacks(checkAppStart);
				HideLoadingLayout();
			} else {
				if (Funmilyframework.isError) {

					logoView.setVisibility(View.VISIBLE);

					ErrorHandle();
					handler.removeCallbacks(checkAppStart);

				} else {
					handler.postDelayed(this, checkTime);
				}
			}
		}

	};

	public static void HideLoadingLayout() {
		// Alpha goes from 1 to 0; only when the animation ends is the root hidden and the login
		// screen opened.
		AnimationSet aniSet = new AnimationSet(false);
		AlphaAnimation ani = new AlphaAnimation(1, 0);
		ani.setDuration(HideTime);
		aniSet.addAnimation(ani);
		aniSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				rootlayout.setVisibility(View.GONE);

				ShowLoginView();

			}
		});
		rootlayout.startAnimation(aniSet);

	}

	/**
	 * The UI change is posted to the UI thread, so ErrorHandle can be called from any thread; it
	 * shows FParame.ErrorString, reveals retry and hides the spinner.
	 */
	public static void ErrorHandle() {

		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				StartActivity.toast(FParame.ErrorString, _Context);
				retryButton.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		});

	}

	public static void toast(String str, Context c) {

		Toast.makeText(c, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is ignored while the splash is showing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	@Override
	protected void onPause() {

		System.out.println(" StartActivity onPause  ");
		// The logo is made visible again whenever the activity pauses.
		logoView.setVisibility(View.VISIBLE);

		super.onPause();
	}

	@Override
	protected final void onDestroy() {

		System.out.println(" StartActivity   onDestroy");

		// The handler is static, so pending polls are removed to stop checkAppStart from running
		// after this activity is gone.
		handler.removeCallbacks(checkAppStart);
		super.onDestroy();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

}
