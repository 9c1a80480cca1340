// Stand-in for the Facebook SDK's ShareInternalUtility: sorts the result that the host set on
// com.facebook.FacebookActivity into cancel (RESULT_CANCELED), error (extra "error_message")
// or success (the result's extras), and hands it to the ResultProcessor.
package com.facebook.share.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.facebook.internal.AppCall;

public final class ShareInternalUtility {

	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, ResultProcessor resultProcessor) {
		if (resultProcessor == null) {
			return true;
		}
		AppCall appCall = new AppCall(requestCode);
		Bundle results = data != null ? data.getExtras() : null;
		String error = results != null ? results.getString(FacebookActivity.RESULT_ERROR_MESSAGE) : null;
		if (error != null) {
			resultProcessor.onError(appCall, new FacebookException(error));
		} else if (resultCode == Activity.RESULT_CANCELED) {
			resultProcessor.onCancel(appCall);
		} else {
			resultProcessor.onSuccess(appCall, results);
		}
		return true;
	}
}
