package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in of the host platform: assignments of permissions to roles and users (table SYSPERMISSIONASSN). */
public class PermissionAssnCache extends Cache<String, PermissionAssnModel> {

	public PermissionAssnCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
		DBSql.query("SELECT * FROM SYSPERMISSIONASSN ORDER BY ID", (ResultSetHandler) rs -> {
			while (rs.next()) {
				put(rs.getString("ID"), new PermissionAssnModel(rs.getString("PERMISSIONID"), rs.getString("ASSNTYPE"),
						rs.getString("ASSIGNMENTID")), false);
			}
		});
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static PermissionAssnCache getCache() {
		return (PermissionAssnCache) CacheManager.getOrCreate(PermissionAssnCache.class);
	}

	/** The assignments of the type, of the permission and to the assignee (either may be null: any). */
	private static List<PermissionAssnModel> getList(String assignmentType, String permissionId, String assignmentId) {
		List<PermissionAssnModel> list = new ArrayList<PermissionAssnModel>();
		for (Iterator<PermissionAssnModel> it = getCache().iterator(); it.hasNext();) {
			PermissionAssnModel m = it.next();
			if (m.getAssignmentType().equals(assignmentType) && (permissionId == null || m.getPermissionId().equals(permissionId))
					&& (assignmentId == null || m.getAssignmentId().equals(assignmentId))) {
				list.add(m);
			}
		}
		return list;
	}

	public static List<PermissionAssnModel> getRolePermissionAssnList(String permissionId) {
		return getList("role", permissionId, null);
	}

	public static List<PermissionAssnModel> getRolePermissionAssnListByRoleId(String roleId) {
		return getList("role", null, roleId);
	}

	public static List<PermissionAssnModel> getUserPermissionAssnList(String permissionId) {
		return getList("user", permissionId, null);
	}

	public static List<PermissionAssnModel> getUserPermissionAssnListByUID(String uid) {
		return getList("user", null, uid);
	}
}
