/*
 * Holds a device's last reported latitude, longitude and time, with plain getters and setters and
 * no checks.
 */
package com.evvalio.emm.mdm.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.util.Date;

/**
 * Last reported position of a device; kept only in DeviceLocationCache, never stored.
 */
public class DeviceLocation extends ModelBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Latitude and longitude are kept as strings, so nothing here parses them or checks their
	 * range.
	 */
	private String latitude;
	private String longitude;
	/**
	 * A java.util.Date, unlike the java.sql.Timestamp fields of the stored models.
	 */
	private Date updateTime;

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
}
