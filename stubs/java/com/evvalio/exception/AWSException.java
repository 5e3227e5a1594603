package com.evvalio.exception;

/**
 * Stand-in of the host platform: base of the host's unchecked exceptions, with an API error code.
 */
public class AWSException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final String apiErrorCode;

	protected AWSException(String message, String apiErrorCode, Throwable cause) {
		super(message, cause);
		this.apiErrorCode = apiErrorCode;
	}

	/** Code for the client's error reply. */
	public String getAPIErrorCode() {
		return apiErrorCode;
	}
}
