package com.evvalio.bpms.org.model;

/**
 * Stand-in of the host platform: a user of the organisation (table ORGUSER). Users are equal when
 * their UIDs are.
 */
public class UserModel {
	private final String uid;
	private final String userName;
	private final String departmentId;
	private final String userNo;
	private final String uniqueId;

	public UserModel(String uid, String userName, String departmentId, String userNo, String uniqueId) {
		this.uid = uid;
		this.userName = userName;
		this.departmentId = departmentId;
		this.userNo = userNo;
		this.uniqueId = uniqueId;
	}

	/** The login id. */
	public String getUID() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getDepartmentId() {
		return departmentId;
	}

	public String getUserNo() {
		return userNo;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserModel && uid != null && uid.equals(((UserModel) o).uid);
	}

	@Override
	public int hashCode() {
		return uid == null ? 0 : uid.hashCode();
	}
}
