package com.evvalio.bpms.commons.mvc.view;

import com.evvalio.bpms.server.UserContext;

/** Stand-in of the host platform: base of the page classes, holding the caller's context. */
public abstract class ActionWeb {
	private final UserContext context;

	public ActionWeb(UserContext me) {
		this.context = me;
	}

	public UserContext getContext() {
		return context;
	}
}
