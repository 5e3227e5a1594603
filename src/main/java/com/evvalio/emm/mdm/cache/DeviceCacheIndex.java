/*
 * Groups cached devices by owning user id so that DeviceCache can fetch all devices of one user.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mdm.model.DeviceModel;

public class DeviceCacheIndex extends ListValueIndex<String, DeviceModel> {
	@Override
	public String key(DeviceModel t) {
		return t.getUserId();
	}
}
