package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Enterprise Wi-Fi with WEP encryption.
 */
public class WifiCfgWEPEnterprise extends WifiCfgEnterprise {
}
