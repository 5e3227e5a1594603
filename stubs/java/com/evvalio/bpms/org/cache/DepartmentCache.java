package com.evvalio.bpms.org.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform: the departments of table ORGDEPARTMENT by id, indexed by company,
 * and their managers (table ORGMANAGER).
 */
public class DepartmentCache extends Cache<String, DepartmentModel> {
	/** Pairs {departmentId, uid}. */
	private volatile List<String[]> managers = new ArrayList<String[]>();

	static class CompanyIndex extends ListValueIndex<String, DepartmentModel> {
		@Override
		public String key(DepartmentModel value) {
			return value.getCompanyId();
		}
	}

	public DepartmentCache(CachePluginProfile profile) {
		super(profile);
		registeIndex(CompanyIndex.class, new CompanyIndex());
	}

	@Override
	protected void load() {
		for (DepartmentModel model : DBSql.query("SELECT * FROM ORGDEPARTMENT ORDER BY ORDERINDEX, ID", (rs, rowNum) -> new DepartmentModel(
				rs.getString("ID"), rs.getString("DEPARTMENTNAME"), rs.getString("COMPANYID"), rs.getString("PARENTDEPARTMENTID")))) {
			put(model.getId(), model, false);
		}
		managers = DBSql.query("SELECT DEPARTMENTID, USERID FROM ORGMANAGER ORDER BY ID",
				(rs, rowNum) -> new String[] { rs.getString("DEPARTMENTID"), rs.getString("USERID") });
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static DepartmentCache getCache() {
		return (DepartmentCache) CacheManager.getOrCreate(DepartmentCache.class);
	}

	/** The department, or null when unknown. */
	public static DepartmentModel getModel(String departmentId) {
		return departmentId == null ? null : getCache().get(departmentId);
	}

	/** The departments of the user (the stand-in's users have one department each). */
	public static List<DepartmentModel> getListByUser(String uid) {
		List<DepartmentModel> list = new ArrayList<DepartmentModel>();
		UserModel user = UserCache.getModel(uid);
		DepartmentModel department = user == null ? null : getModel(user.getDepartmentId());
		if (department != null) {
			list.add(department);
		}
		return list;
	}

	/** The departments of the company. */
	public static List<DepartmentModel> getListOfCompany(String companyId) {
		return iteratorToList(getCache().getByIndex(CompanyIndex.class, companyId));
	}

	/** The uids of the managers of the department. */
	public static List<String> getManagers(String departmentId) {
		List<String> uids = new ArrayList<String>();
		for (String[] m : getCache().managers) {
			if (m[0].equals(departmentId)) {
				uids.add(m[1]);
			}
		}
		return uids;
	}
}
