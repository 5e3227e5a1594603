package com.evvalio.emm.mam.model;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mam.apps.H5AppProfile;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.apps.NativeAppProfile;
import com.evvalio.emm.mdm.ios.server.ProfileManager;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One entry of the app lists sent to the mobile client; never stored.
 */
public class AppModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	private String appId;
	/** Set only for portal and web entries. */
	private String functionId;
	private String name;
	private String description;
	private String version;
	/** Size of the package file in bytes, 0 when the app has none. */
	private long size;
	private String iconUrl;
	private String downloadUrl;
	/** 1 phone, 2 pad, 3 universal. */
	private int deviceType;
	/**
	 * True only for H5 profiles.
	 */
	private boolean html5;
	private boolean autoDistribute;

	/**
	 * Builds the entry of an installed app from its mobile profile.
	 * @param osType the client's system, 1 iOS, 2 Android, -1 for H5 apps
	 */
	public static AppModel fromMobileAppProfile(UserContext userContext, MobileAppProfile appProfile, int osType) {
		AppContext appContext = appProfile.getAppContext();
		String mobileUrl = SDK.getConfAPI().getMobileUrl();
		AppModel model = new AppModel();
		model.appId = appContext.getId();
		// A missing name falls back to the app id, so the client never gets a null name.
		model.name = appContext.getName() == null ? model.appId : appContext.getName();
		model.description = appContext.getDescription();
		model.version = MobileAppsResource.getRealVersion(appProfile);
		// An empty real version falls back to version.buildNo, e.g. version 2.1 and build 7 give
		// "2.1.7".
		if (model.version == null || model.version.length() == 0) {
			model.version = appContext.getVersion() + "." + appContext.getBuildNo();
		}
		model.deviceType = appProfile.getDeviceType();
		model.autoDistribute = appProfile.isAutoDistribute();
		model.html5 = appProfile instanceof H5AppProfile;
		String icon = AppsAPIManager.getInstance().getIcon96URL(model.appId, userContext);
		// A missing icon gets the workbench image, so iconUrl is never empty.
		if (icon == null || icon.length() == 0) {
			icon = "/apps/com.evvalio.apps.skins.metro/img/i-workbench.png";
		}
		model.iconUrl = toMobileUrl(mobileUrl, icon);
		// A native profile names its own system and overrides the caller's osType. This must run
		// before the .ipa test below.
		if (appProfile instanceof NativeAppProfile) {
			osType = ((NativeAppProfile) appProfile).getOsType();
		}
		String uri = appProfile.getResourceURI();
		// Only an existing regular file takes the package branch. A URL held here is not a file,
		// so it goes to the else branch and size stays 0.
		File file = uri == null ? null : new File(uri);
		if (file != null && file.isFile()) {
			// A package in the app's mobile folder: iOS installs an .ipa over the air from the
			// manifest (PORTAL_BYOD_MDM_IOS_PLIST); other files and systems download the file itself.
			model.size = file.length();
			if (osType == 1 && file.getName().endsWith(".ipa")) {
				// Without a user context, the manifest URL is built with an empty session id.
				String sid = userContext == null ? "" : String.valueOf(userContext.getSessionId());
				// The manifest URL is one query parameter of the itms-services link, so it is
				// encoded as a whole.
				model.downloadUrl = "itms-services://?action=download-manifest&url="
						+ encode(ProfileManager.getOTAPlistURL(sid, model.appId));
			} else {
				model.downloadUrl = mobileUrl + "/apps/" + model.appId + "/mobile/" + encode(file.getName());
			}
		} else {
			// No URI gives an empty download URL, not null.
			model.downloadUrl = uri == null ? "" : toMobileUrl(mobileUrl, uri);
		}
		return model;
	}

	/**
	 * Makes a server-relative url absolute: "./x" is served under "/r", "../x" and "/x" at the root.
	 */
	private static String toMobileUrl(String mobileUrl, String url) {
		if (url.startsWith("./")) {
			return mobileUrl + "/r" + url.substring(1);
		}
		if (url.startsWith("../")) {
			return mobileUrl + url.substring(2);
		}
		if (url.startsWith("/")) {
			return mobileUrl + url;
		}
		return url;
	}

	private static String encode(String value) {
		// Form encoding: a space becomes "+", not "%20".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * A new, mutable JSON object holding the properties of this entry.
	 */
	public JSONObject toJSONObject() {
		return (JSONObject) JSON.toJSON(this);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getFunctionId() {
		return functionId;
	}

	public void setFunctionId(String functionId) {
		this.functionId = functionId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isHtml5() {
		return html5;
	}

	public void setHtml5(boolean html5) {
		this.html5 = html5;
	}

	public boolean isAutoDistribute() {
		return autoDistribute;
	}
}
