package com.evvalio.exception;

/**
 * Stand-in of the host platform: an object that was not found.
 */
public class AWSObjectNotFindException extends AWSException {
	private static final long serialVersionUID = 1L;

	public AWSObjectNotFindException(String message) {
		super(message, "404", null);
	}
}
