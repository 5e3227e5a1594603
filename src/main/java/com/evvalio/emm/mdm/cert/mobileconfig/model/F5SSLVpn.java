package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * F5 SSL VPN (plug-in VPN).
 */
public class F5SSLVpn extends PluginVpn {
}
