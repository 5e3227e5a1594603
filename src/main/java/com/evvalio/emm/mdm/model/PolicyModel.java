/*
 * Holds a security policy, with getters and setters only. The id is used as the profile's
 * PayloadIdentifier and as ext1 of the InstallProfile and RemoveProfile commands. The version is
 * written into ext2 of InstallProfile. MDMServer compares both against the device's ProfileList
 * and the install records to decide what to reinstall.
 */
package com.evvalio.emm.mdm.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * A security policy, a row of MDM_POLICY.
 */
public class PolicyModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	/**
	 * MDMServer checks it against the PayloadIdentifier of each entry in the device's ProfileList.
	 * A policy whose id is not listed counts as missing.
	 */
	private String id;
	private String name;
	private String description;
	/** Column FILE_NAME. */
	private String fileName;
	/** Column POLICYVERSION. */
	private int version;
	/** Column ALLOW_ROOT. */
	private boolean allowRoot;
	/** 0 off, 1 on. */
	private int status;
	private Timestamp createTime;
	private Timestamp updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * IOSMDMCommand.installProfile reads it through PolicyCache.getVersion and stores it as a
	 * decimal string in ext2. On Acknowledged, MDMServer parses it back with Integer.valueOf for
	 * PolicyInstalledAslp.
	 */
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public boolean isAllowRoot() {
		return allowRoot;
	}

	public void setAllowRoot(boolean allowRoot) {
		this.allowRoot = allowRoot;
	}

	/**
	 * installMissingPolicies queues only policies at status 1. A policy at 0 is not queued, even
	 * when the device lacks it.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Timestamp updateTime) {
		this.updateTime = updateTime;
	}
}
