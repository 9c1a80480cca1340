package com.milelix.listener;

/**
 * Outcome of a Facebook share.
 */
public interface FacebookShareListener {

	void onSuccess(String postId);

	void onCancel();

	void onError(String message);

}
