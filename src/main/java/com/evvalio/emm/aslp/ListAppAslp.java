/*
 * Answers an app-store listing request with the apps the session user may see for an OS and device
 * type. call picks the source by device type and navigation id: phones get native apps from
 * getMobileApps in the requested order, while tablets get native apps, portal web entries from
 * ListWebAppAslp, or both. getMobileApps filters registered profiles by active state, user
 * permission and search key, then orders them by install count or by update date. getWebApps drops
 * portal entries that a listed native app already covers, and the combined list is put under
 * "apps" in an OK response.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.model.AppModel;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSIllegalArgumentException;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ListAppAslp implements ASLP {

	@Override
	@Meta(parameter = {
			"name:'osType',required:true,desc:'操作系统类型, 1为iOS， 2为Android'",
			"name:'deviceType',required:true,desc:'设备类型, 手机1, 平板2'",
			"name:'deviceTypeRestrict',required:false,desc:'是否严格按照设备类型返回, 严格情况下手机类型只包含适用于手机的App, 不会包含手机平板通用的App, 平板类似。'",
			"name:'order',required:true,desc:'排序方式，最热1，最新2'",
			"name:'key',required:false,desc:'搜索关键字'",
			"name:'navId',required:false,desc:'导航菜单Id'" })
	public ResponseObject call(Map<String, Object> params) {
		// osType, deviceType and order are unboxed straight from the map, so each must be present
		// as an Integer; a missing value throws a NullPointerException here.
		int osType = (int) params.get("osType");
		int deviceType = (int) params.get("deviceType");
		int order = (int) params.get("order");
		String key = (String) params.get("key");
		boolean deviceTypeRestrict = false;
		if (params.containsKey("deviceTypeRestrict"))
			deviceTypeRestrict = (boolean) params.get("deviceTypeRestrict");
		String navId = null;
		if (params.containsKey("navId"))
			navId = (String) params.get("navId");
		// The user context comes from the session id under "sid", and both helpers check
		// permissions against its UID.
		UserContext userContext = UserContext.fromSessionId((String) params.get("sid"));
		ResponseObject ro = ResponseObject.newOkResponse();
		List<AppModel> apps = new ArrayList<AppModel>();
		// Only deviceType 2 consults navId, and there the request's order is ignored; deviceType 1
		// uses order, and any other value leaves the list empty.
		if (deviceType == 2) {
			if (navId == null) {// 没有传导航参数, 默认为热门列表
				List<AppModel> mobileApps = getMobileApps(userContext, osType, deviceType, 1, key, deviceTypeRestrict);
				apps.addAll(mobileApps);
				// With no navId, navId is still null here, so getPadApps walks the whole portal
				// navigation tree instead of one menu.
				List<AppModel> webApps = getWebApps(userContext, osType, deviceType, key, deviceTypeRestrict, navId);
				apps.addAll(webApps);
			} else {
				if (navId.equals("hot")) {// 热门列表
					List<AppModel> mobileApps = getMobileApps(userContext, osType, deviceType, 1, key,
							deviceTypeRestrict);
					apps.addAll(mobileApps);
				} else if (navId.equals("latest")) {// 最新列表
					List<AppModel> mobileApps = getMobileApps(userContext, osType, deviceType, 2, key,
							deviceTypeRestrict);
					apps.addAll(mobileApps);
				} else {// portal 或者其他自定义的导航菜单
					List<AppModel> webApps = getWebApps(userContext, osType, deviceType, key, deviceTypeRestrict, navId);
					apps.addAll(webApps);
				}
			}
		} else if (deviceType == 1) {
			List<AppModel> mobileApps = getMobileApps(userContext, osType, deviceType, order, key, deviceTypeRestrict);
			apps.addAll(mobileApps);
		}
		ro.put("apps", apps);
		return ro;
	}

	private List<AppModel> getWebApps(UserContext userContext, int osType, int deviceType, String key,
			boolean deviceTypeRestrict, String navId) {
		// The native list is fetched again in hot order only to compare ids, so its order has no
		// effect on the result.
		List<AppModel> mobileApps = getMobileApps(userContext, osType, deviceType, 1, key, deviceTypeRestrict);
		ListWebAppAslp listWebAppAslp = new ListWebAppAslp();
		List<AppModel> webApps = listWebAppAslp.getPadApps(userContext, navId, key);
		Iterator<AppModel> iterator = webApps.iterator();
		while (iterator.hasNext()) {
			AppModel webAppModel = iterator.next();
			for (AppModel appModel : mobileApps) {
				// A web entry is dropped when its function id is a substring of any native app id,
				// e.g. function id "crm" against app id "a.crm.b"; the test is containment, not
				// equality.
				if (appModel.getAppId().contains(webAppModel.getFunctionId())) {
					iterator.remove();
					break;
				}
			}
		}
		return webApps;
	}

	/**
	 * @param userContext
	 * @param osType
	 *            1为iOS， 2为Android
	 * @param deviceType
	 *            手机1, 平板2
	 * @param order
	 *            排序方式，最热1，最新2
	 * @param key
	 *            搜索关键字
	 * @param deviceTypeRestrict
	 *            是否严格按照设备类型返回
	 */
	public static List<AppModel> getMobileApps(UserContext userContext, int osType, int deviceType, int order,
			String key, boolean deviceTypeRestrict) {
		// Profiles come already narrowed to the device and OS type, and deviceTypeRestrict is
		// passed through to that lookup.
		List<MobileAppProfile> appProfiles = MobileAppsResource.getAppProfilesByDeviceOSType(deviceType, osType,
				deviceTypeRestrict);
		List<AppModel> apps = new ArrayList<AppModel>();
		// Keyed by app id, so when two profiles yield the same id only the later one is kept.
		Map<String, AppModel> appMap = new HashMap<String, AppModel>();
		for (MobileAppProfile appProfile : appProfiles) {
			try {
				if (AppsAPIManager.getInstance().isActive(appProfile.getAppContext().getId())) {
					if (SDK.getPermAPI().havingMobileAppPermission(userContext.getUID(), appProfile.getAppContext().getId())) {
						AppModel appModel = AppModel.fromMobileAppProfile(userContext, appProfile, osType);
						// 搜索过滤
						if (!UtilString.isEmpty(key)) {
							// The key is a case-sensitive substring test on the display name, and
							// a null or empty key keeps every permitted app.
							if (appModel.getName().contains(key) == true)
								appMap.put(appModel.getAppId(), appModel);
						} else {
							appMap.put(appModel.getAppId(), appModel);
						}
					}
				}
			} catch (AWSException e) {
				e.printStackTrace(System.err);
			}
		}
		if (order == 1) {// 最热排序
			AppInstallDao appInstallDao = new AppInstallDao();
			// Ids arrive ordered by install count; each one also in appMap moves to the result and
			// is removed so it cannot be added again below.
			List<String> sortedAppIds = appInstallDao.sortAppIdsByInstallCount();
			for (String appId : sortedAppIds) {
				if (appMap.containsKey(appId)) {
					apps.add(appMap.get(appId));
					appMap.remove(appId);
				}
			}
			// Apps with no install record follow in HashMap iteration order, which is not defined.
			apps.addAll(appMap.values());
		} else if (order == 2) {// 最新排序
			// Sorts the profile list itself, newest first by getUpdateDate; undated profiles go
			// after all dated ones, and two undated ones compare equal.
			Collections.sort(appProfiles, new Comparator<MobileAppProfile>() {
				@Override
				public int compare(MobileAppProfile model1, MobileAppProfile model2) {
					Date updateDate1 = getUpdateDate(model1.getAppContext());
					Date updateDate2 = getUpdateDate(model2.getAppContext());
					if (updateDate1 != null && updateDate2 != null) {
						return updateDate2.compareTo(updateDate1);
					} else if (updateDate1 == null && updateDate2 == null) {
						return 0;
					} else if (updateDate1 == null) {
						return 1;
					} else {
						return -1;
					}
				}
			});
			for (MobileAppProfile profile : appProfiles) {
				// The lookup uses the profile's context id, so an app appears only if that id
				// equals the key its AppModel was stored under.
				if (appMap.containsKey(profile.getAppContext().getId())) {
					apps.add(appMap.get(profile.getAppContext().getId()));
				}
			}
		} else {
			// Any order other than 1 or 2 throws, but only after every profile's permission check
			// has run.
			throw new AWSIllegalArgumentException("order", "FORMAT");
		}
		return apps;
	}

	/**
	 * Falls back from the upgrade date to the install date and returns null when neither is set,
	 * which the comparator above sorts last.
	 */
	public static Date getUpdateDate(AppContext context) {
		Date d = context.getUpgradeDate();
		if (d == null) {
			d = context.getInstallDate();
		}
		return d;
	}

}
