/*
 * Carries one install record between storage and callers as plain properties; each getter returns
 * just what its setter last stored, with no checks or conversion, and unset object fields stay
 * null.
 */
package com.evvalio.emm.mam.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * An app installed on a device, a row of MAM_INSTALL.
 */
public class AppInstallModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	private String id;
	private String appId;
	private String deviceId;
	/**
	 * Kept separate from currentVersion; nothing here copies one into the other, so callers must
	 * set both.
	 */
	private String installVersion;
	private String currentVersion;
	/**
	 * Held by reference, so changing the Timestamp passed in or returned also changes this record.
	 */
	private Timestamp installTime;
	/**
	 * False until setUninstalled(true) is called, so a new record reads as still installed.
	 */
	private boolean uninstalled;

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

	public String getInstallVersion() {
		return installVersion;
	}

	public void setInstallVersion(String installVersion) {
		this.installVersion = installVersion;
	}

	public String getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	public Timestamp getInstallTime() {
		return installTime;
	}

	public void setInstallTime(Timestamp installTime) {
		this.installTime = installTime;
	}

	public boolean isUninstalled() {
		return uninstalled;
	}

	public void setUninstalled(boolean uninstalled) {
		this.uninstalled = uninstalled;
	}
}
