package com.milelix.listener;

/**
 * System events for the game, called from Funmilyframework.onLogOut.
 */
public interface MilelixSystemListener {

	void onLogOut();

}
