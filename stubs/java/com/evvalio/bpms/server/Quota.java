package com.evvalio.bpms.server;

/**
 * Stand-in of the host platform: its licence quotas. No licence is installed here, so the quota of
 * mobile devices is 0 and registering a new device is always refused.
 */
public final class Quota {

	private Quota() {
	}

	/** The licensed number of registered mobile devices: always 0 here. */
	public static int getMaxMobileDevice() {
		return 0;
	}
}
