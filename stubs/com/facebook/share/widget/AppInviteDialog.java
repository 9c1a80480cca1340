// Stand-in for the Facebook SDK's AppInviteDialog: sends an app invite through
// com.facebook.FacebookActivity (request code 64213); a success hands over the result's extras.
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.AppCall;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.internal.ResultProcessor;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog extends FacebookDialogBase {

	public AppInviteDialog(Activity activity) {
		super(activity, CallbackManagerImpl.RequestCodeOffset.AppInvite.toRequestCode());
	}

	/**
	 * Checks only that the SDK is initialized, while the Facebook SDK's canShow checks that a
	 * native or web invite dialog is available.
	 */
	public static boolean canShow() {
		return FacebookSdk.isInitialized();
	}

	public static void show(Activity activity, AppInviteContent content) {
		new AppInviteDialog(activity).start("app_invite", content.toBundle());
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<AppInviteDialog.Result> callback) {
		registerProcessor(callbackManager, new ResultProcessor(callback) {
			@Override
			public void onSuccess(AppCall appCall, Bundle results) {
				callback.onSuccess(new Result(results != null ? results : new Bundle()));
			}
		});
	}

	public static final class Result {
		private final Bundle data;

		public Result(Bundle data) {
			this.data = data;
		}

		public Bundle getData() {
			return data;
		}
	}
}
