package com.milelix.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.HashMap;

public class GoogleLogin {

	private static final String TAG = "com.gamemily.google.google_auth";
	private static Activity _Activity;

	private static String AccountID;  //google 帐号
	private static String googleTokenString;
	public static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	private static String email;



	private static void GetGoogleToken()
	{
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				try {
					AccountID = GoogleAuthUtil.getAccountId(_Activity, email);
					googleTokenString = GoogleAuthUtil.getToken(_Activity, email, SCOPE);

				} catch (GoogleAuthException e) {
					handleException(e);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				LoginMilelix();
			}
		};

		task.execute();
	}


	private static void LoginMilelix()
	{
		_Activity.runOnUiThread(new Runnable(){
			public void run(){
				if(AccountID!=null && googleTokenString!=null)  //谷歌的帐号和验证信息不为空，开始登陆
				{
					HashMap<String, String> map = new HashMap<String, String>();
					//2:google
					map.put("mode", Passport.GOOGLE_MODE);
					map.put("cooper_account",AccountID);
					map.put("google_access_token", googleTokenString);
					Passport.GoogleLoginMilelix(map);
				}
			}});
	}

	public  static void gmailaccountGet(Activity activity)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		AccountManager am = AccountManager.get(activity);
		Account[] list = am.getAccountsByType("com.google");
		for (Account ac : list) {
			map.put(ac.name, ac.name);
		}
	}


	@SuppressLint("NewApi")
	public static void picker(Activity activity) {
		_Activity = activity;
		Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
		_Activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}



	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		email = "";
		if (requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			if (resultCode == _Activity.RESULT_OK) {
				email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				GetGoogleToken();

			} else if (resultCode == _Activity.RESULT_CANCELED) {
				//用户取消
				Log.d(TAG,"user canceled");
			}
		} else if (requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR ||
				requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
			if (resultCode == _Activity.RESULT_OK) {
				handleAuthorizeResult(resultCode, data);
				return;
			}
		}
	}


	private static void handleAuthorizeResult(int resultCode, Intent data) {
		if (data == null) {
			//unknown error, do some processing here.
			System.out.println("Unknown error, click the button again");
			return;
		}
		if (resultCode == _Activity.RESULT_OK) {
			// Authorized: fetch the token again for the account the result names.
			email = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			GetGoogleToken();
			return;
		}
		if (resultCode == _Activity.RESULT_CANCELED) {
			System.out.println("User rejected authorization.");
			return;
		}
		System.out.println("Unknown error, click the button again");
	}

	private static void handleException(final Exception e) {
		// Because this call comes from the AsyncTask, we must ensure that the following
		// code instead executes on the UI thread.
		_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (e instanceof GooglePlayServicesAvailabilityException) {
					// The Google Play services APK is old, disabled, or not present.
					// Show a dialog created by Google Play services that allows
					// the user to update the APK
					int statusCode = ((GooglePlayServicesAvailabilityException)e)
							.getConnectionStatusCode();
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, _Activity,REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
					dialog.show();
				} else if (e instanceof UserRecoverableAuthException) {
					// Unable to authenticate, such as when the user has not yet granted
					// the app access to the account, but the user can fix this.
					// Forward the user to an activity in Google Play services.
					Intent intent = ((UserRecoverableAuthException)e).getIntent();
					_Activity.startActivityForResult(intent,REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				}
			}
		});
	}

}
