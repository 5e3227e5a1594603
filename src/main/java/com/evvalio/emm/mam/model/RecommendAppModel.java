/*
 * Holds one recommendation as plain properties; the int fields start at 0 and are stored exactly
 * as given, with no range check.
 */
package com.evvalio.emm.mam.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * A recommended app, a row of MAM_RECOMMEND_APP.
 */
public class RecommendAppModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	private String id;
	private String appId;
	private int osType;
	private int deviceType;
	/**
	 * Only stored here; nothing in this bean sorts by it or keeps it unique among recommendations.
	 */
	private int orderIndex;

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

	public int getOsType() {
		return osType;
	}

	public void setOsType(int osType) {
		this.osType = osType;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
}
