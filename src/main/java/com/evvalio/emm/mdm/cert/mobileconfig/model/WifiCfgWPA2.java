package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Wi-Fi with WPA/WPA2 encryption.
 */
public class WifiCfgWPA2 extends WifiCfg {
}
