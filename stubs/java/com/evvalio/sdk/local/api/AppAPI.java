package com.evvalio.sdk.local.api;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.UserContext;

/** Stand-in of the host platform: apps, their properties and texts. */
public interface AppAPI {
	/** The app property, "" when unset. */
	String getProperty(String appId, String propertyName);

	void setProperty(String appId, String propertyName, String value);

	boolean isActive(String appId);

	boolean isInstalled(String appId);

	/** The app, or null. */
	AppContext getAppContext(String appId);

	String i18NValue(String appId, String lang, String key);

	String i18NValue(String appId, UserContext me, String key);
}
