/*
 * Serves the admin console's mobile security section: it renders the warning list and the policy
 * list as HTML rows, and saves, toggles, deletes and reads back device policies. A save turns the
 * form JSON into a .mobileconfig file through MobileConfigGenerator. It then stores a PolicyModel
 * in PolicyCache and, for an enabled policy, starts an InstallProfileRunnable thread; disabling or
 * deleting a policy starts an UninstallProfileRunnable instead. getDetails reads the saved file
 * back into the same JSON keys the save side consumes, so the WIFI and VPN numeric type codes must
 * stay identical in both directions. Policy files live under the mobileportal profile's
 * mobile/policy folder, and uploaded certificates move from policycert/tmp to policycert/<policy
 * id>.
 */
package com.evvalio.emm.mdm.web;

import static com.evvalio.emm.mdm.web.EquipmentListWeb.escapeHtml;
import static com.evvalio.emm.mdm.web.EquipmentListWeb.escapeJs;

import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.cert.mobileconfig.ConfigException;
import com.evvalio.emm.mdm.cert.mobileconfig.MobileConfigGenerator;
import com.evvalio.emm.mdm.cert.mobileconfig.model.ArubaViaVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.CiscoVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.CommonCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.Constant;
import com.evvalio.emm.mdm.cert.mobileconfig.model.F5SSLVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.L2TPVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.OpenVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.PPTPVpn;
import com.evvalio.emm.mdm.cert.mobileconfig.model.PasswordCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.Payload;
import com.evvalio.emm.mdm.cert.mobileconfig.model.ProxyAuto;
import com.evvalio.emm.mdm.cert.mobileconfig.model.ProxyManual;
import com.evvalio.emm.mdm.cert.mobileconfig.model.RestrictionCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.VPNCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.VpnProxyAuto;
import com.evvalio.emm.mdm.cert.mobileconfig.model.VpnProxyManual;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfg;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgAny;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgAnyEnterprise;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgEnterprise;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgWEP;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgWEPEnterprise;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgWPA2;
import com.evvalio.emm.mdm.cert.mobileconfig.model.WifiCfgWPA2Enterprise;
import com.evvalio.emm.mdm.cert.mobileconfig.task.InstallProfileRunnable;
import com.evvalio.emm.mdm.cert.mobileconfig.task.UninstallProfileRunnable;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.PolicyModel;
import com.evvalio.emm.mdm.model.WarningModel;
import com.evvalio.emm.mdm.util.ShowMessageUtil;
import com.evvalio.emm.util.DateUtil;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xmlwise.XmlParseException;

/**
 * 安全策略类
 * 
 */
public class SafetyWarningWeb extends ActionWeb{

