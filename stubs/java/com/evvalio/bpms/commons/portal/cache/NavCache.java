package com.evvalio.bpms.commons.portal.cache;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.DBSql;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Stand-in of the host platform: the portal navigation of table SYSNAV by id, in its order:
 * systems (no parent), their directories and the directories' functions.
 */
public class NavCache extends Cache<String, JSONObject> {

	public NavCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
		for (JSONObject nav : DBSql.query("SELECT * FROM SYSNAV ORDER BY ORDERINDEX, ID", (rs, rowNum) -> {
			JSONObject json = new JSONObject(true);
			json.put("parentId", rs.getString("PARENTID"));
			json.put("id", rs.getString("ID"));
			json.put("name", rs.getString("NAVNAME"));
			json.put("desc", rs.getString("NAVDESC"));
			json.put("url", rs.getString("URL"));
			json.put("appId", rs.getString("APPID"));
			json.put("icon96", rs.getString("ICON96"));
			return json;
		})) {
			put(nav.getString("id"), nav, false);
		}
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static NavCache getCache() {
		return (NavCache) CacheManager.getOrCreate(NavCache.class);
	}

	/**
	 * Copies of the entries under the parent (the systems when null); each holds its own children
	 * under childKeys[0], theirs under childKeys[1], and so on.
	 */
	public static JSONArray getChildren(String parentId, String... childKeys) {
		JSONArray children = new JSONArray();
		for (Iterator<JSONObject> it = getCache().iterator(); it.hasNext();) {
			JSONObject nav = new JSONObject(true);
			nav.putAll(it.next());
			if (parentId == null ? nav.remove("parentId") == null : parentId.equals(nav.remove("parentId"))) {
				if (childKeys.length > 0) {
					nav.put(childKeys[0], getChildren(nav.getString("id"), Arrays.copyOfRange(childKeys, 1, childKeys.length)));
				}
				children.add(nav);
			}
		}
		return children;
	}
}
