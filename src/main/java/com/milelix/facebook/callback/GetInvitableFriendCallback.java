/*
 * Turns the result of a Facebook Graph request into one JSON string and hands it to the listener
 * given at construction. The Graph SDK calls onCompleted once the request ends. An error becomes a
 * wrapped error object, and a success passes the response body on as text.
 */
package com.milelix.facebook.callback;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.milelix.listener.FacebookGetInvitableFriendListener;

import org.json.JSONObject;

public class GetInvitableFriendCallback implements GraphRequest.Callback
{
	private FacebookGetInvitableFriendListener _mListener=null;

	public GetInvitableFriendCallback(FacebookGetInvitableFriendListener listener){
 		_mListener = listener;
	}

	@Override
	public void onCompleted(GraphResponse response)
	{
		String resultJsonStr = "";
		FacebookRequestError error = response.getError();
		// Any error counts as a failure, also one with no answer (code -1). Otherwise the response
		// body is passed on unchanged.
		if(error != null)
		{
			JSONObject json = new JSONObject();
			try
			{
				json.put("errorMessage", error.getErrorMessage());
				json.put("errorCode", error.getErrorCode());
				json.put("errorType", error.getErrorType());
			}
			catch(Exception e){}
			// A failure reaches the listener as an object whose only top-level key is error,
			// holding the three fields set above.
			resultJsonStr = "{\"error\":" + json.toString() + "}";
		}
		else
		{
			JSONObject json = response.getJSONObject();
			resultJsonStr = json.toString();
		}

		// With no listener the built string is simply dropped.
		if(_mListener != null)
			_mListener.onCompleted(resultJsonStr);
	}
}
