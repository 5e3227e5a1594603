package com.evvalio.bpms.commons.security.ac.model;

/** Stand-in of the host platform: access-control model of the mobile portal. */
public final class MobilePortalACCM {
	public static final String resourceType = "platform.mobileportal";
	public static final AccessMode VISIT = new AccessMode(0);

	private MobilePortalACCM() {
	}
}
