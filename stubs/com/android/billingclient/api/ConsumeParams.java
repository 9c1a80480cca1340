// Stand-in for Play Billing's com.android.billingclient.api.ConsumeParams: the token to consume.
package com.android.billingclient.api;

public class ConsumeParams {

	private String purchaseToken;

	public static Builder newBuilder() {
		return new Builder();
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public static class Builder {
		private final ConsumeParams params = new ConsumeParams();

		public Builder setPurchaseToken(String purchaseToken) {
			params.purchaseToken = purchaseToken;
			return this;
		}

		/**
		 * Unlike Play Billing, a missing token is not rejected.
		 */
		public ConsumeParams build() {
			return params;
		}
	}
}
