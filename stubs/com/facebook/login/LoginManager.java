// Stand-in for the Facebook SDK's LoginManager: login starts com.facebook.FacebookActivity for
// result (request code 64206); the result, passed to the CallbackManager, becomes the current
// AccessToken (extras "access_token", "user_id") and reaches the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.AppCall;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.internal.ResultProcessor;
import com.facebook.share.internal.ShareInternalUtility;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Bundle params = new Bundle();
		params.putStringArrayList("permissions", new ArrayList<String>(permissions));
		FacebookActivity.startForResult(activity, "login", params,
				CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
	}

	public void logOut() {
		// Only the token is cleared here; the real SDK's logOut also clears the current Profile.
		AccessToken.setCurrentAccessToken(null);
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		if (!(callbackManager instanceof CallbackManagerImpl)) {
			throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
		}
		final int requestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
		final ResultProcessor processor = new ResultProcessor(callback) {
			@Override
			public void onSuccess(AppCall appCall, Bundle results) {
				String token = results != null ? results.getString("access_token") : null;
				if (token == null) {
					onError(appCall, new FacebookException("Login result carries no access_token"));
					return;
				}
				AccessToken accessToken = new AccessToken(token, results.getString("user_id"));
				AccessToken.setCurrentAccessToken(accessToken);
				// The LoginResult holds only the token here, while the real one also carries the
				// recently granted and denied permissions.
				callback.onSuccess(new LoginResult(accessToken));
			}
		};
		((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				return ShareInternalUtility.handleActivityResult(requestCode, resultCode, data, processor);
			}
		});
	}
}
