package com.milelix.listener;

/**
 * Purchase result for the game: 1 when the purchase completed, 0 otherwise.
 */
public interface MilelixRechargeListener {

	void onRecharge(int code);

}
