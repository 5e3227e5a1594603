package com.evvalio.bpms.server.conf;

/** Stand-in of the host platform: locations of its configuration files. */
public final class ConfigConst {
	/** The configuration folder, with a trailing separator. */
	public static final String DIR_CONFIG_ROOT = HostConfig.folder("config");
	/** The portal configuration file. */
	public static final String FILE_CONF_PORTAL = DIR_CONFIG_ROOT + "portal.xml";

	private ConfigConst() {
	}
}
