/*
 * Indexes cached commands by device UDID, so the commands for one device can be found together.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mdm.ios.model.CommandModel;

public class CommandCacheDeviceIndex extends ListValueIndex<String, CommandModel> {

	@Override
	public String key(CommandModel t) {
		
		return t.getDeviceUdid();
		
	}
	
}
