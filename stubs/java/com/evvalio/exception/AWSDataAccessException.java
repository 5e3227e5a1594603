package com.evvalio.exception;

/**
 * Stand-in of the host platform: a failed database access (wraps the SQLException).
 */
public class AWSDataAccessException extends AWSException {
	private static final long serialVersionUID = 1L;

	public AWSDataAccessException(String message, Throwable cause) {
		super(message, "500", cause);
	}
}
