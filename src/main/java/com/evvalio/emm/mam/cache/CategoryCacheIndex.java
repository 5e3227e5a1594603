/*
 * Groups cached category records by label, letting getAllCategories test whether a label still has
 * any apps.
 */
package com.evvalio.emm.mam.cache;

import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.emm.mam.model.AppCategoryModel;

public class CategoryCacheIndex extends ListValueIndex<String,AppCategoryModel>{

	@Override
	public String key(AppCategoryModel t) {
		return t.getCategory();
	}
  
}
