// Stand-in for Google Play services auth's com.google.android.gms.auth.GoogleAuthException: a
// sign-in failure that cannot be fixed by the user.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
