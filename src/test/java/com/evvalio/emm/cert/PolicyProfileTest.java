/*
 * Checks that a MobileConfigGenerator profile keeps every Wi-Fi and VPN configuration it is given.
 * Each test loads a profile path under the host data directory, calls init, adds the
 * configurations built by the helper builders, and saves. It then loads a fresh generator from the
 * same path and compares what comes back. The builders fill the fields every kind shares, and they
 * attach a proxy object only for the manual or automatic proxy kind, so the other kinds go through
 * the path with no proxy. The comparison checks both the runtime class of each entry and the
 * fastjson text of the whole list.
 */
package com.evvalio.emm.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.evvalio.bpms.server.conf.HostConfig;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.cert.mobileconfig.MobileConfigGenerator;
import com.evvalio.emm.mdm.cert.mobileconfig.model.*;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Every Wi-Fi and VPN kind of a policy profile is written and read back equal, kind included. */
public class PolicyProfileTest extends EmmTestCase {

	/**
	 * Fills the fields every Wi-Fi kind shares and returns the same object, so the calls can nest
	 * inside a list literal. The SSID carries the simple class name, so no two entries in the list
	 * are equal. A null proxy type, or any value other than the two constants such as "None", sets
	 * no proxy object.
	 */
	private static <T extends WifiCfg> T wifi(T w, String proxyType) {
		w.setSSID_STR("ssid-" + w.getClass().getSimpleName());
		w.setAutoJoin(true);
		w.setHIDDEN_NETWORK(false);
		w.setPassword("pw");
		w.setProxyType(proxyType);
		// The constant is the receiver of equals, so a null proxyType falls through to the
		// no-proxy case instead of throwing.
		if (Constant.WIFI_PROXY_MANUAL.equals(proxyType)) {
			ProxyManual m = new ProxyManual();
			m.setProxyServer("proxy");
			m.setProxyServerPort(3128);
			m.setProxyUsername("u");
			m.setProxyPassword("p");
			w.setProxyManual(m);
		} else if (Constant.WIFI_PROXY_AUTO.equals(proxyType)) {
			ProxyAuto a = new ProxyAuto();
			a.setProxyPACURL("http://localhost/p.pac");
			w.setProxyAuto(a);
		}
		return w;
	}

	/**
	 * Each enterprise kind gets an automatic proxy from wifi plus the EAP fields. Several of those
	 * fields are lists, so the round trip also covers list-valued properties.
	 */
	private static WifiCfgEnterprise eap(WifiCfgEnterprise e) {
		wifi(e, Constant.WIFI_PROXY_AUTO);
		e.setAcceptEAPTypes(List.of(13, 25));
		e.setEAPFASTUsePAC(true);
		e.setEAPFASTProvisionPAC(false);
		e.setEAPFASTProvisionPACAnonymously(false);
		e.setTTLSInnerAuthentication("MSCHAPv2");
		e.setOneTimeUserPassword(true);
		e.setUserName("eu");
		e.setUserPassword("ep");
		e.setOuterIdentity("anon");
		e.setPayloadCertificateUUID("ID-1");
		e.setPayloadCertificateAnchorUUID(List.of("CA-1"));
		e.setTLSTrustedServerNames(List.of("radius"));
		return e;
	}

	/**
	 * Same pattern as wifi for VPNs, but the proxy kind is an int compared with ==. Any value
	 * equal to neither constant, such as the 0 the test passes for Cisco and F5, leaves both proxy
	 * objects unset.
	 */
	private static <T extends VPNCfg> T vpn(T v, int proxyType) {
		v.setUserDefinedName("vpn-" + v.getClass().getSimpleName());
		v.setCommRemoteAddress("vpn.local");
		v.setAuthName("vu");
		v.setAuthPassword("vp");
		v.setProxyType(proxyType);
		if (proxyType == Constant.PROXY_MANUAL) {
			VpnProxyManual m = new VpnProxyManual();
			m.setProxyAddress("proxy");
			m.setPort(8080);
			m.setHTTPProxyUsername("u");
			m.setHTTPProxyPassword("p");
			v.setVpnProxyManual(m);
		} else if (proxyType == Constant.PROXY_AUTO) {
			VpnProxyAuto a = new VpnProxyAuto();
			a.setProxyAutoConfigURLString("http://localhost/v.pac");
			v.setVpnProxyAuto(a);
		}
		return v;
	}

