package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Automatic proxy of a Wi-Fi payload.
 */
public class ProxyAuto {
	/**
	 * URL of the PAC file. It is null until set and is not parsed or checked here.
	 */
	private String proxyPACURL;

	public String getProxyPACURL() {
		return proxyPACURL;
	}

	public void setProxyPACURL(String proxyPACURL) {
		this.proxyPACURL = proxyPACURL;
	}
}
