package com.funmilypermission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Translucent screen that asks for the permissions registered by RegisterFunPermission (map of
 * permission name to the text shown when it is refused) and answers the listener once: true when
 * all are granted, false after the refusal text has been shown. Register first, then start this
 * activity.
 */
public class MilelixSignInpermission extends Activity {

	private static final int REQUEST_CODE = 7101;

	private static HashMap<String, String> _permissionMap;
	private static F_PermissionListener _mListener;

	/**
	 * The two flags are kept as the callers pass them (both false): ask once, answer false on a
	 * refusal.
	 */
	public static void RegisterFunPermission(HashMap<String, String> permissionMap, F_PermissionListener listener, boolean showBeforeAsk, boolean mustGrant) {
		_permissionMap = permissionMap;
		_mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);

		ArrayList<String> missing = new ArrayList<String>();
		if (_permissionMap != null) {
			for (String permission : _permissionMap.keySet()) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					missing.add(permission);
				}
			}
		}

		if (missing.isEmpty()) {
			Answer(true);
			return;
		}
		ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_CODE) {
			return;
		}

		// The registered texts of the refused permissions, one paragraph each.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED && _permissionMap.get(permissions[i]) != null) {
				text.append(text.length() > 0 ? "\n\n" : "").append(_permissionMap.get(permissions[i]));
			}
		}
		boolean granted = true;
		for (int result : grantResults) {
			granted &= result == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			Answer(true);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text.toString());
		// Only OK leaves the dialog, so the listener is always answered.
		builder.setCancelable(false);
		builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Answer(false);
			}
		});
		builder.create().show();
	}

	/**
	 * Closes this screen, then answers. The registration is dropped first, so the listener hears
	 * one answer per registration.
	 */
	private void Answer(boolean permission) {
		F_PermissionListener listener = _mListener;
		_mListener = null;
		_permissionMap = null;
		finish();
		if (listener != null) {
			listener.onPermission(permission);
		}
	}
}
