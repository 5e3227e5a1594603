/*
 * Indexes install records by policy id, so PolicyInstallCache can list every install of one
 * policy.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mdm.model.PolicyInstallModel;

class PolicyIndex extends ListValueIndex<String,PolicyInstallModel>{

	@Override
	public String key(PolicyInstallModel t) {
		return t.getPolicyId();
	}

}
