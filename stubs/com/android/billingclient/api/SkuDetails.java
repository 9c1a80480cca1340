// Stand-in for Play Billing's com.android.billingclient.api.SkuDetails: a product's details, kept
// as the JSON the store answered with.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private final String originalJson;
	private final JSONObject parsedJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.originalJson = jsonSkuDetails;
		this.parsedJson = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return parsedJson.optString("productId");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + originalJson;
	}
}
