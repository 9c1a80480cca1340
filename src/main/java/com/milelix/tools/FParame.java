package com.milelix.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.AccessToken;
import com.milelix.activity.UploadLayout;
import com.milelix.webview.WebViewCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The SDK's shared state and helpers: the settings of the mobile config, the app and login data,
 * and small device, text and view helpers used across the packages.
 */
public class FParame {

	private static String TAG = "FParame";

	/**
	 * The platform backend's address, with a trailing slash. The system property
	 * "milelix.rootUrl" replaces the loopback default.
	 */
	private static String _RootHost = System.getProperty("milelix.rootUrl", "http://127.0.0.1:18089/");

	/**
	 * Where the mobile config is fetched ("?time=..." is appended). FBLikeButton swaps its
	 * "config.ini" for "<app_id>.html".
	 */
	public static String rootUrl = _RootHost + "config.ini";

	/**
	 * The platform's web address, the same host as its pages; cookies are read and set for it.
	 */
	public static String CookIeDomain = _RootHost;

	// Filled from the mobile config by StartActivity.MobileConfigListener; null until then.
	public static String AppinfoURL;
	public static String APIURL;
	public static String BasicUrl;
	public static String loginUrlString;
	public static String sdkCall;
	public static String serviecURL;
	public static String NoteURL;
	public static String RunsPayURL;
	public static String BindUrl;
	public static String UploadPic;
	public static String REUploadPic;
	public static String UploadUrl;
	public static String ReUploadUrl;
	public static String licenseUrl;
	public static String privateUrl;
	public static String FacebookLoginURLCat;
	public static String GoogleLoginURLCat;
	public static String FacebookFriendListURL;
	public static String FBAutoSend;
	public static String FBpermissions;

	public static String ErrorString = "";

	/**
	 * Login data, null until a login succeeds. App data, null until GetAppInfo.
	 */
	public static HashMap<String, String> _LoginData;
	public static HashMap<String, String> _appData;
	public static HashMap<String, String> _ADidlabel;

	public static TreeMap<Integer, String> _FServerList;
	public static String[] Lastlogin;
	public static Boolean FirstLogin = false;
	public static String FirstLoginServerId;
	public static boolean SingleServerMode;
	public static boolean IskochavaGuId;
	public static boolean IsSDPermission;
	public static boolean IsGoogleAccountPermission;
	public static String _sdkqrcodeLoginUrl;
	public static String _SDKInitObj;
	public static AccessToken accessToken;

	/**
	 * Set by isUploadURL: 1 for an UploadPic address (posts to UploadUrl), 2 for a REUploadPic
	 * address (posts to ReUploadUrl).
	 */
	public static int ActivityMode;

	/**
	 * defCooperKey is the signing secret shared with the backend: 32 characters, so RunupUserKey
	 * signs with getRunupKey.
	 */
	public static String defCooperId = "1";
	public static String defCooperKey = "3f9a1c7e5b2d48e6a0c4f7b19d82e35a";
	public static String defGoogleTracker = "UA-00000000-0";

	/**
	 * Timeouts in ms for the HttpURLConnection requests.
	 */
	public static int setConnectTimeout = 15000;
	public static int setReadTimeout = 30000;

	private static String PREFERENCES_NAME = "milelix";
	private static Activity _Activity;
	private static ProgressDialog _LoadingDialog;

