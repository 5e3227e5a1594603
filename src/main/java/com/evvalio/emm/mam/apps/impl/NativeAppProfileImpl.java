/*
 * Holds the native-app attributes of a mobile app profile as plain fields. The setters store
 * values unchanged and the interface getters read them back, with no validation and no derived
 * state. Unlike the H5, H5 Plus and Weex profiles, it does not override getResourceType, so that
 * value comes from MobileAppProfileImpl.
 */
package com.evvalio.emm.mam.apps.impl;

import com.evvalio.emm.mam.apps.NativeAppProfile;

public class NativeAppProfileImpl extends MobileAppProfileImpl implements NativeAppProfile {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Unset fields keep Java defaults: false for the two flags, 0 for osType and null for the
	 * strings.
	 */
	private boolean backupable;
	private boolean cascadeRemove;
	private String trackId;
	private int osType;
	private String realVersion;
	private String realAppId;

	@Override
	public int getOsType() {
		return this.osType;
	}

	@Override
	public String getTrackId() {
		return this.trackId;
	}

	@Override
	public String getRealAppId() {
		return this.realAppId;
	}

	@Override
	public String getRealVersion() {
		return this.realVersion;
	}

	@Override
	public boolean isCascadeRemove() {
		return this.cascadeRemove;
	}

	@Override
	public boolean isBackupable() {
		return this.backupable;
	}

	public void setOsType(int osType) {
		this.osType = osType;
	}

	public void setRealAppId(String realAppId) {
		this.realAppId = realAppId;
	}

	public void setRealVersion(String realVersion) {
		this.realVersion = realVersion;
	}
	
	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}
	
	public void setBackupable(boolean backupable) {
		this.backupable = backupable;
	}
	
	public void setCascadeRemove(boolean cascadeRemove) {
		this.cascadeRemove = cascadeRemove;
	}
}
