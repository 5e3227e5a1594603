package com.evvalio.apps.lifecycle.log;

import com.evvalio.apps.resource.AppContext;

/** Stand-in of the host platform: log lines of the app container. */
public final class AppsLogger {

	private AppsLogger() {
	}

	public static String getAppName(AppContext app) {
		return "[" + (app == null ? "" : app.getName() + "(" + app.getId() + ")") + "]";
	}

	/** Formats an app error, prints it and returns it. */
	public static String err(AppContext app, String message, String hint) {
		String line = getAppName(app) + message + (hint == null || hint.isEmpty() ? "" : " (" + hint + ")");
		System.err.println(line);
		return line;
	}
}
