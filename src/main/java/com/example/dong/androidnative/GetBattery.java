/*
 * Reads the battery status and charge level from the sticky battery-changed broadcast, for a Unity
 * game to call statically. Both methods get their context from UnityPlayer.currentActivity, so
 * that activity must be set before either is called.
 */
package com.example.dong.androidnative;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class GetBattery {

	public static int BatteryState() {
		int ret = -1;
		Intent batteryIntent = null;
		Context applicationContext = UnityPlayer.currentActivity
				.getApplicationContext();
		// A null receiver registers nothing and just returns the last sticky broadcast, so there
		// is nothing to unregister.
		batteryIntent = applicationContext.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
				-1);
		// Example: BATTERY_STATUS_FULL yields 2, while an unknown status or a missing extra (read
		// as -1) falls to default and keeps ret at -1.
		switch (status) {
		case BatteryManager.BATTERY_STATUS_DISCHARGING:
			ret = 0;
			break;
		case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
			ret = 0;
			break;
		case BatteryManager.BATTERY_STATUS_CHARGING:
			ret = 1;
			break;
		case BatteryManager.BATTERY_STATUS_FULL:
			ret = 2;
			break;
		default:
			break;
		}
		return ret;
	}

	public static int BatteryLevel() {
		Intent batteryIntent = null;
		Context applicationContext = UnityPlayer.currentActivity
				.getApplicationContext();
		batteryIntent = applicationContext.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// This is the raw EXTRA_LEVEL, not divided by EXTRA_SCALE, so it is a percentage only
		// where the scale is 100; it is -1 if the extra is absent.
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		return level;
	}
	
}
