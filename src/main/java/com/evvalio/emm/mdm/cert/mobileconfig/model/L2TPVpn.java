/*
 * L2TP settings beyond VPNCfg's server and account: token flag, shared secret and OverridePrimary.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * L2TP VPN.
 */
public class L2TPVpn extends VPNCfg {
	/**
	 * Written as PPP TokenCard; null leaves the key out.
	 */
	private Boolean RSA;
	/**
	 * Stored as UTF-8 bytes in the IPSec dictionary.
	 */
	private String sharedSecret;
	/**
	 * Written as IPv4 OverridePrimary, and read back as 0 when absent.
	 */
	private int overridePrimary;

	public Boolean getRSA() {
		return RSA;
	}

	public void setRSA(Boolean RSA) {
		this.RSA = RSA;
	}

	public String getSharedSecret() {
		return sharedSecret;
	}

	public void setSharedSecret(String sharedSecret) {
		this.sharedSecret = sharedSecret;
	}

	public int getOverridePrimary() {
		return overridePrimary;
	}

	public void setOverridePrimary(int overridePrimary) {
		this.overridePrimary = overridePrimary;
	}
}
