/*
 * Keeps one configuration profile in memory as a plist dictionary and edits it. loadConfig or init
 * must run first to set config. The config methods then append payload dictionaries to its
 * PayloadContent list, and the get methods read them back into model beans. Every writer goes
 * through payload(), which stamps type, version, UUID and identifier and appends the map. Every
 * reader goes through payloads(), which filters that list by PayloadType in profile order. Most
 * fields are mapped to keys by hand, restrictions and passcode through reflection, and store or
 * saveConfig turns the map back into XML.
 */
package com.evvalio.emm.mdm.cert.mobileconfig;

import com.evvalio.emm.mdm.cert.mobileconfig.model.ArubaViaVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.CiscoVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.CommonCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.Constant;
import com.evvalio.emm.mdm.cert.mobileconfig.model.F5SSLVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.L2TPVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.OpenVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.PPTPVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.PasswordCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.Payload;
import com.evvalio.emm.mdm.cert.mobileconfig.model.PluginVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.ProxyAuto;
import com.evvalio.emm.mdm.cert.mobileconfig.model.ProxyManual;
import com.evvalio.emm.mdm.cert.mobileconfig.model.RestrictionCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.VPNCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.VpnProxyAuto;
import com.evvalio.emm.mdm.cert.mobileconfig.model.VpnProxyManual;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgAny;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgAnyEnterprise;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgEnterprise;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgWEP;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgWEPEnterprise;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgWPA2;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgWPA2Enterprise;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Reads and writes a configuration profile (.mobileconfig, an XML plist): the top-level keys and
 * the restrictions, passcode, Wi-Fi, certificate and VPN payloads.
 */
public class MobileConfigGenerator {
	/**
	 * Payload types that the writers stamp and the readers filter on; payloads() matches
	 * PayloadType against them by exact string equality.
	 */
	static final String TYPE_RESTRICTION = "com.apple.applicationaccess";
	static final String TYPE_PASSCODE = "com.apple.mobiledevice.passwordpolicy";
	static final String TYPE_WIFI = "com.apple.wifi.managed";
	static final String TYPE_VPN = "com.apple.vpn.managed";
	static final String TYPE_ROOT = "com.apple.security.root";
	static final String TYPE_PKCS1 = "com.apple.security.pkcs1";
	static final String TYPE_PKCS12 = "com.apple.security.pkcs12";
	/**
	 * VPN plug-in subtypes: pluginVpn writes one as VPNSubType, and getConfigVpnList maps it back
	 * to F5SSLVpn, ArubaViaVpn or OpenVpn and skips a payload with any other subtype.
	 */
	static final String SUBTYPE_F5 = "com.f5.F5-Edge-Client.vpnplugin";
	static final String SUBTYPE_ARUBA = "com.arubanetworks.aruba-via.vpnplugin";
	static final String SUBTYPE_OPENVPN = "net.openvpn.OpenVPN-Connect.vpnplugin";

	/**
	 * Where loadConfig read from; saveConfig writes back here, so saveConfig needs loadConfig to
	 * have run first.
	 */
	private String path;
	/**
	 * The whole profile as a plist dictionary, null until loadConfig or init runs, and every other
	 * method needs it set; PayloadContent holds the payload dictionaries.
	 */
	private Map<String, Object> config;

	/** Reads the profile at path; a missing or empty file gives a new empty profile. */
	public void loadConfig(String path) throws XmlParseException, IOException {
		this.path = path;
		File file = new File(path);
		// A zero-length file is handled like a missing one, since there is no plist in it to
		// parse.
		if (file.isFile() && file.length() > 0) {
			// Keeps every key of the file; payload() always appends, so a config call on a loaded
			// template adds a second payload of that type next to the template's own.
			config = Plist.load(file);
		} else {
			init();
		}
	}

	/** Starts a new empty profile. */
	public void init() {
		config = new HashMap<String, Object>();
		config.put("PayloadType", "Configuration");
		config.put("PayloadVersion", 1);
		config.put("PayloadUUID", newUUID());
		// The empty payload list that payload() appends to.
		config.put("PayloadContent", new ArrayList<Object>());
	}

	/** Writes the profile back to the path given to loadConfig. */
	public void saveConfig() throws IOException {
		store(path);
	}

