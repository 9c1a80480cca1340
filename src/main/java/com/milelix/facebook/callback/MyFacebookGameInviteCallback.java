/*
 * Handles the outcome of a game request dialog. On success it reports the request id, the
 * recipient count and the comma-joined recipient ids to the backend, then tells an optional
 * listener. Every outcome then ends the running Facebook operation through FacebookCore. Each path
 * nulls the listener after use, so it fires at most once per instance.
 */
package com.milelix.facebook.callback;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.milelix.facebook.FacebookCore;
import com.milelix.facebook.MyGameRequestDialog;
import com.milelix.httpconn.CreateURL;
import com.milelix.listener.FacebookGameRequestListener;
import com.milelix.tools.SendHttpData;

public class MyFacebookGameInviteCallback implements FacebookCallback<MyGameRequestDialog.Result>
{
	private FacebookGameRequestListener _mListener=null;

	/**
	 * 建構式
	 */
	public MyFacebookGameInviteCallback(){
	}

	public MyFacebookGameInviteCallback(FacebookGameRequestListener listener){
		_mListener = listener;
	}

	@Override
	public void onSuccess(MyGameRequestDialog.Result result)
	{
		Log.d("Game", result.getRequestId() + "||" + result.getToIds().toString());

		String requestId = result.getRequestId();
		// The count is derived from the list size, so three recipients give "3".
		String sendCount = String.valueOf(result.getToIds().size());
		// List.toString gives "[1, 2]". Removing the brackets and spaces turns it into "1,2".
		String friendIds = result.getToIds().toString().replace("]", "").replace("[", "").replace(" ", "");

		// The backend report is skipped when there is no request id or no recipient, but the
		// listener and the cleanup still run.
		if(requestId != null && requestId.length() > 0 && friendIds != null && friendIds.length() > 0)
		{
			String url = CreateURL.CreateFbInviteGameURL(requestId, sendCount, friendIds);
			new SendHttpData().Start(url, "share_invite");		//送至後台
		}

		if(_mListener != null)
		{
			_mListener.onSuccess(requestId, result.toIds);
			_mListener = null;
		}

		// All three outcomes end the same way: they call onComplete and clear the shared isRunning
		// flag.
		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;
	}

	@Override
	public void onCancel()
	{
		Log.d("Game", "Cancel");

		if(_mListener != null)
		{
			_mListener.onCancel();
			_mListener = null;
		}

		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;
	}

	@Override
	public void onError(FacebookException error)
	{
		Log.d("Game", "Error[" + error.getMessage() + "]");

		if(_mListener != null)
		{
			_mListener.onError(error.getMessage());
			_mListener = null;
		}

		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;
	}
}
