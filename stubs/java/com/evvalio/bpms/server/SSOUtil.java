package com.evvalio.bpms.server;

import com.evvalio.bpms.commons.session.cache.SessionCache;

/** Stand-in of the host platform: session single sign-on helper. */
public class SSOUtil {

	public SSOUtil() {
	}

	/** Ends the session. */
	public void destroySession(String sessionId) {
		SessionCache.getCache().remove(sessionId);
	}
}
