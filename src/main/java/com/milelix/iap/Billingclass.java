/*
 * Runs one Google Play purchase of a consumable product, or recovers purchases that were paid but
 * not yet consumed, and reports each result to the game server and to a registered callback. init
 * connects the BillingClient. When setup finishes it takes one of two paths. If Promote_Check is
 * false it runs a new purchase: GetInvoiceNum asks the server for an order number, InvoiceListener
 * then calls QueryPurchases, and start_Purchase launches the billing flow. If Promote_Check is
 * true, Quest looks up owned purchases instead. Each purchase reaches handlePurchase, is consumed,
 * stored locally and sent to the server on a worker thread. The static fields product_mark,
 * cooperorderCode and FunmilyorderNo carry the order through these steps, and CallBackRootClass
 * clears them at the end.
 */
package com.milelix.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.milelix.httpconn.CreateURL;
import com.milelix.httpconn.HttpConnect;
import com.milelix.httpconn.HttpListener;
import com.milelix.httpconn.RequestHandle;
import com.milelix.main.MilelixService;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.milelix.tools.SqlLiteComm;

import java.util.ArrayList;
import java.util.List;

public class Billingclass {
	public static final String TAG = "Billingclass";
	// 元件
	BillingClient mBillingClient;
	// 原生 Activity
	public static Activity _activity;


	// 消耗型商品代碼
	public static String product_mark = null, cooperorderCode = null, FunmilyorderNo = null;
	/**
	 * Holds the time from FParame.getThisUnixTime for the latest notification. It is both the key
	 * of the local record and the tmpid field sent to the server.
	 */
	String tmpId;
	public static String _Price;
	IapCallBack iCallBack;

	/**
	 * Chooses the path after setup: false starts a new purchase, true recovers pending purchases.
	 * When true, MessageDialog also shows nothing.
	 */
	public boolean Promote_Check = false;

	/**
	 * GetInvoiceNum resets this to 0. InvoiceListener reports a failure only while it is still 0.
	 */
	public static int iserrorProcess = 0;

	// ----------- 開始 ------------------

	int p_stat = 0; // 1: 遊戲重新執行

	/**
	 * registerCallBack must run before the connection reports, because the disconnect handler and
	 * Quest read iCallBack.
	 */
	public void init(Activity ac) {
		_activity = ac;

		mBillingClient = BillingClient.newBuilder(_activity)
				.enablePendingPurchases()
				.setListener(purchaseUpdateListener).build(); // 註冊，只要收到任何新購買要求便會執行的 function (自動補單)
		mBillingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.e("TAG", "onBillingSetupFinished code = " + billingResult.getResponseCode() + ", msg = " + billingResult.getDebugMessage());
				if (!Promote_Check) {
					RunNewPurchases(billingResult);
				} else
					Quest();

			}

