package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Values the policy editor sends for proxy kinds and VPN authentication methods.
 */
public interface Constant {
	/** VPN proxy type: manual (0 is none). */
	int PROXY_MANUAL = 1;
	/** VPN proxy type: automatic (PAC URL). */
	int PROXY_AUTO = 2;

	/**
	 * Also the profile's own AuthenticationMethod value for certificate authentication.
	 */
	String ENCRYPTION_CERTIFICATE = "Certificate";
	String ENCRYPTION_PASSWORD = "Password";

	/** Wi-Fi ProxyType values, as in the profile. */
	String WIFI_PROXY_MANUAL = "Manual";
	String WIFI_PROXY_AUTO = "Auto";
}
