package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Wi-Fi with any (personal) encryption.
 */
public class WifiCfgAny extends WifiCfg {
}
