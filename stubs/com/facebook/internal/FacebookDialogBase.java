// Stand-in for the Facebook SDK's FacebookDialogBase: what the share, game request and app invite
// dialogs share: showing starts com.facebook.FacebookActivity for result under the dialog's
// request code, and a callback registered under that code gets the result.
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.share.internal.ResultProcessor;
import com.facebook.share.internal.ShareInternalUtility;

public abstract class FacebookDialogBase {

	private final Activity activity;
	private final int requestCode;

	protected FacebookDialogBase(Activity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}

	protected void start(String action, Bundle params) {
		FacebookActivity.startForResult(activity, action, params, requestCode);
	}

	protected void registerProcessor(CallbackManager callbackManager, final ResultProcessor processor) {
		if (!(callbackManager instanceof CallbackManagerImpl)) {
			throw new FacebookException("Unexpected CallbackManager, please use the provided Factory.");
		}
		((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
			@Override
			public boolean onActivityResult(int resultCode, Intent data) {
				return ShareInternalUtility.handleActivityResult(requestCode, resultCode, data, processor);
			}
		});
	}
}
