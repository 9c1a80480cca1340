// Stand-in for the Facebook SDK's CallbackManagerImpl: request code -> callback, and the request
// codes the login, dialogs and like view start their activity with (0xface + offset).
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager {

	private final Map<Integer, Callback> callbacks = new HashMap<Integer, Callback>();

	public void registerCallback(int requestCode, Callback callback) {
		callbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Callback callback = callbacks.get(requestCode);
		if (callback == null) {
			return false;
		}
		return callback.onActivityResult(resultCode, data);
	}

	public interface Callback {
		boolean onActivityResult(int resultCode, Intent data);
	}

	public enum RequestCodeOffset {
		Login(0), Share(1), Like(3), GameRequest(4), AppInvite(7);

		private final int offset;

		RequestCodeOffset(int offset) {
			this.offset = offset;
		}

		public int toRequestCode() {
			return 0xface + offset;
		}
	}
}
