package com.evvalio.sdk.local.api;

import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;

import java.util.List;

/** Stand-in of the host platform: organisation lookups. */
public interface ORGAPI {
	List<UserModel> getUsersByRole(String roleId);

	/** The display names of the users (comma list of uids), "" when none is known. */
	String getUserNames(String uids);

	/** The user's department, or null. */
	DepartmentModel getDepartmentByUser(String uid);
}
