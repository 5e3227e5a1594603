package com.evvalio.bpms.commons.security.ac.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the host platform: the access-control entries of table SYSAC by id, each a row
 * {resource type, resource id, access type, assignment type ("role" or "user"), role id or uid}.
 */
public class AccessControlCache extends Cache<String, String[]> {

	public AccessControlCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
		DBSql.query("SELECT * FROM SYSAC ORDER BY ID", (ResultSetHandler) rs -> {
			while (rs.next()) {
				put(rs.getString("ID"), new String[] { rs.getString("RESOURCETYPE"), rs.getString("RESOURCEID"), rs.getString("ACCESSTYPE"),
						rs.getString("ASSNTYPE"), rs.getString("ASSIGNMENTID") }, false);
			}
		});
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static AccessControlCache getCache() {
		return (AccessControlCache) CacheManager.getOrCreate(AccessControlCache.class);
	}

	/** Who is granted the access type on the resource: pairs {assignment type, role id or uid}. */
	public static List<String[]> getAssignees(String resourceType, String resourceId, int accessType) {
		List<String[]> list = new ArrayList<String[]>();
		for (Iterator<String[]> it = getCache().iterator(); it.hasNext();) {
			String[] e = it.next();
			if (e[0].equals(resourceType) && e[1].equals(resourceId) && e[2].equals(String.valueOf(accessType))) {
				list.add(new String[] { e[3], e[4] });
			}
		}
		return list;
	}
}
