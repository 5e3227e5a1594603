/*
 * Marks an H5 mobile app profile by reporting the fixed resource type h5url and inheriting
 * everything else.
 */
package com.evvalio.emm.mam.apps.impl;

import com.evvalio.emm.mam.apps.H5AppProfile;

public class H5AppProfileImpl extends MobileAppProfileImpl implements H5AppProfile {
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getResourceType() {
		return "h5url";
	}
}
