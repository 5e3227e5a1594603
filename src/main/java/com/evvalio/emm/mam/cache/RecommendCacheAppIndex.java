/*
 * Indexes recommended-app records by app id for getModelByAppId, while the cache itself stays
 * keyed by record id.
 */
package com.evvalio.emm.mam.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mam.model.RecommendAppModel;

public class RecommendCacheAppIndex extends ListValueIndex<String,RecommendAppModel>{

	@Override
	public String key(RecommendAppModel t) {
		return t.getAppId();
	}
  
}
