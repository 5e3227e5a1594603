package com.evvalio.sdk.local.api;

/** Stand-in of the host platform: the job scheduler. */
public interface JobAPI {
	/**
	 * Runs the job class (an IJob) now and then every intervalMillis, repeatCount more times
	 * (-1: for ever). A job of the same app and name scheduled before is replaced.
	 */
	void schedule(String uid, String appId, String jobClassName, String name, String desc, int repeatCount, long intervalMillis);
}
