/*
 * Runs as a transparent activity that signs in to Facebook with public_profile read permission
 * and, on success, shows a dialog with a page in a WebView and a LikeView for the object named by
 * the facebook_like_url manifest metadata. Without that metadata it shows a message and closes.
 * Login and like results come back through onActivityResult into the static CallbackManager. The
 * like result finishes the activity, and onDestroy then reports success or cancel to the static
 * mListener, which the caller must set before launch.
 */
package com.milelix.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.LikeView;
import com.milelix.listener.FacebookLikeListener;
import com.milelix.tools.FParame;
import com.milelix.webview.MilelixWebChromeClient;
import com.milelix.webview.MilelixWebClient;
import com.milelix.webview.MilelixWebView;

import java.util.Arrays;

public class FBLikeButton extends Activity {

	private static String TAG = "FBLikeButton";
	Dialog likeDialog;
	Activity activity;

	public static Context _Context;
	boolean liked = false;

	private RelativeLayout rootlayout;
	static CallbackManager callbackManager;
	private MilelixWebView thisBrowser;
	String facebook_like_url;
	LikeView likeView;
	public static FacebookLikeListener mListener;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The translucent theme is set before super.onCreate so it applies to the window.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		int webID = Integer.valueOf(FParame.getThisUnixTime());

		activity = this;
		_Context = this;

		rootlayout = new RelativeLayout(this);
		rootlayout.setBackgroundResource(android.R.color.transparent);
		rootlayout.setId(webID);
		addContentView(rootlayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// The background is made fully transparent so only the dialog is visible.
		rootlayout.getBackground().setAlpha(0);

		ApplicationInfo ai;
		try {
			ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			facebook_like_url = ai.metaData.getString("facebook_like_url");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Reached both when the key is absent and when the package lookup failed.
		if (facebook_like_url == null) {
			MessageDialog("功能尚未就緒！");
		} else {
			// The SDK is initialised before the callback is registered and the login is started.
			FacebookSdk.sdkInitialize(getApplicationContext());
			initCallbackManager();
			FParame._LoginData.get("mode").equals("1");
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
		}
	}

	private void initCallbackManager() {
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				System.out.println(TAG + " onSuccess");
				showLikeDialog();
			}

			@Override
			public void onCancel() {
				System.out.println(TAG + " onCancel");
				// Finishing here leaves liked false, so onDestroy reports onCancel.
				activity.finish();
			}

			@Override
			public void onError(FacebookException e) {
				System.out.println(TAG + " onError");
				activity.finish();
			}
		});
	}

	public boolean isLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null;
	}

	public void showLikeDialog() {
		// The dialog is 40 px narrower than the screen and a third of its height, e.g. 1040 by 640
		// on a 1080 by 1920 display.
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();

		likeDialog = new Dialog(_Context, android.R.style.Theme_Dialog);
		likeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout and the views in it are looked up by resource name, not by a generated R
		// constant.
		int layoutId = FParame.Rr(_Context, "layout", "likebutton");
		View dialogView = activity.getLayoutInflater().inflate(layoutId, null);
		likeDialog.setContentView(dialogView);
		likeDialog.setCanceledOnTouchOutside(false);
		likeDialog.getWindow().setLayout(width - 40, height / 3);
		OnKeyListener onKey = new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acting only on key release finishes once per press; onDestroy then reports
				// cancel.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					activity.finish();
					return true;
				} else {
					return false;
				}
			}
		};
		likeDialog.setOnKeyListener(onKey);
		MilelixWebView.isFinish = false;
		thisBrowser = (MilelixWebView) likeDialog.findViewById(FParame.getId(_Context, "likewebView"));
		thisBrowser.setWebChromeClient(new MilelixWebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
			}
		});
		thisBrowser.setWebViewClient(new MilelixWebClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("URL", url);
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

		// Swaps "config.ini" in the root URL for "<app_id>.html" and appends the current time, so
		// each load asks for a distinct URL.
		String url = FParame.rootUrl.replace("config.ini", FParame._appData.get("app_id") + ".html");
		url = url + "?tiem=" + FParame.getUnixTime();
		System.out.println(url);
		thisBrowser.loadUrl(url);

		likeView = (LikeView) likeDialog.findViewById(FParame.getId(_Context, "likeView"));
		likeView.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
		likeView.setLikeViewStyle(LikeView.Style.STANDARD);
		likeView.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
		// The LikeView targets the manifest URL as a page object.
		likeView.setObjectIdAndType(facebook_like_url, LikeView.ObjectType.PAGE);
		likeView.setPadding(2, 3, 0, 5);
		// 開啟Dialog並設置可觀看
		likeDialog.show();
	}

	/**
	 * Each destroy reports exactly one outcome to the static listener: success when
	 * onActivityResult set liked, otherwise cancel. The dialog is dismissed so its window is not
	 * left attached to a finished activity.
	 */
	protected final void onDestroy() {
		System.out.println(TAG + " onDestroy");
		if (liked) {
			onSuccess();
		} else {
			onCancel();
		}
		if (likeDialog != null) {
			likeDialog.dismiss();
			likeDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Both helpers skip the report when no listener is set.
	 */
	public static void onSuccess() {
		if (mListener != null) {
			mListener.onSuccess("");
		}
	}

	public static void onCancel() {
		if (mListener != null) {
			mListener.onCancel();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Logs each extra with its value and class before the result is handled.
		Bundle extras = data != null ? data.getExtras() : null;
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				String logOutput = String.format("%s %s (%s)", key, value.toString(), value.getClass().getName());
				System.out.println("data : " + logOutput);
			}
		}
		System.out.println("requestCode : " + requestCode);
		System.out.println("resultCode : " + resultCode);
		// Every result is forwarded so the registered login callback fires; the like dialog's result
		// (request code 64209) closes, and marks success only when it is RESULT_OK.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult");
		if (requestCode == 64209) {
			liked = resultCode == RESULT_OK;
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The dialog cannot be cancelled; OK finishes the activity, so onDestroy reports cancel.
	 */
	public void MessageDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(false);
		// 確認
		builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		// 顯示訊息視窗
		builder.create().show();
	}
}
