/*
 * Drives in-app purchases end to end: each test logs a player in through the Unity start, buys
 * through Unity's Pay, the SDK's Recharge or SDKRecharge, or promotion reconciliation, then checks
 * the outcome. The outcome is the purchase screen's closing message, the Unity callback, the
 * recharge listener's values, what BillingClient.store still owns, and what is left in the
 * SqlLiteComm queue. That state lives in statics shared across tests, so login() gives each test a
 * new store and order prefix. The helpers poll with idleUntil because the flow moves between
 * background threads and the main looper.
 */
package com.milelix.iap;

import static com.milelix.SdkHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.milelix.activity.AppPurchase;
import com.milelix.jdsy.MainActivity;
import com.milelix.main.Funmilyframework;
import com.milelix.main.IappPromote;
import com.milelix.main.MilelixService;
import com.milelix.tools.FParame;
import com.milelix.tools.SqlLiteComm;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Purchases from the SDK's API and the Unity bridge, against the billing and backend stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * One entry per finished purchase, in order; every test here that checks it expects 0, whether
	 * the purchase was cancelled, failed in setup, or was paid but not yet accepted by the
	 * backend.
	 */
	final List<Integer> results = new ArrayList<Integer>();
	MainActivity unity;

	/** A player logs in as in the Unity start and registers a recharge listener. */
	@Before
	public void login() throws Exception {
		// The prefix sets the length of the order numbers the backend issues; the error test
		// lengthens it to get "Invoice Num Length Error" and then puts "MX" back.
		backend().orderPrefix = "MX";
		// A new store drops any paid, owned, unlisted or setup values left by an earlier test.
		BillingClient.store = new BillingClient.Store();
		unity = unityLogsIn("buyer");
		Funmilyframework.register_recharge_listener(results::add);
	}

	private void chooseServer() {
		Funmilyframework.SetActionServerId(unity, "1");
		// The server id stays "0" until SetActionServerId's reply arrives, and Recharge refuses a
		// purchase while it is "0", so callers must wait here first.
		idleUntil("the server id", () -> !"0".equals(FParame._LoginData.get("sid")));
	}

	/** The purchase screen the SDK started, up to its message dialog: returns the message after OK ends it. */
	private static String endOfPurchase() {
		return endOf(startNext(AppPurchase.class));
	}

	/**
	 * The one-element array lets the polling lambda hand the dialog out. ProgressDialog is skipped
	 * because it is itself an AlertDialog and shows while the purchase works. Waiting for
	 * isFinishing keeps the next purchase from reading this screen's dialog.
	 */
	private static String endOf(AppPurchase purchase) {
		AlertDialog[] d = new AlertDialog[1];
		idleUntil("the purchase's message", () -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
				&& !(d[0] instanceof ProgressDialog) && d[0].isShowing());
		String message = shadowOf(d[0]).getMessage().toString();
		d[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the purchase screen's end", purchase::isFinishing);
		return message;
	}

	private void pay() {
		// The server in this string is "1" and no role was submitted for it, unlike the first
		// test, which submits role 77 on server 9 before paying.
		unity.Pay("gem_pack_1;1;order-1;1;Realm 1;Hero;77;1;" + FParame._LoginData.get("uid") + ";x;x;1");
	}

	@Test
	public void unityPayOnTheGamesServerEndsInTheStoresCancel() {
		String uid = FParame._LoginData.get("user_id");
		unity.SubmitExtraData("1;9;Server 9;Hero;77;1;x;1");
		// The backend keys roles as app id, user, server and role; Pay is sent only once
		// "1001/<uid>/9/77" exists.
		idleUntil("the role", () -> backend.roles().containsKey("1001/" + uid + "/9/77"));
		unity.Pay("gem_pack_1;1;order-1;9;Server 9;Hero;77;1;" + uid + ";x;x;1");
		// The store is not set to paid, so the purchase ends in the store's cancel and Unity is
		// told 0.
		assertEquals(" 交易取消 ", endOfPurchase());
		assertTrue(UnityPlayer.messages.contains("GameManager|PayResultCallback|0"));
	}

	@Test
	public void rechargeWantsAProductAndAServerThenSdkRechargeStartsThePurchase() {
		// Recharge reports its refusals by toast, while SDKRecharge leaves them in
		// FParame.ErrorString. Both check the product id before the server id.
		Funmilyframework.Recharge("", unity);
		assertEquals("PurchaseID Error .", ShadowToast.getTextOfLatestToast());
		Funmilyframework.Recharge("gem_pack_1", unity);
		assertEquals("server id is 0 , Forget to run SetActionServerId?", ShadowToast.getTextOfLatestToast());
		Funmilyframework.SDKRecharge("order-2", "", unity);
		assertEquals("PurchaseID Error .", FParame.ErrorString);
		Funmilyframework.SDKRecharge("order-2", "gem_pack_1", unity);
		assertEquals("server id is 0 , Forget to run SetActionServerId?", FParame.ErrorString);
		// None of the four refused calls may have started the purchase screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		chooseServer();
		Funmilyframework.SDKRecharge("order-2", "gem_pack_1", unity);
		assertEquals(" 交易取消 ", endOfPurchase());
		assertEquals(Arrays.asList(0), results);
	}

	@Test
	public void aPaidPurchaseIsConsumedReportedAndUnqueued() {
		// With a paid store, the purchase is consumed (the store owns nothing), reported (Unity
		// gets 1) and removed from the local queue.
		BillingClient.store.paid = true;
		pay();
		assertEquals("儲值完成 ", endOfPurchase());
		assertTrue(UnityPlayer.messages.contains("GameManager|PayResultCallback|1"));
		assertTrue(BillingClient.store.owned.isEmpty());
		assertTrue(SqlLiteComm.GetIpaData().isEmpty());
	}

	@Test
	public void anUnacceptedReportStaysQueuedUntilTheBackendAcceptsIt() throws Exception {
		BillingClient.store.paid = true;
		chooseServer();
		// Cleared so the loop below can tell when this purchase's order number has arrived.
		Billingclass.FunmilyorderNo = null;
		Funmilyframework.Recharge("order-4", "gem_pack_1", unity);
		assertEquals(AppPurchase.class.getName(), shadowOf(unity).getNextStartedActivity().getComponent().getClassName());
		// The test builds the screen itself instead of through startNext, so it controls when each
		// of the screen's main-thread tasks runs.
		AppPurchase purchase = Robolectric.buildActivity(AppPurchase.class).create().get();
		// One task at a time until the order number is in; then the backend goes before the report.
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs queued main-thread tasks one at a time and sleeps when the looper is idle, because
		// the order number comes from a background request. The loop gives up after 30 seconds.
		for (long end = System.currentTimeMillis() + 30000; Billingclass.FunmilyorderNo == null
				&& System.currentTimeMillis() < end;) {
			if (main.isIdle()) {
				Thread.sleep(5);
			} else {
				main.runOneTask();
			}
		}
		// Stopping the backend here makes the report fail after payment, so the screen shows the
		// "points will arrive later" message and the purchase stays queued.
		backend.stop();
		try {
			assertEquals("儲值完成，點數稍后將會發送至游戲中", endOf(purchase));
			assertEquals(Arrays.asList(0), results);
			assertEquals(1, SqlLiteComm.GetIpaData().size());
			offlinePass(MilelixService::StartIAP, () -> MilelixService.Iapruning); // the report waits for the next pass
		} finally {
			// The backend is restarted even if an assertion fails, so later tests still reach it.
			backend.start();
		}
		// With the backend back, the queued report is sent again and accepted, which empties the
		// queue.
		idleUntil("the queued report's acceptance", () -> SqlLiteComm.GetIpaData().isEmpty());
	}

	@Test
	public void reconciliationRedeemsOwnedPromotionsAndFinishesWhenNothingIsOwned() throws Exception {
		IappPromote check = new IappPromote();
		// The first check runs with nothing owned; idling lets it finish before the promotions
		// appear.
		check.IappPromoteCheck(unity);
		shadowOf(Looper.getMainLooper()).idle();
		chooseServer();
		own("promo-1");
		Funmilyframework.CreateCharacter(unity, "Hero", "77"); // the role reply runs CheckIap
		idleUntil("the redeem of promo-1", PurchaseTest::reconciled);
		own("promo-2");
		check.IappPromoteCheck(unity); // starts again only if its check with nothing owned has finished
		idleUntil("the redeem of promo-2", PurchaseTest::reconciled);
	}

	/** A purchase the store owns without the SDK's account and order ids, as a promotion code gives. */
	private static void own(String token) throws Exception {
		// The signature is built from the token, so each owned purchase is distinct.
		BillingClient.store.owned.add(new Purchase("{\"productId\":\"gem_pack_1\",\"purchaseToken\":\"" + token
				+ "\",\"purchaseState\":0}", "sig-" + token));
	}

	/**
	 * Reconciled means both consumed in the store and reported, with nothing left in the local
	 * queue.
	 */
	private static boolean reconciled() {
		return BillingClient.store.owned.isEmpty() && SqlLiteComm.GetIpaData().isEmpty();
	}

	@Test
	public void setupOrderNumberAndSkuErrorsEndThePurchase() {
		chooseServer();
		BillingClient.store.setup = BillingResponseCode.BILLING_UNAVAILABLE;
		Funmilyframework.Recharge("gem_pack_1", unity);
		assertTrue(endOfPurchase().contains("Google Play Service"));
		BillingClient.store.setup = BillingResponseCode.DEVELOPER_ERROR;
		Funmilyframework.Recharge("gem_pack_1", unity);
		assertEquals(" 目前無法儲值，請稍後重新嘗試 ", endOfPurchase());
		// Setup is restored before the order-number case, or every later purchase would fail at
		// setup.
		BillingClient.store.setup = BillingResponseCode.OK;

		backend.orderPrefix = "MX-LONGER-";
		Funmilyframework.Recharge("gem_pack_1", unity);
		assertEquals("Invoice Num Length Error", endOfPurchase());
		backend.orderPrefix = "MX";

		// A product the store does not list ends with the SkuDetails message; once "8889999" is
		// also unlisted, the same product ends with a different message.
		BillingClient.store.unlisted.add("gem_unlisted");
		Funmilyframework.Recharge("gem_unlisted", unity);
		assertEquals(" SkuDetails Error ", endOfPurchase());
		BillingClient.store.unlisted.add("8889999");
		Funmilyframework.Recharge("gem_unlisted", unity);
		assertEquals(" 產品不存在 ", endOfPurchase());
		assertEquals(Arrays.asList(0, 0, 0, 0, 0), results);
	}
}
