/*
 * Receives the outcome of a Facebook share dialog. On success the post id is sent to the backend
 * through a URL built by CreateURL and then passed to the listener. Cancel and error only notify
 * the listener. Each path clears the listener after one call.
 */
package com.milelix.facebook.callback;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.milelix.facebook.FacebookCore;
import com.milelix.httpconn.CreateURL;
import com.milelix.listener.FacebookShareListener;
import com.milelix.tools.SendHttpData;

public class MyFacebookShareCallback implements FacebookCallback<Sharer.Result>
{
	private FacebookShareListener _mListener=null;

	public MyFacebookShareCallback(FacebookShareListener listener){
		_mListener = listener;
	}

	@Override
	public void onSuccess(Sharer.Result result)
	{
		Log.d("Share", "PostId:" + result.getPostId());
		String postId = result.getPostId();

		// The backend report is sent before the listener hears of the success.
		String url = CreateURL.CreateFbShareURL(postId);
		new SendHttpData().Start(url, "share_invite");		//後台處理

		if(_mListener != null)
		{
			_mListener.onSuccess(postId);
			_mListener = null;
		}

		// Success, cancel and error all finish by calling onComplete and clearing isRunning.
		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;
	}

	@Override
	public void onCancel()
	{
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
		Log.d("Share", "Error[" + error.getMessage() + "]");

		if(_mListener != null)
		{
			_mListener.onError(error.getMessage());
			_mListener = null;
		}

		FacebookCore.getInstance().onComplete();
		FacebookCore.isRunning = false;
	}
}
