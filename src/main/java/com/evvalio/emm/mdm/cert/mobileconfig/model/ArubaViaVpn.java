package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Aruba VIA VPN (plug-in VPN).
 */
public class ArubaViaVpn extends PluginVpn {
}
