/*
 * Serves a device management console: it renders the device list page, the per-device tabs (basic
 * info, installed apps, event history, policies) and the rows of search results as HTML. It also
 * runs operator actions on a device and reports their outcome as JSON. Data is read from the
 * device, policy, user and permission caches and from DAOs, turned into HTML strings with
 * StringBuilder, and either merged into a platform template or wrapped in a ResponseObject. Text
 * placed in markup goes through escapeHtml, and values placed inside inline script string literals
 * go through escapeJs. Actions are delegated to the DeviceManager singleton under the current
 * user's UID, and some of them then mark a related warning as handled.
 */
package com.evvalio.emm.mdm.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.model.RoleACCM;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mdm.DeviceManager;
import com.evvalio.emm.mdm.cache.CommandCache;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.cache.PolicyInstallCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.HandleLogDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.HandleLogModel;
import com.evvalio.emm.mdm.model.PolicyInstallModel;
import com.evvalio.emm.mdm.model.PolicyModel;
import com.evvalio.emm.mdm.model.WarningModel;
import com.evvalio.emm.mdm.util.ShowMessageUtil;
import com.evvalio.emm.util.DateUtil;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.exception.AppContainerException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each public method is a request entry point that takes plain string and int parameters. The
 * UserContext given to the constructor supplies the session id and the acting user's UID, which
 * getContext() returns in the methods below.
 */
public class EquipmentListWeb extends ActionWeb{
	public EquipmentListWeb(UserContext me) {
		super(me);
	}
	
	public String flag = "";
	
	/**
	 * 返回全部设备主页面
	 * @param param 页面参数
	 * @return 页面
	 */
	public String getEquipmentListPage(String param){
		// The total device count from the DAO is handed to the template as equipmentcount. It is
		// not filtered, unlike the counts returned by the search methods.
		DeviceDao dao = new DeviceDao();
    	int equipmentcount = dao.getTotalCount();
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// 初始化应用视图
		AppPlatformConfig.initConfig();
		macroLibraries.put("equipmentcount", equipmentcount);
		macroLibraries.put("sid", getContext().getSessionId());
		macroLibraries.put("param", param);
		//安全策略权限
		JSONArray array = new JSONArray();
		// Builds one {value: id, text: name} entry for each permission in PermissionCache, in the
		// cache's iteration order, for the template's array variable.
		Iterator<PermissionModel> permissionIterator = PermissionCache.getCache().iterator();
		while(permissionIterator.hasNext()){
			JSONObject json = new JSONObject();
			PermissionModel model = permissionIterator.next();
			json.put("value", model.getId());
			json.put("text", model.getPermissionName());
			array.add(json);
		}
		macroLibraries.put("array", array);
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.equipmentlist.htm", macroLibraries);
	}
	
