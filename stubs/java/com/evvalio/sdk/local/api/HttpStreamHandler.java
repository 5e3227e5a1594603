package com.evvalio.sdk.local.api;

import java.io.InputStream;

/** Stand-in of the host platform: receives an HTTP response body. */
public interface HttpStreamHandler {
	void handler(InputStream in, long contentLength);
}
