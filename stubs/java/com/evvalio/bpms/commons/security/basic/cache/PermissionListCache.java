package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in of the host platform: the permissions guarding resources. None are configured here:
 * every list is empty, which means everybody is allowed.
 */
public final class PermissionListCache {

	private PermissionListCache() {
	}

	public static List<PermissionListModel> getMobileAppPermissionAssnList(String appId) {
		return new ArrayList<PermissionListModel>();
	}

	public static Iterator<PermissionListModel> getListOfPermissionByResourceId(String resourceId) {
		return new ArrayList<PermissionListModel>().iterator();
	}
}
