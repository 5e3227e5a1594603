package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;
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
		List<CompanyModel> list = DBSql.query("SELECT * FROM ORGCOMPANY ORDER BY ORDERINDEX, ID", new RowMapper<CompanyModel>() {
			@Override
			public CompanyModel mapRow(ResultSet rs, int rowNum) throws SQLException {
				return new CompanyModel(rs.getString("ID"), rs.getString("COMPANYNAME"));
			}
		});
		for (CompanyModel model : list) {
			put(model.getId(), model, false);
		}
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static synchronized CompanyCache getCache() {
		CompanyCache cache = (CompanyCache) CacheManager.getCache(CompanyCache.class);
		if (cache == null) {
			cache = new CompanyCache(new CachePluginProfile());
			CacheManager.register(cache);
			CacheManager.load(cache);
		}
		return cache;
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
