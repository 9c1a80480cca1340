// Stand-in for Play Billing's com.android.billingclient.api.BillingClient (v3 API as called): a
// local store that answers unpaid. Setup succeeds, SKU details come back for the SKUs asked, the
// purchase flow ends USER_CANCELED and nothing is owned. Answers arrive on the main thread, as the
// real client's do. BillingClient.store is the one seam a test uses to make it paid, or to take
// the store away or leave SKUs out.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class BillingClient {

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	/**
	 * The store's state for this process (test seam). By default nothing is owned and the purchase
	 * flow is cancelled by the user. A test may set paid, add Purchase objects to owned, or
	 * replace the whole Store.
	 */
	public static Store store = new Store();

	public static class Store {
		/** When true, launchBillingFlow completes OK with a new purchase, which becomes owned. */
		public boolean paid = false;
		/** Purchases owned and not yet consumed: queryPurchases answers them, consumeAsync removes them. */
		public final List<Purchase> owned = new ArrayList<Purchase>();
		/** The code startConnection answers, e.g. BILLING_UNAVAILABLE for a device without the store. */
		public int setup = BillingResponseCode.OK;
		/** SKUs the store does not list: querySkuDetailsAsync leaves them out. */
		public final List<String> unlisted = new ArrayList<String>();
	}

	private final Context context;
	private final PurchasesUpdatedListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private BillingClient(Context context, PurchasesUpdatedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				stateListener.onBillingSetupFinished(new BillingResult(store.setup, ""));
			}
		});
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		List<Purchase> list = new ArrayList<Purchase>();
		synchronized (store) {
			list.addAll(store.owned);
		}
		return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), list);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		BillingResult result = new BillingResult(BillingResponseCode.OK, "");
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		try {
			for (String sku : params.getSkusList()) {
				if (store.unlisted.contains(sku)) {
					continue;
				}
				JSONObject json = new JSONObject();
				json.put("productId", sku);
				json.put("type", params.getSkuType());
				details.add(new SkuDetails(json.toString()));
			}
		} catch (JSONException e) {
			result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, e.toString());
			details.clear();
		}
		final BillingResult answer = result;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				responseListener.onSkuDetailsResponse(answer, details);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		BillingResult result;
		List<Purchase> purchases = null;
		if (store.paid) {
			try {
				Purchase purchase = newPurchase(params);
				synchronized (store) {
					store.owned.add(purchase);
				}
				purchases = new ArrayList<Purchase>();
				purchases.add(purchase);
				result = new BillingResult(BillingResponseCode.OK, "");
			} catch (Exception e) {
				result = new BillingResult(BillingResponseCode.DEVELOPER_ERROR, e.toString());
			}
		} else {
			result = new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase flow.");
		}
		final BillingResult update = result;
		final List<Purchase> updated = purchases;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchasesUpdated(update, updated);
			}
		});
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener consumeListener) {
		final String token = params.getPurchaseToken();
		int code = BillingResponseCode.ITEM_NOT_OWNED;
		synchronized (store) {
			for (Iterator<Purchase> it = store.owned.iterator(); it.hasNext();) {
				if (it.next().getPurchaseToken().equals(token)) {
					it.remove();
					code = BillingResponseCode.OK;
					break;
				}
			}
		}
		final BillingResult result = new BillingResult(code, "");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				consumeListener.onConsumeResponse(result, token);
			}
		});
	}

	// The purchase the store records for a paid flow; its signature is a digest of its JSON.
	private Purchase newPurchase(BillingFlowParams params) throws Exception {
		JSONObject json = new JSONObject();
		json.put("orderId", "GPA." + UUID.randomUUID());
		json.put("packageName", context.getPackageName());
		json.put("productId", params.getSkuDetails().getSku());
		json.put("purchaseTime", System.currentTimeMillis());
		json.put("purchaseState", 0);
		json.put("purchaseToken", UUID.randomUUID().toString());
		json.put("obfuscatedAccountId", params.getObfuscatedAccountId());
		json.put("obfuscatedProfileId", params.getObfuscatedProfileId());
		json.put("acknowledged", false);
		String originalJson = json.toString();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
		return new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
	}

	public static class Builder {
		private final Context context;
		private PurchasesUpdatedListener listener;
		private boolean pendingPurchases;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder enablePendingPurchases() {
			pendingPurchases = true;
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			if (!pendingPurchases) {
				throw new IllegalArgumentException("Support for pending purchases must be enabled.");
			}
			return new BillingClient(context, listener);
		}
	}
}
