package com.evvalio.exception;

/**
 * Stand-in of the host platform: an invalid argument; the API error code is the reason code
 * (for example "EMPT" or "FORMAT").
 */
public class AWSIllegalArgumentException extends AWSException {
	private static final long serialVersionUID = 1L;

	public AWSIllegalArgumentException(String argumentName, String reasonCode) {
		super("Invalid argument [" + argumentName + "]: " + reasonCode, reasonCode, null);
	}
}
