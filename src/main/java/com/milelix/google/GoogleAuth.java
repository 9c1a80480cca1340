package com.milelix.google;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;

import com.milelix.activity.LoginActivity;
import com.milelix.login.Passport;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Google sign-in flow: pick an account, fetch a token in the background, then hand the token and
 * account id to Passport. Its state is static and is shared between the task and the
 * activity-result handling.
 */
public class GoogleAuth extends AbstractGetNameTask
{
	public static final String CONTACTS_AUTHORITY = "com.android.contacts";

	/**
	 * AccountID and googleTokenString are written by fetchToken and read by GoPassport. picker and
	 * AutoPicker reset both, so GoPassport never uses values from an earlier attempt.
	 */
	private static	String AccountID;													//AccountID
	private static	String googleTokenString;											//google 憑證
	public static 	final String GoogleClientId 	= "";									//oauth.google client id
	public	static	final   String SCOPE 			= "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	private static final String TAG = "GoogleAuth";
	static String GOOGLE_EXTRA_USERNAME = "";
	private static String loginAuth;
	public static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	public static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	public static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;

	static Intent _data;


	public GoogleAuth(String email){
		super(email	,	SCOPE);		//"oauth2:https://www.googleapis.com/auth/userinfo.profile"
	}

	@Override
	protected String fetchToken() throws IOException {
		try {

			// The first getToken may return a cached token. Clearing it and asking again yields a
			// fresh one.
			googleTokenString = GoogleAuthUtil.getToken(LoginActivity._activity, mEmail, mScope);
			if(googleTokenString != null)
				GoogleAuthUtil.clearToken(LoginActivity._activity,googleTokenString);
			AccountID = GoogleAuthUtil.getAccountId(LoginActivity._activity, mEmail);

			googleTokenString = GoogleAuthUtil.getToken(LoginActivity._activity, mEmail, mScope);	//get token second

			System.out.println("AccountID : " + AccountID);
			// Only whether a token arrived is printed, never the token itself.
			System.out.println("googleTokenString : " + (googleTokenString != null ? "<received>" : null));

			// This is set only after both token requests returned without throwing.
			Passport.GmailAccount = mEmail;

			return googleTokenString;

		}catch(UserRecoverableAuthException userRecoverableException){
			// show the user some UI in the activity to recover.
			handleException(userRecoverableException);
			System.out.println("  userRecoverableException :  " + userRecoverableException);
		} catch(GoogleAuthException fatalException) {
			// Some other type of unrecoverable exception has occurred: back to the login page.
			System.out.println("  Unrecoverable error :  " + fatalException.getMessage() + "   " + fatalException.toString());
			LoginActivity.ReturnMainURL();
		}

		// This is reached only after an exception. Null makes fetchGoogleIdFromProfileServer stop
		// before any HTTP call.
		return null;
	}

	@Override
	protected void onPostExecute(String[] nameAndEmail) {
		if (nameAndEmail != null && nameAndEmail[1].length() > 0 ) {
		}
		super.onPostExecute(nameAndEmail);
	}

	public static	void GoPassport(){

		// Do nothing unless both values were obtained during the current attempt.
		if(AccountID == null || googleTokenString == null){
			return;
		}

		// The task calls this from doInBackground, so the Passport call is moved onto the UI
		// thread.
		LoginActivity._activity.runOnUiThread(new Runnable()	{

			@Override
			public void run() {
				HashMap<String, String> apiParams =	new HashMap<String ,String>();
				Passport.GoogleId = AccountID;
				apiParams.put("google_id_token", googleTokenString);
				apiParams.put("account_id", AccountID);

				Passport.GoogleLoginMilelix(apiParams);

			}
		});

	}


	@SuppressLint("NewApi")
	public static void picker(){
		AccountID=null;
		googleTokenString=null;
		// The picker lists only "com.google" accounts. The choice comes back through
		// onActivityResult with REQUEST_CODE_PICK_ACCOUNT.
		Intent intent = AccountManager.newChooseAccountIntent(null, null,new String[] {"com.google"}, false, null, null, null, null);
		LoginActivity._activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}

