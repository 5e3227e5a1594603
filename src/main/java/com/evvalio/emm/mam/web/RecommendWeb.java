/*
 * Builds the administration views for the recommended (required) mobile apps: the main page, the
 * ordered list of recommended rows, the picker of apps that can still be added, and the add,
 * delete, search and reorder actions. Recommendation records come from RecommandAppCache and
 * RecommendAppDao, and each record is joined to its installed AppContext. Rows are shown only for
 * apps the current user manages. getRecommendList is the shared renderer, so every change action
 * ends by re-rendering the list for the same OS and device filter and returning that HTML to the
 * page. Every dynamic value placed into markup passes through escapeHtml, or through escapeJsAttr
 * when it sits inside an onclick argument.
 */
package com.evvalio.emm.mam.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.emm.mam.cache.RecommandAppCache;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.emm.mam.model.RecommendAppModel;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RecommendWeb extends ActionWeb {

	public RecommendWeb(UserContext me) {
		super(me);
	}

	// 显示应用推荐页面
	public String getNecessaryApplicationListPage(String param) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// Platform configuration is initialised before any app or template lookup on this page is
		// made.
		AppPlatformConfig.initConfig();
		macroLibraries.put("sid", super.getContext().getSessionId());

		// The initial list always uses the fixed filter (1, 1) from getAppRecommendHtml, whatever
		// filter the page later selects.
		macroLibraries.put("htmlList", getAppRecommendHtml());
		String editDialog = HtmlPageTemplate.getTemplateContent(
				"_bpm.platform",
				"console.admin.byod.mam.app.edit.dialog.htm");
		macroLibraries.put("editAppDialog", editDialog);

		JSONArray jsonArray = new JSONArray();
		List<AppContext> allapps = AppsAPIManager.getInstance()
				.getInstalledApps(); // 获得当前所有的应用

		for (AppContext appC : allapps) {
			JSONObject json = new JSONObject();
			// The two platform apps themselves are left out of the selectable data.
			if (appC.getId().equals("_bpm.platform")
					|| appC.getId().equals("_bpm.portal")) {
				continue;
			}
			String imgs = AMCUtil.getAppIconNoClass(appC.getId());
			// id and value both hold appId-version, so one app installed in two versions gives two
			// distinct entries; for example app x at version 2.0 becomes "x-2.0".
			json.put("id", appC.getId() + "-" + appC.getVersion());
			json.put("label", appC.getName());
			json.put("value", appC.getId() + "-" + appC.getVersion());
			json.put("imgs", imgs);
			jsonArray.add(json);
		}
		macroLibraries.put("data", jsonArray.toString());
		List<String> categoryList = AppCategoryCache.getAllCategories();
		// Options for the category selector: tags set to true lets the user type a category that
		// is not in the list, and allowClear lets the choice be emptied.
		JSONObject categories = new JSONObject();
		categories.put("width", 200);
		categories.put("placeholder", "请选择或输入一个分类");
		categories.put("allowClear", true);
		categories.put("tags", true);
		JSONArray categoryArray = new JSONArray();
		for (String category : categoryList) {
			JSONObject json = new JSONObject();
			json.put("id", category);
			json.put("text", category);
			categoryArray.add(json);
		}
		categories.put("data", categoryArray);
		macroLibraries.put("categories", categories.toString());
		return HtmlPageTemplate.merge("_bpm.platform",
				"console.admin.byod.mam.recommendapplication.htm",
				macroLibraries);
	}

	// 获得必备应用html内容
	private Object getAppRecommendHtml() {
		// The filter arguments are passed in the order (osType, deviceType), the same order
		// getRecommendHtml uses.
		List<RecommendAppModel> list = RecommandAppCache.queryAdvance(1, 1);
		return getRecommendList(list);
	}

	// 获得单个必备应用的行html内容
	private Object getEveryOneAppRecommendHtml(String id, AppContext appContext, int rowNumber, int size) {
		StringBuilder html = new StringBuilder();
		MobileAppProfile mobile = appContext.getMobileAppProfile();
		if (mobile == null) {
			new RecommendAppDao().deleteApp(id);
		} else {
			int dType = mobile.getDeviceType();
			int osType = MobileAppsResource.getOsType(mobile);

			html.append("<tr>");
			// 隐藏项，暂时暂存列表值
			String prex = appContext.getId().replace(".", "_");
			html.append("<input type='hidden' id='" + escapeHtml(prex) + "_appdetails' value='" + escapeHtml(appContext.getDetails()) + "'>");
			html.append("<input type='hidden' id='" + escapeHtml(prex) + "_appdesc' value='" + escapeHtml(appContext.getDescription()) + "'>");
			html.append("<td class='necessarylist name'>");
			html.append("<div style='text-align: center;width:100%'>");
			html.append("   <div style='display: inline-block;width: 315px;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;'>");
			// A device type of 1 gets the phone icon; every other value gets the tablet icon,
			// titled as general-purpose when the type is 3 and as tablet otherwise.
			if (dType == 1) {
				html.append(
						"      <img title='手机应用' style='width: 12px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; ' src='../commons/img/device-mobile.png'>");
			} else {
				String title = "平板应用";
				if (dType == 3) {
					title = "通用应用";
				}
				html.append("      <img title='" + title
						+ "' style='width: 16px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; ' src='../commons/img/device-tablet.png '>");
			}

			if (MobileAppsResource.isNativeApp(mobile)) {
				// Native apps with OS type 2 get the Android icon; any other OS type on a native
				// app falls through to the iOS icon. Apps that are neither native, H5 nor H5+ get
				// no type icon.
				if (osType == 2) {
					html.append(
							"      <img title='Android应用' style='width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; ' src='../commons/img/mobile-android.png '>");
				} else {
					html.append(
							"      <img title='iOS应用' style='width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; ' src='../commons/img/mobile-ios.png '>");
				}
			} else if (MobileAppsResource.isH5App(mobile)) {
				html.append(
						"      <img title='H5应用' style='width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; ' src='../commons/img/mobile-h5.png '>");
			} else if (MobileAppsResource.isH5PlusApp(mobile)) {
				html.append(
						"      <img title='H5+应用' style='width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; ' src='../commons/img/mobile-h5plus.png '>");
			}
			html.append("<a href='#' title='" + escapeHtml(appContext.getName())
					+ "' style='text-decoration: none;' onclick='Portal.showDetail(\"" + escapeJsAttr(appContext.getId())
					+ "\",\"" + escapeJsAttr(appContext.getName()) + "\",true,true);return false;'>" + escapeHtml(appContext.getName()) + "</a>");
			html.append("   </div>");
			html.append("</div>");
			html.append("</td>");
			html.append("<td class='necessarylist profile'>");
			html.append("<div style='height: 40px;width: 98%;white-space:normal;overflow:hidden;word-break:break-all;' awsui-qtip='"
					+ escapeHtml(appContext.getDescription()) + "'>" + escapeHtml(appContext.getDescription()) + "</div>");
			// The app's descriptor properties are serialised as JSON into a hidden input, keyed by
			// the same id prefix, so the edit dialog can read them without another request.
			JSONObject xmlValues = new JSONObject();
			xmlValues.put("productId", appContext.getProductId());
			xmlValues.put("modelAdministrator", appContext.getModelAdministrator());
			xmlValues.put("reloadable", String.valueOf(appContext.isReloadable()));
			xmlValues.put("installListener", appContext.getInstallListener());
			xmlValues.put("startListener", appContext.getStartListener());
			xmlValues.put("stopListener", appContext.getStopListener());
			xmlValues.put("upgradeListener", appContext.getUpgradeListener());
			xmlValues.put("uninstallListener", appContext.getUninstallListener());
			xmlValues.put("pluginListener", appContext.getPluginListener());
			html.append("<input type='hidden' value='" + JavascriptEscape.escape(xmlValues.toJSONString()) + "' id='"
					+ escapeHtml(prex) + "_appproperties'/>");
			html.append("</td>");

			html.append("<td class='necessarylist operate'>");
			String removeButton="<a href='#' title='移走' onclick='Portal.removeApp(\""+escapeJsAttr(id)+"\",\""+escapeJsAttr(appContext.getIcon64Url(getContext()))+"\",\""+escapeJsAttr(appContext.getName())+"\");return false;'><img src='../apps/_bpm.platform/img/byod/mam/Delete.gif' bordor='0'/></a>&nbsp;";
			html.append(removeButton);
			// Up and down both call the same client function with the record id and an action
			// constant that tells the two directions apart.
			String buttonUp = "<a href=''  onclick='Portal.moveRecommendAppLocaction(\"" + escapeJsAttr(id)
					+ "\",\"CONSOLE_BYOD_MAM_APPLICATION_LIST_ARRORUP\");return false;'><img src='../apps/_bpm.platform/img/model/navup.gif' title='上移一个位置' border=0></a>";
			String buttonDown = "<a href=''  onclick='Portal.moveRecommendAppLocaction(\"" + escapeJsAttr(id)
					+ "\",\"CONSOLE_BYOD_MAM_APPLICATION_LIST_ARRORDOWN\");return false;'><img src='../apps/_bpm.platform/img/model/navdown.gif' title='下移一个位置' border=0></a>";
			// The up arrow shows only when this is not the first row and there is more than one
			// row; the down arrow shows only when rowNumber < size, the number of rows shown.
			html.append(rowNumber > 1 && size > 1 ? buttonUp : "").append((rowNumber < size) ? buttonDown : "");
			html.append("</td>");
			html.append("</tr>");
		}
		return html.toString();
	}

	// 获得必备应用Grid数据
	public String getRecommendListGridData() {
		// Wraps the freshly rendered list in an OK response under the key html, so the grid can
		// refresh without reloading the page.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject gridData = new JSONObject();
		gridData.put("html", getAppRecommendHtml());
		ro.setData(gridData);
		return ro.toString();
	}

	// 按系统类型和设备类型获得必备应用html内容
	private Object getRecommendHtml(int osType, int deviceType) {
		List<RecommendAppModel> list = RecommandAppCache.queryAdvance(osType, deviceType);
		return getRecommendList(list);
	}

	// 将推荐应用列表重新渲染输出
	public String getRecommendList(List<RecommendAppModel> list) {
		// Builds one row per distinct installed app. Entries whose appId is null, empty, not
		// installed or not managed by this user are skipped, and when two entries share an appId
		// only the first one reached keeps it.
		StringBuilder sb = new StringBuilder();
		// Maps recommendation record id to appId. containsValue scans every stored value, which is
		// what makes a repeated appId keep only its first record.
		Map<String, String> map_all = new HashMap<>();
		for (int i = 0; i < list.size(); i++) {
			String id = list.get(i).getId();
			String appId = list.get(i).getAppId();
			if (appId != null && !"".equals(appId)) {
				AppContext app = SDK.getAppAPI().getAppContext(appId);
				if (app != null && !map_all.containsValue(appId) && AMCAPIManager.isManagementApp(appId, getContext().getUID())) {
					map_all.put(id, appId);
				}
			}
		}
		int size = map_all.size();//总行数
		int rowNumber = 0;//当前渲染行

		String id = "";

		// Keyed by order index, so iteration runs in ascending order. Two records with the same
		// order index collapse to one entry, and which of them survives depends on HashMap
		// iteration order.
		TreeMap<Integer, RecommendAppModel> treeMap = new TreeMap<Integer, RecommendAppModel>();// 按排序号排列
		Iterator it_recommend = map_all.entrySet().iterator();
		while (it_recommend.hasNext()) {
			Map.Entry entry = (Map.Entry) it_recommend.next();
			id = (String) entry.getKey();
			// Each kept record is reloaded through the DAO rather than taken from the cached list,
			// so the order index comes from the DAO's copy.
			RecommendAppModel rmodel = new RecommendAppDao().getModel(id);
			treeMap.put(rmodel.getOrderIndex(), rmodel);
		}
		Iterator it_recommendsort = treeMap.entrySet().iterator();
		while (it_recommendsort.hasNext()) {
			Map.Entry entry = (Map.Entry) it_recommendsort.next();
			RecommendAppModel rmodel = (RecommendAppModel) entry.getValue();
			AppContext app = SDK.getAppAPI().getAppContext(rmodel.getAppId());

			// size was counted in the first pass, so rowNumber reaches size only when every kept
			// record renders here. Example: order indexes 5, 2 and 9 render as 2, 5, 9 with
			// rowNumber 1, 2, 3 and size 3, so the first row lacks the up arrow and the last row
			// lacks the down arrow.
			if (app != null && AMCAPIManager.isManagementApp(app.getId(), getContext().getUID())) {
				rowNumber++;
				sb.append(getEveryOneAppRecommendHtml(rmodel.getId(), app, rowNumber, size));
			}
		}

		// When no row was produced, a "no data" message block replaces the table body.
		if (sb.length() <= 0) {
			sb.append(
					"<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>无数据</span></div></div>");
		}
		return sb.toString();
	}

	// 获得帅选的应用内容页面
	public String getNecessaryAppAddPage(String deviceType, String osType) {
		// Both filters arrive as strings and are parsed here; a non-numeric value throws
		// NumberFormatException before anything is rendered.
		int devicetype = Integer.parseInt(deviceType);
		int ostype = Integer.parseInt(osType);
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		StringBuilder html = new StringBuilder();
		List<AppContext> list = getApps(devicetype, ostype);
		html.append(getAppList(list));
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("html", html.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mam.mobileportal.addapp.htm",
				macroLibraries);
	}

	// 获得帅选后的应用
	private Object getAppList(List<AppContext> apps) {
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < apps.size(); i++) {
			AppContext app = apps.get(i);

			if (AMCAPIManager.isManagementApp(app.getId(), getContext().getUID())) {
				MobileAppProfile mobile = app.getMobileAppProfile();
				int osType = MobileAppsResource.getOsType(mobile);
				html.append("<tr>");
				html.append("<td align='center'>" + (i + 1) + "</td>");
				html.append("<td align='center'>");
				// The checkbox value carries the app id; getNecessaryAppAdd receives the checked
				// ids as a comma-separated list.
				html.append("<input type='checkbox' class='awsui-checkbox' group='all1' value='" + escapeHtml(app.getId())
						+ "' id='_" + (i + 1) + "'>");
				html.append("</td>");
				html.append("<td>");
				html.append(
						"   <div style='display: inline-block;width: 315px;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;'>");
				if (MobileAppsResource.isNativeApp(mobile)) {
					if (osType == 2) {
						html.append(
								"      <img title='Android应用' style='width: 16px;height:16px;float: left;margin-right: 2px; ' src='../commons/img/mobile-android.png '>");
					} else {
						html.append(
								"      <img title='iOS应用' style='width: 16px;height:16px;float: left;margin-right: 2px; ' src='../commons/img/mobile-ios.png '>");
					}
				} else if (MobileAppsResource.isH5App(mobile)) {
					html.append(
							"      <img title='H5应用' style='width: 16px;height:16px;float: left;margin-right: 2px; ' src='../commons/img/mobile-h5.png '>");
				} else if (MobileAppsResource.isH5PlusApp(mobile)) {
					html.append(
							"      <img title='H5+应用' style='width: 16px;height:16px;float: left;margin-right: 2px; ' src='../commons/img/mobile-h5plus.png '>");
				}
				html.append(escapeHtml(app.getName()));
				html.append("   </div>");
				html.append("</td>");
				html.append("<td>");
				html.append("<div style=\"height:37px;overflow-y: auto;text-align: left;\" awsui-qtip=\""
						+ escapeHtml(app.getDescription()) + "\">");
				html.append(escapeHtml(app.getDescription()));
				html.append("</div>");
				html.append("</td>");
				html.append("	</tr>");
			}
		}
		return html.toString();
	}

	// 拿到尚未推荐的SSO应用
	private List<AppContext> getApps(int deviceType, int osType) {
		List<AppContext> list = new ArrayList<AppContext>();
		List<MobileAppProfile> apps = MobileAppsResource.getAppProfilesByDeviceOSType(deviceType, osType);
		List<RecommendAppModel> recommendAppList = RecommandAppCache.queryAdvance(osType, deviceType);
		List<String> appId = new ArrayList<String>();
		List<String> recommendAppId = new ArrayList<String>();
		for (MobileAppProfile mp : apps) {
			AppContext app = mp.getAppContext();
			appId.add(app.getId());
		}
		for (RecommendAppModel ram : recommendAppList) {
			recommendAppId.add(ram.getAppId());
		}
		for (String nocontainsappid : appId) {
			if (recommendAppId.contains(nocontainsappid)) {
				continue;
			}
			for (MobileAppProfile mp : apps) {
				// Non-SSO profiles are skipped here, so their ids are collected above but never
				// returned.
				if (!MobileAppsResource.isSSO(mp)) {
					continue;
				}

				if (mp.getAppContext().getId().equals(nocontainsappid)) {
					AppContext app = mp.getAppContext();
					list.add(app);
				}
			}
		}
		return list;
	}

	// 推荐应用的添加
	public String getNecessaryAppAdd(String appIds, String deviceType, String osType) {
		int dt = Integer.parseInt(deviceType);
		int ot = Integer.parseInt(osType);
		RecommendAppDao dao = new RecommendAppDao();
		// Each id gets the current maximum order index plus one, so ids are appended in the order
		// given; for example, with a maximum of 4, "a,b" stores a at 5 and b at 6.
		String appids[] = appIds.split(",");
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			for (String appid : appids) {
				int orderIndex = dao.getMaxOrderIndex() + 1;
				dao.addNecessaryApp(appid, dt, ot, orderIndex);
				// The list is re-rendered after every insert; only the value from the last
				// successful iteration stays in the response.
				result.put("htmlList", getRecommendHtml(ot, dt));
				result.put("result", "ok");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.err("添加失败：" + e.getMessage());
		}

		return result.toString();
	}

	// 推荐应用的删除
	public String deleteApp(String id, int osType, int deviceType) {
		// Deletes the record and then returns the re-rendered list for the filter the caller
		// passes in.
		new RecommendAppDao().deleteApp(id);
		return getRecommendHtml(osType, deviceType).toString();
	}

	// 推荐应用的搜索
	public String searchApp(int osType, int deviceType) {
		List<RecommendAppModel> list = RecommandAppCache.queryAdvance(osType, deviceType);
		return getRecommendList(list);
	}

	// 推荐应用的搜索添加
	public String searchAppAdd(int osType, int deviceType) {
		// Note the argument order: getApps takes the device type first.
		List<AppContext> list = getApps(deviceType, osType);
		return getAppList(list).toString();
	}

	// 上移位置
	public String upIndex(UserContext me, String id, int osType, int deviceType) {
		RecommendAppDao dao = new RecommendAppDao();
		// The DAO changes the stored order, and the list is then rendered again in order-index
		// order, which moves the row on screen.
		dao.upIndex(id);
		return getRecommendHtml(osType, deviceType).toString();
	}

	// 下移动
	public String downIndex(UserContext me, String id, int osType, int deviceType) {
		RecommendAppDao dao = new RecommendAppDao();
		dao.downIndex(id);
		return getRecommendHtml(osType, deviceType).toString();
	}

	/**
	 * String.valueOf turns null into the text "null". The five characters that can close or open
	 * markup and quoted attributes become entities; for example, a<b becomes a&lt;b.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes in two layers, JavaScript string first and then HTML, because the value sits inside
	 * a quoted JS argument within a single-quoted onclick attribute; the browser HTML-decodes the
	 * attribute before running the script. Example: a name of O'Neil becomes O\'Neil after the JS
	 * pass, then O\&#39;Neil after the HTML pass.
	 */
	private static String escapeJsAttr(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '<': sb.append("\\u003c"); break;
			case '>': sb.append("\\u003e"); break;
			default: sb.append(c);
			}
		}
		// The HTML pass also encodes the backslashes and quotes added above; the browser reverses
		// it when decoding the attribute, before the script runs.
		return escapeHtml(sb.toString());
	}

}
