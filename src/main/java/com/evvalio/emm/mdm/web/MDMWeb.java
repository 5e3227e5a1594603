/*
 * Builds the HTML for the MDM admin console's welcome page, its recent-warnings table and its
 * overview page. Warnings flow from WarningDao.queryLast through getEveryOneLastWarningStateHtml,
 * which looks up each warning's device, user and department and writes one table row per warning.
 * The rows come back either wrapped in a JSON response or embedded in the overview page next to
 * the device and user counts from DeviceDao. Each page is merged into an HtmlPageTemplate and gets
 * the current session id as "sid". Device names and ids are escaped through escapeHtml and
 * escapeJs before they reach markup or inline script.
 */
package com.evvalio.emm.mdm.web;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.WarningModel;
import com.evvalio.emm.mdm.util.ShowMessageUtil;
import com.evvalio.emm.util.DateUtil;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MDMWeb extends ActionWeb {
	/**
	 * The user context is kept by ActionWeb, and every method here reads the session id from it
	 * through getContext().
	 */
	public MDMWeb(UserContext me) {
		super(me);
	}

	public String getWelcome() {
		Map<String, Object> result = new HashMap<String, Object>();
		// The welcome template needs only the session id.
		result.put("sid", super.getContext().getSessionId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.welcomehome.htm", result);
	}

	/**
	 * 告警列表
	 * @return
	 */
	public String getWarningListGridData() {
		// The table HTML goes under data.html of an OK ResponseObject, so the client receives one
		// ready-made HTML string rather than row objects.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject gridData = new JSONObject();
		gridData.put("html", getLastWarningStateHtml());
		ro.setData(gridData);
		return ro.toString();
	}

	/**
	 * 获取告警的html文本
	 * @return
	 */
	private Object getLastWarningStateHtml() {
		// Concatenates the row HTML of every warning returned by queryLast and returns it as a
		// String typed as Object.
		StringBuilder sb = new StringBuilder();
		WarningDao dao = new WarningDao();
		List<WarningModel> list = dao.queryLast();
		for (WarningModel warning : list) {
			// Null list entries are skipped rather than rendered.
			if (warning != null) {
				sb.append(getEveryOneLastWarningStateHtml(warning));
			}
		}
		// The no-data placeholder appears when the list is empty and also when every warning
		// produced an empty row because its device or user was not found.
		if (sb.length() == 0) {
			sb.append("<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>无数据</span></div></div>");
		}
		return sb.toString();
	}

	/**
	 * 获取告警
	 * @param warning
	 * @return
	 */
	private Object getEveryOneLastWarningStateHtml(WarningModel warning) {
		// Returns one table row for the warning, or an empty string when ShowMessageUtil.getDevice
		// or UserCache cannot resolve the device or its owner.
		StringBuilder html = new StringBuilder();
		DeviceModel deviceModel = ShowMessageUtil.getDevice(warning);
		if (deviceModel != null) {
			int deviceType = deviceModel.getDeviceType();
			int osType = deviceModel.getOsType();
			UserModel userModel = UserCache.getModel(deviceModel.getUserId());
			if(userModel != null) {
				// The department may be null. In that case its cell is left empty while the row is
				// still written.
				DepartmentModel depModel = DepartmentCache.getModel(userModel.getDepartmentId());
				html.append("<tr>");
				html.append("<td  class='warninglist unittype'>");
				html.append("<div style=\"text-align: center;\">");
				html.append("   <div style=\"display: inline-block;width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
				// Only type 1 gets the phone icon, and any other value falls back to the tablet
				// icon.
				if (deviceType == 1) {// 设备类型(手机_1,pad_2)
					html.append(
							"      <img title=\"手机应用\" style=\"width: 12px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-mobile.png\">");
				}
				else {
					html.append(
							"      <img title=\"平板应用\" style=\"width: 16px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-tablet.png \">");
				}
				// Only osType 2 is shown as Android, and every other value is shown as iOS.
				if (osType == 2) {
					html.append(
							"      <img title=\"Android应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-android.png \">");
				}
				else {
					html.append(
							"      <img title=\"iOS应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-ios.png \">");
				}
				// The device name goes through escapeHtml where it appears as text or inside the
				// title attribute, and through escapeJs where it is a string argument of the
				// inline onclick handler.
				html.append("<a href='#' title='" + escapeHtml(deviceModel.getDeviceModel()) + "' style='text-decoration: none;'  onclick='Dashboard.skip(1,\"" + escapeJs(deviceModel.getId()) + "\",\"" + escapeJs(deviceModel.getDeviceModel()) + "\",\"index\");return false;'>" + escapeHtml(deviceModel.getDeviceModel()) + "</a>");

				html.append("</div>");
				html.append("</div>");
			    
				html.append("</td>");
				html.append("<td class='warninglist warningtime'>");
				html.append("   <div style=\"width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
				html.append(DateUtil.formatToDateTime(warning.getWarnTime()));
				html.append("</div>");
				html.append("</td>");

				html.append("<td class='warninglist warningmsg'>");
				// The same warning text fills both the hover title and the visible cell body.
				html.append("   <div title=\"" + ShowMessageUtil.getWarnMsg(warning, osType) + "\" style=\"width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
				html.append(ShowMessageUtil.getWarnMsg(warning, osType));
				html.append("</div>");
				html.append("</td>");

				html.append("<td class='warninglist user'>");
				if (userModel != null) {
					html.append("   <div style=\"width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
					html.append(userModel.getUserName());
					html.append("</div>");
				}
				html.append("</td>");

				html.append("<td class='warninglist department'>");
				if (depModel != null) {
					html.append("   <div style=\"width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
					html.append(depModel.getName());
					html.append("</div>");
				}
				html.append("</td>");

				html.append("<td class='warninglist status'>");
				// An unregistered device shows as unregistered whatever its status. Otherwise
				// status 0 means disabled and any other value means enabled.
				if (deviceModel.isUnregistered()) {
					html.append("已注销");
				}
				else if (deviceModel.getDeviceStatus() == 0) {
					html.append("禁用");
				}
				else {
					html.append("启用");
				}
				html.append("</td>");
				html.append("<td class='warninglist operate'>");
				// Unregistration takes priority here too. Only a registered device looks at the
				// warning's handled code.
				if (deviceModel.isUnregistered()) {// 设备已注销
					html.append("已注销");
				}
				else {
					// Handled codes 1 to 4 record an action already taken and show it as text. Any
					// other code, such as 0, shows the action links instead.
					if (warning.getHandled() == 1) {// 已禁用
						html.append("已禁用");
					}
					else if (warning.getHandled() == 2) {// 已启用
						html.append("已启用");
					}
					else if (warning.getHandled() == 3) {// 锁屏
						html.append("已锁屏");
					}
					else if (warning.getHandled() == 4) {// 数据擦除
						html.append("数据已擦除");
					}
					else {
						// The pieces are joined with `","`, so wrapping them in `("` and `")`
						// produces three string arguments. For example, ids d1 and w9 with model X
						// yield Dashboard.start("d1","X","w9").
						String params = escapeJs(deviceModel.getId()) + "\",\"" + escapeJs(deviceModel.getDeviceModel()) + "\",\"" + escapeJs(warning.getId());
						// The first link toggles the device: a disabled device (status 0) is
						// offered enable, and any other status is offered disable.
						if (deviceModel.getDeviceStatus() == 0) {// 设备被禁用，显示启用
							html.append("<a href='#' onclick='Dashboard.start(\"" + params + "\");return false;'>启用</a> |");

						}
						else {// 设备启用，显示禁用
							html.append("<a href='#' onclick='Dashboard.forbidden(\"" + params + "\");return false;'>禁用</a> |");
						}
						html.append("<a href='#' onclick='Dashboard.lockScreen(\"" + params + "\");return false;'>锁屏</a> |");
						html.append("<a href='#' onclick='Dashboard.dataErasure(\"" + params + "\");return false;'>数据擦除</a> | ");
						html.append("<a href='#' onclick='Dashboard.deleteDevice(\"" + params + "\");return false;'>注销</a>");
					}
				}
				html.append("</td>");
				html.append("</tr>");
			}
		}
		return html.toString();
	}

	/**
	 * null is rendered as the text "null", since String.valueOf is used. Example: a<b becomes
	 * a&lt;b.
	 */
	private static String escapeHtml(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		// Both quote characters are escaped, so the result can sit inside either a single- or
		// double-quoted attribute.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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

	private static String escapeJs(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_' || c == '.') {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	

	public String getGeneralViewPage_new(String param) {
		// Collects every count in a separate DAO call and passes them, together with the warning
		// table, to the overview template.
		DeviceDao dao = new DeviceDao();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		int allUserCount = dao.getAllUserCount();// 获取所有用户数
		int haveDeviceUserCount = dao.getHaveCount();// 获取用户绑定设备总数,去除重复用户
		// For example, 50 users of whom 30 have at least one device gives 20 users without a
		// device.
		int noDeviceUserCount = allUserCount - haveDeviceUserCount;// 获取未绑定用户数

		int countAndroid = dao.getDeviceCountByOs(2);// 获取安卓设备数
		int countiOS = dao.getDeviceCountByOs(1);// 获取IOS设备数

		int countPhoneAndroid = dao.getDeviceCountByOsAndType(2, 1);// 获取手机Android设备数
		int countPadAndroid = dao.getDeviceCountByOsAndType(2, 2);// 获取平板Android设备数
		int iPhoneCount = dao.getDeviceCountByOsAndType(1, 1);// 获取ios手机设备数
		int iPadCount = dao.getDeviceCountByOsAndType(1, 2);// 获取ios平板设备数

		// Judging by the comments beside these calls, the last argument selects ownership (2
		// company, 1 personal), and -1 in the first two positions is used for the per-ownership
		// totals.
		int companyCount = dao.count(-1, -1, 2);// 获取公有设备数
		int userCount = dao.count(-1, -1, 1);// 获取私有设备数
		// sum adds only the company and personal totals.
		int sum = companyCount + userCount;

		int forbiddenCount_company = dao.count(0, -1, 2);// 公有禁用数
		int outofLineCount_company = dao.count(1, 0, 2);// 公有离线数
		int normalCount_company = dao.count(1, 1, 2);// 公有正常使用数

		int forbiddenCount_personal = dao.count(0, -1, 1);// 个人禁用数
		int outofLineCount_personal = dao.count(1, 0, 1);// 个人离线数
		int normalCount_personal = dao.count(1, 1, 1);// 个人正常使用数

		// The overview page embeds the same row HTML that getWarningListGridData returns as JSON.
		macroLibraries.put("htmlList", getLastWarningStateHtml());
		macroLibraries.put("allUserCount", allUserCount);
		macroLibraries.put("haveDeviceUserCount",haveDeviceUserCount);
		macroLibraries.put("noDeviceUserCount", noDeviceUserCount);
		macroLibraries.put("countAndroid", countAndroid);
		macroLibraries.put("countiOS", countiOS);
		macroLibraries.put("countPhoneAndroid", countPhoneAndroid);
		macroLibraries.put("countPadAndroid", countPadAndroid);
		macroLibraries.put("iPhoneCount", iPhoneCount);
		macroLibraries.put("iPadCount", iPadCount);
		macroLibraries.put("companyCount", companyCount);
		macroLibraries.put("userCount", userCount);
		macroLibraries.put("sum", sum);
		macroLibraries.put("forbiddenCount_company", forbiddenCount_company);
		macroLibraries.put("outofLineCount_company", outofLineCount_company);
		macroLibraries.put("normalCount_company", normalCount_company);
		macroLibraries.put("forbiddenCount_personal", forbiddenCount_personal);
		macroLibraries.put("outofLineCount_personal", outofLineCount_personal);
		macroLibraries.put("normalCount_personal", normalCount_personal);
		macroLibraries.put("sid", super.getContext().getSessionId());
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.generalview_new.htm", macroLibraries);
	}
}