	public static void AutoPicker(String email){
		AccountID=null;
		googleTokenString=null;
		GoogleAuth task = new GoogleAuth(email);
		task.execute();
	}

	public	static	void onActivityResult(int requestCode, int resultCode, Intent	data)	{
		// The most recent result intent is kept in a static field, whatever its request code.
		_data = data;

		//manually picking an account
		if	(requestCode	==	REQUEST_CODE_PICK_ACCOUNT) {
			if	(LoginActivity._activity.RESULT_OK ==	resultCode) {
				Log.d(TAG, " ---- RESULT_OK ----  "); //user select account
				loginAuth = data.getExtras().getString("login_auth");
				String	email =	data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				GoogleAuth	task =	new  GoogleAuth(email);
				task.execute();
			}
			else	if	(LoginActivity._activity.RESULT_CANCELED == resultCode) {
				Log.d(TAG, "user canceled");
				LoginActivity.BrowserBack();
			}
		}
		else if (		//manually request to user authority	( Google Play service  )
				(requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR) ||
				requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
			// Both recovery request codes take the same path, and the choice depends only on
			// resultCode and data.
			handleAuthorizeResult(resultCode, data);
			return;
		}
		else  {
			// Any other request code is handled only on RESULT_OK, through the same path as
			// recovery.
			if(LoginActivity._activity.RESULT_OK ==	resultCode){
				handleAuthorizeResult(resultCode, data);
				Log.d(TAG, "  LoginActivity._activity .RESULT_OK ");
			}
		}
	}

	/**
	 * Called when the authorization exception occurs during requesting access token.
	 * Good to show auth dialog for user
	 * @param resultCode
	 * @param data
	 */
	private static void handleAuthorizeResult(int resultCode, Intent data) {
		// A missing intent is treated as a failure and returns to the previous screen.
		if (data == null) {
			System.out.println("Unknown error, click the button again");
			LoginActivity.BrowserBack();
			return;
		}
		if (resultCode == LoginActivity._activity.RESULT_OK) {
			System.out.println("授權完成");
			// After the user authorizes, the task restarts with the account name returned in the
			// intent.
			String	email =	data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			GoogleAuth	task =	new  GoogleAuth(email);
			task.execute();
			return;
		}
		if (resultCode == LoginActivity._activity.RESULT_CANCELED) {
			System.out.println("User rejected authorization.");
			LoginActivity.BrowserBack();
			return;
		}
		System.out.println("Unknown error, click the button again");
		LoginActivity.BrowserBack();
	}


	public void handleException(final Exception e)
	{
		// This is called from the background task, and dialogs and activity starts must run on the
		// UI thread.
		LoginActivity._activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Dialog dialog;
				if(e instanceof GooglePlayServicesAvailabilityException)
				{
					System.out.println("  GooglePlayServicesAvailabilityException  ");
					// The Google Play services APK is old, disabled, or not present.
					// Show a dialog created by Google Play services that allows
					// the user to update the APK
					int statusCode = ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode();
					dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, LoginActivity._activity, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
					// The dialog cannot be dismissed, so its outcome always arrives in
					// onActivityResult with the play-services request code.
					dialog.setCancelable(false);
					dialog.show();
				}
				else if(e instanceof UserRecoverableAuthException)
				{
					// Unable to authenticate, such as when the user has not yet granted
					// the app access to the account, but the user can fix this.
					// Forward the user to an activity in Google Play services.
					Intent intent = ((UserRecoverableAuthException)e).getIntent();
					// This uses the play-services code, not REQUEST_CODE_RECOVER_FROM_AUTH_ERROR.
					// onActivityResult treats the two codes alike.
					LoginActivity._activity.startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				}
			}
		});
	}

}