			@Override
			public void onBillingServiceDisconnected() {
				System.out.println("onBillingServiceDisconnected");
				// Finishes the callback with an empty message and then drops it, so it fires at
				// most once.
				if (iCallBack != null) {
					iCallBack.IapFinish("");
					iCallBack = null;
				}
			}

		});
	}

	/**
	 * 主动消耗掉已支付但还未消耗的奖品（由于某种原因没有消耗）
	 */

	public void Quest() {
		// queryPurchases is synchronous and returns the INAPP purchases that Play still lists as
		// owned.
		Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
		System.out.println("msg:    " + purchasesResult.getBillingResult().getDebugMessage() + " " + purchasesResult.getResponseCode());

		if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchasesResult.getPurchasesList() != null) {
			for (final Purchase purchase : purchasesResult.getPurchasesList()) {
				// The return inside the loop means each call handles only the first listed
				// purchase.
				handlePurchase(purchase); // 這裡自動補單
				return;
			}
		}
		// Reached when the query fails or the list is null or empty, so the caller is still
		// released, with an empty message.
		if (iCallBack != null) {
			iCallBack.IapFinish("");
			iCallBack = null;
		}
	}

	// 新的購買

	public void RunNewPurchases(BillingResult billingResult) {
		// p_stat = 1 makes processCallBack call onRecharge and show a dialog instead of calling
		// the callback directly.
		p_stat = 1;
		if (billingResult.getResponseCode() == BillingResponseCode.OK) {
			System.out.println(" ------------------" + "RunNewPurchases" + "------------------ ");
			GetInvoiceNum(product_mark, cooperorderCode); // 取得訂單號碼後進 QueryPurchases
		} else {
			// SERVICE_UNAVAILABLE and BILLING_UNAVAILABLE get the message about Google Play being
			// missing. Every other non-OK code gets the generic message.
			if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
				processCallBack(
						" 連接 Google Play 失敗 " + "或你的手機沒有安裝 Google Play Service" + "，請稍後重新嘗試 ",
						0);
			} else {
				processCallBack(" 目前無法儲值，請稍後重新嘗試 ", 0);
			}
		}
	}

	/**
	 * 查詢產品
	 */
	public void QueryPurchases(final String purchaseId) {
		List<String> skuList = new ArrayList<>();
		skuList.add(purchaseId);
		// The request holds purchaseId and one fixed id. The loop below keeps only the entry whose
		// getSku equals purchaseId.
		skuList.add("8889999");
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

				Log.e("TAG", "onSkuDetailsResponse code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage() + " , skuDetailsList = " + skuDetailsList);

				// A null or empty list ends the flow with the "product does not exist" message,
				// before the loop is reached.
				if (skuDetailsList == null || skuDetailsList.isEmpty()) {
					processCallBack(" 產品不存在 ", 0);
					return;
				}

				SkuDetails skuDetails = null;
				for (SkuDetails s : skuDetailsList) {
					Log.e("TAG", "onSkuDetailsResponse skuDetails = " + s.toString());
					if (purchaseId.equals(s.getSku())) {
						skuDetails = s;
					}
				}
				if (skuDetails == null) {
					processCallBack(" SkuDetails Error ", 0);
					return;
				}
				start_Purchase(skuDetails); // 開始購買
			}
		});

	}

	/**
	 * 開始購買
	 */
	public void start_Purchase(SkuDetails skuDetails) {
		// The account id comes from the login map's user_id, and the profile id carries
		// FunmilyorderNo. handlePurchase reads both back to tell a normal purchase from a
		// promotion.
		BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(FParame._LoginData.get("user_id")).setObfuscatedProfileId(FunmilyorderNo).build();

		// The returned code is discarded. The outcome arrives later in purchaseUpdateListener.
		mBillingClient.launchBillingFlow(_activity, flowParams).getResponseCode();
	}

	private PurchasesUpdatedListener purchaseUpdateListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
			Log.e("TAG", "onPurchasesUpdated code = " + billingResult.getResponseCode() + " ,  msg = " + billingResult.getDebugMessage());
			// An OK result while both product_mark and FunmilyorderNo are null means no order was
			// started here, so the purchase is recovered through Quest.
			if (billingResult.getResponseCode() == BillingResponseCode.OK && product_mark == null && FunmilyorderNo == null) { // 無進行中的訂單時查補單
				Quest();
				return;
			}

			// ITEM_ALREADY_OWNED goes through handlePurchase like OK, so the owned item gets
			// consumed.
			if (billingResult.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) { // 已經擁有了
				if (purchases != null) {
					for (Purchase purchase : purchases) {
						handlePurchase(purchase);
					}
				}
			} else if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
				for (Purchase purchase : purchases) {
					handlePurchase(purchase);
				}
			} else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
				processCallBack(" 交易取消 ", 0);
			} else {

				// Any other response is shown as its bare numeric code.
				processCallBack(String.valueOf(billingResult.getResponseCode()), 0);

			}
		}
	};

	// 步驟 1: 處理交易安全性
	void handlePurchase(Purchase purchase) {
		String signature = purchase.getSignature();
		String byteToString = purchase.toString();
		// The receipt is the text of purchase.toString() from the first '{' to the end.
		byteToString = byteToString.substring(byteToString.indexOf("{"), purchase.toString().length());

		System.out.println("googleSign  " + signature + "  googleReceipt " + byteToString); 
		System.out.println("account id  " + purchase.getAccountIdentifiers().getObfuscatedAccountId() + "  profile " + purchase.getAccountIdentifiers().getObfuscatedProfileId()+ " product_mark : "+purchase.getSku());

		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			// 有帳號及訂單號碼為一般購買，否則為促銷
			if (purchase.getAccountIdentifiers().getObfuscatedProfileId().length() > 0 && purchase.getAccountIdentifiers().getObfuscatedAccountId().length() > 0) {
				ConsumeParamsdoIt(purchase);
			} else {
				Promote(purchase);
			}
		} else {
			// Any state other than PURCHASED, such as PENDING, ends with the "transaction failed
			// 1#" message.
			processCallBack("交易失敗 1#", 0);
		}
	}

	// 步驟 2: 執行消耗型功能成功
	public void Promote(final Purchase purchase) {
		ConsumeParams param = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		// Only a consume result of OK leads to SendPromotePurchase. Any other result reports
		// nothing.
		mBillingClient.consumeAsync(param, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					System.out.println("Promote onConsumeResponse YES");
					SendPromotePurchase(purchase); // 通知伺服器

				}
			}
		});
	}

	// 步驟 2: 執行消耗型功能成功
	public void ConsumeParamsdoIt(final Purchase purchase) {
		ConsumeParams param = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
		// A failed consume reports its response code with the suffix " 1#". SendPurchase runs only
		// after Play confirms the consume.
		mBillingClient.consumeAsync(param, new ConsumeResponseListener() {
			@Override
			public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
				if (billingResult.getResponseCode() == BillingResponseCode.OK) {
					System.out.println("onConsumeResponse YES");
					SendPurchase(purchase); // 通知伺服器
				} else {
					processCallBack(String.valueOf(billingResult.getResponseCode()) + " 1#", 0);
				}
			}
		});
	}

	// 步驟 3: 去通知遊戲伺服器
	 // 查補單

	private void SendPromotePurchase(Purchase purchase) {

		// This path uses the purchase's own sku, since product_mark is null when nothing was
		// started here.
		final String product_mark1 = purchase.getSku();
		final String signature = purchase.getSignature();
		String byteToString = purchase.toString();
		final String googleReceipt = byteToString.substring(byteToString.indexOf("{"), purchase.toString().length());
		tmpId = FParame.getThisUnixTime();

		// The record is written locally, keyed by tmpId, before the network send is tried.
		SqlLiteComm.Iapinsertdata(signature, googleReceipt, product_mark1, tmpId);
		
		// The payload is built by concatenation. Only the receipt and the signature are
		// URL-encoded, and orderno:Promote marks this path.
		final String parame = "{receipt:" + FParame.UREncode(googleReceipt) + ",sign:" + FParame.UREncode(signature) + ",sid:" + FParame._LoginData.get("sid") + ",uid:" + FParame._LoginData.get("user_id") + ",productmark:" + product_mark1 + ",gameaccount:" + FParame._LoginData.get("game_account") + ",mode:" + FParame._LoginData.get("mode") + ",tmpid:" + tmpId + ",status:0,orderno:Promote}";
		new Thread() {
			@Override
			public void run() {
				// sendIAP runs on this worker thread, off the UI thread. When it returns false,
				// StartIAP is called.
				boolean boo = MilelixService.sendIAP(parame);
				if (!boo)
					MilelixService.StartIAP();
				// prepare gives the worker a Looper. loop does not return until the Looper quits,
				// so the thread stays alive after the result is posted.
				Looper.prepare();
				if (boo == true) {
					// Type 1 tells Funmilyframework.onRecharge the top-up succeeded. Type 0 is
					// used for every other outcome.
					processCallBack("儲值完成 ", 1);
				} else {
					processCallBack("儲值完成，點數稍后將會發送至游戲中", 0);
				}
				Looper.loop();
			}
		}.start();
	}

	// 發通知送到遊戲主機
	private void SendPurchase(Purchase purchase) {
		final String signature = purchase.getSignature();
		String byteToString = purchase.toString();
		final String googleReceipt = byteToString.substring(byteToString.indexOf("{"), purchase.toString().length());
		tmpId = FParame.getThisUnixTime();

		// Unlike the promotion path, this uses the static product_mark requested at the start, not
		// purchase.getSku().
		SqlLiteComm.Iapinsertdata(signature, googleReceipt, product_mark, tmpId);

		// Same payload as the promotion path, with orderno:Purchase.
		final String parame = "{receipt:" + FParame.UREncode(googleReceipt) + ",sign:" + FParame.UREncode(signature) + ",sid:" + FParame._LoginData.get("sid") + ",uid:" + FParame._LoginData.get("user_id") + ",productmark:" + product_mark + ",gameaccount:" + FParame._LoginData.get("game_account") + ",mode:" + FParame._LoginData.get("mode") + ",tmpid:" + tmpId + ",status:0,orderno:Purchase}";
		new Thread() {
			@Override
			public void run() {
				boolean boo = MilelixService.sendIAP(parame);
				if (!boo)
					MilelixService.StartIAP();
				Looper.prepare();
				if (boo == true) {
					processCallBack("儲值完成 ", 1);
				} else {
					processCallBack("儲值完成，點數稍后將會發送至游戲中", 0);
				}
				Looper.loop();
			}
		}.start();
	}

	// ----------- Milelix 訂單 --------------------------------------
	// 獲取 Invoice 號碼

	public void GetInvoiceNum(final String productMark, String orderNo) {
		iserrorProcess = 0;
		// The listener is registered and HttpConnect.sUrl is set before Gethttp, because the
		// request reads both. The response arrives in InvoiceListener.onRequest.
		HttpConnect.register_Listener(InvoiceListener);
		HttpConnect.sUrl = (CreateURL.CreateInvoiceNumURL(productMark, orderNo));
		HttpConnect.Gethttp("TAG");
	}

	// 呼叫 Milelix Server 取得 訂單號碼
	HttpListener InvoiceListener = new HttpListener() {

		@Override
		public void onRequest(String message, int requestCode) {
			Log.d(TAG, message);
			// A requestCode above 0 is a transport failure and reports FParame.ErrorString.
			if (requestCode > 0) {
				processCallBack(FParame.ErrorString, 0);
				return;
			}
			// On true the flow continues to QueryPurchases with product_mark. On false it stays
			// silent unless iserrorProcess is still 0.
			if (RequestHandle.RequestInvoiceNumHandleDo(message) == true) {
		
				QueryPurchases(product_mark);
			} else if (iserrorProcess == 0) {
				// 發生錯誤
				processCallBack(FParame.ErrorString, 0);
				return;
			}
		}
	};

	// 執行緒處理在 UI 執行緒之 callback

	public void processCallBack(final String message, final int type) {
		// Callers run on billing, HTTP and worker threads, so the dialog and the callbacks are
		// posted to the UI thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// p_stat stays 0 unless RunNewPurchases ran, so in that case the result goes
				// straight to CallBackRootClass without a dialog.
				if (Billingclass.this.p_stat == 1) {
					// 告知 Milelix 是否儲值完成
					Funmilyframework.onRecharge(type);
					// 提示物件
					MessageDialog(message);
				} else {
					CallBackRootClass(message);
				}
			}
		});
	}

	// 重 0 初始化 物件值
	public void CallBackRootClass(String message) {
		// Clearing the order fields makes a later OK update with no active order take the Quest
		// recovery path.
		product_mark = null;
		cooperorderCode = null;
		FunmilyorderNo = null;

		if (iCallBack != null) {
			iCallBack.IapFinish(message);
			iCallBack = null;
		}

	}

	// 註冊 callback
	public void registerCallBack(IapCallBack iapcallback) {
		this.iCallBack = iapcallback;
	}

	// ----------- iap 提示物件 --------------------------------------
	public void MessageDialog(final String message) {
		// Pressing OK dismisses the dialog and then runs CallBackRootClass, which clears the order
		// and notifies the callback.
		if (!Promote_Check) {
			System.out.println(" MessageDialog ");
			AlertDialog.Builder alert = new AlertDialog.Builder(_activity);
			alert.setMessage(message);
			alert.setCancelable(false);
			alert.setPositiveButton("O K", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					CallBackRootClass(message);
				}
			});
			alert.create().show();
		}
	}
}
