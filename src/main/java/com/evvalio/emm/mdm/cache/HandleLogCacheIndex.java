/*
 * Groups cached handling log entries by device id so that HandleLogCache can list one device's
 * entries.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mdm.model.HandleLogModel;

public class HandleLogCacheIndex extends ListValueIndex<String, HandleLogModel> {
	@Override
	public String key(HandleLogModel t) {
		return t.getDeviceId();
	}
}
