package com.evvalio.bpms.org.model;

/**
 * Stand-in of the host platform: a user of the organisation (table ORGUSER). Users are equal when
 * their UIDs are.
 */
public class UserModel {
	private final String uid;
	private final String userName;
	private String password;
	private final String departmentId;
	private final String userNo;
	private final String uniqueId;
	private final boolean closed;

	public UserModel(String uid, String userName, String password, String departmentId, String userNo, String uniqueId, boolean closed) {
		this.uid = uid;
		this.userName = userName;
		this.password = password;
		this.departmentId = departmentId;
		this.userNo = userNo;
		this.uniqueId = uniqueId;
		this.closed = closed;
	}

	/** The login id. */
	public String getUID() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	/** Lower-case hex MD5 of the password. */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	/** The user has left (account closed). */
	public boolean isClosed() {
		return closed;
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
