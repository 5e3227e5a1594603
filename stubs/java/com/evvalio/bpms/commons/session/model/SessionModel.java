package com.evvalio.bpms.commons.session.model;

/** Stand-in of the host platform: one live sign-in session. */
public class SessionModel {
	private final String sessionId;
	private final String uid;
	private final String deviceType;
	private final String language;

	public SessionModel(String sessionId, String uid, String deviceType, String language) {
		this.sessionId = sessionId;
		this.uid = uid;
		this.deviceType = deviceType == null ? "" : deviceType;
		this.language = language == null || language.isEmpty() ? "cn" : language;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUid() {
		return uid;
	}

	/** "mobile", "tablet", or "" for a console session. */
	public String getDeviceType() {
		return deviceType;
	}

	public String getLanguage() {
		return language;
	}
}
