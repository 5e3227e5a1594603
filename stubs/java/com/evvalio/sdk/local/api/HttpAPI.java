package com.evvalio.sdk.local.api;

import java.io.IOException;

/** Stand-in of the host platform: outbound HTTP. */
public interface HttpAPI {
	/** GETs the address and hands the body to the handler. */
	void get(String url, HttpStreamHandler handler) throws IOException;
}
