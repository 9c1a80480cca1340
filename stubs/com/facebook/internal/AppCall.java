// Stand-in for the Facebook SDK's AppCall: one dialog call, named by its request code.
package com.facebook.internal;

public class AppCall {

	private final int requestCode;

	public AppCall(int requestCode) {
		this.requestCode = requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}
}
