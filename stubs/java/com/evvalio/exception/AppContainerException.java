package com.evvalio.exception;

import com.evvalio.apps.resource.AppContext;

/**
 * Stand-in of the host platform: an error of an app in the app container.
 */
public class AppContainerException extends AWSException {
	private static final long serialVersionUID = 1L;

	public AppContainerException(String message, AppContext app) {
		super(message, "500", null);
	}
}
