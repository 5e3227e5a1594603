/*
 * Holds the manual proxy details of a VPN payload, stored exactly as set.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Manual proxy of a VPN payload.
 */
public class VpnProxyManual {
	private String proxyAddress;
	/**
	 * A primitive int, so it reads 0 until set, and no range check applies.
	 */
	private int port;
	/**
	 * The capitalised field names carry through to getHTTPProxyUsername and getHTTPProxyPassword,
	 * which are the names callers use.
	 */
	private String HTTPProxyUsername;
	private String HTTPProxyPassword;

	public String getProxyAddress() {
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress) {
		this.proxyAddress = proxyAddress;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getHTTPProxyUsername() {
		return HTTPProxyUsername;
	}

	public void setHTTPProxyUsername(String HTTPProxyUsername) {
		this.HTTPProxyUsername = HTTPProxyUsername;
	}

	public String getHTTPProxyPassword() {
		return HTTPProxyPassword;
	}

	public void setHTTPProxyPassword(String HTTPProxyPassword) {
		this.HTTPProxyPassword = HTTPProxyPassword;
	}
}