	/**
	 * 返回选中设备页面
	 * @param deviceId 设备Id
	 * @param tabId 页签Id
	 * @param warnId 告警Id
	 * @return 页面
	 */
	public String getEquipmentListTabPage(String deviceId,String tabId,String warnId){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The device must be in DeviceCache. An unknown device id and an unrecognised tabId both
		// fall through to the plain "设备不存在！" text. For example, an existing device with tabId
		// "toolbar-x" still gets that message.
		DeviceModel model = DeviceCache.getModel(deviceId);
		if(model != null){
			if("toolbar-basicinfo".equals(tabId)){
				final String deviceModel = model.getDeviceModel();
				final String osName = model.getOsName();
				// Asset type 2 pre-selects the company option. Any other value, including 0,
				// pre-selects the personal option.
				int owner = model.getAssetType();
				String selected = "";	
				if(owner==2){
					selected = "<option id=\"op_company\" value=\"2\" selected=\"selected\">公司</option>"
							+ " <option id=\"op_personel\" value=\"1\">个人</option>";
				}else{
					selected = "<option id=\"op_company\" value=\"2\" >公司</option>"
						+ " <option id=\"op_personel\" value=\"1\" selected=\"selected\">个人</option>";
				}
				
				String reTime = "";
				String deviceStatus = "";
				String button = "";
				int status = model.getDeviceStatus();
				String src = "";
				UserModel regUser = UserCache.getModel(model.getRegisterUserId());
				UserModel curUser = UserCache.getModel(model.getUserId());
			    // When a user id is not in UserCache, the raw id is shown in place of the user
			    // name.
			    String reuid = (regUser != null?regUser.getUserName():model.getRegisterUserId());
				String user = (curUser != null? curUser.getUserName():model.getUserId());
				
				// The department is looked up only when the current user is cached; otherwise it
				// is left empty.
				String dept = (curUser != null? DepartmentCache.getModel(curUser.getDepartmentId()).getName() : "");
				// The registration time stays an empty string when the device has none.
				if(model.getRegisterTime() != null){
					reTime = DateUtil.formatToDateTime(model.getRegisterTime());
				}
				// Status 1 shows "启用" with a disable button, and 0 shows "禁用" with an enable
				// button. Any other status leaves both the label and the button empty. The onclick
				// text names warnId, deviceId and equipmentpagenow as page script variables rather
				// than inserting the values here.
				if(status == 1){
					deviceStatus = "启用";
					button = "<button class=\" awsui-btn awsui-btn-blue\" onclick=\"Equipment.forbidden('',-1,-1,warnId,-1,'',deviceId,1,equipmentpagenow);\" id=\"forbidden_button\">禁用</button>";
				}else if(status == 0){
					deviceStatus = "禁用";
					button = "<button class=\" awsui-btn awsui-btn-blue\" onclick=\"Equipment.start('',-1,-1,warnId,-1,'',deviceId,1,equipmentpagenow);\" id=\"start_button\" >启用</button>";
				}
				int deviceType = model.getDeviceType();
				// Device type 1 gets the phone image and 2 gets the tablet image. Other types get
				// no image, which differs from the list rows, where any type other than 1 gets the
				// tablet icon.
				if(deviceType == 1){
					src = "<img width=\"220px\" height=\"320px\" src=\"../apps/_bpm.platform/img/byod/mdm/iphone.png\"/>";
				}else if(deviceType == 2){
					src = "<img style=\"margin-top: 20px;margin-left: -33px;\" width=\"310px\" height=\"280px\" src=\"../apps/_bpm.platform/img/byod/mdm/ipad.jpg\"/>";
				}
				boolean isRoot = model.isRoot();
				String showIsRoot = "";
				if(isRoot){
					showIsRoot = "是";
				}else{
					showIsRoot = "否";
				}
				// The same policy table HTML is also produced by the toolbar-policy branch.
				macroLibraries.put("htmlList", getPolicyInstallHtmlPage(deviceId));
				int osType = model.getOsType();
				macroLibraries.put("osType", osType);
			    macroLibraries.put("deviceId", deviceId);
			    macroLibraries.put("deviceType", deviceType);
				macroLibraries.put("deviceModel", escapeHtml(deviceModel));
				// The basic info page always starts with the list page index 0.
				macroLibraries.put("equipmentpagenow", 0);	
				macroLibraries.put("OsName", osName);
				macroLibraries.put("isRoot", showIsRoot);
				macroLibraries.put("owner", selected);
				macroLibraries.put("reuid", reuid);
				macroLibraries.put("reTime", reTime);
				macroLibraries.put("user", user);
				macroLibraries.put("dept", dept);
				macroLibraries.put("deviceStatus", deviceStatus);
				macroLibraries.put("status", button);
				macroLibraries.put("src", src);
				macroLibraries.put("warnId", warnId);
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.equipmentlist.basicinfo.htm", macroLibraries);
			}else if("toolbar-applist".equals(tabId)){
				int osType = model.getOsType();
				macroLibraries.put("osType", osType);
			    macroLibraries.put("deviceId", deviceId);
				macroLibraries.put("htmlList", getAppListHtml(deviceId));
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.equipmentlist.applist.htm", macroLibraries);
			}else if("toolbar-historyevent".equals(tabId)){
				macroLibraries.put("htmlList", getHandleLogHtml(deviceId));
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.equipmentlist.historyevent.htm", macroLibraries);
			}else if("toolbar-policy".equals(tabId)){
				macroLibraries.put("htmlList", getPolicyInstallHtmlPage(deviceId));
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.equipmentlist.policy.htm", macroLibraries);
			}
		}
		return "设备不存在！";
	}

	/**
	 * Walks every cached policy and keeps those that the device's assigned user, not the viewing
	 * operator, has mobile-policy permission for. For each kept policy it looks up the install
	 * record for that policy on this device; the record may be null. Disabled policies yield no
	 * row, so the result can be an empty string. The device is read from DeviceCache twice, and
	 * the caller has already confirmed it exists.
	 */
	private Object getPolicyInstallHtmlPage(String deviceId) {
		StringBuilder sb = new StringBuilder();
		String userId = DeviceCache.getModel(deviceId).getUserId();
		int deviceType = DeviceCache.getModel(deviceId).getDeviceType();
		List<PolicyModel> policylist = PolicyCache.getAllPolicy();
		for(PolicyModel model:policylist){
			if(model != null){
				String policyId = model.getId();
				boolean isPermission = SDK.getPermAPI().havingMobilePolicyPermission(userId, policyId);
				if(isPermission){
					PolicyInstallModel policyInstallModel = PolicyInstallCache.getModelByPolicyAndDevice(policyId, deviceId);
					sb.append(getEveryOnePolicyInstallHtml(model, policyInstallModel, deviceId,deviceType));
				}
			}
		}
		return sb.toString();
	}

