// Stand-in for Google Play services auth's com.google.android.gms.auth.GoogleAuthUtil: a local
// sign-in service. A token names its account: "ya29." + base64url(account name) + "." + a random
// part, so the backend stand-in's userinfo answer can tell whose it is. A token is cached per
// account and scope until it is cleared or invalidated; the account id is made from the name.
package com.google.android.gms.auth;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {

	private static final Map<String, String> tokens = new HashMap<String, String>();

	private GoogleAuthUtil() {
	}

	public static synchronized String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException {
		checkAccount(accountName);
		String key = accountName + " " + scope;
		String token = tokens.get(key);
		if (token == null) {
			token = "ya29." + Base64.encodeToString(accountName.getBytes("UTF-8"),
					Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
					+ "." + UUID.randomUUID().toString().replace("-", "");
			tokens.put(key, token);
		}
		return token;
	}

	public static void clearToken(Context context, String token)
			throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
		forget(token);
	}

	public static void invalidateToken(Context context, String token) {
		forget(token);
	}

	/** A numeric id made from the account name: the decimal of its MD5, 21 digits at most. */
	public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException {
		checkAccount(accountName);
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(accountName.getBytes("UTF-8"));
			String id = new BigInteger(1, md5).toString();
			return id.length() > 21 ? id.substring(0, 21) : id;
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new GoogleAuthException(e.toString());
		}
	}

	private static void checkAccount(String accountName) throws GoogleAuthException {
		if (accountName == null || accountName.length() == 0) {
			throw new GoogleAuthException("BadUsername");
		}
	}

	private static synchronized void forget(String token) {
		for (Iterator<String> it = tokens.values().iterator(); it.hasNext();) {
			if (it.next().equals(token)) {
				it.remove();
			}
		}
	}
}
