package com.evvalio.emm.mam.apps.impl;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.emm.mam.apps.MobileAppProfile;

/**
 * The mobile profile of an app, read from its mobile-profile.xml. Used as is for the common and
 * dolphin types; the other types extend it.
 */
public class MobileAppProfileImpl extends ModelBean implements MobileAppProfile {
	private static final long serialVersionUID = 1L;

	private AppContext appContext;
	/**
	 * Copied unchanged into AppModel for the client.
	 */
	private boolean autoDistribute;
	/**
	 * Codes as in AppModel.deviceType (1 phone, 2 pad, 3 universal), which copies this value
	 * unchanged.
	 */
	private int deviceType;
	/**
	 * DeviceControl removes an app through iOS MDM only for the package and itunes types.
	 */
	private String resourceType;
	private String ssoType;
	private String resourceURI;
	private long lastModified;

	@Override
	public AppContext getAppContext() {
		return appContext;
	}

	public void setAppContext(AppContext appContext) {
		this.appContext = appContext;
	}

	@Override
	public boolean isAutoDistribute() {
		return autoDistribute;
	}

	public void setAutoDistribute(boolean autoDistribute) {
		this.autoDistribute = autoDistribute;
	}

	@Override
	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	@Override
	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	@Override
	public String getSSOType() {
		return ssoType;
	}

	public void setSSOType(String ssoType) {
		this.ssoType = ssoType;
	}

	/**
	 * A URL, or for package, framework and h5plus apps the path of the file in the app's mobile
	 * folder.
	 */
	@Override
	public String getResourceURI() {
		return resourceURI;
	}

	public void setResourceURI(String resourceURI) {
		this.resourceURI = resourceURI;
	}

	@Override
	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
