package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * OpenVPN (plug-in VPN).
 */
public class OpenVpn extends PluginVpn {
}
