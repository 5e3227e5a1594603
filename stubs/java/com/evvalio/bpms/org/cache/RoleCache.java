package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform: the roles of table ORGROLE by id, and the user-role assignments
 * of table ORGUSERROLE.
 */
public class RoleCache extends Cache<String, RoleModel> {
	/** Pairs {uid, roleId}. */
	private volatile List<String[]> assignments = new ArrayList<String[]>();

	public RoleCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
		for (RoleModel role : DBSql.query("SELECT * FROM ORGROLE ORDER BY ID",
				(rs, rowNum) -> new RoleModel(rs.getString("ID"), rs.getString("CATEGORYNAME")))) {
			put(role.getId(), role, false);
		}
		assignments = DBSql.query("SELECT USERID, ROLEID FROM ORGUSERROLE",
				(rs, rowNum) -> new String[] { rs.getString("USERID"), rs.getString("ROLEID") });
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static RoleCache getCache() {
		return (RoleCache) CacheManager.getOrCreate(RoleCache.class);
	}

	/** The roles of the user. */
	public static List<RoleModel> getListByUser(String uid) {
		RoleCache cache = getCache();
		List<RoleModel> roles = new ArrayList<RoleModel>();
		for (String[] a : cache.assignments) {
			RoleModel role = a[0].equals(uid) ? cache.get(a[1]) : null;
			if (role != null) {
				roles.add(role);
			}
		}
		return roles;
	}

	static List<String> userIdsOfRole(String roleId) {
		List<String> uids = new ArrayList<String>();
		for (String[] a : getCache().assignments) {
			if (a[1].equals(roleId)) {
				uids.add(a[0]);
			}
		}
		return uids;
	}
}
