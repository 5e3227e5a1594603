package com.evvalio.bpms.commons.security.mgtgrade.util;

import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host platform: management grades. The administrator "admin" is the super
 * master; department managers are those of DepartmentCache.
 */
public final class GradeSecurityUtil {

	private GradeSecurityUtil() {
	}

	public static boolean isSuperMaster(String uid) {
		return "admin".equals(uid);
	}

	/** Managers of the department, and of its parents when includeParents: uid to the department managed. */
	public static Map<String, String> getMasterOfDepartment(String departmentId, boolean includeParents) {
		Map<String, String> masters = new HashMap<String, String>();
		for (DepartmentModel d = DepartmentCache.getModel(departmentId); d != null;
				d = includeParents ? DepartmentCache.getModel(d.getParentDepartmentId()) : null) {
			for (String uid : DepartmentCache.getManagers(d.getId())) {
				masters.putIfAbsent(uid, d.getId());
			}
		}
		return masters;
	}
}
