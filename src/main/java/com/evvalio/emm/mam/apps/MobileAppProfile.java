/*
 * Describes the metadata that one mobile app exposes: its resource type tag, SSO type, device type
 * code, resource URI, last-modified time, owning app context and auto-distribute flag.
 */
package com.evvalio.emm.mam.apps;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.model.IModelBean;

/**封装Mobile引擎所需要的移动端应用的元数据*/
public interface MobileAppProfile extends IModelBean{
	/**
	 * These tags match the resourceType text that MobileAppsResource reads from mobile-profile.xml
	 * and compares against.
	 */
	final public static String RESOURCE_TYPE_PACKAGE = "package";
	final public static String RESOURCE_TYPE_ITUNES = "itunes";
	final public static String RESOURCE_TYPE_FRAMEWORK = "framework";
	final public static String RESOURCE_TYPE_H5URL = "h5url";
	final public static String RESOURCE_TYPE_COMMON = "common";
	final public static String RESOURCE_TYPE_DOLPHIN = "dolphin";
	@Deprecated
	final public static String RESOURCE_TYPE_H5PLUS = "h5plus";
	@Deprecated
	final public static String RESOURCE_TYPE_WEEX = "weex";
	/**
	 * A profile counts as single sign-on only when its SSO type equals this value exactly.
	 */
	final public static String SSO_TYPE_SID = "sid";
	long getLastModified();
	
	String getSSOType();
	
	String getResourceType();
	
	String getResourceURI();
	
	int getDeviceType();

	AppContext getAppContext();
	
	boolean isAutoDistribute();
}
