/*
 * Indexes authentication records by device id, backing AuthenticateCache.getModelByDeviceId.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;

public class AuthenticateCacheDeviceIndex extends
		ListValueIndex<String, AuthenticateModel> {

	@Override
	public String key(AuthenticateModel t) {
		return t.getDeviceId();
	}

}
