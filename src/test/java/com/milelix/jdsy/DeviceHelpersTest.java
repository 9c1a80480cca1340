/*
 * Checks the device helpers that Unity calls, against Robolectric's shadows: battery state and
 * level from the battery broadcast, Wi-Fi and cell signal levels, the SD card folder and free
 * size, and the login sign check. Each test first sets MainActivity up, as the game's start would.
 */
package com.milelix.jdsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.example.dong.androidnative.GetBattery;
import com.example.dong.androidnative.GetWIFIRssi;
import com.milelix.tools.FParame;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiManager;

/** GetBattery and GetWIFIRssi as Unity calls them, and MainActivity's SD card and sign helpers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void startUnity() {
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@Test
	public void batteryStatusMapsToDischargingChargingFull() {
		// Each pair is a battery status and the state the helper must return: not charging counts
		// as discharging (0), charging is 1, full is 2, and unknown gives -1.
		int[][] statusToState = { { BatteryManager.BATTERY_STATUS_DISCHARGING, 0 },
				{ BatteryManager.BATTERY_STATUS_NOT_CHARGING, 0 }, { BatteryManager.BATTERY_STATUS_CHARGING, 1 },
				{ BatteryManager.BATTERY_STATUS_FULL, 2 }, { BatteryManager.BATTERY_STATUS_UNKNOWN, -1 } };
		for (int[] s : statusToState) {
			// Each sticky broadcast replaces the previous one, so the helper reads the status just
			// sent; the level stays 57 throughout.
			app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_STATUS, s[0]).putExtra(BatteryManager.EXTRA_LEVEL, 57));
			assertEquals("status " + s[0], s[1], GetBattery.BatteryState());
		}
		assertEquals(57, GetBattery.BatteryLevel());
	}

	@Test
	public void signalLevels() {
		// The helper's Wi-Fi level runs from 0 at no signal to 4 at full signal.
		ShadowWifiManager.setSignalLevelInPercent(1f);
		assertEquals(4, GetWIFIRssi.GetWIFISignalStrength());
		ShadowWifiManager.setSignalLevelInPercent(0f);
		assertEquals(0, GetWIFIRssi.GetWIFISignalStrength());

		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// An empty cell list and a null one must both give level 0.
		shadowOf(tm).setAllCellInfo(Collections.<CellInfo>emptyList());
		assertEquals(0, GetWIFIRssi.GetTeleSignalStrength());
		shadowOf(tm).setAllCellInfo(null); // no cell info at all: no SIM, airplane mode
		assertEquals(0, GetWIFIRssi.GetTeleSignalStrength());
		CellInfo strong = lte(-80), weak = lte(-118);
		// Guards that the two RSRP values really give different levels; otherwise the last
		// assertion could not tell which cell won.
		assertTrue(strong.getCellSignalStrength().getLevel() > weak.getCellSignalStrength().getLevel());
		// The last cell it knows wins; a 5G cell is not among them.
		shadowOf(tm).setAllCellInfo(Arrays.asList(strong, weak, CellInfoNrBuilder.newBuilder().build()));
		assertEquals(weak.getCellSignalStrength().getLevel(), GetWIFIRssi.GetTeleSignalStrength());
	}

	private static CellInfo lte(int rsrp) {
		// RSSI is fixed at -60, so only RSRP differs between the cells built here.
		return CellInfoLteBuilder.newBuilder()
				.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRssi(-60).build())
				.build();
	}

	@Test
	public void sdCardFolderAndFreeMegabytesOnlyWhenMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		// Registers 100000 blocks in total, 10000 free and 9000 available for the external storage
		// folder.
		ShadowStatFs.registerStats(dir, 100000, 10000, 9000);
		assertTrue(MainActivity.isSDCardMounted());
		assertEquals(dir, MainActivity.getSDCardBaseDir());
		// The free size uses the free block count, not the available one, times the block size,
		// converted to megabytes by two divisions by 1024.
		assertEquals(10000L * new android.os.StatFs(dir).getBlockSizeLong() / 1024 / 1024, MainActivity.getSDCardFreeSize());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(MainActivity.isSDCardMounted());
		// When the card is not mounted, the folder is null and the free size is 0.
		assertNull(MainActivity.getSDCardBaseDir());
		assertEquals(0L, MainActivity.getSDCardFreeSize());
	}

	@Test
	public void loginSignIsTheMd5OfItsFieldsAndTheManifestAppKey() {
		// The sign is the MD5 of the prefix, puid, number and device, followed by the app key from
		// the manifest, concatenated in that order; changing the number or the prefix must fail
		// the check.
		String sign = FParame.getMD5Str("pre1" + "puid7" + 3 + "dev9" + "mlx-demo-app-key");
		assertTrue(MainActivity.CheckLoginSign("puid7", 3, "dev9", sign, "pre1"));
		assertFalse(MainActivity.CheckLoginSign("puid7", 2, "dev9", sign, "pre1"));
		assertFalse(MainActivity.CheckLoginSign("puid7", 3, "dev9", sign, "pre2"));
	}
}
