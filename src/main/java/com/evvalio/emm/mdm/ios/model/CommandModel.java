package com.evvalio.emm.mdm.ios.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.Timestamp;

/**
 * A command sent to a device, a row of MDM_COMMAND. Status: 0 not sent, 1 sent, 2 succeeded,
 * 3 failed.
 */
public class CommandModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	/** Result of a command the device answered; it leaves the queue. */
	public static final int RESULT_OK = 1;
	/** Result that asks for the command to be sent again. */
	public static final int RESULT_LOOP = 2;
	/**
	 * The device sends this id back as CommandUUID, and MDMServer looks the command up by it.
	 */
	private String id;
	/** The UDID for iOS MDM commands, else the device id. */
	private String deviceUdid;
	/**
	 * For iOS MDM commands this is the RequestType, one of the IOSMDMCommand CMD_ names.
	 */
	private String command;
	/**
	 * What ext1 and ext2 hold depends on the command. Two commands with the same command, ext1 and
	 * ext2 count as alike and are queued only once.
	 */
	private String ext1;
	private String ext2;
	/**
	 * Starts at 0. MDMServer sets 1 when it hands the command out and 2 or 3 on the answer. NotNow
	 * sets it back to 0, and next() treats 2 or more as done.
	 */
	private int status;
	/** True when the command goes through the iOS MDM queue. */
	private boolean iOSMDM;
	private Timestamp createTime;
	private Timestamp updateTime;

	/**
	 * A new command at status 0, created and updated now, with a new id.
	 */
	public static CommandModel newCommand(String deviceUdid, String command, String ext1, String ext2, boolean iOSMDM) {
		CommandModel model = new CommandModel();
		model.id = UUIDGener.getUUID();
		model.deviceUdid = deviceUdid;
		model.command = command;
		model.ext1 = ext1;
		model.ext2 = ext2;
		model.iOSMDM = iOSMDM;
		model.createTime = new Timestamp(System.currentTimeMillis());
		// The same Timestamp object as createTime until a save gives it a new one.
		model.updateTime = model.createTime;
		return model;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceUdid() {
		return deviceUdid;
	}

	public void setDeviceUdid(String deviceUdid) {
		this.deviceUdid = deviceUdid;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isiOSMDM() {
		return iOSMDM;
	}

	public void setiOSMDM(boolean iOSMDM) {
		this.iOSMDM = iOSMDM;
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
