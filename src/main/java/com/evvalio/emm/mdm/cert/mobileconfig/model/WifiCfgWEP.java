package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Wi-Fi with WEP encryption.
 */
public class WifiCfgWEP extends WifiCfg {
}
