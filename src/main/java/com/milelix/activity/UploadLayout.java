package com.milelix.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Window;

import com.milelix.httpconn.CreateURL;
import com.milelix.tools.FParame;
import com.milelix.tools.FileUploader;
import com.milelix.webview.WebViewCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Invisible activity behind a web page's picture upload: lets the player pick a picture, posts it
 * with FileUploader to UploadUrl (ActivityMode 1) or ReUploadUrl (ActivityMode 2), then finishes so
 * the calling web page reloads. FParame.UploadFile fills the static fields before starting it.
 */
public class UploadLayout extends Activity {

	public static final String TAG = "UploadLayout";

	/**
	 * True from onCreate until the upload has ended; while it is set,
	 * Funmilyframework.SdkActivityResult hands activity results here.
	 */
	public static boolean isRunning = false;

	/**
	 * The calling web activity's start page and callback, and the upload kind (1 upload, 2
	 * re-upload).
	 */
	public static String StartUrl;
	public static int ActivityMode;
	public static WebViewCallBack mCallBack;

	private static final int PICK_IMAGE = 10098762;

	/**
	 * The running instance. onActivityResult works through it, because SdkActivityResult calls
	 * that method on a new, unattached instance.
	 */
	private static UploadLayout _activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		_activity = this;
		isRunning = true;

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		final UploadLayout act = _activity;
		if (requestCode != PICK_IMAGE || act == null) {
			return;
		}

		// A cancelled or empty pick uploads nothing, but the page is still given back.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			act.Done(false);
			return;
		}

		final File file = act.CopyPicture(data.getData());
		if (file == null) {
			act.Done(false);
			return;
		}

		FParame.showLoading(act, "      Upload..         ");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean uploaded = act.Upload(file);
				file.delete();
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						act.Done(uploaded);
					}
				});
			}
		}).start();
	}

	/**
	 * Copies the picked content into the cache's "upload" folder under its own name, so FileUploader
	 * can send it as a file (and a picked file that is itself in the cache is not copied onto
	 * itself). Null when it cannot be read.
	 */
	private File CopyPicture(Uri uri) {
		String name = "picture.jpg";
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			Log.d(TAG, "CopyPicture name : " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		try {
			File file = new File(new File(getCacheDir(), "upload"), name);
			file.getParentFile().mkdirs();
			InputStream in = getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return file;
		} catch (Exception e) {
			Log.d(TAG, "CopyPicture : " + e.toString());
		}
		return null;
	}

	/**
	 * Posts the picture with the player's login fields, signed as every SDK request is. True when
	 * the server answered 200.
	 */
	private boolean Upload(File file) {
		String url = (ActivityMode == 2) ? FParame.ReUploadUrl : FParame.UploadUrl;

		HashMap<String, String> map = new HashMap<String, String>();
		if (FParame._LoginData != null) {
			map.put("uid", FParame._LoginData.get("user_id"));
			map.put("access_token", FParame._LoginData.get("access_token"));
		}
		map.putAll(CreateURL.CreateBasicParame());
		// CreateParame adds the app fields and the signed app_secret to the map itself.
		CreateURL.CreateParame(map);

		// Fields without a value are left out of the form.
		HashMap<String, String> params = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			if (entry.getValue() != null) {
				params.put(entry.getKey(), entry.getValue());
			}
		}

		final boolean[] uploaded = { false };
		// Upload returns without calling onFinish when the request gets no answer.
		FileUploader.upload(url, file, params, new FileUploader.FileUploadListener() {
			int lastPercent = -1;

			@Override
			public void onProgress(long uploadedSize, double progress) {
				int percent = (int) (progress * 100);
				if (percent / 10 != lastPercent / 10) {
					Log.d(TAG, "upload " + percent + "% (" + uploadedSize + " bytes)");
				}
				lastPercent = percent;
			}

			@Override
			public void onFinish(int status, String body, Map<String, List<String>> headers) {
				Log.d(TAG, "upload status " + status + " : " + body);
				uploaded[0] = (status == 200);
			}
		});
		return uploaded[0];
	}

	/**
	 * Ends the upload. A caller waiting for a result (request code 10098761) reloads its page from
	 * the result; otherwise the page comes back through the callback with its start page.
	 */
	private void Done(boolean uploaded) {
		FParame.CloseLoading();
		isRunning = false;
		if (getCallingActivity() != null) {
			setResult(uploaded ? RESULT_OK : RESULT_CANCELED);
		} else if (mCallBack != null) {
			mCallBack.WebViewReload(StartUrl);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (_activity == this) {
			_activity = null;
			isRunning = false;
		}
		super.onDestroy();
	}
}
