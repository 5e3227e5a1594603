package com.evvalio.emm.mdm.cert.mobileconfig;

/**
 * A profile payload could not be built, for example because a certificate file is unreadable.
 */
public class ConfigException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The cause may be null, as when configCommon rejects a profile without a display name.
	 */
	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
