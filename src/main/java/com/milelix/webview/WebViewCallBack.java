package com.milelix.webview;

/**
 * Lets the login flow and the upload drive the web view of the activity that registered it:
 * load another address, or close the view.
 */
public interface WebViewCallBack {

	void WebViewReload(String url);

	void WebViewFinish(String url);

}
