package com.milelix.listener;

import java.util.ArrayList;

/**
 * Outcome of a Facebook game request: the request id and the recipient ids on success.
 */
public interface FacebookGameRequestListener {

	void onSuccess(String requestId, ArrayList<String> recipients);

	void onCancel();

	void onError(String message);

}