	/**
	 * Binds the action to the caller's UserContext; getContext() later supplies the session id and
	 * the context that every DCContext in this class is built with.
	 */
	public SafetyWarningWeb(UserContext me) {
		super(me);
	}
	/**
	 * 
	 * <p>Description: 安全策略界面</p>
	 *
	 * @param param
	 * @return 界面
	 */
	public String getSafetyWarningPage(String param) {
		// fastjson's getIntValue returns 0 for a missing key, so a request without navIndex falls
		// into the policy branch and a missing mesPage reaches the check below as 0.
		JSONObject paramJO = JSONObject.parseObject(param);
		int navIndex = paramJO.getIntValue("navIndex");//左侧导航标记
		int mesPage = paramJO.getIntValue("mesPage");
		// A mesPage of 0, including an absent key, is normalised to page 1.
		if (mesPage == 0) {
			mesPage = 1;
		} 
		// The same map feeds two merges: first the inner list template, whose output is put back
		// under "list", and then the outer page; sid and navIndex are added only after the inner
		// merge has run.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// navIndex 2 selects the warning-state tab; any other value, including the default 0,
		// shows the policy configuration tab.
		if(navIndex == 2){//预警状态
			WarningDao dao = new WarningDao();
			// The count is requested with -1 for all three filters, while the rows come from the
			// filterless dao.query inside getWarningStateHtmlPage.
			int warningcount = dao.getWarnCount(-1, -1, -1);
			int start=0;
			int warningpagenow = 0;
			// First page: offset 0, page number 0, ten rows.
			macroLibraries.put("htmlList", getWarningStateHtmlPage(-1,-1,-1,start,warningpagenow,10));
			macroLibraries.put("warningcount", warningcount);
			// The rendered warning table becomes the "list" value that the outer safetywarning
			// template embeds.
			macroLibraries.put("list", HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.safetywarning.warninglist.htm", macroLibraries));
		}else{//策略配置
			// The pager total is simply the number of cached policies.
			int policycount = PolicyCache.getCache().size();
			int start=0;
			int policypagenow=0;
			// First ten policies starting at offset 0; getPolicies decides the order.
			macroLibraries.put("htmlList", getPolicyHtmlPage(start,policypagenow,10));
			macroLibraries.put("policycount", policycount);
			macroLibraries.put("list", HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.safetywarning.strategyconfiguration.htm",macroLibraries));
		}	
		// These two keys are visible only to the outer template, because the inner list was
		// already merged above.
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("navIndex", navIndex);
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.safetywarning.htm", macroLibraries);
	}

	/**
	 * 
	 * <p>Description: 策略分页显示html</p>
	 *
	 * @param start
	 * @param policypagenow
	 * @param pagesize
	 * @return 策略列表dom
	 */
	private Object getPolicyHtmlPage(int start, int policypagenow, int pagesize) {
		StringBuilder sb = new StringBuilder();	
		// Takes a slice of pagesize policies from offset start, skips null entries and joins one
		// row per policy; unlike the warning list, an empty slice yields an empty string with no
		// placeholder.
		List<PolicyModel> list = PolicyCache.getPolicies(start,pagesize);
		for(PolicyModel model:list){
			if(model != null){
				sb.append(getEveryOnePolicyHtml(start,policypagenow,model));
			}
		}
		return sb.toString();
	}

	
	/**
	 * 
	 * <p>Description: 单个策略生成方法html</p>
	 *
	 * @param start
	 * @param policypagenow
	 * @param model 策略实体对象
	 * @return 返回单个策略html dom结构
	 */
	private Object getEveryOnePolicyHtml(int start, int policypagenow, PolicyModel model) {
		// Builds one table row with name, status, description, update time and action cells.
		StringBuilder html = new StringBuilder();
		html.append("<tr>");	
		html.append("<td class='straname'>");
		// The name is written three ways: HTML-escaped in the title attribute and link text, and
		// JS-escaped inside the details(id, name) call so quotes cannot end the string literal.
		html.append("<a href='#' title='"+escapeHtml(model.getName())+"' style='text-decoration: none;'  onclick='strategyConfiguration.details(\""+escapeJs(model.getId())+"\",\""+escapeJs(model.getName())+"\");return false;'>"+escapeHtml(model.getName())+"</a>");
		html.append("</td>");
		html.append("<td>");
		// Only status 1 reads as enabled; any other value is shown as disabled.
		if(model.getStatus() == 1){
			html.append("已启用");
		}else{
			html.append("已停用");
		}
		html.append("</td>");
		html.append("<td>");
		// The description goes both into the awsui-qtip tooltip attribute and into the cell body,
		// escaped each time.
		html.append("<div style='width:200px;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;' awsui-qtip='"+escapeHtml(model.getDescription())+"'>");
		html.append(escapeHtml(model.getDescription()));
		html.append("</div>");
		html.append("</td>");
		html.append("<td>");
		// updateTime is formatted with DateUtil for display.
		html.append(DateUtil.formatToDateTime(model.getUpdateTime()));
		html.append("</td>");
		// The first button's label flips with the status, but both variants call stoppolicy with
		// the current status, and delete passes the stored file name that deletePolicyConfig later
		// resolves inside the policy folder.
		if(model.getStatus() == 1){		
			html.append("<td style='text-align: center;'><span onclick='strategyConfiguration.stoppolicy(\""+escapeJs(model.getId())+"\",\""+model.getStatus()+"\");' class='button blue'>停用</span><span onclick='strategyConfiguration.deletepolicy(\""+escapeJs(model.getId())+"\",\""+escapeJs(model.getFileName())+"\");' class='button'>删除</span></td>");
		}else{
			html.append("<td style='text-align: center;'><span onclick='strategyConfiguration.stoppolicy(\""+escapeJs(model.getId())+"\",\""+model.getStatus()+"\");' class='button blue'>启用</span><span onclick='strategyConfiguration.deletepolicy(\""+escapeJs(model.getId())+"\",\""+escapeJs(model.getFileName())+"\");' class='button'>删除</span></td>");
		}
		html.append("</tr>");		
		return html.toString();
	}
	/**
	 * 
	 * <p>Description: 预警状态中列表生成html</p>
	 *
	 * @param deviceStatus
	 * @param warningType
	 * @param eventStatus
	 * @param start
	 * @param warningpagenow
	 * @param warningpagesize
	 * @return
	 */
	private Object getWarningStateHtmlPage(int deviceStatus, int warningType, int eventStatus, int start, int warningpagenow,
			int warningpagesize) {
		// Rows come from dao.query(start, pagesize) with no filtering; the three filter values are
		// only forwarded so each row's action links can carry them back to the client.
		StringBuilder sb = new StringBuilder();
		WarningDao dao = new WarningDao();
		List<WarningModel> list = dao.query(start,warningpagesize);
		for(WarningModel warning:list){
			if(warning != null){
				sb.append(getEveryOneWarningStateHtml(deviceStatus,warningType,eventStatus,start,warningpagenow,warning));
			}			
		}		
		// The placeholder appears whenever no row produced markup, which also covers rows skipped
		// for a missing device or user.
		if(sb.length() == 0){
			sb.append("<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>无数据</span></div></div>");
		}
		return sb.toString();
	}
	private Object getEveryOneWarningStateHtml(int deviceStatus, int warningType, int eventStatus,int startNum, int warningpagenow,
			WarningModel warning) {
		StringBuilder html = new StringBuilder();
		// A row is produced only when ShowMessageUtil finds the device and UserCache finds its
		// owner; otherwise this returns an empty string and the warning disappears from the page.
		DeviceModel deviceModel = ShowMessageUtil.getDevice(warning);
		if(deviceModel != null){
			int deviceType = deviceModel.getDeviceType();
			int osType = deviceModel.getOsType();
			UserModel userModel = UserCache.getModel(deviceModel.getUserId());
			if(userModel != null){
				// The department may be absent; its cell is then left empty.
				DepartmentModel depModel = DepartmentCache.getModel(userModel.getDepartmentId());
				html.append("<tr>");
				html.append("<td  class='warninglist unittype'>");
				html.append("<div style=\"text-align: center;\">");
				html.append("   <div style=\"display: inline-block;width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
				// deviceType 1 gets the phone icon; every other value gets the tablet icon.
				if(deviceType ==1){
					html.append("      <img title=\"手机应用\" style=\"width: 12px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-mobile.png\">");
				}else{
					html.append("      <img title=\"平板应用\" style=\"width: 16px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-tablet.png \">");
				}
				// osType 2 shows the Android icon and anything else the iOS icon; the same osType
				// is passed to getWarnMsg to pick the message text.
				if(osType == 2){
					html.append("      <img title=\"Android应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-android.png \">");
					
				}else{
					html.append("      <img title=\"iOS应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-ios.png \">");
				}
				// The device link is only emitted when a model name exists; skip(1, deviceId,
				// model, warningId, "index") opens that device's details.
				if(deviceModel.getDeviceModel() != null){
					html.append("<a href='#' title='"+escapeHtml(deviceModel.getDeviceModel())+"' style='text-decoration: none;line-height: 40px;'  onclick='SafetyWarning.skip(1,\""+escapeJs(deviceModel.getId())+"\",\""+escapeJs(deviceModel.getDeviceModel())+"\",\""+warning.getId()+"\",\"index\");return false;'>"+escapeHtml(deviceModel.getDeviceModel())+"</a>");
				}
				html.append("</div>");
				html.append("</div>");
				html.append("</td>");
				html.append("<td class='warninglist warningtime'>");
				html.append("   <div style=\"width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
				html.append(DateUtil.formatToDateTime(warning.getWarnTime()));
				html.append("</div>");
				html.append("</td>");
				html.append("<td class='warninglist warningmsg'>");
				// getWarnMsg is called twice, once for the hover title and once for the visible
				// cell text.
				html.append("   <div title=\""+ShowMessageUtil.getWarnMsg(warning,osType)+"\" style=\"width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
				html.append(ShowMessageUtil.getWarnMsg(warning,osType));
				html.append("</div>");
				html.append("</td>");
				html.append("<td class='warninglist byoduser'>");
				if(userModel != null){
					html.append("   <div style=\"width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
					html.append(userModel.getUserName());
					html.append("</div>");
				}
				html.append("</td>");
				html.append("<td class='warninglist byoddepartment'>");
				if(depModel != null){
					html.append("   <div style=\"width: 80%;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
					html.append(depModel.getName());
					html.append("</div>");
				}
				html.append("</td>");
				html.append("<td class='warninglist status'>");
				// An unregistered device shows 已注销 regardless of deviceStatus; otherwise
				// deviceStatus 0 means disabled and any other value enabled.
				if(deviceModel.isUnregistered()){
					html.append("已注销");
				}else{
					if(deviceModel.getDeviceStatus() == 0){
						html.append("禁用");
					}else{
						html.append("启用");
					}	
				}
				html.append("</td>");
				html.append("<td class='warninglist operate'>");
				// handled codes 1 to 4 record an action already taken and replace the links with
				// its result; any other code, including 0, offers the actions.
				if(deviceModel.isUnregistered()){
					html.append("已注销");
				}else{
					if(warning.getHandled() == 1){
						html.append("已禁用");
					}else if(warning.getHandled() == 2){
						html.append("已启用");
					}else if(warning.getHandled() == 3){
						html.append("已锁屏");
					}else if(warning.getHandled() == 4){
						html.append("数据已擦除");
					}else{
						// The separators are sized so the outer quotes added below yield eight
						// quoted arguments; for example deviceStatus -1, type -1, event -1, device
						// d1, model M, warning 7, start 0, page 0 gives
						// start("-1","-1","-1","d1","M","7","0","0").
						String params = deviceStatus+"\",\""+warningType+"\",\""+eventStatus+"\",\""+escapeJs(deviceModel.getId())+"\",\""+escapeJs(deviceModel.getDeviceModel())+"\",\""+warning.getId()+"\",\""+startNum+"\",\""+warningpagenow;
						// The toggle link offers enable when deviceStatus is 0 and disable
						// otherwise, mirroring the status column.
						if(deviceModel.getDeviceStatus() == 0){
							html.append("<a href='#' onclick='SafetyWarning.start(\""+params+"\");return false;'>启用</a> |");//启用
						}else{
							html.append("<a href='#' onclick='SafetyWarning.forbidden(\""+params+"\");return false;'>禁用</a> |");//禁用
						}
						// Lock, erase and deregister links all reuse the same argument string, so
						// the client can refresh the same filtered page afterwards.
						html.append("<a href='#' onclick='SafetyWarning.lockScreen(\""+params+"\");return false;'>锁屏</a> |");//锁屏
						html.append("<a href='#' onclick='SafetyWarning.dataErasure(\""+params+"\");return false;'>数据擦除</a> | ");//数据擦除
						html.append("<a href='#' onclick='SafetyWarning.deleteDevice(\""+params+"\");return false;'>注销</a>");
					}	
				}
				html.append("</td>");				
				html.append("</tr>");
			}
		}
		return html.toString();
	}
	/**
	 * 
	 * <p>Description: 预警状态查询</p>
	 * @param deviceStatus
	 * @param warningType
	 * @param eventStatus
	 * @param startNum
	 * @param warningpagenow
	 * @param pageSize
	 * @return
	 */
	public String searchWarning(int deviceStatus, int warningType, int eventStatus,
			int startNum, int warningpagenow, int pageSize) {
		StringBuilder sb = new StringBuilder();
		WarningDao dao = new WarningDao();
		// Unlike the initial page, this search passes the filters to queryAdvance, and the count
		// below uses the same three filters so the pager total matches the rows.
		List<WarningModel> list = dao.queryAdvance(deviceStatus,warningType,eventStatus,startNum,pageSize);
		for(WarningModel warning:list){
			if(warning != null){
				sb.append(getEveryOneWarningStateHtml(deviceStatus,warningType,eventStatus,startNum,warningpagenow,warning));
			}			
		}		
		if(sb.length() == 0){
			sb.append("<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>无数据</span></div></div>");
		}
		// The client receives data.warningcount for the pager and data.htmlstr to replace the
		// table body.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		int warningcount = dao.getWarnCount(deviceStatus,warningType,eventStatus);
		result.put("warningcount", warningcount);
		result.put("htmlstr", sb.toString());
		ro.setData(result);
		return ro.toString();
	}
	
	/**
	 * 
	 * <p>Description: 策略配置保存/有更改则修改，无更改直接返回</p>
	 *
	 * @param routineobj
	 * @param limitobj
	 * @param pwdobj
	 * @param wifiarray
	 * @param certarray
	 * @param vpnarray
	 * @param flag
	 * @param isUpdate 
	 * @return
	 */
	public String saveSafetyWarnPolicyConfig(String routineobj,String limitobj,String pwdobj,String wifiarray,String certarray,String vpnarray,String id,String flag,String isUpdate) {
		// Starts as an OK response; each failure path below switches it to an error, and the final
		// install step only runs if it is still OK.
		ResponseObject ro = ResponseObject.newOkResponse();
		// The three forms arrive as JSON objects, while the WIFI, certificate and VPN lists stay
		// as raw array strings for their helpers to parse.
		JSONObject routineJson = JSONObject.parseObject(routineobj);//常规配置
		JSONObject limitJson = JSONObject.parseObject(limitobj);//限制
		JSONObject pwdJson = JSONObject.parseObject(pwdobj);//密码
		// For a new policy the display name also becomes the file name, so "Sales" is written as
		// Sales.mobileconfig.
		String filename = routineJson.getString("payloadDisplayName");
		// When isUpdate is not "true" nothing is written and an OK response goes back unchanged.
		boolean isupdate = Boolean.parseBoolean(isUpdate);
		if(isupdate){//如果前台有做了修改则执行如下方法
			//修改时沿用策略已存的文件（文件名在新建时确定）
			DCContext targetdc = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"),"_bpm.platform","mobile","policy","create".equals(flag)?filename+".mobileconfig":PolicyCache.getModel(id).getFileName());
			// Rejects a file name that resolves outside the policy folder, such as one containing
			// "../", before anything is written.
			if(!isInFolder(targetdc.getPath(), targetdc.getFilePath())){
				ro.err("保存失败");
				return ro.toString();
			}
			// A new policy is generated into a temporary file first and copied into place only
			// after generation succeeds.
			DCContext tmpdc = DCUtil.createTempFileContext("_bpm.platform","mobile","policy","mobileconfig");
			MobileConfigGenerator util = new MobileConfigGenerator();
			String path = null;
			// Edits are written straight to the existing target file; creation goes through the
			// temp file.
			boolean create = "create".equals(flag);//flag为create则路径为tempdc临时路径
			if(create){
				 path = tmpdc.getFilePath();
			}else{
				 path = targetdc.getFilePath();
			}
			try {
				// The order is fixed: load the file, init a new config, apply every section, then
				// saveConfig; the create branch copies the file only after saveConfig has written
				// it.
				util.loadConfig(path);
				util.init();//创建新的mobileconfig
				// The policy id doubles as the profile's payload identifier.
				saveConfigCommon(util,id,routineJson,create);//常规模块
				saveConfigRestriction(util,limitJson);//机装限制
				saveConfigPassword(util,pwdJson);//密码
				saveConfigWIFI(util,wifiarray);	//WIFI配置			
				// Certificates are read from the tmp upload folder here, before moveUploadCertFile
				// copies them, so the uploads must still be present at this point.
				saveConfigCert(id,util,certarray);//证书
				saveConfigVpn(util,vpnarray); //VPN
				util.saveConfig();
				if("create".equals(flag)){
					// Copies the generated temp file to the policy folder; certificates are moved
					// next, and the PolicyModel is only created when both steps succeed.
					if(DCUtil.copyDCFile(tmpdc, targetdc)){//复制临时文件至正式文件
						if(!moveUploadCertFile(id,certarray)){//查看是否上传证书，若有上传复制至正式文件夹
							System.out.println("文件拷贝失败");
							ro.err("添加失败");
							return ro.toString();
						}
						// New policies start enabled (status 1), and allowRoot is taken from the
						// restriction form's allowAppInstallation flag.
						PolicyModel model = new PolicyModel();
						model.setId(id);
						model.setName(routineJson.getString("payloadDisplayName"));//求情名称保存 载荷显示名
						model.setDescription(routineJson.getString("payloadDescription"));
						model.setAllowRoot(limitJson.getBoolean("allowAppInstallation"));//是否为禁止破解设置
						model.setFileName(routineJson.getString("payloadDisplayName")+".mobileconfig");
						model.setStatus(1);
						model.setCreateTime(new Timestamp(System.currentTimeMillis()));
						model.setUpdateTime(new Timestamp(System.currentTimeMillis()));
						// putModel reports success as 1; any other result marks the response
						// failed.
						int r = PolicyCache.putModel(model);//修改updatetime
						if(r != 1){
							ro.err("添加失败");
						}
					}else{
						System.out.println(filename+".mobileconfig"+"文件拷贝失败");
						ro.err("添加失败");
					}
				}else{//状态为修改，将上传证书复制至正式文件夹
					// On edit the certificates are moved first; the model keeps its file name,
					// gets version + 1 and a new update time.
					if(moveUploadCertFile(id,certarray)){
						PolicyModel model = PolicyCache.getModel(id);
						filename = model.getFileName();
						model.setName(routineJson.getString("payloadDisplayName"));//求情名称保存 载荷显示名
						model.setDescription(routineJson.getString("payloadDescription"));
						model.setAllowRoot(limitJson.getBoolean("allowAppInstallation"));//是否为禁止破解设置
						model.setFileName(filename);//文件名不随名称改变
						model.setVersion(model.getVersion()+1);
						model.setUpdateTime(new Timestamp(System.currentTimeMillis()));
						int r = PolicyCache.putModel(model);//修改updatetime
						if(r != 1){
							ro.err("保存失败");
						}
					}else{
						ro.err("添加失败");
					}
				}
				// Pushes the profile only when everything succeeded and the stored policy is
				// enabled; a disabled policy is saved without being installed.
				if(ro.isOk()){
					PolicyModel model = PolicyCache.getModel(id);
					if(model.getStatus() == 1){
						Thread thread = new Thread(new InstallProfileRunnable(id));
						thread.setName("AWS-Install-Profile-id-"+id);
						thread.start();
					}
				}
			} catch (XmlParseException|IOException|ConfigException e) {
				// XML, IO and config errors are printed and returned as an error response instead
				// of propagating.
				e.printStackTrace(System.err);
				ro.err(e);
			}			
		}		
		return ro.toString();
	}
	/**
	 * 
	 * <p>Description: 保存vpn配置</p>
	 *
	 * @param util
	 * @param vpnarray
	 * @throws ConfigException
	 */
	private void saveConfigVpn(MobileConfigGenerator util, String vpnarray)
			throws ConfigException {
		// A null or empty string adds no VPN; otherwise each array element becomes one VPN
		// payload.
		if(vpnarray != null && !"".equals(vpnarray)){//vpn配置
			JSONArray arrayStr = JSONArray.parseArray(vpnarray);   //转换为jsonArray对象
			for(int i = 0 ; i < arrayStr.size();i++){
				JSONObject json = arrayStr.getJSONObject(i);
				// vpnType picks the class: 1 L2TP, 2 PPTP, 3 Cisco, 4 F5 SSL, 5 Aruba VIA, 6
				// OpenVPN; a missing key reads as 0 and, like any other unknown value, that
				// element is skipped.
				int vpnType = json.getIntValue("vpnType");
				// The key is read with the capitalised spelling "UserDefinedName".
				String userDefinedName = json.getString("UserDefinedName");
				String commRemoteAddress = json.getString("commRemoteAddress");
				String authName = json.getString("authName");
				int proxyType = json.getIntValue("proxyType");
				if(vpnType == 1){
					L2TPVpn vpn = new L2TPVpn();
					vpn.setUserDefinedName(userDefinedName);
					vpn.setCommRemoteAddress(commRemoteAddress);
					vpn.setAuthName(authName);
					// With RSA SecurID on, no password is stored; the shared secret is set either
					// way.
					vpn.setRSA(json.getBoolean("RSA"));//L2TP RSA secure ID
					if(!json.getBoolean("RSA")){
						vpn.setAuthPassword(json.getString("authPassword"));//密码验证的访问口令
					}
					
					vpn.setSharedSecret(json.getString("sharedSecret"));
					// The boolean overridePrimary checkbox becomes the integer 1 or 0 the model
					// expects.
					int over ;
					if(json.getBoolean("overridePrimary")){
						over = 1;
					}else{
						over = 0;
					}
					vpn.setOverridePrimary(over);
					vpn.setProxyType(proxyType);
					// PROXY_AUTO stores only a PAC URL and PROXY_MANUAL stores server, port and
					// credentials; any other proxyType is recorded with no proxy object.
					if(proxyType == Constant.PROXY_AUTO){//自动设置代理
						VpnProxyAuto proxyAuto = new VpnProxyAuto();
						proxyAuto.setProxyAutoConfigURLString(json.getString("proxyPACURL"));//代理服务器的URL
						vpn.setVpnProxyAuto(proxyAuto);
					}else if(proxyType == Constant.PROXY_MANUAL){//手动设置代理
						VpnProxyManual proxyManual = new VpnProxyManual();
						proxyManual.setProxyAddress(json.getString("proxyServer"));//代理服务器的URL
						proxyManual.setPort(json.getIntValue("proxyServerPort"));//代理服务器的网络端口号
						proxyManual.setHTTPProxyUsername(json.getString("proxyUsername"));//代理服务器的验证的访问用户名
						proxyManual.setHTTPProxyPassword(json.getString("proxyPassword"));//代理服务器的验证的访问口令
						vpn.setVpnProxyManual(proxyManual);
					}
					util.configL2TPVpn(vpn);					
				}else if(vpnType == 2){
					// PPTP differs from L2TP by carrying securityLevel and no shared secret.
					PPTPVpn vpn = new PPTPVpn();
					vpn.setUserDefinedName(userDefinedName);
					vpn.setCommRemoteAddress(commRemoteAddress);
					vpn.setAuthName(authName);
					vpn.setRSA(json.getBoolean("RSA"));//PPTP RSA secure ID
					if(!json.getBoolean("RSA")){
						vpn.setAuthPassword(json.getString("authPassword"));//密码验证的访问口令
					}
					vpn.setSecurityLevel(json.getIntValue("securityLevel"));//安全级别
					int over ;
					if(json.getBoolean("overridePrimary")){
						over = 1;
					}else{
						over = 0;
					}
					vpn.setOverridePrimary(over);
					vpn.setProxyType(proxyType);
					if(proxyType == Constant.PROXY_AUTO){//自动设置代理
						VpnProxyAuto proxyAuto = new VpnProxyAuto();
						proxyAuto.setProxyAutoConfigURLString(json.getString("proxyPACURL"));//代理服务器的URL
						vpn.setVpnProxyAuto(proxyAuto);
					}else if(proxyType == Constant.PROXY_MANUAL){//手动设置代理
						VpnProxyManual proxyManual = new VpnProxyManual();
						proxyManual.setProxyAddress(json.getString("proxyServer"));//代理服务器的URL
						proxyManual.setPort(json.getIntValue("proxyServerPort"));//代理服务器的网络端口号
						proxyManual.setHTTPProxyUsername(json.getString("proxyUsername"));//代理服务器的验证的访问用户名
						proxyManual.setHTTPProxyPassword(json.getString("proxyPassword"));//代理服务器的验证的访问口令
						vpn.setVpnProxyManual(proxyManual);
					}
					util.configPPTPVpn(vpn);						
				}else if(vpnType == 3){
					// Cisco and the three types after it choose credentials by
					// authenticationMethod: certificate mode stores a certificate payload UUID,
					// password mode stores authPassword, and any other method stores neither.
					CiscoVpn vpn = new CiscoVpn();
					vpn.setUserDefinedName(userDefinedName);
					vpn.setCommRemoteAddress(commRemoteAddress);
					vpn.setAuthName(authName);
					vpn.setVendorConfig(json.getString("vendorConfig"));//反义匿名可延伸型 （VpnUidAndPassword）
					String authenticationMethod = json.getString("authenticationMethod");
					vpn.setAuthenticationMethod(authenticationMethod);//验证方法
					if(authenticationMethod.equals(Constant.ENCRYPTION_CERTIFICATE)){//验证方法必须为证书方式
						vpn.setPayloadCertificateUUID(json.getString("payloadCertificateUUID"));//是证书方式UUID 
					}else if(authenticationMethod.equals(Constant.ENCRYPTION_PASSWORD)){
						vpn.setAuthPassword(json.getString("authPassword"));//密码验证的访问口令
					}
					vpn.setProxyType(proxyType);
					if(proxyType == Constant.PROXY_AUTO){//自动设置代理
						VpnProxyAuto proxyAuto = new VpnProxyAuto();
						proxyAuto.setProxyAutoConfigURLString(json.getString("proxyPACURL"));//代理服务器的URL
						vpn.setVpnProxyAuto(proxyAuto);
					}else if(proxyType == Constant.PROXY_MANUAL){//手动设置代理
						VpnProxyManual proxyManual = new VpnProxyManual();
						proxyManual.setProxyAddress(json.getString("proxyServer"));//代理服务器的URL
						proxyManual.setPort(json.getIntValue("proxyServerPort"));//代理服务器的网络端口号
						proxyManual.setHTTPProxyUsername(json.getString("proxyUsername"));//代理服务器的验证的访问用户名
						proxyManual.setHTTPProxyPassword(json.getString("proxyPassword"));//代理服务器的验证的访问口令
						vpn.setVpnProxyManual(proxyManual);
					}
					util.configCiscoVpn(vpn);	
				}else if(vpnType == 4){
					// Same credential and proxy handling as the Cisco branch, without
					// vendorConfig.
					F5SSLVpn vpn = new F5SSLVpn();
					vpn.setUserDefinedName(userDefinedName);
					vpn.setCommRemoteAddress(commRemoteAddress);
					vpn.setAuthName(authName);
					String authenticationMethod = json.getString("authenticationMethod");
					vpn.setAuthenticationMethod(authenticationMethod);//验证方法
					if(authenticationMethod.equals(Constant.ENCRYPTION_CERTIFICATE)){//验证方法必须为证书方式
						vpn.setPayloadCertificateUUID(json.getString("payloadCertificateUUID"));//是证书方式UUID 
					}else if(authenticationMethod.equals(Constant.ENCRYPTION_PASSWORD)){
						vpn.setAuthPassword(json.getString("authPassword"));//密码验证的访问口令
					}
					vpn.setProxyType(proxyType);
					if(proxyType == Constant.PROXY_AUTO){//自动设置代理
						VpnProxyAuto proxyAuto = new VpnProxyAuto();
						proxyAuto.setProxyAutoConfigURLString(json.getString("proxyPACURL"));//代理服务器的URL
						vpn.setVpnProxyAuto(proxyAuto);
					}else if(proxyType == Constant.PROXY_MANUAL){//手动设置代理
						VpnProxyManual proxyManual = new VpnProxyManual();
						proxyManual.setProxyAddress(json.getString("proxyServer"));//代理服务器的URL
						proxyManual.setPort(json.getIntValue("proxyServerPort"));//代理服务器的网络端口号
						proxyManual.setHTTPProxyUsername(json.getString("proxyUsername"));//代理服务器的验证的访问用户名
						proxyManual.setHTTPProxyPassword(json.getString("proxyPassword"));//代理服务器的验证的访问口令
						vpn.setVpnProxyManual(proxyManual);
					} 
					util.configF5SSLVpn(vpn);	
				}else if(vpnType == 5){
					// Same credential and proxy handling as the F5 branch.
					ArubaViaVpn vpn = new ArubaViaVpn();
					vpn.setUserDefinedName(userDefinedName);
					vpn.setCommRemoteAddress(commRemoteAddress);
					vpn.setAuthName(authName);
					String authenticationMethod = json.getString("authenticationMethod");
					vpn.setAuthenticationMethod(authenticationMethod);//验证方法
					if(authenticationMethod.equals(Constant.ENCRYPTION_CERTIFICATE)){//验证方法必须为证书方式
						vpn.setPayloadCertificateUUID(json.getString("payloadCertificateUUID"));//是证书方式UUID 
					}else if(authenticationMethod.equals(Constant.ENCRYPTION_PASSWORD)){
						vpn.setAuthPassword(json.getString("authPassword"));//密码验证的访问口令
					}
					vpn.setProxyType(proxyType);
					if(proxyType == Constant.PROXY_AUTO){//自动设置代理
						VpnProxyAuto proxyAuto = new VpnProxyAuto();
						proxyAuto.setProxyAutoConfigURLString(json.getString("proxyPACURL"));//代理服务器的URL
						vpn.setVpnProxyAuto(proxyAuto);
					}else if(proxyType == Constant.PROXY_MANUAL){//手动设置代理
						VpnProxyManual proxyManual = new VpnProxyManual();
						proxyManual.setProxyAddress(json.getString("proxyServer"));//代理服务器的URL
						proxyManual.setPort(json.getIntValue("proxyServerPort"));//代理服务器的网络端口号
						proxyManual.setHTTPProxyUsername(json.getString("proxyUsername"));//代理服务器的验证的访问用户名
						proxyManual.setHTTPProxyPassword(json.getString("proxyPassword"));//代理服务器的验证的访问口令
						vpn.setVpnProxyManual(proxyManual);
					} 
					util.configArubaViaVpn(vpn);	
				}else if(vpnType == 6){
					// Same credential and proxy handling as the F5 branch.
					OpenVpn vpn = new OpenVpn();
					vpn.setUserDefinedName(userDefinedName);
					vpn.setCommRemoteAddress(commRemoteAddress);
					vpn.setAuthName(authName);
					String authenticationMethod = json.getString("authenticationMethod");
					vpn.setAuthenticationMethod(authenticationMethod);//验证方法
					if(authenticationMethod.equals(Constant.ENCRYPTION_CERTIFICATE)){//验证方法必须为证书方式
						vpn.setPayloadCertificateUUID(json.getString("payloadCertificateUUID"));//是证书方式UUID 
					}else if(authenticationMethod.equals(Constant.ENCRYPTION_PASSWORD)){
						vpn.setAuthPassword(json.getString("authPassword"));//密码验证的访问口令
					}
					vpn.setProxyType(proxyType);
					if(proxyType == Constant.PROXY_AUTO){//自动设置代理
						VpnProxyAuto proxyAuto = new VpnProxyAuto();
						proxyAuto.setProxyAutoConfigURLString(json.getString("proxyPACURL"));//代理服务器的URL
						vpn.setVpnProxyAuto(proxyAuto);
					}else if(proxyType == Constant.PROXY_MANUAL){//手动设置代理
						VpnProxyManual proxyManual = new VpnProxyManual();
						proxyManual.setProxyAddress(json.getString("proxyServer"));//代理服务器的URL
						proxyManual.setPort(json.getIntValue("proxyServerPort"));//代理服务器的网络端口号
						proxyManual.setHTTPProxyUsername(json.getString("proxyUsername"));//代理服务器的验证的访问用户名
						proxyManual.setHTTPProxyPassword(json.getString("proxyPassword"));//代理服务器的验证的访问口令
						vpn.setVpnProxyManual(proxyManual);
					} 
					util.configOpenVpn(vpn);	
				}								
			}
		}
	}
	/**
	 * 
	 * <p>Description: 将上传的证书从临时目录复制到策略目录</p>
	 *
	 * @param id 策略id
	 * @param certarray 证书的json数组字符串
	 * @return 全部复制成功时为true
	 */
	private boolean moveUploadCertFile(String id, String certarray) {
		// Returns true when there is nothing to copy; a failed entry sets false but the loop still
		// tries the remaining ones.
		boolean allCopied = true;
		if(certarray != null && !"".equals(certarray)){
			JSONArray arrayStr = JSONArray.parseArray(certarray);   //转换为jsonArray对象
			for(int i = 0 ; i < arrayStr.size();i++){
				JSONObject json = arrayStr.getJSONObject(i);		
				String realFileName = json.getString("realFileName");
				// Every certificate of a policy lands in the same policycert/<policy id> folder.
				DCContext targetContext = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"),"_bpm.platform","policycert",id);
				// The source is the uploaded file name inside policycert/tmp of the tmp profile.
				DCContext sourceContext = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "tmp"),"_bpm.platform","policycert","tmp",realFileName);
				// A source name that resolves outside the tmp folder is not copied and counts as a
				// failure.
				if(!isInFolder(sourceContext.getPath(), sourceContext.getFilePath())){
					allCopied = false;
					continue;
				}
				if(!DCUtil.copyDCFile(sourceContext, targetContext)){
					allCopied = false;
				}				
			}
		}
		return allCopied;
	}
	/**
	 * 
	 * <p>Description: 保存ca证书配置</p>
	 *
	 * @param id 
	 * @param util
	 * @param certarray
	 * @throws ConfigException
	 */
	private void saveConfigCert(String id,MobileConfigGenerator util, String certarray)
			throws ConfigException {
		// Adds one certificate payload per array element; a null or empty string adds none.
		if(certarray != null && !"".equals(certarray)){//先处理证书
			JSONArray arrayStr = JSONArray.parseArray(certarray);   //转换为jsonArray对象
			for(int i = 0 ; i < arrayStr.size();i++){
				JSONObject json = arrayStr.getJSONObject(i);
				String displayName = json.getString("displayName");
				String payloadUUID = json.getString("payloadUUID");
				String realFileName = json.getString("realFileName");				
				// The file is read from the tmp upload folder for both new and edited policies.
				DCContext targetdc = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "tmp"),"_bpm.platform","policycert","tmp",realFileName);//添加配置，修改配置
				String filePath = targetdc.getFilePath();
				// Unlike moveUploadCertFile, an entry whose path leaves the folder is skipped here
				// without any error.
				if(!isInFolder(targetdc.getPath(), filePath)){
					continue;
				}
				String docType = json.getString("docType");//后缀名
				// Extensions cer and crt become CA payloads; every other docType is treated as a
				// PKCS#12 file and needs its password.
				if(docType.equals("cer") || docType.equals("crt")){
					util.configCA(filePath,displayName,payloadUUID);
				}else{
					String password = json.getString("password");//密码
					util.configP12(filePath, password, displayName, payloadUUID);
				}
			}
		}
	}

	/**
	 * 
	 * <p>Description: 常规配置</p>
	 *
	 * @param util mobileconfig配置的util
	 * @param payloadIdentifier 载荷标识
	 * @param params json对象
	 * @param create 是否为新建策略
	 * @throws ConfigException
	 */
	public void saveConfigCommon(MobileConfigGenerator util, String payloadIdentifier, JSONObject params,boolean create)
			throws ConfigException {
		// The payload identifier is the policy id, the organisation is an empty string and removal
		// is disallowed.
		String filename = params.getString("payloadDisplayName");
		CommonCfg common = new CommonCfg();
		common.setPayloadDisplayName(filename);
		common.setPayloadIdentifier(payloadIdentifier);
		common.setPayloadOrganization("");
		common.setPayloadDescription(params.getString("payloadDescription"));
		common.setPayloadRemovalDisallowed(true);
		// The file's payload version stays 1 on every save; the PolicyModel version incremented on
		// edit is tracked separately.
		common.setPayloadVersion(1);//配置文件版本号，应为整数。高版本号将覆盖地版本号。
		util.configCommon(common);
	}
	/**
	 * 
	 * <p>Description: 机装限制</p>
	 *
	 * @param util mobileconfig配置的util
	 * @param params json对象
	 * @throws ConfigException
	 */
	public void saveConfigRestriction(MobileConfigGenerator util, JSONObject params)
			throws ConfigException {
		// Each restriction copies the form key of the same name; getDetails reads them back under
		// the same keys.
		RestrictionCfg res = new RestrictionCfg();
		res.setAllowCamera(params.getBoolean("allowCamera"));//是否允许使用相机，为false时相机不可用
		res.setAllowVideoConferencing(params.getBoolean("allowVideoConferencing"));//是否允许视频会议，默认为true(允许)
		res.setAllowScreenShot(params.getBoolean("allowScreenShot"));//是否允许屏幕截图，默认为true（允许）
		res.setAllowGlobalBackgroundFetchWhenRoaming(params.getBoolean("allowGlobalBackgroundFetchWhenRoaming"));//漫游时全局后台提取。默认为true(允许)
		res.setAllowAssistant(params.getBoolean("allowAssistant"));//是否允许Siri
		res.setAllowAssistantWhileLocked(params.getBoolean("allowAssistantWhileLocked"));//是否允许在锁定时使用Siri,默认为true(允许)
		res.setAllowVoiceDialing(params.getBoolean("allowVoiceDialing"));//是否允许语音拨号，默认为true(允许)
		res.setAllowInAppPurchases(params.getBoolean("allowInAppPurchases"));//是否允许应用购买，默认为true(允许)
		res.setForceITunesStorePasswordEntry(params.getBoolean("forceITunesStorePasswordEntry"));//是否必须输入iTunes Store的密码，默认为false(不必须)
		res.setAllowMultiplayerGaming(params.getBoolean("allowMultiplayerGaming"));//是否允许多人游戏，默认为true(允许)
		res.setAllowAddingGameCenterFriends(params.getBoolean("allowAddingGameCenterFriends"));//是否添加游戏好友，默认为true(允许)
		res.setAllowYouTube(params.getBoolean("allowYouTube"));//是否使用Youtube，默认为true(允许)
		res.setAllowiTunes(params.getBoolean("allowiTunes"));//是否允许iTunes Store，默认为true(允许)
		res.setAllowSafari(params.getBoolean("allowSafari"));//是否允许Safari浏览器，默认为true(允许)
		res.setSafariAllowAutoFill(params.getBoolean("safariAllowAutoFill"));//是否允许自动填充表格(允许)
		res.setSafariForceFraudWarning(params.getBoolean("safariForceFraudWarning"));// 是否反对欺骗网站告警，默认为false(不反对)
		res.setSafariAllowJavaScript(params.getBoolean("safariAllowJavaScript"));//是否允许支持JavaScript脚本，默认为true(允许)
		res.setAllowPassbookWhileLocked(params.getBoolean("allowPassbookWhileLocked"));//是否允许锁定时使用Passbook，默认为true(允许)
		res.setSafariAllowPopups(params.getBoolean("safariAllowPopups"));//是否允许safari弹窗，默认为true(允许)
		// The cookie policy is an integer; a missing key reads as 0.
		res.setSafariAcceptCookies(params.getIntValue("safariAcceptCookies"));//是否接受cookie，默认(0 = 永不，1 = 从访问过的网站，2 = 总是； ))
		res.setAllowCloudBackup(params.getBoolean("allowCloudBackup"));//是否允许通过iCloud备份，默认为true(允许)
		res.setAllowCloudDocumentSync(params.getBoolean("allowCloudDocumentSync"));//是否允许通过iCloud做个
		res.setAllowPhotoStream(params.getBoolean("allowPhotoStream"));//是否允许PhotoStream
		res.setAllowSharedStream(params.getBoolean("allowSharedStream"));//是否允许共享流
		res.setAllowDiagnosticSubmission(params.getBoolean("allowDiagnosticSubmission"));//默认为true（允许）
		res.setAllowUntrustedTLSPrompt(params.getBoolean("allowUntrustedTLSPrompt"));//否不受信任的TLS接受Safari的提示，默认为true（允许接受）
		res.setForceEncryptedBackup(params.getBoolean("forceEncryptedBackup"));// 是否强制加密iTunes备份
		// Explicit content is always allowed; the form has no field for it.
		res.setAllowExplicitContent(true);
		util.configRestriction(res);
	}
	/**
	 * 
	 * <p>Description: 密码配置</p>
	 *
	 * @param util mobileconfig配置的util
	 * @param params json对象
	 * @throws ConfigException
	 */
	public void saveConfigPassword(MobileConfigGenerator util, JSONObject params)
			throws ConfigException {
		// With usepwd false no password payload is written, so getDetails later sees no password
		// config and reports isUsePwdChecked false.
		boolean isUsePwd = params.getBoolean("usepwd");
		if(isUsePwd){
			PasswordCfg pwd = new PasswordCfg();
			pwd.setAllowSimple(params.getBoolean("allowSimple"));//设备是否可以包含简单的密码
			pwd.setRequireAlphanumeric(params.getBoolean("requireAlphanumeric"));//密码是否必须包含字母数字字符
			// Zero or negative counts are stored as null, meaning no limit; getDetails turns that
			// null back into -1.
			if(params.getIntValue("maxFailedAttempts")>0){
				pwd.setMaxFailedAttempts(params.getIntValue("maxFailedAttempts"));//在设备锁定之前的失败的炕位尝试数，整数（2~11） ,为空时不限制
			}else{
				pwd.setMaxFailedAttempts(null);
			}		
			// Unlike the other limits, 0 is kept here because 0 is a real grace period; only
			// negatives become null, so -1 saves as null and reads back as -1.
			if(params.getIntValue("maxGracePeriod")>=0){
				pwd.setMaxGracePeriod(params.getIntValue("maxGracePeriod"));//设备休眠后，不需要密码的最大时间，单位为分钟，0 为 立即， -1为立即 
			}else{
				pwd.setMaxGracePeriod(null);
			}		
			if(params.getIntValue("maxInactivity")>0){
				pwd.setMaxInactivity(params.getIntValue("maxInactivity"));//自动锁闭
			}else{
				pwd.setMaxInactivity(null);
			}	
			if(params.getIntValue("maxPINAgeInDays")>0){
				pwd.setMaxPINAgeInDays(params.getIntValue("maxPINAgeInDays"));//密码最大使用时间，0~730表示天数，为空时不限制
			}else{
				pwd.setMaxPINAgeInDays(null);
			}	
			
			if(params.getIntValue("minComplexChars")>0){
				pwd.setMinComplexChars(params.getIntValue("minComplexChars"));//密码至少有一个非字母字符，1~4,为空时不限制
			}else{
				pwd.setMinComplexChars(null);
			}			
			if(params.getIntValue("minLength")>0){
				pwd.setMinLength(params.getIntValue("minLength"));//密码最小长度，1~16,为空时不限制
			}else{
				pwd.setMinLength(null);
			}	
			// pinHistory is always set, with a missing key giving 0.
			pwd.setPinHistory(params.getIntValue("pinHistory"));//密码历史，1~50 ,不为空
			
			util.configPassword(pwd);
		}
	}
	/**
	 * 
	 * <p>Description: WIFI配置</p>
	 *
	 * @param util  mobileconfig配置的util
	 * @param wifiarray  手机配置wifi的json字符串对象
	 * @throws ConfigException
	 */
	public void saveConfigWIFI(MobileConfigGenerator util, String wifiarray)
			throws ConfigException {
		// A null or empty string adds no network; otherwise each element becomes one WIFI payload.
		if(wifiarray != null && !"".equals(wifiarray)){
			JSONArray arrayStr = JSONArray.parseArray(wifiarray);   //转换为jsonArray对象
			for(int i = 0 ; i < arrayStr.size();i++){
				JSONObject json = arrayStr.getJSONObject(i);
				// The security type is read from the key spelled "safytytype": 0 to 3 are personal
				// networks, 4 to 6 enterprise, and any other value is ignored.
				int safetyType = json.getIntValue("safytytype");
				String proxyType = json.getString("proxyType");
				if(safetyType == 0 || safetyType == 1 || safetyType == 2 || safetyType == 3){
					// Type 0 keeps a plain WifiCfg with no password; 1 WEP, 2 WPA2 and 3 Any
					// replace it with the subclass and add a password.
					WifiCfg wifi = new WifiCfg();
					if(safetyType == 1){
						wifi = new WifiCfgWEP();
						wifi.setPassword(json.getString("password"));
					}else if(safetyType ==2){
						wifi = new WifiCfgWPA2();
						wifi.setPassword(json.getString("password"));
					}else if(safetyType == 3){
						wifi = new WifiCfgAny();
						wifi.setPassword(json.getString("password"));
					}
					wifi.setSSID_STR(json.getString("ssid"));
					wifi.setAutoJoin(json.getBoolean("autoJoin"));//是否连接无线话路由器，默认为true(是)
					wifi.setHIDDEN_NETWORK(json.getBoolean("hiddenNetwork"));//网络是否为隐藏网络
					wifi.setProxyType(proxyType);
					// The proxy type is a string constant here, unlike the integer codes used for
					// VPN; values other than auto and manual store only the type.
					if(proxyType.equals(Constant.WIFI_PROXY_AUTO)){//自动代理
						ProxyAuto proxyAuto = new ProxyAuto();
						proxyAuto.setProxyPACURL(json.getString("proxyPACURL"));
						wifi.setProxyAuto(proxyAuto);
					}else if(proxyType.equals(Constant.WIFI_PROXY_MANUAL)){//手动代理
						ProxyManual proxyManual = new ProxyManual();
						proxyManual.setProxyServer(json.getString("proxyServer"));
						proxyManual.setProxyServerPort(json.getIntValue("proxyServerPort"));
						proxyManual.setProxyUsername(json.getString("proxyUsername"));
						proxyManual.setProxyPassword(json.getString("proxyPassword"));
						wifi.setProxyManual(proxyManual);
					}
					util.configWIFI(wifi);
				}else if(safetyType == 4 || safetyType == 5 || safetyType == 6){
					// Enterprise types: 4 WEP, 5 WPA2, 6 Any; the base WifiCfgEnterprise is
					// replaced in every case these branches reach.
					WifiCfgEnterprise wifi = new WifiCfgEnterprise();
					if(safetyType ==4){
						wifi = new WifiCfgWEPEnterprise();
					}else if(safetyType == 5){
						wifi = new WifiCfgWPA2Enterprise();
					}else if(safetyType == 6){
						wifi = new WifiCfgAnyEnterprise();
					}
					wifi.setSSID_STR(json.getString("ssid"));
					wifi.setAutoJoin(json.getBoolean("autoJoin"));//默认为true
					wifi.setHIDDEN_NETWORK(json.getBoolean("hiddenNetwork"));//默认为false
					JSONArray acceptEAPTypesArray = json.getJSONArray("acceptEAPTypes");
					// Each JSON array is re-serialised and parsed as a typed list so the model
					// receives List<Integer> or List<String>.
					List<Integer> acceptEAPTypes = JSONObject.parseArray(acceptEAPTypesArray.toJSONString(), Integer.class);
					wifi.setAcceptEAPTypes(acceptEAPTypes);
					wifi.setEAPFASTUsePAC(json.getBoolean("eapFastUsePac"));//是否使用PAC
					wifi.setEAPFASTProvisionPAC(json.getBoolean("eapFastProvisionPac"));//是否准备PAC
					wifi.setEAPFASTProvisionPACAnonymously(json.getBoolean("eapFastProvisionPacAnonymously"));//是否匿名提供PAC
					wifi.setTTLSInnerAuthentication(json.getString("ttlsInnerAuthentication"));//PAP, CHAP, MSCHAP, MSCHAPv2, EAP
					wifi.setOneTimeUserPassword(json.getBoolean("oneTimeUserPassword"));//是否通过用户首次使用时，提示料输入一次密码
					wifi.setUserName(json.getString("userName"));//用户名
					wifi.setUserPassword(json.getString("userPassword"));//用户密码（设置转约后，清空）
					wifi.setOuterIdentity(json.getString("outerIdentity"));//外部身份
					wifi.setPayloadCertificateUUID(json.getString("payloadCertificateUUID"));//证书唯一标识符，必须配置certificateStore(即证书轮询中必须有设备true有用户false证书上传请求true信任此证书false)(只选一个)
					JSONArray payloadCertificateAnchorUUIDArray = json.getJSONArray("payloadCertificateAnchorUUID");
					List<String> payloadCertificateAnchorUUID = JSONObject.parseArray(payloadCertificateAnchorUUIDArray.toJSONString(), String.class);
					wifi.setPayloadCertificateAnchorUUID(payloadCertificateAnchorUUID);//证书锚点唯一标识符(只选一个))
					JSONArray TLSTrustedServerNamesArray = json.getJSONArray("TLSTrustedServerNames");
					List<String> TLSTrustedServerNames = JSONObject.parseArray(TLSTrustedServerNamesArray.toJSONString(), String.class);
					wifi.setTLSTrustedServerNames(TLSTrustedServerNames);//置配TLS设置信任的服务器
					wifi.setProxyType(proxyType);
					if(proxyType.equals(Constant.WIFI_PROXY_AUTO)){//自动代理
						ProxyAuto proxyAuto = new ProxyAuto();
						proxyAuto.setProxyPACURL(json.getString("proxyPACURL"));
						wifi.setProxyAuto(proxyAuto);
					}else if(proxyType.equals(Constant.WIFI_PROXY_MANUAL)){//手动代理
						ProxyManual proxyManual = new ProxyManual();
						proxyManual.setProxyServer(json.getString("proxyServer"));
						proxyManual.setProxyServerPort(json.getIntValue("proxyServerPort"));
						proxyManual.setProxyUsername(json.getString("proxyUsername"));
						proxyManual.setProxyPassword(json.getString("proxyPassword"));
						wifi.setProxyManual(proxyManual);
					}
					util.configWIFI(wifi);
				}
			}
		}
	}

	/**
	 * 
	 * <p>Description: 更新策略状态</p>
	 *
	 * @param id 策略id
	 * @return
	 */
	public String updateStatusPolicyConfig(String id) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// Flips the status: 1 becomes 0 and any other value becomes 1, so a policy in status 0 is
		// enabled by the same call that disables one in status 1.
		PolicyModel model = PolicyCache.getModel(id);
		int policystatus = 0;
		if(model.getStatus() == 1){
			policystatus = 0;
		}else{
			policystatus = 1;
		}
		model.setStatus(policystatus);
		// The profile is pushed or withdrawn in a background thread only after putModel reports 1.
		int result = PolicyCache.putModel(model);
		if(result != 1){
			ro.err("修改状态失败");
		}else{
			if(model.getStatus() == 0){
				Thread thread = new Thread(new UninstallProfileRunnable(id));
				thread.start();
			}else if(model.getStatus() == 1){
				Thread thread = new Thread(new InstallProfileRunnable(id));
				thread.start();			
			}	
		}
		return ro.toString();
	}

	public String deletePolicyConfig(String id, String filename) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// The file name comes from the client, so it is checked against the policy folder before
		// the policy is removed.
		DCContext dc = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"),"_bpm.platform","mobile","policy",filename);
		if(!isInFolder(dc.getPath(), dc.getFilePath())){
			ro.err("删除失败");
			return ro.toString();
		}
		// The file is deleted and the uninstall thread started only after the cache removal
		// succeeds.
		boolean removed = PolicyCache.removeById(id);
		if(removed){
			dc.delete();
			Thread thread = new Thread(new UninstallProfileRunnable(id));
			thread.start();
		}else{
			ro.err("删除失败");
		}
		return ro.toString();
	}

	public String getPolicyConfigList() {
		// Fetches every policy in one slice by using the cache size as the page size.
		int policycount = PolicyCache.getCache().size();
		int start=0;
		int policypagenow=0;
		StringBuilder sb = new StringBuilder();	
		List<PolicyModel> list = PolicyCache.getPolicies(start,policycount);
		if(list.size()>0){
			for(PolicyModel model:list){
				if(model != null){
					sb.append(getEveryOnePolicyHtml(start,policypagenow,model));
				}
			}
		}else{
			// An empty list returns plain text rather than the styled placeholder used by the
			// warning table.
			sb.append("无数据");
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		result.put("policycount",policycount);
		result.put("htmlstr",sb.toString());
		ro.setData(result);
		return ro.toString();
	}

	public String getDetails(String id, String filename) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// The caller's filename is replaced by the model's stored file name, because the display
		// name may differ after a rename.
		PolicyModel model = PolicyCache.getModel(id);
		boolean crack = model.isAllowRoot();
		MobileConfigGenerator util = new MobileConfigGenerator();
		// Built with an empty file name only to obtain the folder path, which is then joined with
		// the stored name and checked with isInFolder.
		DCContext dc = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"),"_bpm.platform","mobile","policy","");
		filename = model.getFileName();//改名后名称与文件名可不同
		String path = dc.getPath()+filename;
		if(!isInFolder(dc.getPath(), path)){
			ro.err("读取失败");
			return ro.toString();
		}
		try {
			util.loadConfig(path);
			//一，策略配置
			//常规
			CommonCfg common = util.getConfigCommon(); 
			String name = common.getPayloadDisplayName();
			String desc = common.getPayloadDescription();
			//密码
			PasswordCfg pc = util.getConfigPassword();
			// A missing password payload leaves isUsePwdChecked false and omits all password keys
			// from the response.
			boolean isUsePwdChecked = false;
			if(pc != null){
				isUsePwdChecked = true;
				boolean allowSimple = pc.isAllowSimple();
				boolean requireAlphanumeric = pc.isRequireAlphanumeric();
				// Nulls written by saveConfigPassword come back as -1, except maxPINAgeInDays and
				// pinHistory which default to 0.
				int maxFailedAttempts = pc.getMaxFailedAttempts() != null?pc.getMaxFailedAttempts():-1;
				int maxGracePeriod = pc.getMaxGracePeriod() != null?pc.getMaxGracePeriod():-1;
				int maxInactivity = pc.getMaxInactivity() != null?pc.getMaxInactivity():-1;
				int maxPINAgeInDays = pc.getMaxPINAgeInDays() != null?pc.getMaxPINAgeInDays():0;
				int minComplexChars = pc.getMinComplexChars() != null?pc.getMinComplexChars():-1;
				int minLength = pc.getMinLength() != null?pc.getMinLength():-1;
				int pinHistory = pc.getPinHistory() != null? pc.getPinHistory():0;
				ro.put("allowSimple", allowSimple);
				ro.put("requireAlphanumeric", requireAlphanumeric);
				ro.put("maxFailedAttempts", maxFailedAttempts);
				ro.put("maxGracePeriod", maxGracePeriod);
				ro.put("maxInactivity", maxInactivity);
				ro.put("maxPINAgeInDays", maxPINAgeInDays);
				ro.put("minComplexChars", minComplexChars);
				ro.put("minLength", minLength);
				ro.put("pinHistory", pinHistory);
			}
			
			//机装限制
			RestrictionCfg rc = util.getConfigRestriction();
			// Each restriction value is read from the file under the same name
			// saveConfigRestriction used; crack alone comes from the cached model.
			boolean allowCamera = rc.isAllowCamera();
			boolean allowVideoConferencing = rc.isAllowVideoConferencing();
			boolean allowScreenShot = rc.isAllowScreenShot();
			boolean allowGlobalBackgroundFetchWhenRoaming = rc.isAllowGlobalBackgroundFetchWhenRoaming();
			boolean allowAssistant = rc.isAllowAssistant();
			boolean allowAssistantWhileLocked = rc.isAllowAssistantWhileLocked();
			boolean allowVoiceDialing = rc.isAllowVoiceDialing();
			boolean allowPassbookWhileLocked = rc.isAllowPassbookWhileLocked();
			boolean allowInAppPurchases = rc.isAllowInAppPurchases();
			boolean forceITunesStorePasswordEntry = rc.isForceITunesStorePasswordEntry();
			boolean allowMultiplayerGaming = rc.isAllowMultiplayerGaming();
			boolean allowAddingGameCenterFriends = rc.isAllowAddingGameCenterFriends();
			boolean allowYouTube = rc.isAllowYouTube();
			boolean allowiTunes = rc.isAllowiTunes();
			boolean allowSafari = rc.isAllowSafari();
			boolean safariAllowAutoFill = rc.isSafariAllowAutoFill();
			boolean safariForceFraudWarning = rc.isSafariForceFraudWarning();
			boolean safariAllowJavaScript = rc.isSafariAllowJavaScript();
			boolean safariAllowPopups = rc.isSafariAllowPopups();
			int safariAcceptCookies = rc.getSafariAcceptCookies();
			boolean allowCloudBackup = rc.isAllowCloudBackup();
			boolean allowCloudDocumentSync = rc.isAllowCloudDocumentSync();
			boolean allowPhotoStream = rc.isAllowPhotoStream();
			boolean allowSharedStream = rc.isAllowSharedStream();
			boolean allowDiagnosticSubmission = rc.isAllowDiagnosticSubmission();
			boolean allowUntrustedTLSPrompt = rc.isAllowUntrustedTLSPrompt()	;
			boolean forceEncryptedBackup = rc.isForceEncryptedBackup();
			
			//二，配置
			//WIFI
			JSONArray array = new JSONArray();
			List<WifiCfg> ws = util.getConfigWIFI();
			if(ws != null && ws.size()>0){
				for(int i = 0 ; i < ws.size();i++){
					WifiCfg wifi = ws.get(i);
					// Each WIFI payload is serialised to JSON and tagged with "safetytype" using
					// the numbers saveConfigWIFI accepts.
					JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(wifi));
					// WifiCfg is tested last because the WEP, WPA2 and Any classes are assignable
					// to it, as saveConfigWIFI shows; testing it earlier would tag them all 0.
					if(wifi instanceof WifiCfgAny){
						json.put("safetytype", 3);
					}else if(wifi instanceof WifiCfgWEP){
						json.put("safetytype", 1);
					}else if(wifi instanceof WifiCfgWPA2){
						json.put("safetytype", 2);
					}else if(wifi instanceof WifiCfgAnyEnterprise){
						json.put("safetytype", 6);
					}else if(wifi instanceof WifiCfgWPA2Enterprise){
						json.put("safetytype", 5);
					}else if(wifi instanceof WifiCfgWEPEnterprise){
						json.put("safetytype", 4);
					}else if(wifi instanceof WifiCfg){
						json.put("safetytype", 0);
					}
					array.add(json);
				}
			}
			//证书
			JSONArray cerarray = new JSONArray();
			// CA payloads are tagged fileIndex "cer" and PKCS#12 payloads "p12" with their
			// password, so the form can tell the two kinds apart.
			List<Payload> cs = util.getConfigCA();
			if(cs != null && cs.size()>0){
				for(int i = 0 ; i < cs.size();i++){
					Payload payload = cs.get(i);
					JSONObject json = new JSONObject();
					json.put("payloadDisplayName", payload.getPayloadDisplayName());
					json.put("payloadUUID", payload.getPayloadUUID());
					json.put("payloadType", payload.getPayloadType());
					json.put("fileIndex", "cer");
					json.put("realFileName", payload.getPayloadCertificateFileName());
					cerarray.add(json);
				}
			}
			List<Payload> ps = util.getConfigP12();
			if(ps != null && ps.size()>0){
				for(int i = 0 ; i < ps.size();i++){
					Payload payload = ps.get(i);
					JSONObject json = new JSONObject();
					json.put("payloadDisplayName", payload.getPayloadDisplayName());
					json.put("payloadUUID", payload.getPayloadUUID());
					json.put("payloadType", payload.getPayloadType());
					json.put("fileIndex", "p12");
					json.put("realFileName", payload.getPayloadCertificateFileName());
					json.put("password",payload.getPassword());
					cerarray.add(json);
				}
			}
			//VPN
			JSONArray vpnArray = new JSONArray();
			List<VPNCfg> vpnList = util.getConfigVpnList();
			if(vpnList != null && vpnList.size() > 0){
				for(int i = 0 ; i < vpnList.size();i++){
					VPNCfg vpn = vpnList.get(i);
					JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(vpn));
					// VPN tags mirror the codes saveConfigVpn switches on; a class matching none
					// gets no vpnType key.
					if(vpn instanceof L2TPVpn){
						json.put("vpnType", 1);
					}else if(vpn instanceof PPTPVpn){
						json.put("vpnType", 2);
					}else if(vpn instanceof CiscoVpn){
						json.put("vpnType", 3);
					}else if(vpn instanceof F5SSLVpn){
						json.put("vpnType", 4);
					}else if(vpn instanceof ArubaViaVpn){
						json.put("vpnType", 5);
					}else if(vpn instanceof OpenVpn){
						json.put("vpnType", 6);
					}
					vpnArray.add(json);							
				}
			}
			
			// Top-level keys line up with the form fields the save request sends back.
			ro.put("name", name);
			ro.put("desc", desc);
			//密码-----------------------------------
			ro.put("isUsePwdChecked", isUsePwdChecked);
			//机基限制--------------------------------
			ro.put("crack", crack); 
			ro.put("allowCamera", allowCamera);
			ro.put("allowVideoConferencing", allowVideoConferencing);
			ro.put("allowScreenShot", allowScreenShot);
			ro.put("allowGlobalBackgroundFetchWhenRoaming", allowGlobalBackgroundFetchWhenRoaming);
			ro.put("allowAssistant", allowAssistant);
			ro.put("allowAssistantWhileLocked", allowAssistantWhileLocked);
			ro.put("allowVoiceDialing", allowVoiceDialing);
			ro.put("allowPassbookWhileLocked", allowPassbookWhileLocked);
			ro.put("allowInAppPurchases", allowInAppPurchases);
			ro.put("forceITunesStorePasswordEntry", forceITunesStorePasswordEntry);
			ro.put("allowMultiplayerGaming", allowMultiplayerGaming);
			ro.put("allowAddingGameCenterFriends", allowAddingGameCenterFriends);
			ro.put("allowYouTube", allowYouTube);
			ro.put("allowiTunes", allowiTunes);
			ro.put("allowSafari", allowSafari);
			ro.put("safariAllowAutoFill", safariAllowAutoFill);
			ro.put("safariForceFraudWarning", safariForceFraudWarning);
			ro.put("safariAllowJavaScript", safariAllowJavaScript);
			ro.put("safariAllowPopups", safariAllowPopups);
			ro.put("safariAcceptCookies", safariAcceptCookies);
			ro.put("allowCloudBackup", allowCloudBackup);
			ro.put("allowCloudDocumentSync", allowCloudDocumentSync);
			ro.put("allowPhotoStream", allowPhotoStream);
			ro.put("allowSharedStream", allowSharedStream);
			ro.put("allowDiagnosticSubmission", allowDiagnosticSubmission);
			ro.put("allowUntrustedTLSPrompt", allowUntrustedTLSPrompt);
			ro.put("forceEncryptedBackup", forceEncryptedBackup);
			//3个列表
			ro.put("wificfgdata", array);
			ro.put("cercfgdata", cerarray);
			ro.put("vpncfgdata", vpnArray);
		} catch (XmlParseException|IOException e) {
			// Read failures are printed and returned as an error response.
			e.printStackTrace(System.err);
			ro.err(e);
		}
		return ro.toString();
	}
	/**
	 * 策略权限页面
	 */
	public String getSecurityPage(String policyId) {
		// The security page only needs the session id and the policy being edited.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("policyId", policyId);
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.safetywarning.strategycfg.security.htm", macroLibraries);
	}	
	/**
	 * 策略权限添加页面，列出权限分类供选择
	 */
	public String getSecurityGroupAdd(String id,String permissionType){
		// The session id is passed to the template as ready-made hidden-input markup.
		String sid =  "<input type=hidden name=sid value=" + super.getContext().getSessionId() + ">\n";
		List<String> list = new ArrayList<String>();
		StringBuilder options = new StringBuilder();
		// The first option has an empty value and acts as the "choose a category" prompt.
		options.append("<option value=''>" + "请选择分类" + "</option>");
		Iterator<PermissionModel> permissions = PermissionCache.getCache().iterator();
		while(permissions.hasNext()){
			PermissionModel model = permissions.next();
			// Keeps the first occurrence of each category name, so the options follow the cache's
			// iteration order without duplicates.
			if (!(list.contains(model.getCategoryName()))) {
				list.add(model.getCategoryName());
				options.append("<option value='" + model.getCategoryName() +"'>" + model.getCategoryName() + "</option>");
			}
		}
		 Map<String, Object> macroLibraries = new HashMap<String, Object>();
		 macroLibraries.put("id", id);
		 macroLibraries.put("permissionType", permissionType);
		 macroLibraries.put("sid", sid);
		 macroLibraries.put("options", options.toString());
		 return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mdm.safetywarning.strategycfg.security.add.htm", macroLibraries);
	}

	/**
	 * Resolves both paths canonically, removing "..", ".", and symlinks, before comparing, and
	 * returns false if either cannot be resolved.
	 */
	private static boolean isInFolder(String folder, String filePath) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Appending the separator stops a sibling prefix from matching: with base
			// /data/policy, /data/policy2/x fails while /data/policy/x passes.
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
}
