package com.evvalio.sdk.local.api;

/** Stand-in of the host platform: the connector centre. */
public interface CCAPI {
	HttpAPI getHttpAPI();
}
