package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Enterprise Wi-Fi with any encryption.
 */
public class WifiCfgAnyEnterprise extends WifiCfgEnterprise {
}
