/*
 * A profile variant whose only behavior beyond MobileAppProfileImpl is reporting the fixed
 * resource type h5plus.
 */
package com.evvalio.emm.mam.apps.impl;

import com.evvalio.emm.mam.apps.H5PlusAppProfile;

public class H5PlusAppProfileImpl extends MobileAppProfileImpl implements H5PlusAppProfile {
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getResourceType() {
		return "h5plus";
	}

}
