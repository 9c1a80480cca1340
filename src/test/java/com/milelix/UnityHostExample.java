/*
 * Plays one session of the SDK from the game's side under Robolectric: the SDK is started as
 * Unity's MainActivity would start it, a player logs in through the login page, and the game then
 * submits role data and buys an item. Each step drives the SDK through the SdkHost helpers and
 * runs the main looper until Unity's message list shows the awaited callback, so the steps must
 * run in this order.
 */
package com.milelix;

import static com.milelix.SdkHost.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import com.milelix.activity.LoginActivity;
import com.milelix.activity.StartActivity;
import com.milelix.activity.AppPurchase;
import com.milelix.jdsy.MainActivity;
import com.milelix.tools.FParame;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: does what Unity does on Android, and a player in the login page, and no more. Run it with
 * mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void play() throws Exception {
		// Sends the SDK's Log output to the console, so a run shows what the SDK did at each step.
		org.robolectric.shadows.ShadowLog.stream = System.out;
		backend();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity unity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// Login() starts StartActivity, which starts LoginActivity; each is built only once it has
		// been asked for.
		unity.Login();
		startNext(StartActivity.class);
		LoginActivity login = startNext(LoginActivity.class);
		WebView page = webView(login);
		System.out.println("login page: " + lastLoaded(page));
		navigate(page, submitForm(lastLoaded(page), "username", "player1", "password", "secret1"));
		idleUntil("the game page", () -> FParame.BasicUrl.equals(lastLoaded(page)));
		System.out.println("game page: " + lastLoaded(page) + " tokens: " + FParame._LoginData);

		navigate(page, link(lastLoaded(page), "START_GAME"));
		idleUntil("LoginResultCallback", () -> UnityPlayer.messages.toString().contains("LoginResultCallback"));

		unity.SubmitExtraData("1;1;Realm 1;Hero;77;1;x;1");
		// The order string carries the uid that the login put into FParame._LoginData, so it can
		// only be built after LoginResultCallback.
		unity.Pay("gem_pack_1;1;order-1;1;Realm 1;Hero;77;1;" + FParame._LoginData.get("uid") + ";x;x;1");
		AppPurchase purchase = startNext(AppPurchase.class);
		// PayResultCallback is awaited only after the purchase dialog's positive button has been
		// pressed.
		idleUntil("the purchase's end", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		System.out.println("purchase dialog shown; pressing OK");
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("PayResultCallback", () -> UnityPlayer.messages.toString().contains("PayResultCallback"));
		System.out.println("Unity got: " + UnityPlayer.messages);
	}
}
