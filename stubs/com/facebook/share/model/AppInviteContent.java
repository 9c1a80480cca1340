// Stand-in for the Facebook SDK's AppInviteContent: an app invite; its fields go to the app
// invite dialog's activity as extras.
package com.facebook.share.model;

import android.os.Bundle;

public final class AppInviteContent {

	private final Bundle params;

	private AppInviteContent(Bundle params) {
		this.params = params;
	}

	public Bundle toBundle() {
		return new Bundle(params);
	}

	public static class Builder {
		private final Bundle params = new Bundle();

		public Builder setApplinkUrl(String applinkUrl) {
			params.putString("app_link_url", applinkUrl);
			return this;
		}

		public Builder setPreviewImageUrl(String previewImageUrl) {
			params.putString("preview_image_url", previewImageUrl);
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(new Bundle(params));
		}
	}
}
