// Stand-in for the Facebook SDK's ResultProcessor: turns a dialog's result into calls on the
// FacebookCallback; subclasses say what a success carries.
package com.facebook.share.internal;

import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.AppCall;

public abstract class ResultProcessor {

	private final FacebookCallback appCallback;

	public ResultProcessor(FacebookCallback appCallback) {
		this.appCallback = appCallback;
	}

	public abstract void onSuccess(AppCall appCall, Bundle results);

	public void onCancel(AppCall appCall) {
		if (appCallback != null) {
			appCallback.onCancel();
		}
	}

	public void onError(AppCall appCall, FacebookException error) {
		if (appCallback != null) {
			appCallback.onError(error);
		}
	}
}
