/*
 * Copies the Graph "me" answer field by field into the userInfoVo that FacebookCore holds,
 * overwriting the shared object in place rather than replacing it, so every reader of that object
 * sees the new profile.
 */
package com.milelix.facebook.callback;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.milelix.facebook.FacebookCore;
import com.milelix.facebook.vo.UserInfoVo;

import org.json.JSONObject;

/**
 * Fills FacebookCore's userInfoVo from the Graph "me" answer. Fields missing from the answer keep
 * their earlier values; a failed request changes nothing.
 */
public class MyFacebookGetUserInfoCallback implements GraphRequest.GraphJSONObjectCallback
{
	@Override
	public void onCompleted(JSONObject object, GraphResponse response)
	{
		// A null response counts as no error, so a null object alone stops the update.
		FacebookRequestError error = response != null ? response.getError() : null;
		if(error != null || object == null)
		{
			Log.d("UserInfo", "Error[" + (error != null ? error.getErrorMessage() : "no data") + "]");
			return;
		}

		// FacebookCore's userInfoVo must already be non-null here, since it is written in place.
		UserInfoVo vo = FacebookCore.getInstance().userInfoVo;
		vo.user_id = object.optString("id", vo.user_id);
		vo.name = object.optString("name", vo.name);
		vo.link = object.optString("link", vo.link);
		vo.gender = object.optString("gender", vo.gender);
		vo.email = object.optString("email", vo.email);
		vo.locale = object.optString("locale", vo.locale);

		// picture comes as {"data":{"url":...}}.
		JSONObject picture = object.optJSONObject("picture");
		// Each level is checked, so a picture without data keeps the old address.
		if(picture != null)
		{
			JSONObject data = picture.optJSONObject("data");
			if(data != null)
				vo.picture = data.optString("url", vo.picture);
		}

		Log.d("UserInfo", "id:" + vo.user_id + " name:" + vo.name);
	}
}
