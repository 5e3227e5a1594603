/*
 * Holds one action log entry: the device, the time, the user, the kind of action and the command
 * it produced. It has getters and setters only.
 */
package com.evvalio.emm.mdm.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * One action taken on a device, a row of MDM_HANDLELOG.
 */
public class HandleLogModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Nothing here assigns the id. CommandModel.newCommand generates its own id, but this class
	 * does not.
	 */
	private String id;
	private String deviceId;
	/**
	 * A java.sql.Timestamp, like the time fields of the other stored models.
	 */
	private Timestamp handleTime;
	/** The action, see ShowMessageUtil. */
	private int handleType;
	private String userId;
	/** Id of the command the action issued, or null. */
	private String commandId;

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

	public Timestamp getHandleTime() {
		return handleTime;
	}

	public void setHandleTime(Timestamp handleTime) {
		this.handleTime = handleTime;
	}

	public int getHandleType() {
		return handleType;
	}

	public void setHandleType(int handleType) {
		this.handleType = handleType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
}
