/*
 * Gates mobile-portal login requests and, once a subclass has logged the user in, fills the
 * response with the data the mobile client needs at start-up. call checks that the portal is
 * enabled, that every required parameter is present and, when the portal is under access control,
 * that the user holds the visit permission; only then does it hand off to internalCall. Subclasses
 * supply the required parameter names and the login itself. addReturnInfo reads the session id
 * from the response under "sid", so that entry must be stored before it runs: the id builds the
 * user context and is appended to every command URL that getWholeUrl expands.
 */
package com.evvalio.emm.aslp;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.model.MobilePortalACCM;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.commons.push.PushUtil;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mam.model.AppModel;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.PolicyModel;
import com.evvalio.emm.push.huawei.cache.HuaweiPushCache;
import com.evvalio.emm.push.huawei.dao.HuaweiPushDao;
import com.evvalio.emm.push.huawei.model.HuaweiPushModel;
import com.evvalio.exception.AWSException;
import com.evvalio.framework.io.Exchange;
import com.evvalio.i18n.I18nMetadataUtil;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class AbstractLogin {

	/**
	 * The checks run in a fixed order: portal enabled, then required parameters, then
	 * access-control permission. Each failure returns an error response at once, and internalCall
	 * is reached only when all checks pass.
	 */
	public ResponseObject call(Map<String, Object> params) {
		// The missing parameter is computed here but reported only after the portal check, so a
		// disabled portal takes precedence over a missing parameter.
		String missParam = this.checkParams(params, this.getRequiredParams());
		// 把当前的语言环境初始化
		String lang = "cn";
		// The language only localises the error texts below, defaulting to "cn"; a non-String
		// value under "lang" would fail the cast.
		if (params.containsKey("lang")) {
			lang = (String) params.get("lang");
		}
		if (!AWSPortalConf.getMobilePortalConfig().isEnabled()) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.err(SDK
					.getAppAPI()
					.i18NValue("_bpm.platform", lang,
							"服务器未启用移动门户访问权限"));
			return ro;
		}
		if (missParam != null) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.err("缺少参数: " + missParam);
			return ro;
		}
		// The per-user permission is checked only when the portal is under access control;
		// otherwise any request that passes the first two checks reaches internalCall.
		boolean isAc = SDK.getPermAPI().isAc(MobilePortalACCM.resourceType,
				"mobileportal", MobilePortalACCM.VISIT.getType());
		if (isAc) {
			// The user id is trimmed before the permission lookup; a missing userid stays null and
			// is passed on as is.
			String uid = (String) params.get("userid");
			if(uid != null){
				uid = uid.trim();
			}
			
			boolean access = SDK.getPermAPI().havingACPermission(uid,
					MobilePortalACCM.resourceType, "mobileportal",
					MobilePortalACCM.VISIT.getType());
			if (!access) {
				ResponseObject ro = ResponseObject.newErrResponse();
				// The 403 code sets an authorisation refusal apart from the other error responses
				// here, which carry no error code.
				ro.errorCode("403");
				ro.err(SDK
						.getAppAPI()
						.i18NValue("_bpm.platform", lang,
								"您的账户未被授权使用移动门户"));
				return ro;
			}
		}
		return this.internalCall(params);
	}

	protected abstract ResponseObject internalCall(Map<String, Object> params);

	protected abstract String[] getRequiredParams();

	// 返回第一个缺少的参数名，全部存在时返回null
	protected String checkParams(Map<String, Object> paramsMap, String... params) {
		for (String param : params) {
			if (!paramsMap.containsKey(param)) {
				return param;
			}
		}
		return null;
	}
	
	/**
	 * Adds the MD5 tag of this department, then recurses through the parent chain until a parent
	 * id is null or the parent is missing from the cache. For a user in C under B under A, the
	 * list gets tags for C, B and A. The contains check keeps ancestors shared by several of the
	 * user's departments to a single entry.
	 */
	private void addAllParentsDepartment(DepartmentModel departmentModel,List<String> departmentIds){
		 String md5Id = PushUtil.convertMD5Tag(departmentModel.getId());
		 if(!departmentIds.contains(md5Id)){
			 departmentIds.add(md5Id);
		 }
		 if(departmentModel.getParentDepartmentId() != null){
			 DepartmentModel parentDepartmentModel = DepartmentCache.getModel(departmentModel.getParentDepartmentId());
			 if(parentDepartmentModel != null){
				 this.addAllParentsDepartment(parentDepartmentModel, departmentIds);
			 }
		 }
	}

	/**
	 * Writes user, organisation, permission-tag, policy, app and configuration entries into ro for
	 * the given user and device. Optional features add keys only when their app is active or their
	 * property is set, so clients must treat most keys as possibly absent.
	 */
	protected void addReturnInfo(ResponseObject ro, String uid, DeviceModel device){
		
		// The session language and the session UID used for policy checks both come from this
		// context, which depends on "sid" already being in the response.
		UserContext userContext = UserContext.fromSessionId((String)ro.get("sid"));
		
		ro.put("onlineUserCount", SDK.getPortalAPI().getOnlineUserCount());
		ro.put("assetType", device.getAssetType());
		ro.put("registerDate", device.getRegisterTime().getTime());
		ro.put("loginTime",System.currentTimeMillis());
		UserModel userModel = UserCache.getModel(uid);
		// Display names are resolved through i18n metadata for the session language, with the
		// cached name passed as the last argument.
		ro.put("userName", I18nMetadataUtil.findValue("USER_NAME_", uid, userContext.getLanguage(), userModel.getUserName()));
		DepartmentModel depart = DepartmentCache.getModel(userModel.getDepartmentId());
		// The company comes from the user's primary department, not from every department the user
		// belongs to.
		ro.put("companyName", I18nMetadataUtil.findValue("COMPANY_NAME_", depart.getCompanyId(), userContext.getLanguage(), CompanyCache.getModel(depart.getCompanyId()).getName()));
		ro.put("departmentName", I18nMetadataUtil.findValue("DEPARTMENT_NAME_", depart.getId(), userContext.getLanguage(), depart.getName()));
		// departmentName and department carry the same value, as do userNumber and userNo, so a
		// client reading either key gets it.
		ro.put("department", I18nMetadataUtil.findValue("DEPARTMENT_NAME_", depart.getId(), userContext.getLanguage(), depart.getName()));
		ro.put("uniqueId", userModel.getUniqueId());
		ro.put("userNumber", userModel.getUserNo());
		ro.put("userNo", userModel.getUserNo());
		
		// Department tags cover every department the user belongs to plus all of their ancestors,
		// each tag appearing once.
		List<String> departmentIds = new ArrayList<String>();
		List<DepartmentModel> departments = DepartmentCache.getListByUser(uid);
		for (DepartmentModel departmentModel : departments) {
			this.addAllParentsDepartment(departmentModel, departmentIds);
		}
		
		// roleIds first gets one tag per role, then one tag per distinct permission granted
		// through a role or directly. Roles R1 and R2 both granting P1, plus direct grants of P1
		// and P2, give tags for R1, R2, P1, P2. Permission ids stay raw until the final loop turns
		// them into tags.
		List<String> roleIds = new ArrayList<String>();
		
		List<String> permissionIds = new ArrayList<String>();
		for (RoleModel roleModel : RoleCache.getListByUser(uid)) {
			List<PermissionAssnModel> list = PermissionAssnCache.getRolePermissionAssnListByRoleId(roleModel.getId());
			for (PermissionAssnModel assnModel : list) {
				if(!permissionIds.contains(assnModel.getPermissionId())){
					permissionIds.add(assnModel.getPermissionId());
				}
			}
			roleIds.add(PushUtil.convertMD5Tag(roleModel.getId()));
		}
		
		// Direct user grants are merged into the same de-duplicated permission list as the role
		// grants.
		List<PermissionAssnModel> list = PermissionAssnCache.getUserPermissionAssnListByUID(uid);
		for (PermissionAssnModel assnModel : list) {
			if(!permissionIds.contains(assnModel.getPermissionId())){
				permissionIds.add(assnModel.getPermissionId());
			}
		}
		
		for (String permId : permissionIds) {
			roleIds.add(PushUtil.convertMD5Tag(permId));
		}
		
		ro.put("md5uid",PushUtil.convertMD5Tag(uid));
		ro.put("roleIds", roleIds);
		ro.put("departmentIds", departmentIds);
		
		// 针对服务端推送增加的广告图片和链接的功能
		ro.put("supportTitle", "");
		ro.put("supportContent", "");
		String bannerUrl = "";
		String bannerLink = "";
		
		// nfc功能
		if(SDK.getAppAPI().isActive("com.evvalio.apps.formui.nfc")){
			ro.put("nfcEnabled", true);
		}
		
		// Each bannerConfig entry has its URL and link expanded in place. After the loop,
		// bannerUrl and bannerLink hold the last entry's values, which feed the single-banner keys
		// below. On a parse failure the stack trace is printed and no bannerConfig key is written,
		// but values from entries handled before the failure remain.
		String bannerConfig = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "bannerConfig");
		if(!UtilString.isEmpty(bannerConfig)){
			try{
				JSONArray jsonArray = JSONArray.parseArray(bannerConfig);
				for(int i=0;i<jsonArray.size();i++){
					JSONObject json = jsonArray.getJSONObject(i);
					bannerUrl = json.getString("bannerUrl");
					bannerLink = json.getString("bannerLink");
					if(!UtilString.isEmpty(bannerUrl)){
						bannerUrl = this.getWholeUrl(bannerUrl,(String)ro.get("sid"));
					}
					if(!UtilString.isEmpty(bannerLink)){
						bannerLink = this.getWholeUrl(bannerLink,(String)ro.get("sid"));
					}
					json.put("bannerUrl", bannerUrl);
					json.put("bannerLink", bannerLink);
				}
				ro.put("bannerConfig", jsonArray);
			}catch(Exception e){
				e.printStackTrace(System.err);
			}
		}
		
		// The portal configuration fills in whichever banner value is still empty, including when
		// the last bannerConfig entry lacked it.
		if(UtilString.isEmpty(bannerUrl)){
			bannerUrl = AWSPortalConf.getMobilePortalConfig().getBannerUrl();
		}
		if(UtilString.isEmpty(bannerLink)){
			bannerLink = AWSPortalConf.getMobilePortalConfig().getBannerLink();
		}
		
		// Only the "../" prefix is expanded for the banner image: "../img/a.png" keeps
		// "/img/a.png" and is prefixed with the mobile URL. A "cmd=" value is left unchanged here.
		if(!UtilString.isEmpty(bannerUrl)){
			if(bannerUrl.startsWith("../")){
				bannerUrl = bannerUrl.substring(2);
				bannerUrl = SDK.getConfAPI().getMobileUrl() + bannerUrl;
			}
			ro.put("bannerUrl", bannerUrl);
		}
		if(!UtilString.isEmpty(bannerLink)){
			bannerLink = this.getWholeUrl(bannerLink,(String)ro.get("sid"));
			ro.put("bannerLink", bannerLink);
		}
		boolean mdmEnabled = AWSPortalConf.getMobilePortalConfig().isMdmEnabled(); 
		ro.put("mdmEnabled", mdmEnabled);//MDM安全管理是否开启
		// 查询企业策略判断是否允许root用户进入
		boolean allowRoot = true;
		// Only for devices of OS type 1: any policy with status 1 that applies to the session user
		// and disallows root turns allowRoot off. Other OS types always report true.
		if(device.getOsType() == 1){
			List<PolicyModel> policyModels = PolicyCache.getAllPolicy();
			for(PolicyModel policyModel : policyModels){
				if(policyModel.getStatus() == 1 && SDK.getPermAPI().havingMobilePolicyPermission(userContext.getUID(), policyModel.getId())){
					if(!policyModel.isAllowRoot())
						allowRoot = false;
				}
			}
		}
		ro.put("allowRoot", allowRoot);//是否允许root手机进入
		// 加载用户已安装App的列表
		AppInstallDao appInstallDao = new AppInstallDao();
		List<AppInstallModel> appInstallModels = appInstallDao.queryByDevice(device.getId());
		JSONArray installedApps = new JSONArray();
		for(AppInstallModel model : appInstallModels){
			MobileAppProfile appProfile = MobileAppsResource.getMobileAppProfile(model.getAppId());
			if(appProfile != null){
				AppModel appModel=AppModel.fromMobileAppProfile(userContext, appProfile,device.getOsType());
				JSONObject jsonObject=appModel.toJSONObject();
				jsonObject.put("latestVersion",MobileAppsResource.getRealVersion(appProfile));
				installedApps.add(jsonObject);
			}
		}
		ro.put("installedApps", installedApps);//把用户的个人App列表信息返回
		boolean unregister = AWSPortalConf.getMobilePortalConfig().isUserUnregister(); 
		ro.put("allowUnregister", unregister);//是否允许用户注销注册信息
		//返回用户的头像信息
		String photoUrl = SDK.getPortalAPI().getUserPhoto(userContext, uid);
		photoUrl = photoUrl.substring(1,photoUrl.length());
		if(photoUrl.startsWith("/df")){
			ro.put("headIcon", SDK.getConfAPI().getMobileUrl() + "/r"+photoUrl);
		}else{
			if(photoUrl.startsWith("./")){
				photoUrl = photoUrl.substring(1,photoUrl.length());
				ro.put("headIcon", SDK.getConfAPI().getMobileUrl() + photoUrl);
			}
		}
		
		List<AppModel> autoModels = new ArrayList<AppModel>();
		// latestAppPublishTime is taken from the first app in the returned list and is omitted
		// when the list is empty.
		List<AppModel> appModels = ListAppAslp.getMobileApps(userContext, device.getOsType(),device.getDeviceType(),2, null, false);
		if (appModels.size() > 0) {
			Date time = ListAppAslp.getUpdateDate(SDK.getAppAPI().getAppContext(appModels.get(0).getAppId()));
			ro.put("latestAppPublishTime",time.getTime());
		}
		for(AppModel appModel : appModels){
			if(appModel.isAutoDistribute()){
				autoModels.add(appModel);
			}
		}
		ro.put("autoDistributeApps", autoModels);
		// 获取融云的开始及节点信息
		if(SDK.getAppAPI().isInstalled("com.evvalio.apps.rongim") && SDK.getAppAPI().isActive("com.evvalio.apps.rongim")){
			String appkey = SDK.getAppAPI().getProperty("com.evvalio.apps.rongim", "appKey");
			ro.put("rongImAppKey", appkey);
			String naviServer = SDK.getAppAPI().getProperty("com.evvalio.apps.rongim", "naviServer");
			String fileServer = SDK.getAppAPI().getProperty("com.evvalio.apps.rongim", "fileServer");
			String enableVoice = SDK.getAppAPI().getProperty("com.evvalio.apps.rongim", "enableVoice");
			String enableVideo = SDK.getAppAPI().getProperty("com.evvalio.apps.rongim", "enableVideo");
			ro.put("enableVoice", Boolean.valueOf(enableVoice));
			ro.put("enableVideo", Boolean.valueOf(enableVideo));
			if(!UtilString.isEmpty(naviServer) && !UtilString.isEmpty(fileServer)){
				ro.put("naviServer", naviServer);
				ro.put("fileServer", fileServer);
			}
			
			//显示公众号的配置信息
			if(SDK.getAppAPI().isInstalled("com.evvalio.apps.public.service") && SDK.getAppAPI().isActive("com.evvalio.apps.public.service")){
				ro.put("showPublicService", true);
			}
			
			String cmpServer = SDK.getAppAPI().getProperty("com.evvalio.apps.rongim", "cmpServer");
			String snifferServer = SDK.getAppAPI().getProperty("com.evvalio.apps.rongim", "snifferServer");
			String tokenServer = SDK.getAppAPI().getProperty("com.evvalio.apps.rongim", "tokenServer");
			if(!UtilString.isEmpty(cmpServer) && !UtilString.isEmpty(snifferServer) && !UtilString.isEmpty(tokenServer)){
				ro.put("cmpServer", cmpServer);
				ro.put("snifferServer", snifferServer);
				ro.put("tokenServer", tokenServer);
			}
		}
		
		// 返回门户应用的启动网址--待办使用
		if(SDK.getAppAPI().isInstalled("com.evvalio.apps.workbench") && SDK.getAppAPI().isActive("com.evvalio.apps.workbench")){
			// The start URL is built directly with the session id as a command URL on the mobile
			// server.
			ro.put("startProcessUrl", SDK.getConfAPI().getMobileUrl() +"/r/w?cmd=com.evvalio.apps.workbench_mobile_start_grouping_list_page&sid="+ ro.get("sid"));
		}
		//移动端需要使用的wpsAppKey
		String wpsAppKey = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "wpsAppKey");
		if(!UtilString.isEmpty(wpsAppKey)){
			ro.put("wpsAppKey", wpsAppKey);
		}
		
		String mutipleOrg = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "mutipleOrg");
		if(!UtilString.isEmpty(mutipleOrg)){
			try{
			// Only a JSON array is accepted; anything that fails to parse is printed and leaves
			// the key unset.
			ro.put("mutipleOrg", JSONArray.parseArray(mutipleOrg));
			}catch(Exception e){
				e.printStackTrace(System.err);
			}
		}
		//返回云端Helper的推送配置属性信息
		if(SDK.getAppAPI().isInstalled("com.evvalio.apps.byod.helper") && SDK.getAppAPI().isActive("com.evvalio.apps.byod.helper")){
			String closeButtonRight = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "closeButtonRight");
			String closeButtonText = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "closeButtonText");
			if(!UtilString.isEmpty(closeButtonText)){
				ro.put("closeButtonText", closeButtonText);
			}
			if(!UtilString.isEmpty(closeButtonRight)){
				ro.put("closeButtonRight", Boolean.valueOf(closeButtonRight));
			}
			
			//返回弹出框显示地址
			String popUp = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "popUpCmd");
			if(!UtilString.isEmpty(popUp)){
				Exchange message = new Exchange();
				message.setCmd(popUp);
				message.setClientIp("");
				message.setResponseType("W");
				try {
					String popUpString = DispatcherRequest.fireCmd(message, userContext, popUp, message.getResponseType());
					JSONObject popUpJson = JSONObject.parseObject(popUpString);
					if(popUpJson.containsKey("url")){
						ro.put("popUpUrl", popUpJson.getString("url"));
					}
				}catch(Throwable e){
					e.printStackTrace();
				}
			}
			// 启用华为推送
			ro.put("enableHMS", true);
			
			//返回系统应用的底部的水印信息设置
			String watermark = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "watermark");
			if(!UtilString.isEmpty(watermark)){
				ro.put("watermark", watermark);
			}
			//返回系统应用的底部的水印颜色设置
			String watermarkColor = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "watermarkColor");
			if(!UtilString.isEmpty(watermarkColor)){
				ro.put("watermarkColor", watermarkColor);
			}
			//动态返回首页的配置信息，包括图标网址和首页网址
			String homeConfig = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "homeConfig");
			if(!UtilString.isEmpty(homeConfig)){
				try{
					JSONObject homeJson = JSONObject.parseObject(homeConfig);
					// Each of the three fields is expanded only when non-empty, then written back,
					// so an absent field goes back into homeJson as null. homeConfig is stored
					// only when parsing succeeds, which matters for homeIndex below.
					String iconNormal = homeJson.getString("iconNormal");
					String iconSelect = homeJson.getString("iconSelect");
					String homeUrl = homeJson.getString("homeUrl");
					if(!UtilString.isEmpty(iconNormal)){
						iconNormal = this.getWholeUrl(iconNormal, (String)ro.get("sid"));
					}
					if(!UtilString.isEmpty(iconSelect)){
						iconSelect = this.getWholeUrl(iconSelect, (String)ro.get("sid"));
					}
					if(!UtilString.isEmpty(homeUrl)){
						homeUrl = this.getWholeUrl(homeUrl, (String)ro.get("sid"));
					}
					homeJson.put("iconNormal", iconNormal);
					homeJson.put("iconSelect", iconSelect);
					homeJson.put("homeUrl", homeUrl);
					ro.put("homeConfig", homeJson);
				}catch(Exception e){
					e.printStackTrace(System.err);
				}
			}
			//动态设置首页的显示位置，限制在1到4之间，有首页配置时最大为5
			String homeIndexValue = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "homeIndex");
			if(!UtilString.isEmpty(homeIndexValue)){
				int homeIndex = 3;
				try{
					 homeIndex = Integer.parseInt(homeIndexValue);
				}catch(Exception e){
					e.printStackTrace(System.err);
				}
				int min = 1;
				int max = 4;
				if(ro.containsKey("homeConfig")){
					max = 5;
				}
				if(homeIndex < min)
					homeIndex = min;
				if(homeIndex > max)
					homeIndex = max;
				ro.put("homeIndex", homeIndex);
			}
			//设置工作页面的子tab激活情况
			String workTabValue = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "workTab");
			if(!UtilString.isEmpty(workTabValue)){
				// A non-numeric value is printed and the default 1 is sent instead.
				int workTab = 1;
				try{
					 workTab = Integer.parseInt(workTabValue);
				}catch(Exception e){
					e.printStackTrace(System.err);
				}
				ro.put("workTab", workTab);
			}
			//设置工作首页的网址
			String workHome = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "workHome");
			// Only http, https or "cmd=" values are accepted, and only "cmd=" values are expanded;
			// anything else is dropped without a message.
			if(!UtilString.isEmpty(workHome) && (workHome.startsWith("http://") || workHome.startsWith("https://") || workHome.startsWith("cmd="))){
				if(workHome.startsWith("cmd=")){
					workHome = this.getWholeUrl(workHome, (String)ro.get("sid"));
				}
				ro.put("workHome", workHome);
			}
			
			//系统提示消息的显示方式
			String sysMessageShowValue = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "sysMessageShow");
			if(!UtilString.isEmpty(sysMessageShowValue)){
				// As with workTab, an unparsable value falls back to 1 rather than omitting the
				// key.
				int sysMessageShow = 1;
				try{
					sysMessageShow = Integer.parseInt(sysMessageShowValue);
				}catch(Exception e){
					e.printStackTrace(System.err);
				}
				ro.put("sysMessageShow", sysMessageShow);
			}
			
			// 平台是否强制用户设置指纹密码
			String forceFingerPwd = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "forceFingerPwd");
			if(!UtilString.isEmpty(forceFingerPwd)){
				// Any value other than "true" in some letter case is sent as false.
				ro.put("forceFingerPwd", Boolean.valueOf(forceFingerPwd));
			}
			
			// Categories are copied into a JSON array in the order the cache returns them.
			List<String> categoryList = AppCategoryCache.getAllCategories();
			JSONArray categoryArray = new JSONArray();
			for(String category : categoryList){
				categoryArray.add(category);
			}
			ro.put("categories", categoryArray);
		
		//加入百度人脸识别的配置信息
		String apiKey = SDK.getAppAPI().getProperty(
						"com.evvalio.apps.byod.helper", "baiduFaceApiKey");
		String secretKey = SDK.getAppAPI().getProperty(
				"com.evvalio.apps.byod.helper", "baiduFaceSecretKey");
		String licenseID = SDK.getAppAPI().getProperty(
				"com.evvalio.apps.byod.helper", "baiduFaceLicenseID");
		String androidLicenseID= SDK.getAppAPI().getProperty(
				"com.evvalio.apps.byod.helper", "androidBaiduFaceLicenseID");
		String iosLicenseID= SDK.getAppAPI().getProperty(
				"com.evvalio.apps.byod.helper", "iOSBaiduFaceLicenseID");
		String licenseFileName = SDK.getAppAPI().getProperty(
				"com.evvalio.apps.byod.helper", "baiduFaceLicenseFileName");
		String groupID = SDK.getAppAPI().getProperty(
				"com.evvalio.apps.byod.helper", "baiduFaceGroupID");
		
		// The face-recognition object is always added while the helper app is active; each
		// property goes in exactly as getProperty returned it, set or not.
		JSONObject faceObject = new JSONObject();
		faceObject.put("apiKey", apiKey);
		faceObject.put("secretKey", secretKey);
		faceObject.put("licenseID", licenseID);
		faceObject.put("androidLicenseID", androidLicenseID);
		faceObject.put("iosLicenseID", iosLicenseID);
		faceObject.put("licenseFileName", licenseFileName);
		faceObject.put("groupID", groupID);
		ro.put("baiduFace", faceObject);
		}
		
		// For OS type 1 devices with MDM enabled, a profile-list command is issued for the device
		// when the user has at least one policy. Failures of the platform's own exception type are
		// swallowed without output; others are printed. Neither kind stops the rest of the method.
		if(device.getOsType() == 1 && mdmEnabled){
			try {
				List<PolicyModel> policies = PolicyCache.getPoliciesOfUser(uid);
				if(policies.size() > 0){
					IOSMDMCommand.profileList(device.getId());
				}
			} catch (Exception e) {
				if(!(e instanceof AWSException))
					e.printStackTrace(System.err);
			}
		}
		
		// If the device has a push record, it is marked online, written through the DAO and then
		// put back into the cache, so the cache matches the stored row.
		HuaweiPushModel pushModel = HuaweiPushCache.getModel(device.getId());
		if(pushModel != null){
			pushModel.setOnline(1);
			HuaweiPushDao pushDao = new HuaweiPushDao();
			pushDao.update(pushModel);
			HuaweiPushCache.putModel(pushModel);
		}
	}
	
	/**
	 * "../x" becomes mobile URL + "/x", and "cmd=abc" becomes mobile URL + "/r/w?cmd=abc&sid=" +
	 * sid; any other value comes back unchanged. Callers check for empty values before calling.
	 */
	private String getWholeUrl(String url,String sid){
		if(url.startsWith("../")){
			url = url.substring(2);
			url = SDK.getConfAPI().getMobileUrl() + url;
		}
		if(url.startsWith("cmd=")){
			url = SDK.getConfAPI().getMobileUrl() + "/r/w?" + url + "&sid="+sid;
		}
		return url;
	}
}
