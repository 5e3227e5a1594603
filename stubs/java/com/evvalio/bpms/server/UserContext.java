package com.evvalio.bpms.server;

import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;

/** Stand-in of the host platform: the context of a signed-in caller, taken from its session. */
public class UserContext {
	private final SessionModel session;

	private UserContext(SessionModel session) {
		this.session = session;
	}

	/** The live session's context, or null when the id names no live session. */
	public static UserContext fromSessionId(String sid) {
		if (sid == null || sid.isEmpty()) {
			return null;
		}
		SessionModel session = SessionCache.getCache().get(sid);
		return session == null ? null : new UserContext(session);
	}

	public String getUID() {
		return session.getUid();
	}

	public String getLanguage() {
		return session.getLanguage();
	}

	public String getSessionId() {
		return session.getSessionId();
	}
}
