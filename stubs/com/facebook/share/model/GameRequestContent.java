// Stand-in for the Facebook SDK's GameRequestContent: a game request; its fields go to the game
// request dialog's activity as extras.
package com.facebook.share.model;

import android.os.Bundle;

public final class GameRequestContent {

	/**
	 * Only SEND and ASKFOR exist here; the real enum also has TURN.
	 */
	public enum ActionType {
		SEND, ASKFOR
	}

	private final Bundle params;

	private GameRequestContent(Bundle params) {
		this.params = params;
	}

	public Bundle toBundle() {
		return new Bundle(params);
	}

	public static class Builder {
		private final Bundle params = new Bundle();

		public Builder setMessage(String message) {
			params.putString("message", message);
			return this;
		}

		public Builder setTo(String to) {
			params.putString("to", to);
			return this;
		}

		public Builder setTitle(String title) {
			params.putString("title", title);
			return this;
		}

		public Builder setData(String data) {
			params.putString("data", data);
			return this;
		}

		public Builder setObjectId(String objectId) {
			params.putString("object_id", objectId);
			return this;
		}

		public Builder setActionType(ActionType actionType) {
			params.putString("action_type", actionType.name());
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(new Bundle(params));
		}
	}
}
