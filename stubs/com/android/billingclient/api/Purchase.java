// Stand-in for Play Billing's com.android.billingclient.api.Purchase: a purchase kept as the
// store's original JSON and its signature; the getters read that JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Unlike Play Billing's Purchase, this stub has no getOriginalJson, getOrderId, getPurchaseTime or
 * isAcknowledged, though the JSON that BillingClient writes carries those fields.
 */
public class Purchase {

	private final String originalJson;
	private final String signature;
	private final JSONObject parsedJson;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.parsedJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return parsedJson.optString("productId");
	}

	public String getPurchaseToken() {
		return parsedJson.optString("purchaseToken");
	}

	/** The JSON's purchaseState: 0 is purchased, 4 is pending. */
	public int getPurchaseState() {
		switch (parsedJson.optInt("purchaseState", 0)) {
		case 0:
			return PurchaseState.PURCHASED;
		case 4:
			return PurchaseState.PENDING;
		default:
			return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public AccountIdentifiers getAccountIdentifiers() {
		return new AccountIdentifiers(parsedJson.optString("obfuscatedAccountId"),
				parsedJson.optString("obfuscatedProfileId"));
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + originalJson;
	}

	public static final class PurchaseState {
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	public static class PurchasesResult {
		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
			this.billingResult = billingResult;
			this.purchasesList = purchasesList;
		}

		public BillingResult getBillingResult() {
			return billingResult;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}
}