	/**
	 * Every key of a JSON object with its value as text; nested objects and arrays stay as their
	 * JSON text and a JSON null becomes "null". Text that does not parse gives an empty map.
	 */
	@SuppressWarnings("rawtypes")
	public static HashMap GetJSONObject(String json) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, obj.get(key).toString());
			}
		} catch (Exception e) {
			Log.d(TAG, "GetJSONObject : " + e.toString());
		}
		return map;
	}

	/**
	 * The JSON part of an sdkCall address: from the first "{" (or its encoding "%7B") after sdkCall
	 * to the end. For example, sdkCall + "login%7B%22a%22%3A1%7D" gives "%7B%22a%22%3A1%7D". An
	 * address without one gives "".
	 */
	public static String GetJsonString(String url) {
		int from = 0;
		if (sdkCall != null && url.indexOf(sdkCall) >= 0) {
			from = url.indexOf(sdkCall) + sdkCall.length();
		}

		int index = -1;
		String[] marks = { "{", "%7B", "%7b" };
		for (int i = 0; i < marks.length; i++) {
			int at = url.indexOf(marks[i], from);
			if (at >= 0 && (index < 0 || at < index)) {
				index = at;
			}
		}

		if (index < 0) {
			return "";
		}
		return url.substring(index);
	}

	/**
	 * Removes spaces, tabs and line breaks. Null gives "".
	 */
	public static String ReplaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	/**
	 * UTF-8 form encoding. A value that cannot be encoded, such as null, is returned as it is.
	 */
	public static String UREncode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			Log.d(TAG, "UREncode : " + e.toString());
		}
		return str;
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes.
	 */
	public static String getMD5Str(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				sb.append(String.format("%02x", digest[i] & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.d(TAG, "getMD5Str : " + e.toString());
		}
		return null;
	}

	/**
	 * Local time in seconds since the epoch.
	 */
	public static String getThisUnixTime() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * Server time in seconds: the app info's stime plus the seconds passed since client_time, when
	 * it arrived. Local time until app info is stored.
	 */
	public static String getUnixTime() {
		if (_appData != null && _appData.get("stime") != null && _appData.get("client_time") != null) {
			try {
				long stime = Long.parseLong(_appData.get("stime").trim());
				long clientTime = Long.parseLong(_appData.get("client_time").trim());
				long now = Long.parseLong(getThisUnixTime());
				return String.valueOf(stime + (now - clientTime));
			} catch (NumberFormatException e) {
				Log.d(TAG, "getUnixTime : " + e.toString());
			}
		}
		return getThisUnixTime();
	}

	/**
	 * Null when the key was never saved.
	 */
	public static String ReadPreferences(Context context, String key) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}

	/**
	 * A null value removes the key.
	 */
	public static void SavePreferences(Context context, String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	public static boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Keeps the SDK's current activity; showLoading updates it and CloseLoading runs on its UI
	 * thread.
	 */
	public static Activity GetActivity(Activity act) {
		_Activity = act;
		return _Activity;
	}

	/**
	 * The platform login page address. The Create...LoginURL builders append "?" and the method,
	 * mode and signed fields.
	 */
	public static String getLoginURL() {
		return loginUrlString;
	}

	/**
	 * Leading and trailing blanks are dropped; null becomes "".
	 */
	public static String GetCharacterName(String name) {
		if (name == null) {
			return "";
		}
		return name.trim();
	}

	/**
	 * A random UUID kept in a file on external storage, so it is made once per device and survives
	 * reinstalling the game.
	 */
	public static String getDeviceUuid(Context context) {
		File dir = new File(Environment.getExternalStorageDirectory(), "milelix");
		File file = new File(dir, ".device_uuid");
		String uuid = null;

		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				byte[] buffer = new byte[(int) file.length()];
				fis.read(buffer);
				fis.close();
				uuid = ReplaceBlank(new String(buffer, "UTF-8"));
			} catch (IOException e) {
				Log.d(TAG, "getDeviceUuid read : " + e.toString());
			}
		}

		if (uuid == null || uuid.length() < 1) {
			uuid = UUID.randomUUID().toString();
			try {
				dir.mkdirs();
				FileOutputStream output = new FileOutputStream(file);
				output.write(uuid.getBytes("UTF-8"));
				output.close();
			} catch (IOException e) {
				Log.d(TAG, "getDeviceUuid write : " + e.toString());
			}
		}

		return uuid;
	}

	/**
	 * The device's advertising id (Settings.Secure ANDROID_ID); null when the device has none.
	 */
	public static String AdvertisingId(Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			Log.d(TAG, "AdvertisingId : " + e.toString());
		}
		return null;
	}

	public static String getBuildVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceMode() {
		return Build.MODEL;
	}

	/**
	 * The Wi-Fi MAC address; null when it cannot be read.
	 */
	public static String getMacAddress(Context context) {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			Log.d(TAG, "getMacAddress : " + e.toString());
		}
		return null;
	}

	/**
	 * The Facebook key hash (Base64 of the SHA-1 of the signing certificate), logged for the
	 * developer; null when the package has no signature.
	 */
	public static String GetAndroidHashKey(Context context) {
		String hashKey = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				hashKey = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				Log.d(TAG, "KeyHash : " + hashKey);
			}
		} catch (Exception e) {
			Log.d(TAG, "GetAndroidHashKey : " + e.toString());
		}
		return hashKey;
	}

	/**
	 * The SHA-1 fingerprint of the signing certificate, as keytool prints it ("AB:CD:..."), logged
	 * for the developer; null when the package has no signature.
	 */
	public static String getSha1Sign(Context context) {
		String sha1 = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				byte[] digest = md.digest(signature.toByteArray());
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < digest.length; i++) {
					if (i > 0) {
						sb.append(":");
					}
					sb.append(String.format("%02X", digest[i] & 0xFF));
				}
				sha1 = sb.toString();
				Log.d(TAG, "SHA1 : " + sha1);
			}
		} catch (Exception e) {
			Log.d(TAG, "getSha1Sign : " + e.toString());
		}
		return sha1;
	}

	/**
	 * The SDK's folder in the app's data dir, made on first use.
	 */
	public static File GetDir(Context context) {
		return context.getDir("milelix", Context.MODE_PRIVATE);
	}

	/**
	 * Screen size in pixels, under "width" and "height".
	 */
	public static HashMap<String, Integer> getScreen(Activity act) {
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		HashMap<String, Integer> screen = new HashMap<String, Integer>();
		screen.put("width", dm.widthPixels);
		screen.put("height", dm.heightPixels);
		return screen;
	}

	/**
	 * A resource id by type and name in the context's package, 0 when there is none.
	 */
	public static int Rr(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return Rr(context, "id", name);
	}

	/**
	 * Shows a modal loading dialog with the message, replacing one already shown.
	 */
	public static void showLoading(final Activity act, final String message) {
		GetActivity(act);
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (_LoadingDialog != null && _LoadingDialog.isShowing()) {
						_LoadingDialog.dismiss();
					}
				} catch (Exception e) {
					Log.d(TAG, "showLoading : " + e.toString());
				}
				_LoadingDialog = new ProgressDialog(act);
				_LoadingDialog.setMessage(message);
				_LoadingDialog.setCancelable(false);
				_LoadingDialog.show();
			}
		});
	}

	/**
	 * Closes the loading dialog, if one is shown. Can be called from any thread.
	 */
	public static void CloseLoading() {
		if (_Activity == null) {
			return;
		}
		_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_LoadingDialog != null) {
					try {
						if (_LoadingDialog.isShowing()) {
							_LoadingDialog.dismiss();
						}
					} catch (Exception e) {
						Log.d(TAG, "CloseLoading : " + e.toString());
					}
					_LoadingDialog = null;
				}
			}
		});
	}

	/**
	 * True when the permission is granted.
	 */
	public static boolean runCheckSDIng(String permission, Activity act) {
		return ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when the device holds a Google account.
	 */
	public static boolean isGoogleAccount(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			return accounts.length > 0;
		} catch (Exception e) {
			Log.d(TAG, "isGoogleAccount : " + e.toString());
		}
		return false;
	}

	/**
	 * True for the UploadPic or REUploadPic address itself, with or without a query, and sets
	 * ActivityMode to match. Other addresses leave ActivityMode as it was.
	 */
	public static boolean isUploadURL(String url) {
		if (url.equals(REUploadPic) || url.startsWith(REUploadPic + "?")) {
			ActivityMode = 2;
			return true;
		}
		if (url.equals(UploadPic) || url.startsWith(UploadPic + "?")) {
			ActivityMode = 1;
			return true;
		}
		return false;
	}

	/**
	 * Starts UploadLayout, which picks a picture and posts it to UploadUrl (mode 1) or ReUploadUrl
	 * (mode 2). Its result comes back to the calling activity under request code 10098761, which
	 * LoginActivity and WebActivity answer by giving the page back.
	 */
	public static void UploadFile(Activity act, String StartUrl, int mode, WebViewCallBack callBack) {
		UploadLayout.StartUrl = StartUrl;
		UploadLayout.ActivityMode = mode;
		UploadLayout.mCallBack = callBack;
		Intent intent = new Intent(act, UploadLayout.class);
		act.startActivityForResult(intent, 10098761);
	}

	/**
	 * True when the address is on the platform's host (CookIeDomain) or one of its subdomains.
	 */
	public static boolean GetMilelixDomain(String url) {
		String host = Uri.parse(url).getHost();
		String domain = Uri.parse(CookIeDomain).getHost();
		if (host == null || domain == null) {
			return false;
		}
		return host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase());
	}

	/**
	 * Back may return from a platform page, but not from the start page (BasicUrl) or an sdkCall
	 * address, where it would go back into the login form.
	 */
	public static boolean isCanBackURL(String url) {
		if (BasicUrl != null && url.indexOf(BasicUrl) == 0) {
			return false;
		}
		if (sdkCall != null && url.indexOf(sdkCall) == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the status as it is; anything but 200 is logged.
	 */
	public static int CheckHttpStatus(int status) {
		if (status != 200) {
			Log.d(TAG, "Http Status : " + status);
			System.out.println("Http Status : " + status);
		}
		return status;
	}
}