	/**
	 * 每一策略的html
	 * @param policy
	 * @param model
	 * @param deviceId
	 * @param deviceType
	 * @return
	 */
	private Object getEveryOnePolicyInstallHtml(PolicyModel policy,
			PolicyInstallModel model, String deviceId, int deviceType) {
		// A row has four cells: policy name, install time, whether it is up to date, and an
		// action. A policy whose status is not 1 produces an empty string.
		StringBuilder html = new StringBuilder();
		// An install record exists, so the install time is shown and the installed version is
		// compared with the policy's current version.
		if(model!=null){
			if(policy.getStatus() == 1){
				html.append("<tr>");
				html.append("<td>");
				String policyName = policy.getName(); 
				html.append(escapeHtml(policyName));
				html.append("</td>");
				html.append("<td>");
				html.append(DateUtil.formatToDateTime(model.getInstallTime()));
				html.append("</td>");
				int version = PolicyCache.getVersion(model.getPolicyId());
				int installVersion = model.getInstallVersion();
				// For example, a policy at version 3 installed at version 2 shows "否" with an
				// update button that passes flag 2. Equal versions show "是" and a static installed
				// label.
				if(version != installVersion){
					html.append("<td>");
					html.append("否");
					html.append("</td>");
					html.append("<td style='text-align: center;'>"
							+ "<span onclick='Equipment.installpolicy(\""
							+ model.getPolicyId()
							+ "\",\""+model.getDeviceId()+"\""
							+ ",\""+deviceType+"\","+2+");' class='awsui-btn awsui-btn-blue'>更新</span>"
							+ "</td>");
				}else{
					html.append("<td>");
					html.append("是");
					html.append("</td>");
					html.append("<td style='text-align: center;'><span>已安装</span></td>");
				}
				html.append("</tr>");
			}
		}else{
			
			// With no install record, the row shows "暂无" as the install time, "否", and an install
			// button that passes flag 1. policyInstall uses that flag only to pick its
			// confirmation message.
			if(policy.getStatus() == 1){
				html.append("<tr>");
				html.append("<td>");
				String policyName = policy.getName(); 
				html.append(escapeHtml(policyName));
				html.append("</td>");
				html.append("<td>");
				html.append("暂无");
				html.append("</td>");
				html.append("<td>");
				html.append("否");
				html.append("</td>");
				html.append("<td style='text-align: center;'>"
						+ "<span onclick='Equipment.installpolicy(\""
						+ policy.getId()+"\""
						+",\""+deviceId+"\""+",\""+deviceType+"\","+1+");' class='button blue'>安装</span>"
						+ "</td>");
				html.append("</tr>");
			}
		}
		return html.toString();
	}

	/**
	 * Lists the app install records for the device and skips null entries. If nothing was
	 * appended, the "无数据" placeholder panel is returned instead.
	 */
	private Object getAppListHtml(String deviceId) {
		StringBuilder sb = new StringBuilder();
		List<AppInstallModel> list = new AppInstallDao().queryByDevice(deviceId);
		for(AppInstallModel appInstallModel:list){
			if(appInstallModel != null){
				sb.append(getEveryOneAppInstallModelHtml(appInstallModel));
			}
		}
		// The emptiness check runs after the loop, so an empty list and a list whose apps all fail
		// to resolve both give the placeholder.
		if(sb.length() == 0){
			sb.append("<div class='awsui-message-page' style='height:300px;'>" +
					"<div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span>" +
					"<span class='title'>无数据</span></div></div>");
		}
		return sb.toString();
	}

	private Object getEveryOneAppInstallModelHtml(AppInstallModel appInstallModel) {
		// The app must resolve to an AppContext on the platform. Otherwise this record contributes
		// an empty string.
		AppContext app = SDK.getAppAPI().getAppContext(appInstallModel.getAppId());
		String appId = appInstallModel.getAppId();
		StringBuilder html = new StringBuilder();
		if(app != null){
			String appIcon = AppsAPIManager.getInstance().getIcon64URL(appId, getContext());
			html.append("<div class='nav-area-panel' rowid='"+appId+"' onclick=\"Equipment.checkThisRow(this);\" style='cursor: pointer;' >");
			html.append("<div class='nav-area-img-panel'>");
			html.append("<img class='nav-area-img' src='"+appIcon+"'>");
			html.append("</div>");
			// The checkbox id and the checkApp argument are the install record id, while the
			// panel's rowid attribute is the app id.
			html.append("<div class='nav-area-title' ><input class='app-selected' onclick=\"Equipment.checkThisApp('"+appInstallModel.getId()+"');\" " +
					"style='height: 23px;cursor: pointer;'  " +
					" id='"+appInstallModel.getId()+"' name='checkbox' style='margin-top: 8px;' type='checkbox' />"+app.getName()+"</div>");
			html.append("</div>");
		}
		return html.toString();
	}

	/**
	 * Merges operator handle logs with device warnings into one list. Each warning becomes a
	 * HandleLogModel with an empty userId, its warn type as the handle type, and its warn message
	 * stored in the commandId field. getEveryOneEventHtml relies on the empty userId to tell
	 * warnings apart from operator actions.
	 */
	private Object getHandleLogHtml(String deviceId) {
		StringBuilder sb = new StringBuilder();
		List<HandleLogModel> handlelist = new HandleLogDao().queryByDevice(deviceId);
		List<WarningModel> warningList = new WarningDao().queryByDevice(deviceId);
		for(WarningModel warningModel :warningList){
			HandleLogModel warningEvent = new HandleLogModel();
			warningEvent.setUserId("");
			warningEvent.setHandleTime(warningModel.getWarnTime());
			warningEvent.setHandleType(warningModel.getWarnType());
			warningEvent.setId(warningModel.getId());
			warningEvent.setDeviceId(warningModel.getDeviceId());
			warningEvent.setCommandId(warningModel.getWarnMsg());
			handlelist.add(warningEvent);
		}
		// Sorts newest first by handleTime. Every entry needs a non-null handleTime for this
		// comparison to run.
		Collections.sort(handlelist, new Comparator<HandleLogModel>(){
			public int compare(HandleLogModel log1, HandleLogModel log2) {
				return log2.getHandleTime().compareTo(log1.getHandleTime());
			}
		});
		
		if(handlelist.size()!=0){
			sb.append(getEveryOneEventHtml(handlelist));
		}
		if(sb.length() == 0){
			sb.append("<div class='awsui-message-page' style='height:300px;'>" +
					"<div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span>" +
					"<span class='title'>无数据</span></div></div>");
		}
		return sb.toString();
	}

