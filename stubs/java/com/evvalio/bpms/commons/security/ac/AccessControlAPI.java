package com.evvalio.bpms.commons.security.ac;

import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.server.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform: access-control lists (AccessControlCache). The super
 * administrator holds every right.
 */
public class AccessControlAPI {
	private static final AccessControlAPI INSTANCE = new AccessControlAPI();

	private AccessControlAPI() {
	}

	public static AccessControlAPI getInstance() {
		return INSTANCE;
	}

	public boolean havingPermission(UserContext me, String resourceType, String resourceId, int accessType) {
		return me != null && (GradeSecurityUtil.isSuperMaster(me.getUID()) || havingPermission(me.getUID(), resourceType, resourceId, accessType));
	}

	/** True when an entry of the resource grants the access type to the user or to one of his roles. */
	public boolean havingPermission(String uid, String resourceType, String resourceId, int accessType) {
		List<String> roleIds = new ArrayList<String>();
		for (RoleModel role : RoleCache.getListByUser(uid)) {
			roleIds.add(role.getId());
		}
		for (String[] assignee : AccessControlCache.getAssignees(resourceType, resourceId, accessType)) {
			if ("user".equals(assignee[0]) ? assignee[1].equals(uid) : roleIds.contains(assignee[1])) {
				return true;
			}
		}
		return false;
	}
}
