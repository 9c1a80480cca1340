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
	 * Shows the map's text before the system request as well, not only after a refusal.
	 */
	private static boolean _showBeforeAsk;
	/**
	 * A refusal asks again after its text instead of answering false.
	 */
	private static boolean _mustGrant;

	public static void RegisterFunPermission(HashMap<String, String> permissionMap, F_PermissionListener listener, boolean showBeforeAsk, boolean mustGrant) {
		_permissionMap = permissionMap;
		_mListener = listener;
		_showBeforeAsk = showBeforeAsk;
		_mustGrant = mustGrant;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);

		ArrayList<String> missing = getMissingPermissions();
		if (missing.isEmpty()) {
			Answer(true);
			return;
		}

		if (_showBeforeAsk) {
			ShowMessage(GetText(missing), new Runnable() {
				@Override
				public void run() {
					AskPermissions();
				}
			});
		} else {
			AskPermissions();
		}
	}

	private ArrayList<String> getMissingPermissions() {
		ArrayList<String> missing = new ArrayList<String>();
		if (_permissionMap != null) {
			for (String permission : _permissionMap.keySet()) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					missing.add(permission);
				}
			}
		}
		return missing;
	}

	private void AskPermissions() {
		ArrayList<String> missing = getMissingPermissions();
		ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != REQUEST_CODE) {
			return;
		}

		ArrayList<String> refused = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				refused.add(permissions[i]);
			}
		}
		// An empty answer (the request was interrupted) counts as a refusal of all asked.
		if (permissions.length == 0) {
			refused = getMissingPermissions();
		}

		if (refused.isEmpty()) {
			Answer(true);
			return;
		}

		ShowMessage(GetText(refused), new Runnable() {
			@Override
			public void run() {
				if (_mustGrant) {
					AskPermissions();
				} else {
					Answer(false);
				}
			}
		});
	}

	/**
	 * The registered texts of the given permissions, one paragraph each.
	 */
	private String GetText(ArrayList<String> permissions) {
		StringBuilder sb = new StringBuilder();
		for (String permission : permissions) {
			String text = _permissionMap.get(permission);
			if (text == null) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("\n\n");
			}
			sb.append(text);
		}
		return sb.toString();
	}

	private void ShowMessage(String message, final Runnable onOk) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// Only OK leaves the dialog, so the listener is always answered.
		builder.setCancelable(false);
		builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onOk.run();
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
