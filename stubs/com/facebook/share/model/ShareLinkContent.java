// Stand-in for the Facebook SDK's ShareLinkContent: a link to share; its fields go to the share
// dialog's activity as extras.
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class ShareLinkContent {

	private final Bundle params;

	private ShareLinkContent(Bundle params) {
		this.params = params;
	}

	public Bundle toBundle() {
		return new Bundle(params);
	}

	public static final class Builder {
		private final Bundle params = new Bundle();

		public Builder setContentTitle(String contentTitle) {
			params.putString("title", contentTitle);
			return this;
		}

		public Builder setContentDescription(String contentDescription) {
			params.putString("description", contentDescription);
			return this;
		}

		public Builder setContentUrl(Uri contentUrl) {
			// A null Uri throws NullPointerException here, unlike the Facebook SDK, whose builder
			// accepts null.
			params.putString("link", contentUrl.toString());
			return this;
		}

		public Builder setImageUrl(Uri imageUrl) {
			params.putString("picture", imageUrl.toString());
			return this;
		}

		public Builder setPeopleIds(List<String> peopleIds) {
			params.putStringArrayList("people_ids", new ArrayList<String>(peopleIds));
			return this;
		}

		public Builder setPlaceId(String placeId) {
			params.putString("place", placeId);
			return this;
		}

		public Builder setRef(String ref) {
			params.putString("ref", ref);
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(new Bundle(params));
		}
	}
}