	void store(String outPath) throws IOException {
		File file = new File(outPath);
		// getAbsoluteFile gives a bare name such as "MDM.mobileconfig" a parent directory, so
		// getParentFile is not null; mkdirs creates any directories that are missing.
		file.getAbsoluteFile().getParentFile().mkdirs();
		// Overwrites any existing file with the UTF-8 XML text.
		Files.write(file.toPath(), Plist.toXml(config).getBytes(StandardCharsets.UTF_8));
	}

	Map<String, Object> getConfig() {
		// Returns the live map, so changes the caller makes go into what store writes.
		return config;
	}

	/** Sets the top-level keys; the display name (a policy's name and file name) is required. */
	public void configCommon(CommonCfg cfg) throws ConfigException {
		// A null, empty or whitespace-only name such as "  " throws before any key is changed.
		if (cfg.getPayloadDisplayName() == null || cfg.getPayloadDisplayName().trim().isEmpty()) {
			throw new ConfigException("The profile has no display name", null);
		}
		// put skips nulls, so an unset identifier, organisation or description leaves the loaded
		// value in place.
		put(config, "PayloadDisplayName", cfg.getPayloadDisplayName());
		put(config, "PayloadIdentifier", cfg.getPayloadIdentifier());
		put(config, "PayloadOrganization", cfg.getPayloadOrganization());
		put(config, "PayloadDescription", cfg.getPayloadDescription());
		// These two come from primitives and are always written; a CommonCfg whose version was
		// never set writes 0.
		config.put("PayloadRemovalDisallowed", cfg.isPayloadRemovalDisallowed());
		config.put("PayloadVersion", cfg.getPayloadVersion());
	}

	public void configRestriction(RestrictionCfg cfg) throws ConfigException {
		// Copies each non-null declared field of the bean into a new Restrictions payload under
		// the field's own name, so field names have to equal the profile keys.
		beanToMap(cfg, payload(TYPE_RESTRICTION, "Restrictions", null));
	}

	public void configPassword(PasswordCfg cfg) throws ConfigException {
		// The same reflective copy as for restrictions, into a new Passcode payload.
		beanToMap(cfg, payload(TYPE_PASSCODE, "Passcode", null));
	}

	public void configWIFI(WifiCfg wifi) throws ConfigException {
		// The display name is built from the SSID: "Office" gives "Wi-Fi Office", and a null SSID
		// gives "Wi-Fi null".
		Map<String, Object> p = payload(TYPE_WIFI, "Wi-Fi " + wifi.getSSID_STR(), null);
		put(p, "SSID_STR", wifi.getSSID_STR());
		put(p, "AutoJoin", wifi.getAutoJoin());
		put(p, "HIDDEN_NETWORK", wifi.getHIDDEN_NETWORK());
		// The WEP and WPA2 checks come before the WifiCfgEnterprise check because the enterprise
		// WEP and WPA2 classes are also WifiCfgEnterprise (getConfigWIFI assigns them to that
		// type); in the other order they would be written as "Any". A plain WifiCfg writes "None".
		put(p, "EncryptionType", wifi instanceof WifiCfgWEP || wifi instanceof WifiCfgWEPEnterprise ? "WEP"
				: wifi instanceof WifiCfgWPA2 || wifi instanceof WifiCfgWPA2Enterprise ? "WPA"
				: wifi instanceof WifiCfgAny || wifi instanceof WifiCfgEnterprise ? "Any" : "None");
		put(p, "Password", wifi.getPassword());
		put(p, "ProxyType", wifi.getProxyType());
		// The PAC URL is written only when ProxyType is "Auto" and the bean is set; a ProxyAuto
		// left over under another type is ignored.
		if (wifi.getProxyAuto() != null && Constant.WIFI_PROXY_AUTO.equals(wifi.getProxyType())) {
			put(p, "ProxyPACURL", wifi.getProxyAuto().getProxyPACURL());
		}
		ProxyManual manual = wifi.getProxyManual();
		// Manual proxy keys likewise need both the bean and ProxyType "Manual".
		if (manual != null && Constant.WIFI_PROXY_MANUAL.equals(wifi.getProxyType())) {
			put(p, "ProxyServer", manual.getProxyServer());
			put(p, "ProxyServerPort", manual.getProxyServerPort());
			put(p, "ProxyUsername", manual.getProxyUsername());
			put(p, "ProxyPassword", manual.getProxyPassword());
		}
		// Every enterprise variant, whatever its encryption, nests its EAP settings in an
		// EAPClientConfiguration dictionary, and getConfigWIFI uses that dictionary to recognise
		// enterprise payloads.
		if (wifi instanceof WifiCfgEnterprise) {
			WifiCfgEnterprise e = (WifiCfgEnterprise) wifi;
			Map<String, Object> eap = new HashMap<String, Object>();
			put(eap, "AcceptEAPTypes", e.getAcceptEAPTypes());
			put(eap, "EAPFASTUsePAC", e.getEAPFASTUsePAC());
			put(eap, "EAPFASTProvisionPAC", e.getEAPFASTProvisionPAC());
			put(eap, "EAPFASTProvisionPACAnonymously", e.getEAPFASTProvisionPACAnonymously());
			put(eap, "TTLSInnerAuthentication", e.getTTLSInnerAuthentication());
			put(eap, "OneTimeUserPassword", e.getOneTimeUserPassword());
			put(eap, "UserName", e.getUserName());
			put(eap, "UserPassword", e.getUserPassword());
			put(eap, "OuterIdentity", e.getOuterIdentity());
			put(eap, "TLSTrustedServerNames", e.getTLSTrustedServerNames());
			put(eap, "PayloadCertificateAnchorUUID", e.getPayloadCertificateAnchorUUID());
			// The dictionary is added even when all of its values are null, so an enterprise
			// network always reads back as enterprise.
			p.put("EAPClientConfiguration", eap);
			put(p, "PayloadCertificateUUID", e.getPayloadCertificateUUID());
		}
	}

