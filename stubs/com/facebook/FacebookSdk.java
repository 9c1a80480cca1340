// Stand-in for the Facebook SDK's FacebookSdk: initialisation state, the debug flag, versions,
// and graphBaseUrl, where GraphRequest sends its requests (the backend stand-in; set it before use).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	public static String graphBaseUrl = "http://127.0.0.1:18089/graph";
	public static String graphApiVersion = "v3.2";
	public static final String SDK_VERSION = "stand-in";

	private static Context applicationContext;
	private static boolean debugEnabled = false;

	public static synchronized void sdkInitialize(Context context) {
		applicationContext = context.getApplicationContext();
	}

	public static synchronized boolean isInitialized() {
		return applicationContext != null;
	}

	public static void setIsDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	public static String getGraphApiVersion() {
		return graphApiVersion;
	}
}
