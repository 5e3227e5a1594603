package com.evvalio.bpms.util;

import java.util.UUID;

/**
 * Stand-in of the host platform: unique ids for primary keys (32 hex characters).
 */
public final class UUIDGener {

	private UUIDGener() {
	}

	public static String getUUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
