/*
 * Indexes warnings by device id so WarningCache can list, find the latest or remove a device's
 * warnings.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mdm.model.WarningModel;

public class WarningCacheIndex extends ListValueIndex<String,WarningModel>{

	@Override
	public String key(WarningModel t) {
		return t.getDeviceId();
	}

}
