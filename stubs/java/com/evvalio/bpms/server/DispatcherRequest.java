package com.evvalio.bpms.server;

import com.evvalio.framework.io.Exchange;

import java.util.HashMap;
import java.util.Map;

/** Stand-in of the host platform: in-process command dispatch and the current request's caller. */
public final class DispatcherRequest {
	private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<UserContext>();

	private DispatcherRequest() {
	}

	/** Runs another command in-process as the caller me and returns its answer. */
	public static String fireCmd(Exchange msg, UserContext me, String cmd, String responseType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("cmd", cmd);
		if (me != null) {
			params.put("sid", me.getSessionId());
		}
		return HostHttp.command(cmd, params);
	}

	/** The caller of the command running on this thread, or null. */
	public static UserContext getUserContext() {
		return CURRENT.get();
	}

	/** Binds the caller to this thread (null unbinds); the dispatcher calls it around each command. */
	static void bind(UserContext me) {
		if (me == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(me);
		}
	}
}
