/*
 * Lists web apps and portal navigation entries that the session user may open. call takes every
 * active web app profile the user may use from getH5Apps, then keeps only those linked to the
 * requested navigation menu and matching the search key. getPadApps turns portal navigation JSON
 * into AppModel entries, reading either one menu's directories and functions or the whole
 * subsystem tree. It skips placeholder URLs via validateURL and nodes whose app is unknown via
 * getAppModel. ListAppAslp also calls getPadApps directly to build tablet listings.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.model.AppModel;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListWebAppAslp implements ASLP {

	@Override
	@Meta(parameter = {
			"name:'navId',required:false,desc:'导航菜单Id'",
			"name:'key',required:false,desc:'搜索关键字'"})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		UserContext userContext = UserContext.fromSessionId((String) params.get("sid"));
		String key = (String) params.get("key");
		String navId = null;
		if(params.containsKey("navId"))
			navId = (String) params.get("navId");
		List<AppModel> apps = getH5Apps(userContext);
		// 导航菜单过滤: 只保留该菜单下的应用; 搜索过滤
		List<AppModel> navApps = navId == null ? null : getPadApps(userContext, navId, null);
		Iterator<AppModel> iterator = apps.iterator();
		while (iterator.hasNext()) {
			AppModel appModel = iterator.next();
			// With no navId every app counts as in the menu; otherwise the loop stops at the first
			// menu entry whose function id equals the app id.
			boolean inNav = navApps == null;
			for (int i = 0; !inNav && i < navApps.size(); i++) {
				inNav = appModel.getAppId().equals(navApps.get(i).getFunctionId());
			}
			// An app is removed if it lies outside the menu, or if a non-empty key is not a
			// substring of its name.
			if (!inNav || (!UtilString.isEmpty(key) && !appModel.getName().contains(key))) {
				iterator.remove();
			}
		}
		ro.put("apps", apps);
		return ro;
	}

	public static List<AppModel> getH5Apps(UserContext userContext) {
		// No user is passed to this lookup, so permission is checked for each profile below.
		List<MobileAppProfile> appProfiles = MobileAppsResource.getAppProfilesBy("", -1, -1, 4); // 获得apps列表
		List<AppModel> apps = new ArrayList<AppModel>();
		for (MobileAppProfile appProfile : appProfiles) {
			try {
				if (AppsAPIManager.getInstance().isActive(appProfile.getAppContext().getId())) {
					// PAD应用, 受权限控制, 默认用户全部具有权限
					if (SDK.getPermAPI().havingMobileAppPermission(userContext.getUID(), appProfile.getAppContext().getId())
							|| !PermissionListCache.getListOfPermissionByResourceId(appProfile.getAppContext().getId()).hasNext()) {
						// Passes -1 as the OS type, whereas getMobileApps passes the request's OS.
						AppModel appModel = AppModel.fromMobileAppProfile(userContext, appProfile, -1);
						apps.add(appModel);
					}
				}
			} catch (AWSException e) {
				e.printStackTrace(System.err);
			}
		}
		return apps;
	}

	/**
	 * Builds one AppModel per navigation node with a usable URL and a known app, directories
	 * before their functions, in the order the portal returns them; a null navId walks every
	 * subsystem instead of one menu.
	 */
	public List<AppModel> getPadApps(UserContext userContext, String navId, String key) {
		PortalAPI portalApi = SDK.getPortalAPI();
		List<AppModel> apps = new ArrayList<AppModel>();
		if (navId != null) {
			// Each element is a directory holding a "function" array, and the directory and each
			// of its functions become separate entries.
			JSONArray dirJsons = portalApi.queryNavListBySysId(userContext, navId);
			for (int ii = 0; ii < dirJsons.size(); ii++) {
				JSONObject directory = dirJsons.getJSONObject(ii);
				if (validateURL(directory.getString("url"))) {
					AppModel appModel = getAppModel(directory);
					if (appModel != null) {
						if (!UtilString.isEmpty(key)) {
							if (appModel.getName().contains(key) == true) {
								apps.add(appModel);
							}
						} else {
							apps.add(appModel);
						}
					}
				}
				// The "function" array is read whatever the directory's own URL was, so functions
				// under a placeholder directory still appear.
				JSONArray functions = directory.getJSONArray("function");
				if (functions.size() > 0) {
					for (int iii = 0; iii < functions.size(); iii++) {
						JSONObject function = functions.getJSONObject(iii);
						if (validateURL(function.getString("url"))) {
							AppModel appModel = getAppModel(function);
							if (appModel != null) {
								if (!UtilString.isEmpty(key)) {
									if (appModel.getName().contains(key) == true) {
										apps.add(appModel);
									}
								} else {
									apps.add(appModel);
								}
							}
						}
					}
				}
			}
		} else {// 查询所有可用的应用
			// Three levels are walked here, subsystem, its "directory" array and each directory's
			// "function" array, and each level is filtered the same way.
			JSONArray navTrees = portalApi.queryNavTree(userContext);
			int len = navTrees.size();
			for (int i = 0; i < len; i++) {
				JSONObject subsystem = navTrees.getJSONObject(i);
				if (validateURL(subsystem.getString("url"))) {
					AppModel appModel = getAppModel(subsystem);
					if (appModel != null) {
						if (!UtilString.isEmpty(key)) {
							if (appModel.getName().contains(key) == true) {
								apps.add(appModel);
							}
						} else {
							apps.add(appModel);
						}
					}
				}
				JSONArray directories = subsystem.getJSONArray("directory");
				for (int ii = 0; ii < directories.size(); ii++) {
					JSONObject directory = directories.getJSONObject(ii);
					if (validateURL(directory.getString("url"))) {
						AppModel appModel = getAppModel(directory);
						if (appModel != null) {
							if (!UtilString.isEmpty(key)) {
								if (appModel.getName().contains(key) == true) {
									apps.add(appModel);
								}
							} else {
								apps.add(appModel);
							}
						}
					}
					JSONArray functions = directory.getJSONArray("function");
					if (functions.size() > 0) {
						for (int iii = 0; iii < functions.size(); iii++) {
							JSONObject function = functions.getJSONObject(iii);
							if (validateURL(function.getString("url"))) {
								AppModel appModel = getAppModel(function);
								if (appModel != null) {
									if (!UtilString.isEmpty(key)) {
										if (appModel.getName().contains(key) == true) {
											apps.add(appModel);
										}
									} else {
										apps.add(appModel);
									}
								}
							}
						}
					}
				}
			}
		}
		return apps;
	}

	/**
	 * Rejects null or empty URLs and, after trimming, exactly "/", "temp" or "/temp"; e.g. " /temp
	 * " is rejected while "/temp/x.jsp" passes.
	 */
	private boolean validateURL(String url) {
		if (UtilString.isEmpty(url)) {
			return false;
		}
		url = url.trim();
		if (!"/".equals(url)) {
			if (!"temp".equals(url)) {
				if (!"/temp".equals(url)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when the node's "appId" names no known app, and callers skip such nodes.
	 */
	private AppModel getAppModel(JSONObject function) {
		AppContext appContext = SDK.getAppAPI().getAppContext(function.getString("appId"));
		if (appContext == null) {
			return null;
		}
		AppModel appModel = new AppModel();
		appModel.setHtml5(true);
		// The node's "appId" becomes the function id and its own "id" becomes the app id;
		// ListAppAslp and call above match on these two fields.
		appModel.setFunctionId(function.getString("appId"));
		appModel.setAppId(function.getString("id"));
		appModel.setDeviceType(2);
		appModel.setName(function.getString("name"));
		appModel.setDescription(function.getString("desc"));
		// An empty node description is replaced by the app's details.
		if (UtilString.isEmpty(appModel.getDescription()) && !UtilString.isEmpty(appModel.getFunctionId()))
			appModel.setDescription(appContext.getDetails());
		if (appContext != null) {
			// The version joins the app version and build number with a dot, e.g. "2.1" and build
			// "7" give "2.1.7".
			appModel.setVersion(appContext.getVersion() + "." + appContext.getBuildNo());
		} else {
			appModel.setVersion("1.0.0");
		}
		appModel.setSize(0);
		String photoUrl = function.getString("icon96");
		if (!UtilString.isEmpty(photoUrl)) {
			// The first two characters of the icon path are dropped before the mobile base URL is
			// prefixed; with no icon, a fixed workbench image is used.
			photoUrl = photoUrl.substring(2, photoUrl.length());
			appModel.setIconUrl(SDK.getConfAPI().getMobileUrl() + photoUrl);
		} else {
			appModel.setIconUrl(SDK.getConfAPI().getMobileUrl() + "/apps/com.evvalio.apps.skins.metro/img/i-workbench.png");
		}
		String url = function.getString("url");
		// A relative URL such as "./w.jsp" becomes the base URL plus "/r/w.jsp", and other URLs
		// are kept as given. url is non-empty here because callers reach getAppModel only after
		// validateURL passed for the same node.
		if(url.startsWith(".")) {
			url = url.substring(1, url.length());
			url = SDK.getConfAPI().getMobileUrl() + "/r" + url;
		}
		appModel.setDownloadUrl(url);
		return appModel;
	}
}
