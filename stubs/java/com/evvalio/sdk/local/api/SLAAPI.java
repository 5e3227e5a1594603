package com.evvalio.sdk.local.api;

/** Stand-in of the host platform: service level alarms. */
public interface SLAAPI {
	void throwAlarm(String title, String source, int level, String category, String target, long value, String content);
}
