/*
 * Indexes install records by device id and policy id joined with an underscore, matching
 * getModelByPolicyAndDevice's key.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mdm.model.PolicyInstallModel;

class PolicyDeviceIndex extends ListValueIndex<String,PolicyInstallModel>{

	@Override
	public String key(PolicyInstallModel t) {
		return t.getDeviceId()+"_"+t.getPolicyId();
	}

}
