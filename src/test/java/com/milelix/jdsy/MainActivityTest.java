/*
 * Checks MainActivity's start gate. It asks for read and write storage with request code 1 and
 * sends StartGameCallBack to "Main Camera" only once both are granted. An interrupted request
 * keeps waiting, and a refusal for good opens the app's settings once without asking again. When
 * the player returns with the permissions granted, the game starts. UnityPlayer.messages is
 * static, so each test clears it first.
 */
package com.milelix.jdsy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startGameWaitsForTheStoragePermissions() {
		UnityPlayer.messages.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		// No message may reach Unity while the request is still open.
		assertTrue(UnityPlayer.messages.isEmpty());

		// The permissions are granted in the application before the result is delivered, as the
		// system would have done.
		Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertEquals("[Main Camera|StartGameCallBack|]", UnityPlayer.messages.toString());
	}

	@Test
	public void anInterruptedRequestWaitsAndARefusalForGoodOpensTheSettingsOnce() {
		UnityPlayer.messages.clear();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
		Shadows.shadowOf(activity).getNextStartedActivity(); // the request's own screen
		// Empty arrays are what Android delivers when a permission request is interrupted; the
		// activity must start nothing and keep waiting.
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

		// "don't ask again": the settings open, and no new request that Android would refuse at once
		activity.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
		// The same request object means the activity made no new request after the refusal.
		assertSame(request, Shadows.shadowOf(activity).getLastRequestedPermission());

		// granted there, the player comes back and the game starts
		Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		// Coming back from settings through restart and resume must be enough for the activity to
		// see the grant and start the game.
		controller.pause().stop().restart().resume();
		assertEquals("[Main Camera|StartGameCallBack|]", UnityPlayer.messages.toString());
	}
}
