/*
 * Routes named console, portal and mobile commands to per-request web helper objects for mobile
 * app management, device management, safety policies, Apple certificates and the iOS
 * device-management protocol, and returns each helper's string result unchanged. Every handler
 * builds a new helper (MAMWeb, ApplicationListWeb, RecommendWeb, MDMWeb, EquipmentListWeb,
 * SafetyWarningWeb, AppleCertificateWeb, DeviceLogin, DeviceRegister, MDMServer, IOSCheckin) or
 * calls ProfileManager statically, so the controller holds no state between calls. Mappings marked
 * session = false serve clients that have no session yet, such as device login, portal
 * configuration, iOS check-in, device commands and profile download. Some page handlers turn the
 * literal text "undefined" into an empty string first, and the iOS over-the-air pair links to each
 * other by URL and file name.
 */
package com.evvalio.emm;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.emm.aslp.DeviceLogin;
import com.evvalio.emm.aslp.DeviceRegister;
import com.evvalio.emm.mam.web.ApplicationListWeb;
import com.evvalio.emm.mam.web.MAMWeb;
import com.evvalio.emm.mam.web.RecommendWeb;
import com.evvalio.emm.mdm.ios.server.IOSCheckin;
import com.evvalio.emm.mdm.ios.server.MDMServer;
import com.evvalio.emm.mdm.ios.server.ProfileManager;
import com.evvalio.emm.mdm.web.AppleCertificateWeb;
import com.evvalio.emm.mdm.web.EquipmentListWeb;
import com.evvalio.emm.mdm.web.MDMWeb;
import com.evvalio.emm.mdm.web.SafetyWarningWeb;
import com.evvalio.sdk.local.SDK;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import xmlwise.XmlParseException;

/**
 * The class has no fields, so handlers share nothing and can run at the same time without
 * coordination; the framework finds each handler by the command name in its Mapping annotation.
 */
@Controller
public class EMMController {

    /**
     * 客户端注册登录接口
     */
    @Mapping(value = "CLIENT_MOBILE_USER_LOGIN", session = false, noSessionReason = "移动端注册登录接口", noSessionEvaluate = "移动端注册登录接口")
    public String mobileUserLogin(String userid, String pwd, String clientIp, String lang, String deviceType, RequestParams request) {
        // Copies every request parameter into a map with Object values, the map type that call
        // receives; the userid, pwd, clientIp, lang and deviceType parameters are not read
        // directly, so the login and register handlers work only from this map.
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        Map<String, String> webReq = request.asMap();
        for (String key : webReq.keySet()) {
            paramsMap.put(key, webReq.get(key));
        }
        // 带设备型号时为注册接口
        if (request.asMap().containsKey("deviceModel")) {
            // The choice rests only on whether the deviceModel key is present, not on its value: a
            // request with deviceModel set to an empty string still goes to DeviceRegister, and
            // one without the key goes to DeviceLogin.
            return new DeviceRegister().call(paramsMap).toString();
        } else {// 登录接口
            return new DeviceLogin().call(paramsMap).toString();
        }
    }
    /**
     * 移动门户相关配置
     */
    @Mapping(value = "CLIENT_MOBILE_PORTAL_CONFIG", session = false, 
            				      noSessionReason = "未登录前获取EMM配置信息", 
            				      noSessionEvaluate = "未登录前获取EMM配置信息")
    public String mobilePortalConfig() {
        ResponseObject ro = ResponseObject.newOkResponse();
        // mdmEnabled is always in the response, taken from the portal's mobile configuration.
        ro.put("mdmEnabled", AWSPortalConf.getMobilePortalConfig().isMdmEnabled());
        // 短信重置密码应用已启用且已配置模板与变量名时开启短信功能
        if (SDK.getAppAPI().isActive("com.evvalio.apps.sms.resetpassword")) {
            // Both the template id and the code variable name must be non-empty strings; if either
            // is empty, or the app is inactive, nothing is added.
            if (SDK.getAppAPI().getProperty("com.evvalio.apps.sms.resetpassword", "smsTemplateId").length() > 0
                    && SDK.getAppAPI().getProperty("com.evvalio.apps.sms.resetpassword", "codeVariableName").length() > 0) {
                // smsEnabled is only ever written as true, so when SMS is off the key is absent
                // from the response rather than false, and clients must treat a missing key as
                // off.
                ro.put("smsEnabled", true);
            }
        }
        return ro.toString();
    }
    // ---------------------------数据采集页面接口开始------------------------------//
    @Mapping("CONSOLE_BYOD_MAM_MOBILEPORTAL_PAGE")
    public String getMobilePortalPage(UserContext me, String param) {
        // Passes the raw param string through to the portal settings page builder.
        return new MAMWeb(me).getPortalSetting_new(param);
    }
    @Mapping("CONSOLE_BYOD_MAM_MOBILEPROTAL_SAVE")
    public String saveMobilePortal(UserContext me, String isEnable) {
        // isEnable stays a string here; any parsing is left to MAMWeb.
        return new MAMWeb(me).saveMobilePortal(isEnable);
    }
    /**
     * 获取移动数据采集表格数据
     * 
     * @param me
     * @return 表格数据JSON串
     */
    @Mapping("CONSOLE_BYOD_MAM_MOBILEDATA")
    public String getMobileData(UserContext me, int deviceType, int osType, int deviceStatus, int securityStatus, int assetType) {
        MAMWeb web = new MAMWeb(me);
        // The five integer filters go through in the same order as the request parameters, and the
        // user context is given both to the constructor and to the call.
        return web.getMobileData(me, deviceType, osType, deviceStatus, securityStatus, assetType);
    }

