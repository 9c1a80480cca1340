package com.milelix.listener;

import java.util.TreeMap;

/**
 * Login results for the game: Funmilyframework.onUserLogin, OnLoginError and sendServerList call
 * it.
 */
public interface MilelixLoginListener {

	/**
	 * uid is the game account, sid the server id, then the account time, the check key and the app
	 * id.
	 */
	void onUserLogin(String uid, int sid, String time, String key, String appid);

	void onError(String message);

	void onLoadingComplete();

	/**
	 * The server list keyed 0..n-1 in display order, whether this is the first login, and the
	 * first-login server id (0 when there is none).
	 */
	void SendServerList(TreeMap<Integer, String> serverList, Boolean firstLogin, int firstLoginServerId);

}
