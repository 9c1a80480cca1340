// Stand-in for the Facebook SDK's FacebookActivity: the one screen that login, the share, game
// request and app invite dialogs and the like view start for result. It shows nothing and waits;
// the host (a test or example) finishes it with a result, which reaches the starting activity's
// onActivityResult and from there CallbackManager.
//
// Started with the extra "action" (login, share, game_request, app_invite, like) and the request's
// own extras. Result the host supplies: RESULT_CANCELED = cancel; extra "error_message" = error;
// otherwise success with login: "access_token", "user_id"; share: "post_id";
// game request: "request", "to[0]", "to[1]", ...; app invite: any extras (handed over as a Bundle).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FacebookActivity extends Activity {

	public static final String EXTRA_ACTION = "action";
	public static final String RESULT_ERROR_MESSAGE = "error_message";

	public static void startForResult(Activity from, String action, Bundle params, int requestCode) {
		Intent intent = new Intent(from, FacebookActivity.class);
		intent.putExtras(params);
		intent.putExtra(EXTRA_ACTION, action);
		from.startActivityForResult(intent, requestCode);
	}
}
