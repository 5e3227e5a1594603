package com.evvalio.bpms.commons.security.ac.model;

/** Stand-in of the host platform: access-control model of role categories. */
public final class RoleACCM {
	public static final String resourceType = "platform.role";
	public static final AccessMode MANAGER = new AccessMode(1);

	private RoleACCM() {
	}
}
