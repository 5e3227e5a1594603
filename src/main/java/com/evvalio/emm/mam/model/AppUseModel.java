/*
 * Holds one app-use record as plain properties; each getter hands back the value last set,
 * unchecked, and fields never set stay null.
 */
package com.evvalio.emm.mam.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * One use of an app on a device, a row of MAM_APPUSE.
 */
public class AppUseModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	private String id;
	private String appId;
	private String deviceId;
	/**
	 * Stored as given by the caller; nothing here checks it against the app's install or update
	 * records.
	 */
	private String appVersion;
	private Timestamp useTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public Timestamp getUseTime() {
		return useTime;
	}

	public void setUseTime(Timestamp useTime) {
		this.useTime = useTime;
	}
}
