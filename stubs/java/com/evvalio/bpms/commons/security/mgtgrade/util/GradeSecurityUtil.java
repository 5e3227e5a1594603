package com.evvalio.bpms.commons.security.mgtgrade.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in of the host platform: management grades. The administrator "admin" is the super
 * master; no department managers are configured.
 */
public final class GradeSecurityUtil {

	private GradeSecurityUtil() {
	}

	public static boolean isSuperMaster(String uid) {
		return "admin".equals(uid);
	}

	/** Managers of the department (keys are their uids): none here. */
	public static Map<String, String> getMasterOfDepartment(String departmentId, boolean includeParents) {
		return new HashMap<String, String>();
	}
}
