package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the host platform: the permissions guarding resources (table SYSPERMISSIONLIST). A
 * resource with no entry is open to everybody.
 */
public class PermissionListCache extends Cache<String, PermissionListModel> {
	public static final String MOBILE_APP = "mobile.app";
	public static final String MOBILE_POLICY = "mobile.policy";

	public PermissionListCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
		DBSql.query("SELECT * FROM SYSPERMISSIONLIST ORDER BY ID", (ResultSetHandler) rs -> {
			while (rs.next()) {
				put(rs.getString("ID"), new PermissionListModel(rs.getString("PERMISSIONID"), rs.getString("RESOURCETYPE"),
						rs.getString("RESOURCEID")), false);
			}
		});
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static PermissionListCache getCache() {
		return (PermissionListCache) CacheManager.getOrCreate(PermissionListCache.class);
	}

	/** The permissions guarding the resource of the type (any type when null). */
	public static List<PermissionListModel> getList(String resourceType, String resourceId) {
		List<PermissionListModel> list = new ArrayList<PermissionListModel>();
		for (Iterator<PermissionListModel> it = getCache().iterator(); it.hasNext();) {
			PermissionListModel m = it.next();
			if (m.getResourceId().equals(resourceId) && (resourceType == null || m.getResourceType().equals(resourceType))) {
				list.add(m);
			}
		}
		return list;
	}

	public static List<PermissionListModel> getMobileAppPermissionAssnList(String appId) {
		return getList(MOBILE_APP, appId);
	}

	public static Iterator<PermissionListModel> getListOfPermissionByResourceId(String resourceId) {
		return getList(null, resourceId).iterator();
	}
}
