package com.milelix.listener;

/**
 * Receives one page of invitable friends as JSON text (failures come as {"error":{...}}).
 */
public interface FacebookGetInvitableFriendListener {

	void onCompleted(String jsonvalue);

	void onCancel();

	void onError(String message);

}
