/*
 * PPTP settings beyond VPNCfg's server and account, which MobileConfigGenerator maps onto PPP
 * keys.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * PPTP VPN; securityLevel 0 none, 1 automatic, 2 maximum (128-bit).
 */
public class PPTPVpn extends VPNCfg {
	/**
	 * Written as PPP TokenCard; null leaves the key out.
	 */
	private Boolean RSA;
	/**
	 * Turned into three CCP flags; a value outside 0 to 2 reads back as 0 or 2.
	 */
	private int securityLevel;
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

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	public int getOverridePrimary() {
		return overridePrimary;
	}

	public void setOverridePrimary(int overridePrimary) {
		this.overridePrimary = overridePrimary;
	}
}
