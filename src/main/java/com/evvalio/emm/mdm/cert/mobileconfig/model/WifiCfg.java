/*
 * Holds the base Wi-Fi payload fields. WifiCfgAny, WifiCfgWEP and WifiCfgWPA2 extend it without
 * adding fields, and WifiCfgEnterprise extends it with EAP settings.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Wi-Fi payload without enterprise authentication; this class itself is an open network.
 */
public class WifiCfg {
	private String SSID_STR;
	/**
	 * Unlike the classes with is-getters, autoJoin and HIDDEN_NETWORK come back as the stored
	 * Boolean, so an unset value reads as null, not false.
	 */
	private Boolean autoJoin;
	private Boolean HIDDEN_NETWORK;
	private String password;
	/**
	 * A String here, whereas VPNCfg keeps its proxyType as an int; nothing checks it against which
	 * of proxyAuto and proxyManual is set.
	 */
	private String proxyType;
	private ProxyAuto proxyAuto;
	private ProxyManual proxyManual;

	public String getSSID_STR() {
		return SSID_STR;
	}

	public void setSSID_STR(String SSID_STR) {
		this.SSID_STR = SSID_STR;
	}

	public Boolean getAutoJoin() {
		return autoJoin;
	}

	public void setAutoJoin(Boolean autoJoin) {
		this.autoJoin = autoJoin;
	}

	public Boolean getHIDDEN_NETWORK() {
		return HIDDEN_NETWORK;
	}

	public void setHIDDEN_NETWORK(Boolean HIDDEN_NETWORK) {
		this.HIDDEN_NETWORK = HIDDEN_NETWORK;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProxyType() {
		return proxyType;
	}

	public void setProxyType(String proxyType) {
		this.proxyType = proxyType;
	}

	public ProxyAuto getProxyAuto() {
		return proxyAuto;
	}

	public void setProxyAuto(ProxyAuto proxyAuto) {
		this.proxyAuto = proxyAuto;
	}

	public ProxyManual getProxyManual() {
		return proxyManual;
	}

	public void setProxyManual(ProxyManual proxyManual) {
		this.proxyManual = proxyManual;
	}
}