	/** Adds a certificate (.cer/.crt, DER or PEM): a root payload when self-signed, else pkcs1. */
	public void configCA(String filePath, String displayName, String payloadUUID) throws ConfigException {
		// CertificateFactory accepts DER or PEM input; try-with-resources closes the stream on
		// every path.
		try (InputStream in = new FileInputStream(filePath)) {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			// Self-signed test: a certificate whose subject equals its issuer becomes a
			// com.apple.security.root payload, and one issued by another CA becomes pkcs1.
			boolean root = cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
			Map<String, Object> p = payload(root ? TYPE_ROOT : TYPE_PKCS1, displayName, payloadUUID);
			// getEncoded stores DER bytes, so a PEM file is written as binary data, not as its
			// text.
			p.put("PayloadContent", cert.getEncoded());
			p.put("PayloadCertificateFileName", new File(filePath).getName());
		} catch (Exception e) {
			throw new ConfigException("Unreadable certificate " + new File(filePath).getName(), e);
		}
	}

	/** Adds a PKCS#12 identity with its password. */
	public void configP12(String filePath, String password, String displayName, String payloadUUID) throws ConfigException {
		byte[] data;
		try {
			// The file is read before payload() runs, so an unreadable file adds no payload.
			data = Files.readAllBytes(new File(filePath).toPath());
		} catch (IOException e) {
			throw new ConfigException("Unreadable certificate " + new File(filePath).getName(), e);
		}
		Map<String, Object> p = payload(TYPE_PKCS12, displayName, payloadUUID);
		// The PKCS#12 bytes are stored as they are; they are not opened with the password here.
		p.put("PayloadContent", data);
		p.put("PayloadCertificateFileName", new File(filePath).getName());
		// Left out when password is null.
		put(p, "Password", password);
	}

	public void configL2TPVpn(L2TPVpn vpn) throws ConfigException {
		// L2TP writes three sub-dictionaries: PPP for server and account, IPSec for the shared
		// secret, and IPv4 for OverridePrimary.
		Map<String, Object> p = vpnPayload(vpn, "L2TP", null);
		Map<String, Object> ppp = account(vpn, "CommRemoteAddress", "AuthName", "AuthPassword");
		put(ppp, "TokenCard", vpn.getRSA());
		p.put("PPP", ppp);
		Map<String, Object> ipsec = new HashMap<String, Object>();
		// L2TP always uses SharedSecret; the secret is stored as UTF-8 bytes, e.g. "abc" as three
		// bytes, which getConfigVpnList turns back into a string.
		ipsec.put("AuthenticationMethod", "SharedSecret");
		if (vpn.getSharedSecret() != null) {
			ipsec.put("SharedSecret", vpn.getSharedSecret().getBytes(StandardCharsets.UTF_8));
		}
		p.put("IPSec", ipsec);
		p.put("IPv4", overridePrimary(vpn.getOverridePrimary()));
	}

