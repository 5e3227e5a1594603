package com.evvalio.emm.mdm.cert.mobileconfig;

import com.evvalio.emm.constant.AppleMDMConstant;
import com.evvalio.emm.mdm.cert.p12.P12Reader;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import xmlwise.XmlParseException;

/**
 * Builds the enrolment profile (MDM.mobileconfig) from the template: the push identity (p12),
 * the server's CA certificates and the MDM payload.
 */
public class ConfigModifiUtils {
	/**
	 * Payload type of the MDM payload that configMDM looks for in the template and creates when
	 * the template has none.
	 */
	static final String TYPE_MDM = "com.apple.mdm";
	/** CA of the portal's HTTPS certificate, added by configPortalCA when the file exists. */
	static final String PORTAL_CA_PATH = AppleMDMConstant.CONFIG_APPLE_MDM_FOLDER + "portal_ca.cer";

	private final MobileConfigGenerator generator = new MobileConfigGenerator();
	private String identityUUID;
	private String topic;

	/** Reads the template and sets the profile's identifier, name and description. */
	public void loadConfig(String templatePath, String identifier, String displayName, String description) throws XmlParseException, IOException {
		// A missing or empty template file starts an empty profile instead of failing.
		generator.loadConfig(templatePath);
		Map<String, Object> config = generator.getConfig();
		config.put("PayloadType", "Configuration");
		config.put("PayloadUUID", MobileConfigGenerator.newUUID());
		config.put("PayloadIdentifier", identifier);
		config.put("PayloadDisplayName", displayName);
		config.put("PayloadDescription", description);
	}

	/** Adds the push identity; its UUID and the certificate's UID (the topic) go into configMDM. */
	public void configP12(String p12Path, String password, String displayName, String fileName) throws Exception {
		// Kept so that configMDM can point IdentityCertificateUUID at this identity, so configP12
		// has to run before configMDM.
		identityUUID = MobileConfigGenerator.newUUID();
		generator.configP12(p12Path, password, displayName, identityUUID);
		List<Map<String, Object>> p12 = generator.payloads(MobileConfigGenerator.TYPE_PKCS12);
		// payload() appends to the payload list, so the last pkcs12 payload is the one just added.
		p12.get(p12.size() - 1).put("PayloadCertificateFileName", fileName);
		JSONObject info = P12Reader.getP12Info(p12Path, password);
		// A null info leaves the topic null, and configMDM then keeps any Topic already in the
		// template.
		topic = info == null ? null : info.getString("topic");
	}

	public void configPortalCA() throws ConfigException {
		configRootCAByPath(PORTAL_CA_PATH);
	}

	/** Adds the certificate at cerPath; nothing when there is no such file. */
	public void configRootCAByPath(String cerPath) throws ConfigException {
		File file = new File(cerPath);
		if (file.isFile()) {
			// The file name doubles as the display name; a null UUID makes the generator create a
			// new one.
			generator.configCA(cerPath, file.getName(), null);
		}
	}

	/**
	 * Sets the MDM payload (the template's, or a new one): identifier, push topic, identity, and
	 * the server and check-in URLs of this server.
	 */
	public void configMDM(String identifier) {
		List<Map<String, Object>> list = generator.payloads(TYPE_MDM);
		// Only the first MDM payload is updated; any later ones stay as they are.
		Map<String, Object> mdm = list.isEmpty() ? generator.payload(TYPE_MDM, "MDM", null) : list.get(0);
		String url = SDK.getConfAPI().getMobileUrl() + "/r/w?cmd=";
		mdm.put("PayloadIdentifier", identifier);
		// A new UUID on every call, even when the payload comes from the template.
		mdm.put("PayloadUUID", MobileConfigGenerator.newUUID());
		mdm.put("ServerURL", url + "MOBILE_BYOD_MDM_IOS_SERVER");
		mdm.put("CheckInURL", url + "MOBILE_BYOD_MDM_IOS_CHECKIN");
		if (topic != null) {
			mdm.put("Topic", topic);
		}
		if (identityUUID != null) {
			mdm.put("IdentityCertificateUUID", identityUUID);
		}
		// putIfAbsent keeps values set in the template and only fills in these defaults when they
		// are missing.
		mdm.putIfAbsent("AccessRights", 8191);
		mdm.putIfAbsent("CheckOutWhenRemoved", true);
		mdm.putIfAbsent("SignMessage", false);
	}

	public void saveConfig(String outPath) throws IOException {
		generator.store(outPath);
	}
}
