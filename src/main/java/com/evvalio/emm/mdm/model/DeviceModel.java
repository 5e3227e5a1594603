/*
 * Holds one platform device, with getters and setters and no logic of its own. Its id is what
 * AuthenticateModel.deviceId holds and what each IOSMDMCommand member takes, which links an iOS
 * enrolment to this row. MDMServer reads userId to choose the policies to install after a
 * ProfileList answer. IOSMDMCommand reads sessionId to build the manifest address of an in-house
 * app install.
 */
package com.evvalio.emm.mdm.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * One registered mobile device, a row of MDM_DEVICE.
 */
public class DeviceModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	/**
	 * The platform device id. IOSCheckin writes it into the enrolment from the deviceId that the
	 * CheckInURL carries, and keeps the old one when a later check-in has none.
	 */
	private String id;
	/** 1 personal, 2 company. */
	private int assetType;
	private String deviceBrand;
	private String deviceModel;
	/** 0 disabled, 1 enabled. */
	private int deviceStatus;
	/** 1 phone, 2 tablet. */
	private int deviceType;
	private Timestamp lastLoginTime;
	private String osName;
	/** 1 iOS, 2 Android, 0 other. */
	private int osType;
	private String phoneNumber;
	private Timestamp registerTime;
	/**
	 * Kept apart from userId; nothing in this class keeps the two equal.
	 */
	private String registerUserId;
	private int securityStatus;
	/**
	 * MDMServer.installMissingPolicies passes it to PolicyCache.getPoliciesOfUser. The enabled
	 * policies returned are queued when the device lacks them or holds another version.
	 */
	private String userId;
	/** Stored in the ROOTED column. */
	private boolean root;
	private boolean unregistered;
	/**
	 * IOSMDMCommand.manifestURL puts it as the sid of an InstallApplication ManifestURL. When it
	 * is null, or the device is not in DeviceCache, an empty sid is encoded instead.
	 */
	private String sessionId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getAssetType() {
		return assetType;
	}

	public void setAssetType(int assetType) {
		this.assetType = assetType;
	}

	public String getDeviceBrand() {
		return deviceBrand;
	}

	public void setDeviceBrand(String deviceBrand) {
		this.deviceBrand = deviceBrand;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public int getDeviceStatus() {
		return deviceStatus;
	}

	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public Timestamp getLastLoginTime() {
		return lastLoginTime;
	}

	public void setLastLoginTime(Timestamp lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public int getOsType() {
		return osType;
	}

	public void setOsType(int osType) {
		this.osType = osType;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Timestamp getRegisterTime() {
		return registerTime;
	}

	public void setRegisterTime(Timestamp registerTime) {
		this.registerTime = registerTime;
	}

	public String getRegisterUserId() {
		return registerUserId;
	}

	public void setRegisterUserId(String registerUserId) {
		this.registerUserId = registerUserId;
	}

	public int getSecurityStatus() {
		return securityStatus;
	}

	public void setSecurityStatus(int securityStatus) {
		this.securityStatus = securityStatus;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public boolean isUnregistered() {
		return unregistered;
	}

	public void setUnregistered(boolean unregistered) {
		this.unregistered = unregistered;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