	public void configPPTPVpn(PPTPVpn vpn) throws ConfigException {
		Map<String, Object> p = vpnPayload(vpn, "PPTP", null);
		Map<String, Object> ppp = account(vpn, "CommRemoteAddress", "AuthName", "AuthPassword");
		put(ppp, "TokenCard", vpn.getRSA());
		// The security level maps to three CCP flags: 0 gives 0/0/0, 1 gives 1/1/1 and 2 gives
		// 1/0/1. getConfigVpnList reverses this, so a level above 2 reads back as 2 and one below
		// 0 as 0.
		ppp.put("CCPEnabled", vpn.getSecurityLevel() > 0 ? 1 : 0);
		ppp.put("CCPMPPE40Enabled", vpn.getSecurityLevel() == 1 ? 1 : 0);
		ppp.put("CCPMPPE128Enabled", vpn.getSecurityLevel() > 0 ? 1 : 0);
		p.put("PPP", ppp);
		p.put("IPv4", overridePrimary(vpn.getOverridePrimary()));
	}

	public void configCiscoVpn(CiscoVpn vpn) throws ConfigException {
		Map<String, Object> p = vpnPayload(vpn, "IPSec", null);
		// Cisco IPSec keeps server and XAuth account in the IPSec dictionary, under key names that
		// differ from PPP's.
		Map<String, Object> ipsec = account(vpn, "RemoteAddress", "XAuthName", "XAuthPassword");
		// XAuth is always on.
		ipsec.put("XAuthEnabled", 1);
		// Only the exact value "Certificate" selects certificate auth; anything else, null
		// included, writes SharedSecret.
		boolean cert = Constant.ENCRYPTION_CERTIFICATE.equals(vpn.getAuthenticationMethod());
		ipsec.put("AuthenticationMethod", cert ? "Certificate" : "SharedSecret");
		// put drops the null, so a certificate UUID is written only with certificate auth.
		put(ipsec, "PayloadCertificateUUID", cert ? vpn.getPayloadCertificateUUID() : null);
		// A null or empty vendorConfig writes no LocalIdentifier; a non-empty one goes in with
		// type KeyID.
		if (vpn.getVendorConfig() != null && vpn.getVendorConfig().length() > 0) {
			ipsec.put("LocalIdentifier", vpn.getVendorConfig());
			ipsec.put("LocalIdentifierType", "KeyID");
		}
		p.put("IPSec", ipsec);
	}

	/**
	 * The three plug-in writers differ only in the VPNSubType they pass to pluginVpn.
	 */
	public void configF5SSLVpn(F5SSLVpn vpn) throws ConfigException {
		pluginVpn(vpn, SUBTYPE_F5);
	}

	public void configArubaViaVpn(ArubaViaVpn vpn) throws ConfigException {
		pluginVpn(vpn, SUBTYPE_ARUBA);
	}

	public void configOpenVpn(OpenVpn vpn) throws ConfigException {
		pluginVpn(vpn, SUBTYPE_OPENVPN);
	}

	public CommonCfg getConfigCommon() {
		CommonCfg cfg = new CommonCfg();
		// str turns a missing key into null rather than "null".
		cfg.setPayloadDisplayName(str(config.get("PayloadDisplayName")));
		cfg.setPayloadIdentifier(str(config.get("PayloadIdentifier")));
		cfg.setPayloadOrganization(str(config.get("PayloadOrganization")));
		cfg.setPayloadDescription(str(config.get("PayloadDescription")));
		// Only a stored Boolean true counts; a missing key or any other value reads as false.
		cfg.setPayloadRemovalDisallowed(Boolean.TRUE.equals(config.get("PayloadRemovalDisallowed")));
		// Falls back to 1, the value init writes, when the version is missing or not a number.
		cfg.setPayloadVersion(config.get("PayloadVersion") instanceof Number ? ((Number) config.get("PayloadVersion")).intValue() : 1);
		return cfg;
	}

	/** The passcode settings, or null when the profile has none. */
	public PasswordCfg getConfigPassword() {
		List<Map<String, Object>> list = payloads(TYPE_PASSCODE);
		// Null when there is no passcode payload, unlike getConfigRestriction, which returns an
		// empty bean; only the first passcode payload is read.
		return list.isEmpty() ? null : mapToBean(list.get(0), new PasswordCfg());
	}

