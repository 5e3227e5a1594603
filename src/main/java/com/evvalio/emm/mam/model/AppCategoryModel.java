package com.evvalio.emm.mam.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * The category of an app, a row of MAM_APP_CATEGORY (one per app).
 */
public class AppCategoryModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	/** i18n key of the label for apps without a category. */
	public static final String CATEGORY_UNDEFINED = "未分类";
	/**
	 * Row key of its own; the app is named by appId.
	 */
	private String id;
	private String appId;
	private String category;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
