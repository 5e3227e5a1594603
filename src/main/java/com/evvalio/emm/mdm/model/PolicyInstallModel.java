/*
 * Holds one policy-on-device record. MDMServer queues InstallProfile when no record exists for a
 * policy and device, or when installVersion differs from the policy's version. It deletes the
 * record by policy id and device id when the device acknowledges a RemoveProfile.
 */
package com.evvalio.emm.mdm.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * A policy installed on a device, a row of MDM_POLICY_INSTALL.
 */
public class PolicyInstallModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Matched, together with deviceId, by PolicyInstallCache.getModelByPolicyAndDevice and by
	 * PolicyInstallDao.delete.
	 */
	private String policyId;
	private String deviceId;
	/** Installed policy version, column INSTALLVERSION. */
	private int installVersion;
	private Timestamp installTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPolicyId() {
		return policyId;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Example: installed 2 and policy at 3. Since 2 != 3, installMissingPolicies queues
	 * InstallProfile with ext2 "3", even when the device lists the profile.
	 */
	public int getInstallVersion() {
		return installVersion;
	}

	public void setInstallVersion(int installVersion) {
		this.installVersion = installVersion;
	}

	public Timestamp getInstallTime() {
		return installTime;
	}

	public void setInstallTime(Timestamp installTime) {
		this.installTime = installTime;
	}
}
