/*
 * Receives the result of a Facebook login. Success stores the access token on the FacebookCore
 * singleton and goes on to fetch the user profile, leaving the operation running. Cancel and error
 * end the operation and send the browser back, in WebActivity when its static activity is set and
 * otherwise in LoginActivity.
 */
package com.milelix.facebook.callback;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.milelix.activity.LoginActivity;
import com.milelix.activity.WebActivity;
import com.milelix.facebook.FacebookCore;

public class MyFacebookLoginCallback implements FacebookCallback<LoginResult>
{
	@Override
	public void onSuccess(LoginResult loginResult)
	{
		Log.d("Login", "Login Success");

		FacebookCore.getInstance().accessToken = loginResult.getAccessToken();

		getUserInfo();
	}

	/**
	 * Protected so a subclass can replace the step that runs after the token is stored.
	 */
	protected void getUserInfo(){
		FacebookCore.getInstance().getUserInfo(null, null);
	}

	@Override
	public void onCancel()
	{
		Log.d("Login", "Cancel");

		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;

		if(WebActivity._activity != null) {
			WebActivity.BrowserBack();
		}
		else {
			LoginActivity.BrowserBack();
		}
	}

	@Override
	public void onError(FacebookException error)
	{
		Log.d("Login", "Error[" + error.getMessage() + "]");

		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;

		if(WebActivity._activity != null)
			WebActivity.BrowserBack();
		else
			LoginActivity.BrowserBack();
	}
}
