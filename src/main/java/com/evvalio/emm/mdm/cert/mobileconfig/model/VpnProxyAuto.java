/*
 * Holds the one string of a VPN payload's automatic proxy, null until set and returned as stored.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Automatic proxy of a VPN payload.
 */
public class VpnProxyAuto {
	private String proxyAutoConfigURLString;

	public String getProxyAutoConfigURLString() {
		return proxyAutoConfigURLString;
	}

	public void setProxyAutoConfigURLString(String proxyAutoConfigURLString) {
		this.proxyAutoConfigURLString = proxyAutoConfigURLString;
	}
}
