package com.evvalio.framework.io;

/** Stand-in of the host platform: the envelope of a command request. */
public class Exchange {
	private String cmd;
	private String clientIp;
	private String responseType;

	public Exchange() {
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	public String getResponseType() {
		return responseType;
	}
}
