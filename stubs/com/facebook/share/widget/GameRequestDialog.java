// Stand-in for the Facebook SDK's GameRequestDialog: sends a game request through
// com.facebook.FacebookActivity (request code 64210); the result is read by the subclass's
// processor (extras "request", "to[0]", "to[1]", ...).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends FacebookDialogBase {

	public GameRequestDialog(Activity activity) {
		super(activity, CallbackManagerImpl.RequestCodeOffset.GameRequest.toRequestCode());
	}

	public static boolean canShow() {
		return FacebookSdk.isInitialized();
	}

	public void show(GameRequestContent content) {
		start("game_request", content.toBundle());
	}
}
