package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Enterprise Wi-Fi with WPA/WPA2 encryption.
 */
public class WifiCfgWPA2Enterprise extends WifiCfgEnterprise {
}
