package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the host platform: the users of table ORGUSER by UID, indexed by department.
 */
public class UserCache extends Cache<String, UserModel> {

	static class DepartmentIndex extends ListValueIndex<String, UserModel> {
		@Override
		public String key(UserModel value) {
			return value.getDepartmentId();
		}
	}

	public UserCache(CachePluginProfile profile) {
		super(profile);
		registeIndex(DepartmentIndex.class, new DepartmentIndex());
	}

	@Override
	protected void load() {
		for (UserModel user : DBSql.query("SELECT * FROM ORGUSER ORDER BY ORDERINDEX, USERID", (rs, rowNum) -> new UserModel(
				rs.getString("USERID"), rs.getString("USERNAME"), rs.getString("DEPARTMENTID"), rs.getString("USERNO"),
				rs.getString("UNIQUEID")))) {
			put(user.getUID(), user, false);
		}
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static UserCache getCache() {
		return (UserCache) CacheManager.getOrCreate(UserCache.class);
	}

	/** The user with this UID, or null. */
	public static UserModel getModel(String uid) {
		return getCache().get(uid);
	}

	/** The users holding the role. */
	public static List<UserModel> getUserListOfRole(String roleId) {
		List<UserModel> users = new ArrayList<UserModel>();
		for (String uid : RoleCache.userIdsOfRole(roleId)) {
			UserModel user = getModel(uid);
			if (user != null) {
				users.add(user);
			}
		}
		return users;
	}

	/** The users of the department. */
	public static Iterator<UserModel> getUserListOfDepartment(String departmentId) {
		return getCache().getByIndex(DepartmentIndex.class, departmentId);
	}
}