	/**
	 * Renders one table row per entry. An entry with a non-empty userId is an operator action,
	 * shown with an info icon, the time, the user's names and the event text plus a command
	 * status. An entry with an empty userId is a device warning, shown with a warn icon and the
	 * message from ShowMessageUtil.getWarnMsg.
	 */
	private Object getEveryOneEventHtml(List<HandleLogModel> listall) {
		StringBuilder html = new StringBuilder();
		for(int i=0;i<listall.size();i++){
			HandleLogModel handleLogModel = listall.get(i);
			// getUserId must be non-null here. Warnings converted in getHandleLogHtml carry "", so
			// they take the else branch.
			if(!handleLogModel.getUserId().equals("")){//本人操作
				 handleLogModel = listall.get(i);
				 if(handleLogModel != null){
					 html.append("<tr>");
						html.append("<td style='width:19%'>");
						//1.现时间点，2.现时间点后面显示时间，3.谁的，操作的事件  4.状态
						html.append("<div style=\"width:100%;height:30px;position: relative;\">");
						html.append("<div style=\"position: absolute;top: 10px;left: 0px;\" class='icon info1'></div>");
						html.append("<div style=\"position: absolute;top: -5px;left: 20px;\">");
						html.append(DateUtil.formatToDateTime(handleLogModel.getHandleTime()));
						html.append("</div>");
						html.append("<div style=\"position: absolute;top: -5px;left:155px;width:50px;overflow: hidden;text-overflow: ellipsis;\">");
						html.append(SDK.getORGAPI().getUserNames(handleLogModel.getUserId()));
						html.append("</div>");
						html.append("<div style=\"position: absolute;top: -5px;left:205px;\">");
						if(handleLogModel.getCommandId() != null &&
								!"".equals(handleLogModel.getCommandId())){
							String showMessage = "";
							String commandId = handleLogModel.getCommandId();
							// Command status 3 reads failed, 2 succeeded, 1 sent and 0 not sent. A
							// missing command or any other status adds no suffix to the event
							// text.
							CommandModel model = CommandCache.getModel(commandId);
							if(model != null){
								if(model.getStatus()==3){
									showMessage = " 命令执行失败";
								}else if(model.getStatus()==2){
									showMessage = " 命令执行成功";
								}else if(model.getStatus()==1){
									showMessage = " 命令已发送";
								}else if(model.getStatus()==0){
									showMessage = " 命令未发送";
								}
							}
							html.append(ShowMessageUtil.getHandledEvent(handleLogModel)+showMessage);
						}else{
							html.append(ShowMessageUtil.getHandledEvent(handleLogModel));
						}
						html.append("</div>");
						html.append("</div>");
						html.append("</td>");
						html.append("</tr>");
					}
				 }else{//设备发过来的事件
					 DeviceModel deviceModel = DeviceCache.getModel(handleLogModel.getDeviceId());
					 // The OS type defaults to 0 when the warning's device is no longer cached,
					 // and it is passed to getWarnMsg in that form.
					 int osType = 0;
					 if(deviceModel != null){
						  osType = deviceModel.getOsType(); 
					 }
					 html.append("<tr>");
						html.append("<td style='width:15%'>");
						html.append("<div style=\"width:100%;height:30px;position: relative;\">");
						html.append("<div style=\"position: absolute;top: 10px;left: 0px;\" class='icon warn1'></div>");
						html.append("<div style=\"position: absolute;top: -5px;left: 20px;\">");
						html.append(DateUtil.formatToDateTime(handleLogModel.getHandleTime()));
						html.append("</div>");
						html.append("<div style=\"position: absolute;top: -5px;left:150px;\">");
						html.append(ShowMessageUtil.getWarnMsg(handleLogModel.getCommandId(), handleLogModel.getHandleType(),osType));
						html.append("</div>");
						html.append("</div>");
						html.append("</td>");
						html.append("</tr>");
				 }
			}
		return html.toString();
	}

	/**
	 * Wraps the cells from getSingleDeviceNoTrHtml in a tr whose id is the HTML-escaped device id.
	 */
	private Object getSingleDeviceHtml(String UID, int select_devicetype,
			int select_ostype, int select_devicestatus,
			String organizationId, int start,int equipmentpagenow,DeviceModel device){
		StringBuilder html = new StringBuilder();
		html.append("<tr id='"+escapeHtml(device.getId())+"'>");
		html.append(getSingleDeviceNoTrHtml(UID,select_devicetype,select_ostype,select_devicestatus,organizationId,start,equipmentpagenow,device));
		html.append("</tr>");
		return html.toString();
	}

