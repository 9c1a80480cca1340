package com.milelix.httpconn;

/**
 * Receives the answer of an HttpConnect request: the response text, and an error code that is
 * above 0 when the request failed.
 */
public interface HttpListener {

	void onRequest(String response, int errorCode);

}
