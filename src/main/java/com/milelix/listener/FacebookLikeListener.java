package com.milelix.listener;

/**
 * Outcome of the Facebook like view opened by Funmilyframework.ShowLikeView.
 */
public interface FacebookLikeListener {

	void onSuccess(String message);

	void onCancel();

}
