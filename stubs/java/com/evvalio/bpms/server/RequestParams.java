package com.evvalio.bpms.server;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in of the host platform: the parameters of one request; "putContent" is the raw request
 * body.
 */
public class RequestParams {
	private final Map<String, String> params;

	public RequestParams(Map<String, String> params) {
		this.params = new LinkedHashMap<String, String>(params);
	}

	public Map<String, String> asMap() {
		return params;
	}

	/** One parameter, or null. */
	public String get(String name) {
		return params.get(name);
	}
}