	/** The restrictions; an empty bean when the profile has none. */
	public RestrictionCfg getConfigRestriction() {
		List<Map<String, Object>> list = payloads(TYPE_RESTRICTION);
		// Only the first restrictions payload is read; any later ones are ignored.
		return list.isEmpty() ? new RestrictionCfg() : mapToBean(list.get(0), new RestrictionCfg());
	}

	@SuppressWarnings("unchecked")
	public List<WifiCfg> getConfigWIFI() {
		List<WifiCfg> result = new ArrayList<WifiCfg>();
		for (Map<String, Object> p : payloads(TYPE_WIFI)) {
			// String.valueOf turns a missing key into "null", so startsWith below never sees null;
			// such a payload reads as a plain WifiCfg or a WifiCfgAnyEnterprise.
			String encryption = String.valueOf(p.get("EncryptionType"));
			WifiCfg wifi;
			// Whether an EAP dictionary is present, not the encryption type, decides if the bean
			// is an enterprise one.
			if (p.get("EAPClientConfiguration") instanceof Map) {
				Map<String, Object> eap = (Map<String, Object>) p.get("EAPClientConfiguration");
				// startsWith("WPA") accepts "WPA" and any other WPA-prefixed value, while "Any",
				// "None" or a missing type fall to WifiCfgAnyEnterprise; a base WifiCfgEnterprise
				// is written as "Any" and so comes back as WifiCfgAnyEnterprise.
				WifiCfgEnterprise e = "WEP".equals(encryption) ? new WifiCfgWEPEnterprise()
						: encryption.startsWith("WPA") ? new WifiCfgWPA2Enterprise() : new WifiCfgAnyEnterprise();
				e.setAcceptEAPTypes((List<Integer>) eap.get("AcceptEAPTypes"));
				e.setEAPFASTUsePAC((Boolean) eap.get("EAPFASTUsePAC"));
				e.setEAPFASTProvisionPAC((Boolean) eap.get("EAPFASTProvisionPAC"));
				e.setEAPFASTProvisionPACAnonymously((Boolean) eap.get("EAPFASTProvisionPACAnonymously"));
				e.setTTLSInnerAuthentication(str(eap.get("TTLSInnerAuthentication")));
				e.setOneTimeUserPassword((Boolean) eap.get("OneTimeUserPassword"));
				e.setUserName(str(eap.get("UserName")));
				e.setUserPassword(str(eap.get("UserPassword")));
				e.setOuterIdentity(str(eap.get("OuterIdentity")));
				e.setTLSTrustedServerNames((List<String>) eap.get("TLSTrustedServerNames"));
				e.setPayloadCertificateAnchorUUID((List<String>) eap.get("PayloadCertificateAnchorUUID"));
				e.setPayloadCertificateUUID(str(p.get("PayloadCertificateUUID")));
				wifi = e;
			} else {
				// Without EAP, "WEP", WPA-prefixed values and "Any" pick their class, and anything
				// else, such as "None", gives a plain WifiCfg.
				wifi = "WEP".equals(encryption) ? new WifiCfgWEP() : encryption.startsWith("WPA") ? new WifiCfgWPA2()
						: "Any".equals(encryption) ? new WifiCfgAny() : new WifiCfg();
			}
			wifi.setSSID_STR(str(p.get("SSID_STR")));
			wifi.setAutoJoin((Boolean) p.get("AutoJoin"));
			wifi.setHIDDEN_NETWORK((Boolean) p.get("HIDDEN_NETWORK"));
			wifi.setPassword(str(p.get("Password")));
			wifi.setProxyType(str(p.get("ProxyType")));
			// A proxy bean is built only for the "Auto" or "Manual" proxy type, matching what
			// configWIFI writes.
			if (Constant.WIFI_PROXY_AUTO.equals(wifi.getProxyType())) {
				ProxyAuto auto = new ProxyAuto();
				auto.setProxyPACURL(str(p.get("ProxyPACURL")));
				wifi.setProxyAuto(auto);
			} else if (Constant.WIFI_PROXY_MANUAL.equals(wifi.getProxyType())) {
				ProxyManual manual = new ProxyManual();
				manual.setProxyServer(str(p.get("ProxyServer")));
				// num reads a missing or non-numeric port as 0.
				manual.setProxyServerPort(num(p.get("ProxyServerPort")));
				manual.setProxyUsername(str(p.get("ProxyUsername")));
				manual.setProxyPassword(str(p.get("ProxyPassword")));
				wifi.setProxyManual(manual);
			}
			result.add(wifi);
		}
		return result;
	}

