package com.evvalio.sdk.local.api;

/** Stand-in of the host platform: server settings. */
public interface ConfAPI {
	/** This server's base address, without a trailing slash. */
	String getMobileUrl();
}