	/**
	 * 输出去掉tr的html
	 * @param UID
	 * @param select_devicetype
	 * @param select_ostype
	 * @param select_devicestatus
	 * @param organizationId
	 * @param start
	 * @param equipmentpagenow
	 * @param device
	 * @return
	 */
	private Object getSingleDeviceNoTrHtml(String UID, int select_devicetype,
			int select_ostype, int select_devicestatus,
			String organizationId, int start, int equipmentpagenow,
			DeviceModel device) {
		// isShow is always true and is written literally as the last argument of
		// Equipment.showDetail.
		final boolean isShow = true;
		StringBuilder html = new StringBuilder();
		int deviceType = device.getDeviceType();
		int osType = device.getOsType();
		int owner = device.getAssetType();
		String showOwner = "";
		if(owner == 2){
			showOwner = "公司";
		}else{
			showOwner = "个人";
		}
		html.append("<td  class='equlist name'>");
		html.append("<div style=\"text-align: center;width:100%\">");
			//设备类型和设备型号
			html.append("<div style=\"display: inline-block;width: 80%;float: left;text-overflow: ellipsis;overflow: hidden;text-align: left;\">");
			// Device type 1 gets the phone icon and any other type gets the tablet icon. OS type 2
			// then gets the Android icon and any other value gets the iOS icon.
			if(deviceType == 1){	
				html.append("<img title=\"手机应用\" style=\"width: 12px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-mobile.png\">");
			}else{
				html.append("<img title=\"平板应用\" style=\"width: 16px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-tablet.png \">");
			}
			if(osType == 2){
				html.append("<img title=\"Android应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-android.png \">");
			}else{
				html.append("<img title=\"iOS应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-ios.png \">");
			}
			// Values inside the script string literals use escapeJs, while the title attribute and
			// the link text use escapeHtml, since each context needs its own encoding.
			html.append("<a href='#' title='"+escapeHtml(device.getDeviceModel())+"' style='line-height: 40px;text-decoration: none;' onclick='Equipment.showDetail(\""+escapeJs(device.getId())+"\",\"" + escapeJs(device.getDeviceModel())+"\",true,"+isShow+");return false;'>"+escapeHtml(device.getDeviceModel())+"</a>");		
			html.append("</div>");
		html.append("</div>");
		html.append("</td>");
		html.append("<td  class='equlist status'>");
		// An unregistered device shows "已注销" regardless of its status. Otherwise status 0 shows
		// "禁用" and any other value shows "启用".
		if(device.isUnregistered()){
			html.append("已注销");
		}else{
			if(device.getDeviceStatus() == 0){
 			html.append("禁用");
 		}else{
 			html.append("启用");
 		}
		}
		html.append("</td>");
		html.append("<td class='equlist installtime'>");
		html.append(DateUtil.formatToDateTime(device.getRegisterTime()));
		html.append("</td>");
		html.append("<td class='equlist userof'>");
		html.append("<div style=\"width: 80%;overflow: hidden;text-overflow: ellipsis;\">");
		html.append(showOwner);
		html.append("</div>");
		html.append("</td>");
		html.append("<td class='equlist user'>");
			html.append("<div style=\"width: 90%;overflow: hidden;text-overflow: ellipsis;text-align: left;margin-left: 20px;\">");
			// Falls back to the raw user id when the organisation API returns an empty name.
			String userName = SDK.getORGAPI().getUserNames(device.getUserId());
			html.append((!UtilString.isEmpty(userName))?userName:device.getUserId());
			html.append("</div>");
		html.append("</td>");
		html.append("<td class='equlist dept'>");
			html.append("<div style=\"width: 90%;overflow: hidden;text-overflow: ellipsis;\">");
			DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentByUser(device.getUserId());
			html.append(departmentModel != null ? departmentModel.getName() : "");
			html.append("</div>");
		html.append("</td>");
		
		html.append("<td class='equlist operate'>");
		// params holds the inside of a list of quoted script arguments; the opening and closing
		// quotes come from the onclick text around it. The argument order is UID, device type, OS
		// type, device model, status, organisation id, device id, start, page. For example, UID
		// "ab", filters 1, 2, 0, model "X", organisation "o", device "d", start 0 and page 3 give
		// ("ab","1","2","X","0","o","d","0","3").
		String params = escapeJs(UID)+"\",\""+select_devicetype+"\",\""+select_ostype+"\",\""
				+escapeJs(device.getDeviceModel())+"\",\""+select_devicestatus+"\",\""+escapeJs(organizationId)+"\",\""+escapeJs(device.getId())+
				"\",\""+start+"\",\""+ equipmentpagenow;
 		// A disabled device (status 0) gets an enable link. Any other status gets a disable link,
 		// even when the device is unregistered.
 		if(device.getDeviceStatus() == 0){
 			html.append("<a href='#' onclick='Equipment.start(\""+params+"\");return false;'>启用</a> |");
 		}else{
 			html.append("<a href='#' onclick='Equipment.forbidden(\""+params+"\");return false;'>禁用</a> |");
 		}
 		html.append("<a href='#' onclick='Equipment.lockScreen(\""+params+"\");return false;'>锁屏</a> |");
 		html.append("<a href='#' onclick='Equipment.dataErasure(\""+params+"\");return false;'>数据擦除</a> | ");
 		html.append("<a href='#' onclick='Equipment.deleteDevice(\""+params+"\");return false;'>注销</a>");
 		html.append("</td>");
		return html.toString();
	}