	public List<Payload> getConfigCA() {
		// Root and pkcs1 payloads together, in profile order.
		return certPayloads(TYPE_ROOT, TYPE_PKCS1);
	}

	public List<Payload> getConfigP12() {
		// PKCS#12 payloads, each with its stored password.
		return certPayloads(TYPE_PKCS12);
	}

	public List<VPNCfg> getConfigVpnList() {
		List<VPNCfg> result = new ArrayList<VPNCfg>();
		for (Map<String, Object> p : payloads(TYPE_VPN)) {
			String type = str(p.get("VPNType"));
			String subType = str(p.get("VPNSubType"));
			// map() gives an empty map for a missing section, so the lookups below return null
			// instead of throwing, e.g. on a plug-in payload with no PPP.
			Map<String, Object> ppp = map(p.get("PPP"));
			Map<String, Object> ipsec = map(p.get("IPSec"));
			Map<String, Object> plugin = map(p.get("VPN"));
			VPNCfg vpn;
			if ("L2TP".equals(type)) {
				L2TPVpn l2tp = new L2TPVpn();
				l2tp.setRSA((Boolean) ppp.get("TokenCard"));
				Object secret = ipsec.get("SharedSecret");
				l2tp.setSharedSecret(secret instanceof byte[] ? new String((byte[]) secret, StandardCharsets.UTF_8) : str(secret));
				// A missing IPv4 dictionary or key reads as 0.
				l2tp.setOverridePrimary(num(map(p.get("IPv4")).get("OverridePrimary")));
				vpn = readAccount(l2tp, ppp, "CommRemoteAddress", "AuthName", "AuthPassword");
			} else if ("PPTP".equals(type)) {
				PPTPVpn pptp = new PPTPVpn();
				pptp.setRSA((Boolean) ppp.get("TokenCard"));
				// Reverse of configPPTPVpn: CCPEnabled 0 gives level 0, otherwise CCPMPPE40Enabled
				// 1 gives 1, otherwise 2.
				pptp.setSecurityLevel(num(ppp.get("CCPEnabled")) == 0 ? 0 : num(ppp.get("CCPMPPE40Enabled")) == 1 ? 1 : 2);
				pptp.setOverridePrimary(num(map(p.get("IPv4")).get("OverridePrimary")));
				vpn = readAccount(pptp, ppp, "CommRemoteAddress", "AuthName", "AuthPassword");
			} else if ("IPSec".equals(type)) {
				CiscoVpn cisco = new CiscoVpn();
				// Any method other than "Certificate", a missing one included, reads as password
				// auth.
				boolean cert = "Certificate".equals(ipsec.get("AuthenticationMethod"));
				cisco.setAuthenticationMethod(cert ? Constant.ENCRYPTION_CERTIFICATE : Constant.ENCRYPTION_PASSWORD);
				cisco.setPayloadCertificateUUID(str(ipsec.get("PayloadCertificateUUID")));
				cisco.setVendorConfig(str(ipsec.get("LocalIdentifier")));
				vpn = readAccount(cisco, ipsec, "RemoteAddress", "XAuthName", "XAuthPassword");
			} else {
				// Every VPNType other than L2TP, PPTP and IPSec is read as a plug-in, and one
				// whose subtype is not one of the three known ones is skipped.
				PluginVpn plugIn = SUBTYPE_F5.equals(subType) ? new F5SSLVpn() : SUBTYPE_ARUBA.equals(subType) ? new ArubaViaVpn()
						: SUBTYPE_OPENVPN.equals(subType) ? new OpenVpn() : null;
				if (plugIn == null) {
					continue;
				}
				plugIn.setAuthenticationMethod(str(plugin.get("AuthenticationMethod")));
				plugIn.setPayloadCertificateUUID(str(plugin.get("PayloadCertificateUUID")));
				vpn = readAccount(plugIn, plugin, "RemoteAddress", "AuthName", "AuthPassword");
			}
			vpn.setUserDefinedName(str(p.get("UserDefinedName")));
			Map<String, Object> proxies = map(p.get("Proxies"));
			// The manual HTTP proxy wins when both HTTPEnable and ProxyAutoConfigEnable are 1;
			// with neither set, the bean's proxy type is left unset here.
			if (num(proxies.get("HTTPEnable")) == 1) {
				VpnProxyManual manual = new VpnProxyManual();
				manual.setProxyAddress(str(proxies.get("HTTPProxy")));
				manual.setPort(num(proxies.get("HTTPPort")));
				manual.setHTTPProxyUsername(str(proxies.get("HTTPProxyUsername")));
				manual.setHTTPProxyPassword(str(proxies.get("HTTPProxyPassword")));
				vpn.setProxyType(Constant.PROXY_MANUAL);
				vpn.setVpnProxyManual(manual);
			} else if (num(proxies.get("ProxyAutoConfigEnable")) == 1) {
				VpnProxyAuto auto = new VpnProxyAuto();
				auto.setProxyAutoConfigURLString(str(proxies.get("ProxyAutoConfigURLString")));
				vpn.setProxyType(Constant.PROXY_AUTO);
				vpn.setVpnProxyAuto(auto);
			}
			result.add(vpn);
		}
		return result;
	}

