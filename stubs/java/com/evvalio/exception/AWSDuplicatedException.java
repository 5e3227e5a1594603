package com.evvalio.exception;

/**
 * Stand-in of the host platform: an object that already exists.
 */
public class AWSDuplicatedException extends AWSException {
	private static final long serialVersionUID = 1L;

	public AWSDuplicatedException(String message) {
		super(message, "409", null);
	}
}
