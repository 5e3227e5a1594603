/*
 * Bean for one device warning row, with constants naming its table and the column that backs each
 * property.
 */
package com.evvalio.emm.mdm.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

public class WarningModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Table name; the FIELD_ constants below give its column names, one per property.
	 */
	public static final String DATABASE_ENTITY = "MDM_WARNING";
	public static final String FIELD_ID = "ID";
	public static final String FIELD_DEVICE_ID = "DEVICEID";
	public static final String FIELD_WARN_TIME = "WARNTIME";
	public static final String FIELD_WARN_TYPE = "WARNTYPE";
	public static final String FIELD_WARN_MSG = "WARNMSG";
	public static final String FIELD_HANDLED = "HANDLED";
	private String id;
	/**
	 * Key that ShowMessageUtil.getDevice passes to DeviceCache to resolve the device.
	 */
	private String deviceId;
	/**
	 * ShowMessageUtil reads 2 as a single entry keyed by warnMsg and 1 as a comma-separated code
	 * list; any other value yields an empty message there.
	 */
	private int warnType;
	private Timestamp warnTime;
	/**
	 * Format depends on warnType: a key passed to UserCache for type 2, or codes such as "1,3" for
	 * type 1.
	 */
	private String warnMsg;
	private int handled;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public int getWarnType() {
		return warnType;
	}

	public void setWarnType(int warnType) {
		this.warnType = warnType;
	}

	public Timestamp getWarnTime() {
		return warnTime;
	}

	public void setWarnTime(Timestamp warnTime) {
		this.warnTime = warnTime;
	}

	public String getWarnMsg() {
		return warnMsg;
	}

	public void setWarnMsg(String warnMsg) {
		this.warnMsg = warnMsg;
	}

	public int getHandled() {
		return handled;
	}

	public void setHandled(int handled) {
		this.handled = handled;
	}
}
