/*
 * Follows guest login from Unity's Login through the splash and the login page to the storage
 * permission screen. Granting it runs fast login (mode 3 with the device uuid) and saves the
 * recover code, both as a gallery picture and as a file. Refusing shows a dialog and reloads the
 * plain login page in mode 4. Each test clears FParame._LoginData as a new process would, and
 * native graphics let the picture's pixels be checked.
 */
package com.milelix.login;

import static com.milelix.SdkHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.funmilypermission.MilelixSignInpermission;
import com.milelix.activity.LoginActivity;
import com.milelix.activity.StartActivity;
import com.milelix.jdsy.MainActivity;
import com.milelix.tools.FParame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** Fast login (LOGINBUTTON type 3) with its storage permission, and the recover-code picture. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // MediaStore decodes and encodes the picture
@RunWith(RobolectricTestRunner.class)
public class FastLoginTest {

	/**
	 * Only write is asked for on this screen; guest() grants read beforehand.
	 */
	static final String[] SD = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
	WebView page;

	@Before
	public void newProcess() {
		FParame._LoginData = null;
	}

	/** Unity's Login, the splash and the login page; the page's guest button opens the permission screen. */
	private MilelixSignInpermission guest() throws Exception {
		backend();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.buildActivity(MainActivity.class).setup().get().Login();
		startNext(StartActivity.class);
		page = webView(startNext(LoginActivity.class));
		// Follows the page's LOGINBUTTON link, which is the guest button.
		navigate(page, link(lastLoaded(page), "LOGINBUTTON"));
		MilelixSignInpermission screen = startNext(MilelixSignInpermission.class);
		assertArrayEquals(SD, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		return screen;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posts, such as finishing the screen or reloading the
		// page.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the row band holds dark (text) pixels. */
	private static boolean text(Bitmap b, int top) {
		// Scans a 50-row band and reads only the lowest byte of each ARGB pixel, its blue channel.
		// Black text (0xff000000) gives 0, which is below 80, while a white background gives 255.
		for (int y = top; y < top + 50; y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if ((b.getPixel(x, y) & 0xff) < 80) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void grantedFastLoginLogsTheDeviceInAndSavesTheRecoverPictureOnce() throws Exception {
		MilelixSignInpermission screen = guest();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SD);
		screen.onRequestPermissionsResult(7101, SD, new int[] { PackageManager.PERMISSION_GRANTED });
		assertTrue(screen.isFinishing());
		// Granting finishes the screen and reloads the login page in mode 3 with this device's
		// uuid.
		assertTrue(lastLoaded(page).contains("mode=3") && lastLoaded(page).contains("uuid=" + FParame.getDeviceUuid(screen)));

		ShadowContentResolver gallery = shadowOf(screen.getContentResolver());
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		// Sets the gallery insert up to get the id the output stream is registered under, so the
		// picture's bytes land in the buffer.
		gallery.setNextDatabaseIdForInserts(0);
		gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), picture);
		navigate(page, submitForm(lastLoaded(page)));
		idleUntil("the recover picture", () -> picture.size() > 0 && dialog() != null && dialog().isShowing());
		String uid = FParame._LoginData.get("user_id"), code = FParame._LoginData.get("recover_code");
		assertEquals(FParame.BasicUrl, lastLoaded(page));
		assertEquals("3", FParame.ReadPreferences(screen, "mode"));
		// The recover code is 7 characters long, and the same code is saved in the Recover_<uid>
		// file in the SDK's folder.
		assertEquals(7, code.length());
		File saved = new File(FParame.GetDir(screen), "Recover_" + uid);
		assertEquals(code, new String(Files.readAllBytes(saved.toPath())));
		assertEquals("Milelix", gallery.getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.DISPLAY_NAME));
		Bitmap shot = BitmapFactory.decodeByteArray(picture.toByteArray(), 0, picture.size());
		assertEquals(1280, shot.getHeight());
		// The 1280-pixel-high picture must have text in the bands at 630, 875 and 1015 and none at
		// 300.
		assertTrue(text(shot, 630) && text(shot, 875) && text(shot, 1015) && !text(shot, 300));
		ok();

		// The next start: the saved mode runs fast login again and the token logs the same account in;
		// with the Recover_ file there and no code, no picture is made.
		FParame._LoginData = null;
		// The dialog count taken here proves that the second login shows no new recover dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		page = webView(Robolectric.buildActivity(LoginActivity.class).setup().get());
		assertTrue(lastLoaded(page).contains("method=tokenLogin"));
		navigate(page, submitForm(lastLoaded(page)));
		idleUntil("the game page", () -> FParame.BasicUrl.equals(lastLoaded(page)));
		assertEquals(uid, FParame._LoginData.get("user_id"));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// Still a single insert, so the second login saved no second picture.
		assertEquals(1, gallery.getInsertStatements().size());
		assertEquals(code, new String(Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void refusedStorageShowsItsTextAndReloadsThePlainLoginPage() throws Exception {
		MilelixSignInpermission screen = guest();
		page.loadUrl("about:blank"); // what the button's empty page shows (Robolectric keeps the last address)
		screen.onRequestPermissionsResult(7101, SD, new int[] { PackageManager.PERMISSION_DENIED });
		// The message must begin with the fixed refusal text the screen shows.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("\u6c92\u6709\u53d6\u5f97\u5132\u5b58\u6b0a\u9650"));
		ok();
		assertTrue(screen.isFinishing());
		// After OK, the page falls back to first login in mode 4 and nobody is logged in.
		assertTrue(lastLoaded(page), lastLoaded(page).contains("method=firstLogin") && lastLoaded(page).contains("mode=4"));
		assertNull(FParame._LoginData);
	}
}