	/**
	 * saveConfig takes no path, so g must already be loaded from path for the reread to see what
	 * was written. The new generator starts empty, so every value it returns comes from the file,
	 * not from g's memory.
	 */
	private static MobileConfigGenerator reload(MobileConfigGenerator g, String path) throws Exception {
		g.saveConfig();
		MobileConfigGenerator read = new MobileConfigGenerator();
		read.loadConfig(path);
		return read;
	}

	/**
	 * Compares the class lists first, so an entry read back as a different kind fails with a
	 * readable list of classes. The JSON strings are compared second and catch any property whose
	 * value differs.
	 */
	private static void assertSame(List<?> written, List<?> read) {
		assertEquals(written.stream().map(Object::getClass).collect(Collectors.toList()), read.stream().map(Object::getClass).collect(Collectors.toList()));
		assertEquals(JSON.toJSONString(written), JSON.toJSONString(read));
	}

	/** Open, WEP, WPA2 and any Wi-Fi with each proxy kind, and the three enterprise kinds; no passcode reads back none. */
	@Test
	public void everyWifiKindReadBackEqual() throws Exception {
		String path = new File(HostConfig.dataDir(), "wifi-kinds.mobileconfig").getPath();
		MobileConfigGenerator g = new MobileConfigGenerator();
		g.loadConfig(path);
		// In both tests init runs after loadConfig and before any configuration is added.
		g.init();
		// Covers seven entries: a plain entry with no proxy, WEP with a manual proxy, WPA2 with an
		// automatic proxy, the any kind with "None", and the three enterprise kinds.
		List<WifiCfg> written = List.of(wifi(new WifiCfg(), null), wifi(new WifiCfgWEP(), Constant.WIFI_PROXY_MANUAL),
				wifi(new WifiCfgWPA2(), Constant.WIFI_PROXY_AUTO), wifi(new WifiCfgAny(), "None"), eap(new WifiCfgWEPEnterprise()),
				eap(new WifiCfgWPA2Enterprise()), eap(new WifiCfgAnyEnterprise()));
		for (WifiCfg w : written) {
			g.configWIFI(w);
		}
		MobileConfigGenerator read = reload(g, path);
		assertSame(written, read.getConfigWIFI());
		// No passcode was configured, so the profile read back must carry none.
		assertNull(read.getConfigPassword());
	}

	/** The six VPN kinds, with each proxy kind and both authentication methods. */
	@Test
	public void everyVpnKindReadBackEqual() throws Exception {
		String path = new File(HostConfig.dataDir(), "vpn-kinds.mobileconfig").getPath();
		MobileConfigGenerator g = new MobileConfigGenerator();
		g.loadConfig(path);
		g.init();
		// The proxy kinds are spread across the VPNs: L2TP and Aruba use manual, PPTP and OpenVPN
		// use automatic, and Cisco and F5 use 0. Password and certificate authentication each
		// appear twice.
		L2TPVpn l2tp = vpn(new L2TPVpn(), Constant.PROXY_MANUAL);
		l2tp.setRSA(true);
		l2tp.setSharedSecret("psk");
		l2tp.setOverridePrimary(1);
		PPTPVpn pptp = vpn(new PPTPVpn(), Constant.PROXY_AUTO);
		pptp.setRSA(false);
		pptp.setSecurityLevel(1);
		CiscoVpn cisco = vpn(new CiscoVpn(), 0);
		cisco.setVendorConfig("group");
		cisco.setAuthenticationMethod(Constant.ENCRYPTION_PASSWORD);
		F5SSLVpn f5 = vpn(new F5SSLVpn(), 0);
		f5.setAuthenticationMethod(Constant.ENCRYPTION_CERTIFICATE);
		f5.setPayloadCertificateUUID("ID-1");
		ArubaViaVpn aruba = vpn(new ArubaViaVpn(), Constant.PROXY_MANUAL);
		aruba.setAuthenticationMethod(Constant.ENCRYPTION_PASSWORD);
		OpenVpn open = vpn(new OpenVpn(), Constant.PROXY_AUTO);
		open.setAuthenticationMethod(Constant.ENCRYPTION_CERTIFICATE);
		open.setPayloadCertificateUUID("ID-2");
		g.configL2TPVpn(l2tp);
		g.configPPTPVpn(pptp);
		g.configCiscoVpn(cisco);
		g.configF5SSLVpn(f5);
		g.configArubaViaVpn(aruba);
		g.configOpenVpn(open);
		// The expected list follows the order of the config calls, so the VPN list read back must
		// keep the order in which the VPNs were added.
		assertSame(List.of(l2tp, pptp, cisco, f5, aruba, open), reload(g, path).getConfigVpnList());
	}
}
