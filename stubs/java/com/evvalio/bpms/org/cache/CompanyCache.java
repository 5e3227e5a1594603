package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

/**
 * Stand-in of the host platform: the companies of table ORGCOMPANY by id.
 */
public class CompanyCache extends Cache<String, CompanyModel> {

	public CompanyCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
		for (CompanyModel model : DBSql.query("SELECT * FROM ORGCOMPANY ORDER BY ORDERINDEX, ID",
				(rs, rowNum) -> new CompanyModel(rs.getString("ID"), rs.getString("COMPANYNAME")))) {
			put(model.getId(), model, false);
		}
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static CompanyCache getCache() {
		return (CompanyCache) CacheManager.getOrCreate(CompanyCache.class);
	}

	/** The company, or null when unknown. */
	public static CompanyModel getModel(String companyId) {
		return companyId == null ? null : getCache().get(companyId);
	}

	/** All companies. */
	public static List<CompanyModel> getList() {
		return iteratorToList(getCache().iterator());
	}
}
