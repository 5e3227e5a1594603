/*
 * Holds one update record as plain properties read and written through accessors, without checks
 * or conversion; the update is tied to its app and device only by the appId and deviceId strings.
 */
package com.evvalio.emm.mam.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * One update of an app on a device, a row of MAM_UPDATE.
 */
public class AppUpdateModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	private String id;
	private String appId;
	private String deviceId;
	private String updateVersion;
	/**
	 * Held by reference, so changing the Timestamp passed in or returned changes this record.
	 */
	private Timestamp updateTime;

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

	public String getUpdateVersion() {
		return updateVersion;
	}

	public void setUpdateVersion(String updateVersion) {
		this.updateVersion = updateVersion;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
