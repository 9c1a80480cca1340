package com.milelix.facebook.callback;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.widget.AppInviteDialog;
import com.milelix.facebook.FacebookCore;

/**
 * Default callback of FacebookCore.invite: logs the outcome and ends the dialog's result routing.
 */
public class MyFacebookInviteCallback implements FacebookCallback<AppInviteDialog.Result>
{
	@Override
	public void onSuccess(AppInviteDialog.Result result)
	{
		Log.d("Invite", "Success:" + (result != null ? result.getData() : null));

		// Success, cancel and error all finish by calling onComplete and clearing isRunning.
		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;
	}

	@Override
	public void onCancel()
	{
		Log.d("Invite", "Cancel");

		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;
	}

	@Override
	public void onError(FacebookException error)
	{
		Log.d("Invite", "Error[" + error.getMessage() + "]");

		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;
	}
}
