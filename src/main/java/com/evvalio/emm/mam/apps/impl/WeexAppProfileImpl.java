/*
 * A profile variant whose only behavior beyond MobileAppProfileImpl is reporting the fixed
 * resource type weex.
 */
package com.evvalio.emm.mam.apps.impl;

import com.evvalio.emm.mam.apps.WeexAppProfile;

public class WeexAppProfileImpl extends MobileAppProfileImpl implements WeexAppProfile {
	private static final long serialVersionUID = 1L;
	
	@Override
	public String getResourceType() {
		return "weex";
	}
	
}
