/*
 * Abstract base holding the fields shared by the VPN payload kinds, which subclasses such as
 * PluginVpn extend with their own settings; it only stores values and checks none of them.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Settings shared by every VPN payload kind.
 */
public abstract class VPNCfg {
	private String userDefinedName;
	private String commRemoteAddress;
	private String authName;
	private String authPassword;
	/**
	 * An int, so it reads 0 until set; nothing here ties its value to which of vpnProxyAuto and
	 * vpnProxyManual is filled.
	 */
	private int proxyType;
	/**
	 * Both proxy objects may be set at once or both left null; the getters return whichever
	 * objects were stored, by reference.
	 */
	private VpnProxyAuto vpnProxyAuto;
	private VpnProxyManual vpnProxyManual;

	public String getUserDefinedName() {
		return userDefinedName;
	}

	public void setUserDefinedName(String userDefinedName) {
		this.userDefinedName = userDefinedName;
	}

	public String getCommRemoteAddress() {
		return commRemoteAddress;
	}

	public void setCommRemoteAddress(String commRemoteAddress) {
		this.commRemoteAddress = commRemoteAddress;
	}

	public String getAuthName() {
		return authName;
	}

	public void setAuthName(String authName) {
		this.authName = authName;
	}

	public String getAuthPassword() {
		return authPassword;
	}

	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}

	public int getProxyType() {
		return proxyType;
	}

	public void setProxyType(int proxyType) {
		this.proxyType = proxyType;
	}

	public VpnProxyAuto getVpnProxyAuto() {
		return vpnProxyAuto;
	}

	public void setVpnProxyAuto(VpnProxyAuto vpnProxyAuto) {
		this.vpnProxyAuto = vpnProxyAuto;
	}

	public VpnProxyManual getVpnProxyManual() {
		return vpnProxyManual;
	}

	public void setVpnProxyManual(VpnProxyManual vpnProxyManual) {
		this.vpnProxyManual = vpnProxyManual;
	}
}
