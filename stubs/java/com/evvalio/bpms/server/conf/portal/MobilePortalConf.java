package com.evvalio.bpms.server.conf.portal;

import org.dom4j.Element;

/** Stand-in of the host platform: the mobile portal settings, the attributes of portal/mobilePortal. */
public class MobilePortalConf {
	private final Element element;

	MobilePortalConf(Element element) {
		this.element = element;
	}

	private String text(String name) {
		String value = element == null ? null : element.attributeValue(name);
		return value == null ? "" : value;
	}

	private boolean flag(String name) {
		return Boolean.parseBoolean(text(name).trim());
	}

	public boolean isEnabled() {
		return flag("enabled");
	}

	public boolean isMdmEnabled() {
		return flag("mdmEnabled");
	}

	public boolean isMultiDevice() {
		return flag("multiDevice");
	}

	public boolean isUserUnregister() {
		return flag("userUnregister");
	}

	public boolean isApnsCreate() {
		return flag("apnsCreate");
	}

	public String getBannerUrl() {
		return text("bannerUrl");
	}

	public String getBannerLink() {
		return text("bannerLink");
	}

	public String getAppleId() {
		return text("appleId");
	}

	public String getiOSMDMPermPwd() {
		return text("iOSMDMPermPwd");
	}
}
