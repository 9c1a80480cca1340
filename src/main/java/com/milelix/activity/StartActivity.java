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

/**
 * Splash screen: loads the mobile config, polls until the framework is ready, fades out, then
 * opens LoginActivity. On failure it shows a retry button.
 */
@SuppressLint("ResourceAsColor")
public class StartActivity extends Activity {
private static String TAG = "StartActivity";
public static Activity _activity;
private static Context _Context;
/**
 * HideTime is the fade length in ms. checkTime is the polling interval in ms.
 */
private static int HideTime = 2500;
private static int checkTime = 20;
private static ImageView imv;
private static RelativeLayout rootlayout;
private static ProgressBar pr;
private static ImageButton retryButton;
/**
 * Built without a looper argument, so it posts to the looper of the thread that first loads this
 * class.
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
		Drawable d1 = null;
		Drawable d2 = null;
		// If either asset fails to open, the remaining drawables stay null and those views show no
		// image.
		try {

				InputStream retryStream = getAssets().open("milelix/images/retry.png");
				d1 = Drawable.createFromStream(retryStream, null);
				retryStream.close();

				InputStream logoStream = getAssets().open("milelix/images/milelix.png");
				d2 = Drawable.createFromStream(logoStream, null);
				logoStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		rootlayout = new RelativeLayout(this);
		rootlayout.setBackgroundColor(Color.WHITE);

		LayoutParams rootlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addContentView(rootlayout, rootlp);

		LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT);

		imv = new ImageView(_activity);
		imv.setBackground(d2);
		imv.setId(1);

		// Sizes here and below are raw pixels, not dp.
		lp.width = 519;
		lp.height = 304;

		rootlayout.addView(imv, lp);

		pr = new ProgressBar(_activity);
		retryButton = new ImageButton(_activity);
		retryButton.setBackground(d1);

		LayoutParams plp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		plp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		plp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		plp.bottomMargin = 48;
		plp.width = 50;
		plp.height = 50;

		// Retry button and progress bar share the bottom-center spot. Only one is visible at a
		// time.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rlp.bottomMargin = 48;
		rlp.width = 190;
		rlp.height = 70;
		rootlayout.addView(pr, plp);

		rootlayout.addView(retryButton, rlp);
		retryButton.setVisibility(View.GONE);

		retryButton.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				// On touch down, restarts polling, swaps the retry button for the progress bar,
				// and reruns startup. Returning false leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) { // 動作是觸碰螢幕

					handler.postDelayed(checkAppStart, checkTime);
					retryButton.setVisibility(View.GONE);
					pr.setVisibility(View.VISIBLE);

					SartApp();
				}
				return false;
			}
		});

		SartApp();

	}

	private static void ShowLoginView() {

		MilelixAdvertising.AppStartUp(StartActivity._activity);

		StartActivity._activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// StartUrl is set before LoginActivity starts. Finishing the splash means
						// back cannot return to it.
						LoginActivity.StartUrl = FParame.BasicUrl;
						Intent gameMainView = new Intent(StartActivity._activity, LoginActivity.class);

						StartActivity._activity.startActivity(gameMainView);
						StartActivity._activity.finish();
					}
				});

	}

	public static void SartApp() {

		// With no network, only the error toast and retry button appear. No request is made.
		if (FParame.checkNetwork(StartActivity._Context)) {

			FParame.GetActivity(StartActivity._activity);
			GetMobileConfig();

		} else {

			FParame.ErrorString = "網絡連接異常";
			ErrorHandle();
		}
	}

	static HttpListener RoleListener = new HttpListener() {
		public void onRequest(String args, int AccountID) {

			Log.d(TAG, args);

			HashMap<String, String> roleObj;

			// A parse exception is ignored. Fields already assigned keep their new values, and
			// CheckMobileConfig below decides whether to go on.
			try {
				roleObj = FParame.GetJSONObject(args);
				FParame.AppinfoURL = roleObj.get("AppinfoURL");
				FParame.APIURL = roleObj.get("APIURL");
				FParame.BasicUrl = roleObj.get("BasicUrl");
				FParame.loginUrlString = roleObj.get("loginUrlString");
				FParame.sdkCall = roleObj.get("sdkCall");
				FParame.serviecURL = roleObj.get("serviecURL");
				FParame.NoteURL = roleObj.get("NoteURL");
				FParame.RunsPayURL = roleObj.get("RunsPayURL");
				FParame.BindUrl = roleObj.get("BindUrl");
				FParame.UploadPic = roleObj.get("UploadPic");
				FParame.REUploadPic = roleObj.get("REUploadPic");
				FParame.UploadUrl = roleObj.get("UploadUrl");
				FParame.ReUploadUrl = roleObj.get("ReUploadUrl");
				FParame.licenseUrl = roleObj.get("licenseUrl");
				FParame.privateUrl = roleObj.get("privateUrl");
				FParame.FacebookLoginURLCat = roleObj.get("FacebookLoginURLCat");
				FParame.GoogleLoginURLCat = roleObj.get("GoogleLoginURLCat");
				FParame.FacebookFriendListURL = roleObj.get("FacebookFriendListURL");
				FParame.FBAutoSend = roleObj.get("fbautosendad");
				FParame.FBpermissions = roleObj.get("FBpermissions");

			} catch (Exception e) {
			}

			// Polling starts only after the config passes and GetWebConfig has been called.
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

		// The listener is registered before the request so the response reaches RoleListener.
		HttpConnect.register_Listener(RoleListener);
		HttpConnect.sUrl = FParame.rootUrl + "?time=" + FParame.getThisUnixTime();
		System.out.println(HttpConnect.sUrl);
		HttpConnect.Gethttp(TAG);

	}

	/**
	 * Every listed URL must be non-null. FBAutoSend and FBpermissions are not checked and may stay
	 * null.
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

	private static Runnable checkAppStart = new Runnable() {

		@Override
		public void run() {

			// An error wins even if the framework also reports finished. Otherwise polling repeats
			// every checkTime ms until one flag is set.
			if (!Funmilyframework.isError && Funmilyframework.isFinish) {

				handler.removeCallbacks(checkAppStart);
				HideLoadingLayout();
			} else {
				if (Funmilyframework.isError) {

					imv.setVisibility(View.VISIBLE);

					ErrorHandle();
					handler.removeCallbacks(checkAppStart);

				} else {
					handler.postDelayed(this, checkTime);
				}
			}
		}

	};

	public static void HideLoadingLayout() {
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

			// ShowLoginView runs only after the full HideTime fade ends.
			@Override
			public void onAnimationEnd(Animation arg0) {
				rootlayout.setVisibility(View.GONE);

				ShowLoginView();

			}
		});
		rootlayout.startAnimation(aniSet);

	}

	public static void ErrorHandle() {

		// Posted to the UI thread so it can be called from any thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				StartActivity.toask(FParame.ErrorString, _Context);
				retryButton.setVisibility(View.VISIBLE);
				pr.setVisibility(View.GONE);
			}
		});

	}

	public static void toask(String str, Context c) {

		Toast.makeText(c, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is ignored during startup.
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
		imv.setVisibility(View.VISIBLE);

		super.onPause();
	}

	@Override
	protected final void onDestroy() {

		System.out.println(" StartActivity   onDestroy");

		// Stops polling so the static handler does not keep touching views after destroy.
		handler.removeCallbacks(checkAppStart);
		super.onDestroy();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

}