	/**
	 * Replaces the five characters & < > " ' with entities and copies every other character.
	 * String.valueOf turns a null argument into the text "null". For example, a<b'c becomes
	 * a&lt;b&#39;c.
	 */
	static String escapeHtml(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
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

	static String escapeJs(String s) {
		String v = String.valueOf(s);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}
	
	/**
	 * 数据擦除
	 * 
	 * @param deviceId
	 * @param warningId
	 * @return
	 */
	public String dataErasure(String deviceId,String warningId) {
		// Returns "" on success, or the exception message when DeviceManager throws either of the
		// two caught exception types. Other exceptions propagate to the caller.
		String error = "";
		try {
			//数据擦除
			DeviceManager.getInstance().clearPortalData(getContext().getUID(),deviceId);
			// Only an empty warningId skips the warning update; a null warningId still reaches
			// updateHandle. The handled code written is 4 here, 3 in lockScreen, 1 in forbidden
			// and 2 in start, which is one more than each action's opeType in
			// getEquipmentOperateResult.
			if(!"".equals(warningId)){//待处理
				new WarningDao().updateHandle(warningId, 4);
			}
		} catch (AppContainerException e) {
			error = e.getMessage();
			e.printStackTrace(System.err);
		} catch (AWSObjectNotFindException e) {
			error = e.getMessage();
			e.printStackTrace(System.err);
		}
		return error;
	}
	
	/**
	 * 锁屏
	 * 
	 * @param deviceId
	 * @param warningId
	 * @return
	 */
	public String lockScreen(String deviceId,String warningId) {
		String error = "";
		try {
			// Issues the lock through DeviceManager under the acting user's UID. The warning is
			// updated only if this call does not throw.
			DeviceManager.getInstance().lockDevice(getContext().getUID(), deviceId);
			if(!"".equals(warningId)){//待处理
				new WarningDao().updateHandle(warningId, 3);
			}
		} catch (AppContainerException e) {
			error = e.getMessage();
			e.printStackTrace(System.err);
		} catch (AWSObjectNotFindException e) {
			error = e.getMessage();
			e.printStackTrace(System.err);
		}
		return error;
	}
	
	/**
	 * 禁用
	 */
	public String forbidden(UserContext me, String deviceId,String warningId) {
		// Catches every Exception and prints only its message. The UserContext parameter is not
		// read; the UID comes from getContext().
		String error = "";
		try {
			DeviceManager.getInstance().disableDevice(getContext().getUID(),deviceId);
			if(!"".equals(warningId)){//待处理
				new WarningDao().updateHandle(warningId, 1);
			}
		} catch (Exception e) {
			error=e.getMessage();
			System.err.println(error);
		}
		return error;
	}
	/**
	 * 启用
	 */
	public String start(String deviceId,String warningId) {
		String error = "";
		try {
			// Enables the device first. The warning is marked handled with code 2 only when
			// enabling succeeds.
			DeviceManager.getInstance().enableDevice(getContext().getUID(),deviceId);
			if(!"".equals(warningId)){//待处理
				new WarningDao().updateHandle(warningId, 2);
			}
		} catch (Exception e) {
			error=e.getMessage();
			System.err.println(error);
		}
		return error;
	}
 
	/**
	 * 注销
	 */
	public String deleteEquipment(UserContext me, String deviceId,String warningId) {
		// Unregisters the device with the third argument set to true. warningId is not used, so no
		// warning is marked handled.
		String error = "";
		try {
			DeviceManager.getInstance().unregisterDevice(getContext().getUID(),deviceId,true);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			error = e.getMessage();		
		}
		return error;
	}
	
	/**
	 * 返回设备所进行的操作的结果
	 * @param me 当前上下文
	 * @param deviceId 设备Id
	 * @param opeType 操作类型
	 * @param warningId 告警Id
	 * @return 操作结果
	 */
	public String getEquipmentOperateResult(UserContext me, String deviceId,String opeType,String warningId){
		// Dispatches on opeType: "0" disables, "1" enables, "2" locks, "3" erases and "4"
		// unregisters. Any other value runs nothing and leaves error empty, so the response
		// reports status ok.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		String error = "";
		
		if(opeType.equals("0")){
			error = forbidden(me, deviceId,warningId);
		}else if(opeType.equals("1")){
			error = start(deviceId,warningId);
		}else if(opeType.equals("2")){
			error = lockScreen(deviceId,warningId);
		}else if(opeType.equals("3")){
			error = dataErasure(deviceId,warningId);
		}else if(opeType.equals("4")){
			error = deleteEquipment(me, deviceId,warningId);
		}
		
		// An empty error string yields status "ok" with ro.ok(), and anything else yields "fail"
		// with ro.warn(). The error text is included in both cases.
		if(error.equals("")){
			result.put("status", "ok");
			ro.ok();
		}else{
			result.put("status", "fail");
			ro.warn();
		}
		result.put("error", error);
		ro.setData(result);
		return ro.toString();
	}
	
	/**
	 * 高级搜索
	 * @param equipmentpagenow
	 * @param userName
	 * @param deviceType
	 * @param osType
	 * @param deviceModel
	 * @param deviceStatus
	 * @param unregistered
	 * @param organizationId
	 * @param policypermissionid
	 * @param start
	 * @param pageSize
	 * @return
	 */
	public String advancedsearchEquipment(int equipmentpagenow,String userName,int deviceType,int osType,String deviceModel,int deviceStatus,
			int unregistered,String organizationId,String policypermissionid,int start,int pageSize){
		// With a permission filter, it gathers the users holding any of the listed permissions,
		// filters cached devices down to those users and pages the result in memory. Without a
		// filter, the DAO returns one page and a separate DAO count. Either way, each device
		// becomes a row built by getSingleDeviceHtml.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		//收集拥有所选安全策略权限的用户
		String[] permissionid_policy = policypermissionid.split(",");
		DeviceDao dao = new DeviceDao();
		List<UserModel> _userList = new ArrayList<UserModel>();
		for(int policy = 0;policy<permissionid_policy.length;policy++){
			String permissionId = permissionid_policy[policy];
			int size = RoleCache.getCache().size();
    		if(size > 0){
	    		for(Iterator<RoleModel> iterator = RoleCache.getCache().iterator();iterator.hasNext();){
	    			RoleModel roleModel = iterator.next();
	    			// A role counts when the viewer's UID is "admin" or the viewer has manager
	    			// rights on the role's category, and the role is associated with the
	    			// permission. Its users are added only once, using UserModel equality through
	    			// contains.
	    			if((getContext().getUID().equals("admin") || AccessControlAPI.getInstance().havingPermission(getContext(), RoleACCM.resourceType, roleModel.getCategoryName(), RoleACCM.MANAGER.getType()))
	    					&& PermAPIManager.getInstance().havingRoleInPermissionAssnList(roleModel.getId(), permissionId)){
	    				for(UserModel roleUser:UserCache.getUserListOfRole(roleModel.getId())){
	    					if(!_userList.contains(roleUser))
	    						_userList.add(roleUser);
	    				}
	    			}
	    		}
    		}
    		// Direct user assignments are checked by walking every company, then each of its
    		// departments, then each user. A user is added when the viewer is a super master or
    		// one of that user's department masters, and an assignment's assignmentId equals the
    		// user's UID.
    		List<PermissionAssnModel> userSecurityList = PermissionAssnCache.getUserPermissionAssnList(permissionId);
    		if(userSecurityList.size()>0){
				List<CompanyModel> companyList = CompanyCache.getList();
				for(int i=0;i<companyList.size();i++){
					CompanyModel companyModel = companyList.get(i);
					List<DepartmentModel> deptList = DepartmentCache.getListOfCompany(companyModel.getId());
					for(int deptindex=0;deptindex<deptList.size();deptindex++){
						final DepartmentModel departmentModel = deptList.get(deptindex);
						//根据部门ID查找人员信息
						Iterator<UserModel> userList = UserCache.getUserListOfDepartment(departmentModel.getId());
						while(userList.hasNext()){
							UserModel currentUser = userList.next();
							//假设有一种人他是多个部门的主管，在这种情况下这个人应该能管理多种部门
							boolean isCurrentMaster = false;
							///所有部门列表，要符合安全等级
							//假设是超级用户
							if(GradeSecurityUtil.isSuperMaster(getContext().getUID())){
								isCurrentMaster = true;
							}else{
								// The keys of the returned map are compared with the viewer's UID.
								// A match on any key makes the viewer a master of this user.
								Map<String,String> masterList = GradeSecurityUtil.getMasterOfDepartment(currentUser.getDepartmentId(), true);
								Iterator<String> iterator = masterList.keySet().iterator();
						    	while(iterator.hasNext()){
								String masterID = iterator.next();
								if(masterID.equals(getContext().getUID())){
									isCurrentMaster = true;
								}
						    	}
							}
							if(!isCurrentMaster){
								continue;
							}
							//检查该用户是否被直接授予此权限
							for(int listIndex=0;listIndex<userSecurityList.size();listIndex++){
								PermissionAssnModel model = userSecurityList.get(listIndex);
								//安全等级的设定员工ID和用户ID相等
								if(model.getAssignmentId().equals(currentUser.getUID())){
									if(!_userList.contains(currentUser)){
										_userList.add(currentUser);
									}
								}
							}
						}
					}
				}
    		}
		}
		List<DeviceModel> list = null;
		if(!"".equals(policypermissionid)){//选了安全策略权限，只列出拥有该权限的用户的设备
			 list = DeviceCache.getDevices(userName,deviceType,osType,deviceModel,deviceStatus,unregistered,organizationId,_userList );
			 // Clamps the page end to the list size. With 25 matches, start 20 and pageSize 10,
			 // end is 25 and the page holds rows 20 to 24. With start 30, end is still 25, so
			 // Math.min gives subList(25,25), which is an empty page. equipmentcount is the size
			 // before slicing.
			 int end = start + pageSize;
			 if(list.size() < start + pageSize){
				 end = list.size();
			 }
			 result.put("equipmentcount", list.size());
			 //结果进行分页
			 list = list.subList(Math.min(start, end), end);
		}else{
			 // Paging is delegated to the DAO through start and pageSize. The count comes from a
			 // second query with the same filters.
			 list = new DeviceDao().queryAdvance(userName,deviceType,osType,deviceModel,deviceStatus,unregistered,organizationId,start,pageSize);
			 int equipmentcount = dao.getAdvancedsearchEquipmentCount(userName,deviceType,osType,deviceModel,deviceStatus,unregistered,organizationId);
			 result.put("equipmentcount", equipmentcount);
		}
		StringBuilder sb = new StringBuilder();
		for(DeviceModel device :list){
			if(device !=null){
				// userName is passed in the UID slot, so it becomes the first argument of each
				// row's action links.
				sb.append(getSingleDeviceHtml(userName,deviceType,osType,deviceStatus,organizationId,start,equipmentpagenow,device));
			}
		}
		if(sb.length() == 0){
			sb.append("<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>无数据</span></div></div>");
		}
		result.put("htmlstr", sb.toString());
		ro.setData(result);
		return ro.toString();
	}
	
	/**
	 * 查询已关闭用户的设备信息
	 */
	public String equipmentListOfCloseUserSearch(String UID,int select_devicetype,int select_ostype,int select_devicestatus,
			String organizationId,int isclose,int startNum,int equipmentpagenow,int pageSize){
		DeviceDao dao = new DeviceDao();
		// Only isclose and the paging values reach the query. The other filter arguments are
		// merely echoed into each row's action links.
		List<DeviceModel> list = dao.equipmentListOfCloseUserSearch(isclose,startNum,pageSize);
		StringBuilder sb = new StringBuilder();
		for(DeviceModel device:list){
			if(device != null){
				sb.append(getSingleDeviceHtml(UID,select_devicetype,select_ostype,select_devicestatus,organizationId,startNum,equipmentpagenow,device));
			}
		}
		if(sb.length() == 0){
			sb.append("<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>无数据</span></div></div>");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		// getCloseUserCount takes no arguments, so the total does not depend on isclose.
		int equipmentcount = dao.getCloseUserCount();
		result.put("equipmentcount", equipmentcount);
		result.put("htmlstr", sb.toString());
		ro.setData(result);
		return ro.toString();
	}
	
	/**
	 * 搜索设备名称
	 */
	public String getDeviceNames(String key){
		// Matches devices whose id or model contains the key, ignoring case. An empty key matches
		// every device, since indexOf("") is 0. Each match yields id, label and value entries,
		// with label and value both set to the model.
		List<DeviceModel> devices = DeviceCache.getAllDevices();
		JSONArray deviceNames = new JSONArray();
		for(DeviceModel device:devices){
			if(device.getId().toLowerCase().indexOf(key.toLowerCase()) > -1 ||  device.getDeviceModel().toLowerCase().indexOf(key.toLowerCase()) > -1 ){
				JSONObject json = new JSONObject();
				json.put("id", device.getId());
				json.put("label", device.getDeviceModel());
				json.put("value", device.getDeviceModel());
				deviceNames.add(json);
			}
		}
		return deviceNames.toString();
	}
	
	/**
	 * 卸载设备上选中的应用
	 * 
	 * @param deviceId
	 * @param selectedItems 以逗号分隔的应用Id
	 * @param osType
	 * @return
	 */
	public String getEquipmentDeleteAppResult(String deviceId,String selectedItems,int osType){
		// Uninstall commands are issued one app id at a time, in order. The first exception stops
		// the loop, so earlier ids are already queued while later ones are never issued, and the
		// response carries the error.
		String[] appIds = selectedItems.split(",");
		ResponseObject result = ResponseObject.newOkResponse();
		try{
			for(String appId:appIds){
				DeviceManager.getInstance().uninstallApp(getContext().getUID(), deviceId, appId,osType);
			}
			result.ok("删除应用命令已加入到发送队列中");
		}catch(Exception e){
			e.printStackTrace(System.err);
			result.err("删除失败：" + e.getMessage());
		}
		return result.toString();
	}
	

	/**
	 * 保存设备所属
	 * @param me 当前上下文
	 * @param deviceId 设备id
	 * @param ownerType 设备所属
	 * @return 操作结果
	 */
	public String getEquipmentSaveOwner(UserContext me, String deviceId, String ownerType){
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		// The error field holds 1 when the owner was changed and 0 when it was not, alongside
		// status ok or fail.
		boolean changed = DeviceManager.getInstance().changeOwner(getContext().getUID(), deviceId, ownerType);
		if(changed){
			result.put("status", "ok");
			ro.ok();
		}else{
			result.put("status", "fail");
			ro.warn();
		}
		result.put("error", changed?1:0);
		ro.setData(result);
		return ro.toString();
	}
	
	/**
	 * 策略的安装和更新
	 * @param policyId
	 * @param deviceId
	 * @param deviceType
	 * @param flag 1为安装，其他为更新
	 * @return
	 */
	public String policyInstall(String policyId, String deviceId, int deviceType,int flag) {
		// Both branches make the same installPolicy call. flag 1, sent by the install button,
		// selects the install message, and any other value, such as the update button's 2, selects
		// the update message.
		ResponseObject result = ResponseObject.newOkResponse();
		try{
			DeviceManager.getInstance().installPolicy(getContext().getUID(), policyId, deviceId);
			if(flag==1){
				result.ok("安装命令已加入到发送队列中");
			}else{
				result.ok("更新命令已加入到发送队列中");
			}
		}catch(Exception e){
			e.printStackTrace(System.err);
			result.err(e);
		}
		return result.toString();
		
	}
	
}