    /**
     * 获取安装数据采集表格数据
     * 
     * @param me
     * @return 表格数据JSON串
     */
    @Mapping("CONSOLE_BYOD_MAM_APPDATA")
    public String getAppInstallData(UserContext me, int deviceType, int appType) {
        MAMWeb web = new MAMWeb(me);
        return web.getAppData(me, deviceType, appType);
    }

    /**
     * 获取应用活跃度数据采集表格数据
     * 
     * @param me
     * @return 表格数据JSON串
     */
    @Mapping("CONSOLE_BYOD_MAM_APPLIVENESSDATA")
    public String getAppLivenessData(UserContext me, int deviceType, int appType) {
        MAMWeb web = new MAMWeb(me);
        return web.getAppLivenessData(me, deviceType, appType);
    }

    // ---------------------------数据采集页面接口结束------------------------------//

    // ---------------------------应用资产页面接口开始------------------------------//
    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST")
    public String getApplicationManagementPage(UserContext me, String param, String actionAppId, String action) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // The literal text "undefined" counts as no value and becomes an empty string before the
        // page is built; any other text, including an empty one, passes through unchanged.
        if (param.equals("undefined")) {
            param = "";
        }
        return web.getApplicationListPage(param, actionAppId, action);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_TAB_PAGE")
    public String getApplicationManagementTabPage(UserContext me, String appId, String tabId, String deviceType, String m) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // deviceType and m stay strings here, while other handlers take deviceType as an int, so
        // each helper parses it in its own way.
        return web.getApplicationListTabPage(appId, tabId, deviceType, m);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_GRIDEDATA")
    public String getApplicationManagementGrid(UserContext me) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        return web.getApplicationListGridData();
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_UNINSTALL")
    public String getApplicationManagementOperate(UserContext me, String appUniqueId) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // Uninstalls by the app's unique id rather than by its appId.
        return web.getDeviceUnInstallResult(appUniqueId);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_SEARCH")
    public String getApplicationManagementSearch(UserContext me, String appName, int sso, int se, int apptype, String selectCategory) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // sso, se and apptype arrive as ints and selectCategory as text; all go straight to the
        // search.
        return web.searchApp(appName, sso, se, apptype, selectCategory);
    }

    @Mapping("CONSOLE_ADMIN_MAM_APPLIST_APPNAMES")
    public String getInstallAppNames(UserContext me, String term) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // term is the partial text typed so far, and the helper returns the matching installed app
        // names.
        return web.getInstallAppNames(term);
    }

    @Mapping("CONSOLE_BYOD_MAM_SECURITYGROUP_ADD")
    public String getCommonSecurityGroupAdd(UserContext me, String id, String permissionType) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // This is the app-list form of the security group dialog;
        // CONSOLE_BYOD_MDM_SECURITYGROUP_ADD takes the same arguments but is served by
        // SafetyWarningWeb.
        return web.getCommonSecurityGroupAdd(id, permissionType);
    }

    @Mapping("CONSOLE_BYOD_MAM_APP_USETREND_GETDATE")
    public String getUseDate(UserContext me, String start, String end) throws ParseException, SQLException {
        ApplicationListWeb web = new ApplicationListWeb(me);
        return web.getUseDate(me, start, end);
    }

    @Mapping("CONSOLE_BYOD_MAM_APP_USETREND_GETUSECOUNT")
    public String getUseCount(UserContext me, String appId, String start, String end) throws ParseException, SQLException {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // Same date range as getUseDate, narrowed to one appId.
        return web.getUseCount(me, appId, start, end);
    }

    @Mapping("CONSOLE_BYOD_MAM_APP_USETREND_GETINSTALLCOUNT")
    public String getInstallOrUpdateCount(UserContext me, String appId, String start, String end) throws ParseException, SQLException {
        ApplicationListWeb web = new ApplicationListWeb(me);
        return web.getInstallOrUpdateCount(me, appId, start, end);
    }

    // ---------------------------应用资产页面接口结束------------------------------//

    // ---------------------------应用资产下的必备应用资产页面接口开始------------------------------//
    @Mapping("CONSOLE_BYOD_MAM_NECESSARYAPPLICATION_LIST")
    public String getNecessaryApplicationManagementPage(UserContext me, String param) {
        RecommendWeb web = new RecommendWeb(me);
        // Same "undefined" to empty string rule as the application list page.
        if (param.equals("undefined")) {
            param = "";
        }
        return web.getNecessaryApplicationListPage(param);
    }

    @Mapping("CONSOLE_BYOD_MAM_NECESSARYAPPLICATION_LIST_GRIDEDATA")
    public String getRecommendManagementGrid(UserContext me) {
        RecommendWeb web = new RecommendWeb(me);
        return web.getRecommendListGridData();
    }

    @Mapping("CONSOLE_BYOD_MAM_NECESSARYAPP_ADD_PAGE")
    public String getNecessaryAppAddPage(UserContext me, String deviceType, String osType) {
        RecommendWeb web = new RecommendWeb(me);
        return web.getNecessaryAppAddPage(deviceType, osType);
    }

    @Mapping("console_byod_mam_necessary_add_app")
    public String getNecessaryAppAdd(UserContext me, String appIds, String deviceType, String osType) {
        RecommendWeb web = new RecommendWeb(me);
        // appIds is passed as one string and any splitting is left to RecommendWeb.
        return web.getNecessaryAppAdd(appIds, deviceType, osType);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_DELETE")
    public String getApplicationManagementDelete(UserContext me, String id, int os, int se) {
        RecommendWeb web = new RecommendWeb(me);
        // os and se are ints and select which list the app is removed from.
        return web.deleteApp(id, os, se);
    }

    @Mapping("CONSOLE_BYOD_MAM_NECESSARYAPP_LIST_SEARCH")
    public String getNecessaryAppManagementSearch(UserContext me, int os, int se) {
        RecommendWeb web = new RecommendWeb(me);
        return web.searchApp(os, se);
    }

    @Mapping("CONSOLE_BYOD_MAM_NECESSARYAPP_LIST_SEARCH_ADD")
    public String getNecessaryAppAddSearch(UserContext me, int add_os, int add_se) {
        RecommendWeb web = new RecommendWeb(me);
        // The add_ prefix keeps these filter names apart from the list search filters os and se.
        return web.searchAppAdd(add_os, add_se);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_ARRORUP")
    public String orderByAppUp(UserContext me, String id, int osType, int deviceType) {
        RecommendWeb web = new RecommendWeb(me);
        // Moves the app one place up within the list chosen by osType and deviceType; the user
        // context goes along with the id.
        return web.upIndex(me, id, osType, deviceType);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_ARRORDOWN")
    public String orderByAppDown(UserContext me, String id, int osType, int deviceType) {
        RecommendWeb web = new RecommendWeb(me);
        // Mirror of orderByAppUp, moving the app one place down.
        return web.downIndex(me, id, osType, deviceType);
    }

    // ---------------------------应用资产下的必备应用资产页面接口结束------------------------------//

    // ---------------------------设备资产页面接口开始------------------------------//
    @Mapping("CONSOLE_BYOD_MDM_WELCOME_HOME")
    public String mdmWelcome(UserContext me) {
        return new MDMWeb(me).getWelcome();
    }
    /**
     * 概览
     */
    @Mapping("CONSOLE_BYOD_MDM_GENERAL_VIEW")
    public String getGeneralViewPage(UserContext me, String param) {
        // Same "undefined" to empty string rule before the overview page is built.
        if (param.equals("undefined")) {
            param = "";
        }
        return new MDMWeb(me).getGeneralViewPage_new(param);
    }

    @Mapping("CONSOLE_BYOD_MDM_WARNING_LIST_GRIDEDATA")
    public String getWarningListGrid(UserContext me) {
        MDMWeb web = new MDMWeb(me);
        return web.getWarningListGridData();
    }

    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENT_LIST")
    public String getEquipmentListPage(UserContext me, String param) {
        // Same "undefined" to empty string rule before the device list page is built.
        if (param.equals("undefined")) {
            param = "";
        }
        return new EquipmentListWeb(me).getEquipmentListPage(param);
    }

    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_TAB_PAGE")
    public String getEquipmentListTabPage(UserContext me, String appId, String tabId, String warnId) {
        EquipmentListWeb web = new EquipmentListWeb(me);
        // The first argument is named appId but goes to the device list tab page together with a
        // warning id.
        return web.getEquipmentListTabPage(appId, tabId, warnId);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPOFDEVICE_LIST_GRIDEDATA_PAGE")
    public String getListGridPage(UserContext me, String appId, int start, int appofdevicepagesize, String m) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // start and appofdevicepagesize page through the devices on which appId is installed.
        return web.getGridDataPage(appId, start, appofdevicepagesize, m);
    }

    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_ADVANCEDSEARCH")
    public String getEquipmentListAdvancedSearch(UserContext me, int equipmentpagenow, String uid, int select_devicetype, int select_ostype, String select_devicemodel, int select_devicestatus,
            int unregistered, String organizationId, String policypermissionid, int startNum, int pageSize) {
        EquipmentListWeb web = new EquipmentListWeb(me);
        try {
            // uid and the device model arrive URL-encoded, so they are decoded first: "Jo%20Li"
            // becomes "Jo Li" and a "+" becomes a space; a malformed escape such as "%zz" raises
            // IllegalArgumentException, which this catch block does not handle.
            uid = URLDecoder.decode(uid, "utf-8");
            select_devicemodel = URLDecoder.decode(select_devicemodel, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not reached in practice; if it were,
            // the search would still run with any value that was not yet decoded.
            e.printStackTrace();
        }
        return web.advancedsearchEquipment(equipmentpagenow, uid, select_devicetype, select_ostype, select_devicemodel, select_devicestatus, unregistered, organizationId, policypermissionid,
                startNum, pageSize);
    }

    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_CLOSEDUSERDEVICESEARCH")
    public String getEquipmentListOfCloseUserSearch(UserContext me, String UID, int select_devicetype, int select_ostype, int select_devicestatus, String organizationId, int isclose, int startNum,
            int equipmentpagenow, int pageSize) {
        EquipmentListWeb web = new EquipmentListWeb(me);
        // Unlike the advanced search, UID is passed without URL decoding.
        return web.equipmentListOfCloseUserSearch(UID, select_devicetype, select_ostype, select_devicestatus, organizationId, isclose, startNum, equipmentpagenow, pageSize);
    }

    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENT_DEVICENAMES")
    public String getDeviceNames(UserContext me, String term) {
        EquipmentListWeb web = new EquipmentListWeb(me);
        // Returns device names matching the partial term.
        return web.getDeviceNames(term);
    }

    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENT_OPERATE")
    public String getEquipmentManagementOperate(UserContext me, String deviceId, String opeType, String warningId) {
        EquipmentListWeb web = new EquipmentListWeb(me);
        // opeType selects the operation the helper performs on deviceId, and warningId ties it to
        // a safety warning when one applies.
        return web.getEquipmentOperateResult(me, deviceId, opeType, warningId);
    }

    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENTLIST_SAVE_OWNER")
    public String getEquipmentManagementSaveOwner(UserContext me, String deviceId, String opt_selected) {
        EquipmentListWeb web = new EquipmentListWeb(me);
        // opt_selected carries the chosen owner for the device.
        return web.getEquipmentSaveOwner(me, deviceId, opt_selected);
    }

    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENTLIST_DELETE_APPFROMDEVICELIST")
    public String getEquipmentDeleteApp(UserContext me, String deviceId, String selectedItems, int osType) {
        EquipmentListWeb web = new EquipmentListWeb(me);
        // selectedItems lists the apps to remove, and osType tells the helper which platform's
        // command to use.
        return web.getEquipmentDeleteAppResult(deviceId, selectedItems, osType);
    }

    // ---------------------------设备资产页面接口结束------------------------------//

    // ---------------------------安全策略页面接口开始------------------------------//
    @Mapping("CONSOLE_BYOD_MDM_SAFETY_WARNING")
    public String getSafetyWarningPage(UserContext me, String param) {
        return new SafetyWarningWeb(me).getSafetyWarningPage(param);
    }

    @Mapping("CONSOLE_BYOD_MDM_WARNING_LIST_SEARCH")
    public String getWarningSearch(UserContext me, int deviceStatus, int warningType, int eventStatus, int startNum, int warningpagenow, int pageSize) {
        SafetyWarningWeb web = new SafetyWarningWeb(me);
        // startNum, warningpagenow and pageSize page through warnings filtered by the three status
        // and type values.
        return web.searchWarning(deviceStatus, warningType, eventStatus, startNum, warningpagenow, pageSize);
    }
    /**
     *  处理苹果MDM推送的设备命令
     */
    @Mapping(value = "MOBILE_BYOD_MDM_IOS_SERVER", session = false, noSessionReason = "用以处理iOS设备命令", noSessionEvaluate = "经过苹果MDM推送的命令会调用此接口，且命令中包含的设备UDID需在数据库中存在")
    public String mdmIOSServer(UserContext me, RequestParams params) {
        // The command body comes in the putContent parameter and goes to MDMServer unchanged; the
        // server's reply is returned to the device as is, and the user context is not used.
        return new MDMServer().serve(params.get("putContent"));
    }

    @Mapping("API_BYOD_MDM_IOS_SERVER")
    @Deprecated
    public String mdmIOSServer2(UserContext me, RequestParams params) {
        // Runs the same code as mdmIOSServer under a second command name.
        return new MDMServer().serve(params.get("putContent"));
    }
    /**
     * 处理iOS设备首次登记信息
     */
    @Mapping(value = "MOBILE_BYOD_MDM_IOS_CHECKIN", session = false, noSessionReason = "iOS设备安装配置后首次登记接口", noSessionEvaluate = "只登记设备信息，无其他操作")
    public String mdmIOSCheckin(UserContext me, RequestParams params) {
		// Gives the check-in body and the deviceId parameter to IOSCheckin; the user context is
		// not used.
		return new IOSCheckin().checkin(params.get("putContent"), params.get("deviceId"));
    }

    @Mapping("API_BYOD_MDM_IOS_CHECKIN")
    @Deprecated
    public String mdmIOSCheckin2(UserContext me, RequestParams params) {
		// Runs the same code as mdmIOSCheckin under a second command name.
		return new IOSCheckin().checkin(params.get("putContent"), params.get("deviceId"));
    }
    /**
     * 返回iOS设备的mdm配置文件
     */
    @Mapping(value = "MOBILE_BYOD_MDM_IOS_CONFIG_PROFILE", session = false, noSessionReason = "返回iOS设备MDM配置文件", noSessionEvaluate = "只返回配置文件，无其它操作")
    public String mdmIOSConfigProfile(UserContext me, RequestParams params) {
		String fileName = params.get("fileName");
		// The uuid is the file name without its last extension: "ab12.mobileconfig" gives "ab12"
		// and "a.b.c" gives "a.b"; a name with no dot makes lastIndexOf return -1, so substring
		// throws StringIndexOutOfBoundsException.
		String uuid = fileName.substring(0, fileName.lastIndexOf("."));
		try {
			return ProfileManager.getConfigProfile(uuid);
		} catch (XmlParseException | IOException e) {
			e.printStackTrace(System.err);
			throw new IllegalStateException(e);
		}
    }

    @Mapping("API_BYOD_MDM_IOS_CONFIG_PROFILE")
    @Deprecated
    public String mdmIOSConfigProfile2(UserContext me, RequestParams params) {
		String fileName = params.get("fileName");
		// Same extension stripping as mdmIOSConfigProfile.
		String uuid = fileName.substring(0, fileName.lastIndexOf("."));
		try {
			return ProfileManager.getConfigProfile(uuid);
		} catch (XmlParseException | IOException e) {
			e.printStackTrace(System.err);
			throw new IllegalStateException(e);
		}
    }
    /**
     * 返回iOS设备的mdm配置页面
     */
    @Mapping(value = "MOBILE_BYOD_MDM_IOS_CONFIG_WEB", session = false, noSessionReason = "移动门户安装配置文件时跳转到的网页", noSessionEvaluate = "仅返回包含配置文件下载地址的网页")
    public String mdmIOSConfigWeb(UserContext me, RequestParams params) {
        String uuid = params.get("uuid");
        // Only the uuid is read; the page returned holds the profile download address.
        return ProfileManager.getConfigWeb(uuid);
    }

    @Mapping("API_BYOD_MDM_IOS_CONFIG_WEB")
    @Deprecated
    public String mdmIOSConfigWeb2(UserContext me, RequestParams params) {
        String uuid = params.get("uuid");
        return ProfileManager.getConfigWeb(uuid);
    }

    // ---------------------------设备(设备资产中)iOS相关接口开始------------------------------//
    @Mapping("PORTAL_BYOD_MDM_IOS_PLIST")
    public String mdmIOSplist(UserContext me, RequestParams params) {
		String fileName = params.get("fileName");
		// fileName is "appId.plist", as built by mdmIOSota, so removing the last extension gives
		// the appId back: "demo.plist" gives "demo".
		String appId = fileName.substring(0, fileName.lastIndexOf("."));
		try {
			return ProfileManager.getOTAPlist(me, appId);
		} catch (XmlParseException | IOException e) {
			e.printStackTrace(System.err);
			// Unlike the profile endpoints, a failure here returns an empty body instead of
			// throwing.
			return "";
		}
    }

    @Mapping("PORTAL_BYOD_MDM_IOS_OTA")
    public String mdmIOSota(UserContext me, RequestParams params) {
        String appId = params.get("appId");
        // Points back at PORTAL_BYOD_MDM_IOS_PLIST on the mobile URL and carries the caller's sid,
        // so the plist request runs under the same session; for appId "demo" the query ends with
        // "&fileName=demo.plist", and each value is URL-encoded.
        String plistUrl = SDK.getConfAPI().getMobileUrl() + "/r/p?cmd=PORTAL_BYOD_MDM_IOS_PLIST&" + "sid=" + encodeUrlParam(params.get("sid")) + "&fileName=" + encodeUrlParam(appId + ".plist");
        // The whole itms-services link is HTML-escaped because it sits inside a double-quoted
        // href, so each "&" in the query becomes "&amp;" and a quote in the URL cannot end the
        // attribute early.
        return "<a href=\"" + escapeHtmlAttribute("itms-services://?action=download-manifest&url=" + plistUrl) + "\">Install App</a>";
    }

    /**
     * Encodes one query value as UTF-8 form data: a space becomes "+" and "&" becomes "%26";
     * String.valueOf turns a null value into the text "null" rather than failing.
     */
    private static String encodeUrlParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this conversion to an unchecked exception only keeps
            // the checked exception out of callers' signatures.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the five characters that matter inside a quoted HTML attribute with entities and
     * copies every other character as is: a"b&c becomes a&quot;b&amp;c.
     */
    private static String escapeHtmlAttribute(String value) {
        // The capacity is only a starting size; the builder grows when entities make the result
        // longer than the input.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------设备资产中iOS相关接口结束------------------------------//
    // ---------------------------应用资产中新建应用所需接口开始------------------------------//
    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_ADD_PARSERFILE")
    public String parserFile(UserContext me, String filename, String key) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // key goes along with filename so the helper can find the uploaded file it should parse.
        return web.parserFile(filename, key);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_ADD_NEWAPP_SAVE")
    public String createNewApp(UserContext me, String appPropertyJson, String appfileupload, String icon96name, String icon64name, String icon16name, String iconsrc) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // The three icon names are for 96, 64 and 16 pixel icons, and iconsrc is passed next to
        // them; the app's properties arrive as one JSON string.
        return web.createNewApp(me, appPropertyJson, appfileupload, icon96name, icon64name, icon16name, iconsrc);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_EDIT_NEWAPP_SAVE")
    public String editNewApp(UserContext me, String appId, String elements, String appfileupload, String icon96name, String icon64name, String icon16name) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // Editing takes elements in place of appPropertyJson and has no iconsrc argument, so its
        // helper method differs from createNewApp in shape.
        return web.editNewApp(me, appId, elements, appfileupload, icon96name, icon64name, icon16name);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_NEW_UNINSTALL")
    public String unInstallApp(UserContext me, String appId) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // This uninstall works by appId, unlike CONSOLE_BYOD_MAM_APPLICATION_LIST_UNINSTALL, which
        // uses the app's unique id.
        return web.unInstallApp(appId);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_NEW_SUSPENDAPP")
    public String suspendApp(UserContext me, String appId) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        // Suspends the app named by appId; startApp starts it again.
        return web.suspendApp(appId);
    }

    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_LIST_NEW_STARTAPP")
    public String startApp(UserContext me, String appId) {
        ApplicationListWeb web = new ApplicationListWeb(me);
        return web.startApp(appId);
    }

    // -----------------------------应用资产中新建应用所需接口结束------------------------------//

    // -----------------------------设备资产中证书管理接口开始------------------------------//
    @Mapping("CONSOLE_BYOD_MDM_CERTIFICATE_MANAGEMENT_PAGE")
    public String getAppleCertificatePage(UserContext me) {
        // Builds the certificate page for the current user.
        return new AppleCertificateWeb(me).getAppleCertificatePage();
    }

    @Mapping("CONSOLE_BYOD_MDM_CERTIFICATE_MANAGEMENT_SAVE")
    public String saveCertificate(UserContext me, String filename, String appleid, String pwd, String flag, String xd) {
        // Passes the Apple id, password, flag and xd through together with the uploaded
        // certificate file name.
        return new AppleCertificateWeb(me).saveCertificate(me, filename, appleid, pwd, flag, xd);
    }

    @Mapping("CONSOLE_BYOD_MDM_CERTIFICATE_CREATEPLIST")
    public String createPlist(UserContext me, String xd) {
        // xd is the only input used to build the plist.
        return new AppleCertificateWeb(me).createPlist(xd);
    }

    @Mapping("CONSOLE_BYOD_MDM_CERTIFICATE_CREATEP12")
    public String createP12(UserContext me, String pwd, String mdmCertPemName, String flag) {
        // mdmCertPemName names the certificate file that, together with pwd, is used to build the
        // P12 bundle.
        return new AppleCertificateWeb(me).createP12(pwd, mdmCertPemName, flag);
    }

    @Mapping("CONSOLE_BYOD_MDM_CERTIFICATE_DELETE")
    public String deleteCert(UserContext me) {
        // Takes no id, so the helper decides which certificate is deleted.
        return new AppleCertificateWeb(me).deleteCert();
    }

    @Mapping("CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_SAVE")
    public String saveSafetyWarnStrategyConfig(UserContext me, String routineobj, String limitobj, String pwdobj, String wifiarray, String certarray, String vpnarray, String id, String flag,
            String isUpdate) {
        // The "strategy" command names map to the helper's "policy" methods; each part of the
        // policy arrives as a separate string and goes through in the same order.
        return new SafetyWarningWeb(me).saveSafetyWarnPolicyConfig(routineobj, limitobj, pwdobj, wifiarray, certarray, vpnarray, id, flag, isUpdate);
    }

    @Mapping("CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_UPDATESTATUS")
    public String updateStatusStrategyConfig(UserContext me, String id) {
        // Switches the status of the policy named by id.
        return new SafetyWarningWeb(me).updateStatusPolicyConfig(id);
    }

    @Mapping("CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_DELETE")
    public String deleteStrategyConfig(UserContext me, String id, String filename) {
        // filename goes with id so the helper can remove the policy's file too.
        return new SafetyWarningWeb(me).deletePolicyConfig(id, filename);
    }

    @Mapping("CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_LIST")
    public String getStrategyConfigList(UserContext me) {
        return new SafetyWarningWeb(me).getPolicyConfigList();
    }

    @Mapping("CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_GETDETAILS")
    public String getStrategyConfigDetails(UserContext me, String id, String name) {
        // Looks the policy up by id, with name passed alongside.
        return new SafetyWarningWeb(me).getDetails(id, name);
    }

    // --------------------------安全策略接口结束------------------------------//

    // --------------------------安全策略下设备资产中所需接口开始-----------------------------------//
    @Mapping("CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_SECURITY_PAGE")
    public String getStrategycfgSecurityPage(UserContext me, String id) {
        SafetyWarningWeb web = new SafetyWarningWeb(me);
        // Builds the security page for the policy id.
        return web.getSecurityPage(id);
    }

    @Mapping("CONSOLE_BYOD_MDM_SECURITYGROUP_ADD")
    public String getSecurityGroupAdd(UserContext me, String id, String permissionType) {
        SafetyWarningWeb web = new SafetyWarningWeb(me);
        // Policy form of the security group dialog, served by SafetyWarningWeb rather than
        // ApplicationListWeb.
        return web.getSecurityGroupAdd(id, permissionType);
    }

    // --------------------------安全策略下设备资产中设备接口结束-----------------------------------//
    @Mapping("CONSOLE_BYOD_MAM_APPLICATION_APPID_ISREPEAT")
    public String isAppIdRepeat(UserContext me, String appId) {
        // Reports whether appId is already taken, so a new app can be checked before it is saved.
        return new ApplicationListWeb(me).isAppIdRepeat(appId);
    }
    
    /**
     * 安全策略下发
     */
    @Mapping("CONSOLE_BYOD_MDM_EQUIPMENTLIST_POLICY_INSTALL")
    public String policyInstall(UserContext me,String policyId,String deviceId,int deviceType,int flag){
    	// Sends policy policyId to device deviceId; deviceType and flag go through as ints.
    	return new EquipmentListWeb(me).policyInstall(policyId, deviceId, deviceType,flag);
    }
}
