// Stand-in for the Facebook SDK's ShareDialog: shares a link through com.facebook.FacebookActivity
// (request code 64207); a success carries the extra "post_id".
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.AppCall;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.internal.ResultProcessor;
import com.facebook.share.model.ShareLinkContent;

public final class ShareDialog extends FacebookDialogBase {

	public ShareDialog(Activity activity) {
		super(activity, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
	}

	/**
	 * True only for ShareLinkContent once the SDK is initialized; the Facebook SDK also accepts
	 * other content types.
	 */
	public static boolean canShow(Class<?> contentType) {
		return FacebookSdk.isInitialized() && contentType == ShareLinkContent.class;
	}

	public void show(ShareLinkContent content) {
		start("share", content.toBundle());
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		registerProcessor(callbackManager, new ResultProcessor(callback) {
			@Override
			public void onSuccess(AppCall appCall, Bundle results) {
				callback.onSuccess(new Sharer.Result(results != null ? results.getString("post_id") : null));
			}
		});
	}
}
