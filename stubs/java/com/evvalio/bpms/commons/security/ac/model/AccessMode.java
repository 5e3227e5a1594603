package com.evvalio.bpms.commons.security.ac.model;

/** Stand-in of the host platform: an access mode of an access-control list. */
public class AccessMode {
	private final int type;

	public AccessMode(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