	/** Adds a payload of type to the profile and returns it. */
	Map<String, Object> payload(String type, String displayName, String payloadUUID) {
		Map<String, Object> p = new HashMap<String, Object>();
		// A null or empty payloadUUID gets a fresh one, so callers pass null to make each payload
		// unique.
		String uuid = payloadUUID == null || payloadUUID.length() == 0 ? newUUID() : payloadUUID;
		p.put("PayloadType", type);
		p.put("PayloadVersion", 1);
		p.put("PayloadUUID", uuid);
		// The identifier is the type plus the UUID, e.g. com.apple.vpn.managed. followed by the
		// UUID, so it is unique whenever the UUID is.
		p.put("PayloadIdentifier", type + "." + uuid);
		put(p, "PayloadDisplayName", displayName);
		// Appended at the end, so new payloads follow any from the template, in the order of the
		// config calls.
		content().add(p);
		return p;
	}

	/** The payloads of the given types, in profile order. */
	@SuppressWarnings("unchecked")
	List<Map<String, Object>> payloads(String... types) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		// One pass over PayloadContent; non-map entries are skipped, and a map is added once for
		// each listed type equal to its PayloadType.
		for (Object o : content()) {
			if (o instanceof Map) {
				for (String type : types) {
					if (type.equals(((Map<String, Object>) o).get("PayloadType"))) {
						result.add((Map<String, Object>) o);
					}
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private List<Object> content() {
		// A missing or non-list PayloadContent is replaced with an empty list, so a template
		// without one still accepts payloads.
		if (!(config.get("PayloadContent") instanceof List)) {
			config.put("PayloadContent", new ArrayList<Object>());
		}
		return (List<Object>) config.get("PayloadContent");
	}

	private List<Payload> certPayloads(String... types) {
		List<Payload> result = new ArrayList<Payload>();
		for (Map<String, Object> p : payloads(types)) {
			Payload payload = new Payload();
			payload.setPayloadDisplayName(str(p.get("PayloadDisplayName")));
			payload.setPayloadUUID(str(p.get("PayloadUUID")));
			payload.setPayloadType(str(p.get("PayloadType")));
			payload.setPayloadCertificateFileName(str(p.get("PayloadCertificateFileName")));
			payload.setPassword(str(p.get("Password")));
			result.add(payload);
		}
		return result;
	}

	/**
	 * Every VPN payload takes the user-defined name as its display name and always gets a Proxies
	 * dictionary, which is empty when no proxy applies.
	 */
	private Map<String, Object> vpnPayload(VPNCfg vpn, String type, String subType) {
		Map<String, Object> p = payload(TYPE_VPN, vpn.getUserDefinedName(), null);
		put(p, "UserDefinedName", vpn.getUserDefinedName());
		p.put("VPNType", type);
		put(p, "VPNSubType", subType);
		Map<String, Object> proxies = new HashMap<String, Object>();
		// A proxy is written only when its type matches and its bean is set; HTTPEnable or
		// ProxyAutoConfigEnable set to 1 is what getConfigVpnList checks.
		if (vpn.getProxyType() == Constant.PROXY_MANUAL && vpn.getVpnProxyManual() != null) {
			VpnProxyManual manual = vpn.getVpnProxyManual();
			proxies.put("HTTPEnable", 1);
			put(proxies, "HTTPProxy", manual.getProxyAddress());
			proxies.put("HTTPPort", manual.getPort());
			put(proxies, "HTTPProxyUsername", manual.getHTTPProxyUsername());
			put(proxies, "HTTPProxyPassword", manual.getHTTPProxyPassword());
		} else if (vpn.getProxyType() == Constant.PROXY_AUTO && vpn.getVpnProxyAuto() != null) {
			proxies.put("ProxyAutoConfigEnable", 1);
			put(proxies, "ProxyAutoConfigURLString", vpn.getVpnProxyAuto().getProxyAutoConfigURLString());
		}
		p.put("Proxies", proxies);
		return p;
	}

	private void pluginVpn(PluginVpn vpn, String subType) {
		Map<String, Object> p = vpnPayload(vpn, "VPN", subType);
		// Plug-in VPNs keep server, account and auth settings in a dictionary under the key VPN.
		Map<String, Object> plugin = account(vpn, "RemoteAddress", "AuthName", "AuthPassword");
		String method = vpn.getAuthenticationMethod();
		put(plugin, "AuthenticationMethod", method);
		// The method is stored as given, and the certificate UUID only with "Certificate" auth.
		put(plugin, "PayloadCertificateUUID", Constant.ENCRYPTION_CERTIFICATE.equals(method) ? vpn.getPayloadCertificateUUID() : null);
		p.put("VPN", plugin);
	}

	/** The server address and account of vpn under the given keys. */
	private static Map<String, Object> account(VPNCfg vpn, String address, String name, String password) {
		Map<String, Object> m = new HashMap<String, Object>();
		// The same three VPNCfg fields go under key names that depend on the VPN type, which
		// callers pass in; null values are left out.
		put(m, address, vpn.getCommRemoteAddress());
		put(m, name, vpn.getAuthName());
		put(m, password, vpn.getAuthPassword());
		return m;
	}

	private static VPNCfg readAccount(VPNCfg vpn, Map<String, Object> m, String address, String name, String password) {
		// Inverse of account: absent keys become null fields.
		vpn.setCommRemoteAddress(str(m.get(address)));
		vpn.setAuthName(str(m.get(name)));
		vpn.setAuthPassword(str(m.get(password)));
		return vpn;
	}

	private static Map<String, Object> overridePrimary(int value) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("OverridePrimary", value);
		return m;
	}

	/** Copies every non-null field of bean to map under the field's name. */
	private static void beanToMap(Object bean, Map<String, Object> map) {
		try {
			// getDeclaredFields covers only the bean's own class, so fields inherited from a
			// superclass are not copied; static fields are skipped.
			for (Field f : bean.getClass().getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					put(map, f.getName(), f.get(bean));
				}
			}
		} catch (IllegalAccessException e) {
			// Wrapped as an unchecked exception, so callers declare only ConfigException.
			throw new IllegalStateException(e);
		}
	}

	/** Sets each field of bean from the map entry of the same name. */
	private static <T> T mapToBean(Map<String, Object> map, T bean) {
		try {
			for (Field f : bean.getClass().getDeclaredFields()) {
				Object value = map.get(f.getName());
				// A null map value or a static field leaves the bean's field as it was.
				if (value != null && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					// Every Number is narrowed to an Integer, so an integer loaded as a Long fits
					// an int field, e.g. 4 stays 4, while 2.5 becomes 2.
					f.set(bean, value instanceof Number ? (Object) ((Number) value).intValue() : value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return bean;
	}

	private static void put(Map<String, Object> map, String key, Object value) {
		// Skipping nulls keeps unset keys out of the plist, which has no null type.
		if (value != null) {
			map.put(key, value);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		// Returns a new empty map for a missing or non-map value, so readers can call get without
		// null checks.
		return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
	}

	private static String str(Object o) {
		// null stays null; anything else, numbers included, goes through toString.
		return o == null ? null : o.toString();
	}

	private static int num(Object o) {
		// Missing or non-numeric values read as 0, and numbers are truncated to int.
		return o instanceof Number ? ((Number) o).intValue() : 0;
	}

	static String newUUID() {
		// A random version 4 UUID in upper case, 36 characters with hyphens.
		return UUID.randomUUID().toString().toUpperCase();
	}
}
