/*
 * Constant paths and keys for Apple MDM configuration. The certificate, key and profile-template
 * paths all sit under an apple-mdm folder beneath the configuration root. The remaining strings
 * are group names and file names.
 */
package com.evvalio.emm.constant;

import com.evvalio.bpms.server.conf.ConfigConst;

public interface AppleMDMConstant {
	/**
	 * The folder value ends in a slash, so the file constants below only append bare file names to
	 * it.
	 */
	String CONFIG_APPLE_MDM_FOLDER = ConfigConst.DIR_CONFIG_ROOT + "apple-mdm/";
	String VENDOR_P12_PATH = CONFIG_APPLE_MDM_FOLDER + "vendor.p12";
	String MDM_PEM_PATH = CONFIG_APPLE_MDM_FOLDER + "mdm.pem";
	String INTERMEDIATE_PEM_PATH = CONFIG_APPLE_MDM_FOLDER + "intermediate.pem";
	String ROOT_PEM_PATH = CONFIG_APPLE_MDM_FOLDER + "root.pem";
	String MOBILE_CONFIG_TPL_PATH = CONFIG_APPLE_MDM_FOLDER + "template.mobileconfig";
	
	String DC_GROUP_VALUE = "mobile";
	String DC_GROUP_APPICON = "appicon";
	
	String DC_FILE_VALUE = "cert";
	
	String DC_FILE_VALUE_POLICY = "policy";
	String FILE_NAME_P12 = "MDMApns.p12";
	String FILE_NAME_MOBILE_CONFIG = "MDM.mobileconfig";
	String FILE_NAME_PEM = "MDMApns.pem";
	
	String DC_GROUP_POLICY_CERT = "policycert";
}
