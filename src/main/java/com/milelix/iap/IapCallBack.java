package com.milelix.iap;

/**
 * Called by Billingclass once a billing flow has ended, with the message shown to the player.
 */
public interface IapCallBack {

	void IapFinish(String message);

}
