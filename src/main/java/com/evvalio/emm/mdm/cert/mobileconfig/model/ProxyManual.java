/*
 * Holds the manual proxy details of a Wi-Fi payload, a server, a port and optional credentials,
 * stored exactly as set.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Manual proxy of a Wi-Fi payload.
 */
public class ProxyManual {
	private String proxyServer;
	/**
	 * A primitive int, so an unset port reads as 0 rather than null, and no check keeps it within
	 * a port range.
	 */
	private int proxyServerPort;
	private String proxyUsername;
	private String proxyPassword;

	public String getProxyServer() {
		return proxyServer;
	}

	public void setProxyServer(String proxyServer) {
		this.proxyServer = proxyServer;
	}

	public int getProxyServerPort() {
		return proxyServerPort;
	}

	public void setProxyServerPort(int proxyServerPort) {
		this.proxyServerPort = proxyServerPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}
}
