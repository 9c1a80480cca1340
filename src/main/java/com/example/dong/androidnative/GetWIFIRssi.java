/*
 * Reports signal strength as coarse levels for a Unity game. One method buckets the current Wi-Fi
 * RSSI, and the other reads the levels of the device's cell entries. Both are static and reach
 * system services through the application context of UnityPlayer.currentActivity, which must be
 * set before either is called.
 */
package com.example.dong.androidnative;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class GetWIFIRssi {

	public static int GetWIFISignalStrength() {
		WifiManager wifiManager = (WifiManager) UnityPlayer.currentActivity
				.getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
		// calculateSignalLevel sorts the RSSI into numberOfLevels buckets, so the result runs from
		// 0 to 4.
		int numberOfLevels = 5;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return WifiManager.calculateSignalLevel(wifiInfo.getRssi(),
				numberOfLevels);
	}

	/*
	 * 使用前須判斷 Android 版本 (需 API 18 以上)
	 * 回傳最後一個 CellInfo 的訊號等級, 沒有 CellInfo 時回傳 0
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static int GetTeleSignalStrength() {
		// This holds getLevel() results, a 0 to 4 bucket, never a dBm value.
		int level = 0;
		TelephonyManager manager = (TelephonyManager) UnityPlayer.currentActivity
				.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		List<CellInfo> cellInfos = manager.getAllCellInfo();
		// Null where the device has no cell info (no SIM, airplane mode, some firmware).
		if (cellInfos == null) {
			return level;
		}
		// Each matching entry overwrites level, so with an LTE entry followed by a GSM entry the
		// GSM level is returned. Entries of any other CellInfo subclass are skipped and keep the
		// previous value, and an empty list returns 0.
		for (CellInfo info : cellInfos) {
			if (info instanceof CellInfoGsm) {
				CellSignalStrengthGsm gsm = ((CellInfoGsm) info)
						.getCellSignalStrength();
				level = gsm.getLevel();
			} else if (info instanceof CellInfoCdma) {
				CellSignalStrengthCdma cdma = ((CellInfoCdma) info)
						.getCellSignalStrength();
				level = cdma.getLevel();
			} else if (info instanceof CellInfoLte) {
				CellSignalStrengthLte lte = ((CellInfoLte) info)
						.getCellSignalStrength();
				level = lte.getLevel();
			} else if (info instanceof CellInfoWcdma) {
				CellSignalStrengthWcdma wcdma = ((CellInfoWcdma) info)
						.getCellSignalStrength();
				level = wcdma.getLevel();
			}
		}
		return level;
	}
}
