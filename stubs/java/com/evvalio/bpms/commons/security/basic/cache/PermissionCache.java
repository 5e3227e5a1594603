package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.util.DBSql;

/** Stand-in of the host platform: the permissions of table SYSPERMISSION by id. */
public class PermissionCache extends Cache<String, PermissionModel> {

	public PermissionCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
		for (PermissionModel model : DBSql.query("SELECT * FROM SYSPERMISSION ORDER BY CATEGORYNAME, ID", (rs, rowNum) -> new PermissionModel(
				rs.getString("ID"), rs.getString("PERMISSIONNAME"), rs.getString("CATEGORYNAME")))) {
			put(model.getId(), model, false);
		}
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static PermissionCache getCache() {
		return (PermissionCache) CacheManager.getOrCreate(PermissionCache.class);
	}
}
