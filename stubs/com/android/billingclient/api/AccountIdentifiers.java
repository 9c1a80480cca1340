// Stand-in for Play Billing's com.android.billingclient.api.AccountIdentifiers: the obfuscated
// account and profile ids a purchase was made with ("" when the purchase carries none, e.g. a
// promotion redeemed in the store).
package com.android.billingclient.api;

public class AccountIdentifiers {

	private final String obfuscatedAccountId;
	private final String obfuscatedProfileId;

	AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
		this.obfuscatedAccountId = obfuscatedAccountId;
		this.obfuscatedProfileId = obfuscatedProfileId;
	}

	public String getObfuscatedAccountId() {
		return obfuscatedAccountId;
	}

	public String getObfuscatedProfileId() {
		return obfuscatedProfileId;
	}
}
