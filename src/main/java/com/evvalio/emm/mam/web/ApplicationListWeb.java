/*
 * Runs the server side of a mobile-app management console. It builds HTML pages, HTML table
 * fragments and JSON responses that list installed mobile apps, show each app's detail tabs, list
 * the devices it is installed on and chart install, update and use counts by day. It also reads
 * metadata and icons from uploaded ipa and apk packages, and it creates, edits, starts, stops and
 * uninstalls apps. Pages are made by filling a macro map and merging it into a named template,
 * while grid rows are concatenated strings. The dateList field is state shared across calls: the
 * three statistics methods replace it, and the statistics tab reads whatever the last call left.
 * App creation and editing move the uploaded package on a background thread after a one-second
 * pause, but move icons on the calling thread.
 */
package com.evvalio.emm.mam.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.AppsConst;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.amc.util.AMCUtil;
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
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.apps.NativeAppProfile;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.dao.AppUpdateDao;
import com.evvalio.emm.mam.dao.AppUseDao;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mam.util.ParserIpaUtil;
import com.evvalio.emm.mdm.DeviceManager;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.util.DateUtil;
import com.evvalio.exception.AppContainerException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.HttpStreamHandler;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.UseFeature;

public class ApplicationListWeb extends ActionWeb {
	/**
	 * Day strings for the x-axis of the statistics charts. getUseDate, getInstallOrUpdateCount and
	 * getUseCount each replace it. The toolbar-statistics tab only reads it, so on a fresh
	 * instance that tab renders with an empty date list.
	 */
	private List<String> dateList = new ArrayList<String>();

	/**
	 * Scales the source image to exactly width by height, without keeping its aspect ratio, and
	 * writes it as PNG. The source is fully decoded before the write, so srcImgPath and
	 * destImgPath may be the same file; byte2image and getiTunesIcon rely on this when they resize
	 * in place. ImageIO.read yields null for a format it cannot decode, and the following call on
	 * srcImg then throws.
	 */
	public static void resizeImage(String srcImgPath, String destImgPath,
			int width, int height) throws IOException {
		File srcFile = new File(srcImgPath);
		Image srcImg = ImageIO.read(srcFile);
		// The ABGR type keeps an alpha channel, so transparent areas of an icon stay transparent
		// in the PNG output.
		BufferedImage buffImg = new BufferedImage(width, height,
				BufferedImage.TYPE_4BYTE_ABGR);

		buffImg.getGraphics().drawImage(
				srcImg.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0,
				0, null);

		ImageIO.write(buffImg, "PNG", new File(destImgPath));
	}

	public ApplicationListWeb(UserContext uc) {
		super(uc);
	}

	/**
	 * Builds the main app-list page. param, actionAppId and action are passed unchanged into the
	 * template for the page script, and the edit dialog markup is embedded as a macro.
	 */
	public String getApplicationListPage(String param,String actionAppId,String action){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		
		List<MobileAppProfile>  apps=MobileAppsResource.getAppProfilesAll();
		
		String deviceType = null;
		// Each pass overwrites the same key, so the map holds the device type of the last profile.
		// If there are no profiles, the map has no deviceType key at all.
		for (MobileAppProfile mp : apps) {
			deviceType = mp.getDeviceType() + "";
			macroLibraries.put("deviceType", deviceType);
		}
		AppPlatformConfig.initConfig();
		// The dialog template's raw content is inserted into the list page as the editAppDialog
		// macro, not merged on its own.
		String editDialog = HtmlPageTemplate.getTemplateContent("_bpm.platform", "console.admin.byod.mam.app.edit.dialog.htm");
		macroLibraries.put("editAppDialog", editDialog);
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("param", param);
		macroLibraries.put("actionAppId", actionAppId);
		macroLibraries.put("action", action);
		
		//生成应用选择框
		JSONArray jsonArray = new JSONArray();
		List<AppContext> allapps = AppsAPIManager.getInstance().getInstalledApps();
		for(AppContext appC : allapps) {
			JSONObject json = new JSONObject();
			String imgs = AMCUtil.getAppIconNoClass(appC.getId());
			json.put("id", appC.getId() +"-"+ appC.getVersion());
			json.put("label", appC.getName());
			json.put("value", appC.getId() +"-"+ appC.getVersion());
			json.put("imgs", imgs);
			
			jsonArray.add(json);
		}
		StringBuilder optionBuilder = new StringBuilder();
		// The leading option has an empty value, which selects every category. The category loop
		// below appends one option per category after it.
		optionBuilder.append("<option value=\"\">全部</option>");
		macroLibraries.put("data", jsonArray.toString());
		
		
		List<String> categoryList = AppCategoryCache.getAllCategories();
		// The widget options go together with a data array of {id, text} pairs, and id and text
		// are the same category name. The same names also feed the plain option list held in
		// optionBuilder.
		JSONObject categories = new JSONObject();
		categories.put("width", "100%");
		categories.put("placeholder", "请选择或输入一个分类");
		categories.put("allowClear", true);
		categories.put("tags", true);
		JSONArray categoryArray = new JSONArray();
		for(String category:categoryList) {
			JSONObject json = new JSONObject();
			json.put("id", category);
			json.put("text",category);
			categoryArray.add(json);
			optionBuilder.append(" <option value=\"").append(category).append("\">")
			.append(category).append("</option>");
		}
		categories.put("data", categoryArray);
		macroLibraries.put("categories", categories.toString());
		macroLibraries.put("categoryOption",optionBuilder.toString());
		return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mam.applist.htm", macroLibraries);
	}
	
	
	/**
	 * Renders one detail tab. The template is chosen by tabId: basic info, access, statistics or
	 * device list. If the app context is missing or tabId matches none of the four, the method
	 * returns the plain not-found message. The install count and user count are queried before
	 * branching, so every tab pays for them, even tabs that don't show them.
	 */
	public String getApplicationListTabPage(String appId, String tabId, String deviceType, String m){
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		AppContext appContext = SDK.getAppAPI().getAppContext(appId);
		String deviceType_zh = "";
		AppInstallDao installDao=new AppInstallDao();
		int appinstallNum=installDao.installNum(appId);//安装总数
		AppInstallDao appInsDao = new AppInstallDao();
		
		int userNum=appInsDao.userNum(appId);

		if(appContext != null) {
			if("toolbar-basicinfo".equals(tabId)){
				// The release date is shown as day precision only, for example 2020-03-05.
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
				String releaseDate = sdf.format(appContext.getReleaseDate());
				String developerName = appContext.getDeveloperName();
				String overview = appContext.getDescription();
				if(appContext.getMobileAppProfile() != null) {
					// Device type codes are mapped to labels: 1 is phone, 2 is tablet and 3 is
					// universal. Any other code, or an app without a mobile profile, leaves the
					// label empty.
					if(appContext.getMobileAppProfile().getDeviceType() == 1){
						deviceType_zh = "手机";
					}else if(appContext.getMobileAppProfile().getDeviceType() == 2){
						deviceType_zh = "平板";
					}else if(appContext.getMobileAppProfile().getDeviceType() == 3){
						deviceType_zh = "通用";
					}
				}
				
				String details = appContext.getDetails();
				String appIcon = AppsAPIManager.getInstance().getIcon96URL(appId,getContext());
				String icon64url = AppsAPIManager.getInstance().getIcon64URL(appId,getContext());
				String icon16url = AppsAPIManager.getInstance().getIcon16URL(appId,getContext());

				macroLibraries.put("appStatus", SDK.getAppAPI().isActive(appId) ? "ACTIVE" : "STOPPED");
				macroLibraries.put("appId", appId);
				macroLibraries.put("versionID", MobileAppsResource.getRealVersion(appContext.getMobileAppProfile()));
				macroLibraries.put("releaseDate", releaseDate);
				macroLibraries.put("developerName", developerName);
				// Newlines become <br>, and the &gt; and &lt; entities are turned back into
				// literal angle brackets, so stored markup renders as HTML in the tab. The details
				// text below goes through the same three steps. replaceAll takes a regex, but none
				// of these patterns contains special characters.
				overview = overview.replaceAll("\n", "<br>");
				overview = overview.replaceAll("&gt;", ">");
				overview = overview.replaceAll("&lt;", "<");

				details = details.replaceAll("\n", "<br>");
				details = details.replaceAll("&gt;", ">");
				details = details.replaceAll("&lt;", "<");
				macroLibraries.put("overview", overview);
				macroLibraries.put("deviceType_zh", deviceType_zh);
				macroLibraries.put("details", details);
				macroLibraries.put("appIcon", appIcon);
				macroLibraries.put("iconFontCode",appContext.getIconFontCode());
				macroLibraries.put("iconFontColor",appContext.getIconFontColor());
				macroLibraries.put("isShowAppIconImg",UtilString.isEmpty(appContext.getIconFontCode()) ? "" : "none");
				macroLibraries.put("isShowAppIconFont",UtilString.isEmpty(appContext.getIconFontCode()) ? "none" : "");
				macroLibraries.put("icon64url", icon64url);
				macroLibraries.put("icon16url", icon16url);
				macroLibraries.put("appinstallNum", appinstallNum);
				macroLibraries.put("userNum", userNum);
				macroLibraries.put("appName", appContext.getName());
				macroLibraries.put("appRealId", MobileAppsResource.getRealAppId(appContext.getMobileAppProfile()));
				macroLibraries.put("developerUrl", appContext.getDeveloperUrl());
				// Replaces dots in the app id to make a DOM id prefix; for example, com.x.app
				// becomes com_x_app. The grid rows build their hidden input ids (prex_appdetails,
				// prex_appdesc, prex_appcategory, prex_appproperties) from the same prefix.
				String prex = appContext.getId().replace(".", "_");
				macroLibraries.put("prex", prex);

				MobileAppProfile mobile = appContext
						.getMobileAppProfile();
				macroLibraries.put("osType",
						MobileAppsResource.getOsType(mobile));
				// Maps resourceType to a display label. framework is iOS native, h5plus is H5+,
				// h5url, common and dolphin are all H5, and itunes and weex get their own labels.
				// package is split by osType: 2 is Android native and 1 is iOS native. Any other
				// value leaves the label empty. getSingleAppNoTrHtml repeats this mapping with
				// shorter labels, so changes must be made in both places.
				String apptype = "";
				if (mobile.getResourceType().equals("framework")) {
					apptype = "iOS原生应用";
				} else if (mobile.getResourceType().equals("h5plus")) {
					apptype = "H5+";
				} else if (mobile.getResourceType().equals("h5url")
						|| mobile.getResourceType().equals("common")
						|| mobile.getResourceType().equals("dolphin")) {
					apptype = "H5";
				} else if (mobile.getResourceType().equals("itunes")) {
					apptype = "iTunes应用";
				} else if (mobile.getResourceType().equals("weex")) {
					apptype = "Weex应用";
				} else if (mobile.getResourceType().equals("package")) {
					int osType = MobileAppsResource.getOsType(mobile);
					if (osType == 2) {
						apptype = "Android原生应用";
					} else if (osType == 1) {
						apptype = "iOS原生应用";
					}
				}

				macroLibraries.put("apptype", apptype);
				// Only the last path segment is kept, and only when the resource URI names a file
				// that exists on this server. URLs and missing files leave the name empty.
				String uploadfileName = "";
				String resourcePath = mobile.getResourceURI();
				if (resourcePath != null) {
					File file = new File(resourcePath);
					if (file.exists()) {
						uploadfileName = file.getName();
					}
				}

				String selectVal = "";
				boolean isShowParentApp = true;
				List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
				// The helper reads only the current app's parent context. The result is
				// parentId-parentVersion, or an empty string when there is no parent.
				selectVal = getSelectParentAppIdNoPlatformAndPortal(apps, appContext);
				int osType = MobileAppsResource.getOsType(mobile);
				

				List<String> categoryList = AppCategoryCache.getAllCategories();
				JSONObject categories = new JSONObject();
				categories.put("width", "100%");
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
				
				// The category is looked up for the current user context, so it can differ from
				// the raw list in categoryList.
				String category=AppCategoryCache.getCategory(getContext(), mobile.getAppContext().getId());
				
				// One JSON object carries every field of the edit form and is serialised into the
				// param macro. The grid's edit link passes the same values as positional arguments
				// built in getSingleAppNoTrHtml. There, flag is "true" instead of "false", and the
				// parent app id is appended.
				JSONObject json = new JSONObject();
				json.put("selectVal", selectVal);
				json.put("isShowParentApp", isShowParentApp);

				json.put("iconurl", appContext.getIcon96Url(getContext()));
				json.put("icon64url", appContext.getIcon64Url(getContext()));
				String iconurl = appContext.getIcon16Url(getContext());
				String iconFontCode = appContext.getIconFontCode();
				String iconFontColor = appContext.getIconFontColor();
				// For icon-font apps, the 16-pixel icon URL is replaced by code|color, with &
				// escaped as &amp;. For example, code &#xe601; with color #333 becomes
				// &amp;#xe601;|#333. This branch is taken whenever isIconFont is true or a font
				// code is set.
				if (appContext.isIconFont() || !UtilString.isEmpty(iconFontCode)) {
					iconurl = iconFontCode.replace("&", "&amp;") +"|" +iconFontColor;
				}
				json.put("icon16url", iconurl);
				json.put("appName", appContext.getName());
				json.put("appId", appContext.getId());
				json.put("appRealId", MobileAppsResource.getRealAppId(mobile));
				json.put("version", MobileAppsResource.getRealVersion(mobile));
				json.put("developerName", appContext.getDeveloperName());
				json.put("developerUrl", appContext.getDeveloperUrl());
				json.put("prex", prex);
				json.put("os", osType);
				json.put("apptype", apptype);
				json.put("uploadfileName", uploadfileName);
				json.put("resourceType",appContext.getMobileAppProfile().getResourceType());
				String resourceURI=appContext.getMobileAppProfile().getResourceURI();
				// For the common resource type, the stored URI is replaced by a command query
				// string that opens the mobile app home page for this app id.
				if(mobile.getResourceType().equals("common")){
					resourceURI="cmd=com.evvalio.apps.workbench_mobile_apphome_page&appId="+appContext.getId();
				}
				json.put("resourceURI", resourceURI);
				json.put("isAutoDistribute", mobile.isAutoDistribute());
				// These three fields exist only on native profiles. Any other profile reports
				// false, false and an empty track id.
				json.put("isBackupable", mobile instanceof NativeAppProfile?((NativeAppProfile)mobile).isBackupable():false);
				json.put("isCascadeRemove", mobile instanceof NativeAppProfile?((NativeAppProfile)mobile).isCascadeRemove():false);
				json.put("trackId", mobile instanceof NativeAppProfile?((NativeAppProfile)mobile).getTrackId():"");
				json.put("deviceType", MobileAppsResource.getDeviceType(mobile));
				json.put("ssoType", mobile.getSSOType());
				json.put("flag", "false");
				json.put("desc", "");
				json.put("details", "");
				json.put("category", category);
				json.put("isCategoryVisible", appContext.isCategoryVisible());
				macroLibraries.put("param", json.toString());

				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mam.applist.appbase.htm", macroLibraries);
			}else if("toolbar-access".equals(tabId)){
				// The access tab needs only the session id and app id; everything else is loaded
				// by the page itself.
				macroLibraries.put("sid", super.getContext().getSessionId());
				macroLibraries.put("appId", appId);
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mam.applist.accesstoinstall.htm", macroLibraries);
			}else if("toolbar-statistics".equals(tabId)){
				
				
				// Each row from versionOfCount carries a version name. versionList wraps every
				// name in single quotes (1.2 becomes '1.2') so the template can emit the list as
				// script string literals.
				AppInstallDao aiDao =new AppInstallDao();
				List<JSONObject> currversioncountlist = new ArrayList<JSONObject>();
				List<String> versionList= new ArrayList<String>();
				
				try {
					 currversioncountlist = aiDao.versionOfCount(appId);
					for(int i=0;i<currversioncountlist.size();i++){
						JSONObject jsonObj = currversioncountlist.get(i);
						versionList.add( "'" +jsonObj.getString("name") +"'" );
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
				
				int count = new AppInstallDao().userCount(appId);
				int updateCount = new AppUpdateDao().updateCount(appId);
				macroLibraries.put("sid", super.getContext().getSessionId());
				macroLibraries.put("appId", appId);
				macroLibraries.put("appinstallNum", appinstallNum);
				macroLibraries.put("count", count);
				macroLibraries.put("versionList",versionList);
				macroLibraries.put("currversioncountlist", currversioncountlist);
				// This is the range set by the latest statistics call on this instance, not one
				// derived from this request.
				macroLibraries.put("dateList", dateList);
				macroLibraries.put("updateCount", updateCount);
				
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mam.applist.installationstatistics_new.htm", macroLibraries);
			}else if("toolbar-equptlist".equals(tabId)){
				// The full install list is loaded only to count it. The rows shown are the first
				// page: offset 0, 10 rows, built by getDevicesHtmlPage.
				List<AppInstallModel> list = new AppInstallDao().queryByApp(appId);
				int appofdevicecount = list.size();
				//获取安装列表总数据条数
				macroLibraries.put("sid", super.getContext().getSessionId());
				macroLibraries.put("appId", appId);
				macroLibraries.put("appofdevicecount", appofdevicecount );
				macroLibraries.put("htmlList", getDevicesHtmlPage(appId,0,10,m));
				return HtmlPageTemplate.merge("_bpm.platform", "console.admin.byod.mam.applist.detailedlist.htm", macroLibraries);
			}
		}
		return "应用"+appId+"不存在！";
	}


	
	private String getSelectParentAppIdNoPlatformAndPortal(List<AppContext> apps,AppContext currentApp){
		AppContext parentContextApp = currentApp.getParentContext();
		String selectVal="";
        if(parentContextApp != null){
    		selectVal = parentContextApp.getId()+"-"+parentContextApp.getVersion();
        }
		return selectVal;
	}
	
	/**
	 * Builds one table row per install: install time, installed version and device model, plus
	 * user name and department when the device's user is found in UserCache. If no user is found,
	 * those two cells are left out and the row has fewer cells. The device and user are looked up
	 * again from the caches for each cell that needs them.
	 */
	private Object getEveryOneDeviceHtml(AppInstallModel appInstall,String m){

		StringBuilder html = new StringBuilder();
		
		//安装版本信息
		html.append("<tr>");
		html.append("<td style='width:20%'>");
		html.append(DateUtil.formatToDateTime(appInstall.getInstallTime()));
		html.append("</td>");
		html.append("<td style='width:20%'>");
		html.append(appInstall.getInstallVersion());
		html.append("</td>");
		html.append("<td style='width:15%'>");
		html.append("   <div style=\"width: 80%;overflow: hidden;text-overflow: ellipsis;\" awsui-qtip=\""+getDeviceModel(appInstall.getDeviceId()).getDeviceModel()+"\">");
		html.append(getDeviceModel(appInstall.getDeviceId()).getDeviceModel());
		html.append("   </div>");
		html.append("</td>");
		UserModel user = getUser(appInstall);
		if(user!=null){
			html.append("<td style='width:15%'>");
			html.append("   <div style=\"width: 80%;overflow: hidden;text-overflow: ellipsis;\" awsui-qtip=\""+getUser(appInstall).getUserName()+"\">");
			html.append(getUser(appInstall).getUserName());
			html.append("   </div>");
			html.append("</td>");
			
			html.append("<td style='width:15%'>");
			html.append("   <div style=\"width: 80%;overflow: hidden;text-overflow: ellipsis;\" awsui-qtip=\""+getDepartment(user)+"\">");
			html.append(getDepartment(user));
			html.append("   </div>");
			html.append("</td>");
		}
		html.append("<td>");
		// Chooses the uninstall action by m. After trimming, recommend links to Portal.unload, and
		// null or blank links to ApplicationManagement.unload. Any other value leaves the action
		// cell empty.
		if(!UtilString.isEmptyByTrim(m) && "recommend".equals(m.trim())){
			html.append("<a href='#' onclick='Portal.unload(\"").append(appInstall.getId()).append("\");return false;' >卸载</a>");
		}else if(UtilString.isEmptyByTrim(m)){
			html.append("<a href='#' onclick='ApplicationManagement.unload(\"").append(appInstall.getId()).append("\");return false;' >卸载</a>");

		}
		html.append("</td>");
		html.append("</tr>");
			
		return html.toString();
	}
	
	/**
	 * An empty error string means the uninstall command was queued. Any other value, including
	 * null from an exception without a message, gives the warning response.
	 */
	public String getDeviceUnInstallResult(String appUniqueId){
		ResponseObject ro = ResponseObject.newOkResponse();
		String error=deviceUnInstall(appUniqueId);
		if("".equals(error)){
			ro.ok("卸载应用命令已加入到发送队列中");
		}else{
			ro.warn("卸载应用命令发送失败");
		}
		return ro.toString();
	}
	
	/**
	 * Loads the install record, takes the device's OS type from DeviceCache and asks DeviceManager
	 * to uninstall the app on behalf of the current user's UID. If no record exists, nothing is
	 * sent and the empty string is returned, which the caller reports as success. Any exception's
	 * message becomes the result.
	 */
	private String deviceUnInstall(String appUniqueId){
		String error = "";
		try {
			AppInstallDao dao = new AppInstallDao();
			AppInstallModel app = dao.getModel(appUniqueId);
			if (app != null) {
				String appId = app.getAppId();
				String deviceId = app.getDeviceId();
				int osType=getDeviceModel(deviceId).getOsType();
				DeviceManager.getInstance().uninstallApp(getContext().getUID(), deviceId, appId,osType);
			}
		} catch (Exception e) {
			 error=e.getMessage();
			System.err.println(error);
		}
		return error;
	}
	
	/**
	 * The department id must exist in DepartmentCache, because its name is read straight from the
	 * returned model.
	 */
	private String getDepartment(UserModel user) {
		DepartmentModel dept=DepartmentCache.getModel(user.getDepartmentId());
		return dept.getName();
	}
	

	/**
	 * Follows device id to user id to UserModel through the two caches. The result may be null,
	 * and getEveryOneDeviceHtml checks for that.
	 */
	private UserModel getUser(AppInstallModel appInstall) {
		String deviceId = appInstall.getDeviceId();
		String uid = getDeviceModel(deviceId).getUserId();
		
		return UserCache.getModel(uid);
	}
	private DeviceModel getDeviceModel(String deviceId){
		return DeviceCache.getModel(deviceId);
	}

	/**
	 * Builds grid rows for every mobile app profile. Apps the current user does not manage add
	 * nothing, so if no row is produced, the no-content message page is sent instead. The HTML
	 * goes to the client as data.html of the response.
	 */
	public String getApplicationListGridData() {
		ResponseObject ro = ResponseObject.newOkResponse();
		StringBuilder html=new StringBuilder();
		List<MobileAppProfile>  apps=MobileAppsResource.getAppProfilesAll();
		for (MobileAppProfile mp : apps) {
			String deviceType = mp.getDeviceType() + "";
			AppContext app = mp.getAppContext();
			html.append(getSingleAppHtml(app, deviceType));
		}
		if (html.length() == 0) {
			html.append("<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>无数据</span></div></div>");
		}
		JSONObject gridData = new JSONObject();
		gridData.put("html", html.toString());
		ro.setData(gridData);
		return ro.toString();
	}
	/**
	 * Wraps the row cells in a tr whose id is the dotless prefix, but only if AMCAPIManager
	 * reports that the current UID manages the app. Otherwise it returns an empty string.
	 */
	private Object getSingleAppHtml(AppContext appContext,String deviceType){
		StringBuilder html=new StringBuilder();
		String runTimeStatus = appContext.getRuntimeState();
		if(runTimeStatus.equals("STOPPED")||runTimeStatus.equals("FAILED")){
			runTimeStatus = "<font color='red'><b>"+AMCUtil.getAppRunTimeStatus(runTimeStatus)+"</b></font>";
		}else{
			runTimeStatus = AMCUtil.getAppRunTimeStatus(runTimeStatus);
		}
		
		boolean flag = AMCAPIManager.isManagementApp(appContext.getId(),getContext().getUID());
		if(flag){
			html.append("<tr id='"+appContext.getId().replace(".", "_")+"'>");
			html.append(getSingleAppNoTrHtml(appContext,deviceType));
			html.append("</tr>");
		}
		return html.toString();
	}
	
	/**
	 * Builds the row cells without the enclosing tr, so editNewApp can send fresh cells to replace
	 * an existing row. Returns an empty string when the app has no mobile profile. The STOPPED and
	 * FAILED states are shown in bold red.
	 */
	private Object getSingleAppNoTrHtml(AppContext appContext,String deviceType){
		AppInstallDao installDao=new AppInstallDao();
		boolean isShow = false;
		StringBuilder html=new StringBuilder();
		MobileAppProfile mobile = appContext.getMobileAppProfile();
		String runTimeStatus = appContext.getRuntimeState();
		if(runTimeStatus.equals("STOPPED")||runTimeStatus.equals("FAILED")){
			runTimeStatus = "<font color='red'><b>"+AMCUtil.getAppRunTimeStatus(runTimeStatus)+"</b></font>";
		}else{
			runTimeStatus = AMCUtil.getAppRunTimeStatus(runTimeStatus);
		}
		
		if(mobile !=null){
			
			int dType = mobile.getDeviceType();
			
			int osType = MobileAppsResource.getOsType(mobile);
			
			int appinstallNum=installDao.installNum(appContext.getId());//安装总数
			// isShow is true when the app-store service is on or the app has a product id. It is
			// passed as the fourth argument to showDetail and monitoring.
			if(AppPlatformConfig.isAppStoreService()|| !appContext.getProductId().equals("")){
				isShow = true;
			}
			
			String prex = appContext.getId().replace(".", "_");
			// The hidden inputs keep the description, details and device type where page script
			// can read them by the id prefix.
			html.append("<input type='hidden' id='deviceType' value='"+deviceType+"'>");
			html.append("<input type='hidden' id='"+prex+"_appdetails' value='"+appContext.getDetails()+"'>");
			html.append("<input type='hidden' id='"+prex+"_appdesc' value='"+appContext.getDescription()+"'>");
			
			html.append("<td  class='list name'>");
			html.append("<div style=\"text-align: center;width:100%\">");
			html.append("   <div style=\"display: inline-block;width: 226px;float: left;overflow: hidden;text-overflow: ellipsis;text-align: left;\">");
			// Chooses the device badge. 1 is a phone and -1 is a micro app with the PC image;
			// every other code gets the tablet image, titled universal for 3 and tablet otherwise.
			if(dType==1){
				html.append("      <img title=\"手机应用\" style=\"width: 12px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-mobile.png\">");
			}else if(dType==-1){
				html.append("      <img title=\"微应用\" style=\"width: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-pc.png\">");
			}else{
				String title = "平板应用";
				if(dType==3){
					title = "通用应用";
				}
				html.append("      <img title=\""+title+"\" style=\"width: 16px;height: 16px;float: left;padding: 12px 1px;margin-right: 2px; \" src=\"../commons/img/device-tablet.png \">");
			}
			
			// The OS badge appears only for native, H5 and H5+ apps. A native app whose osType is
			// not 2 gets the iOS badge.
			if (MobileAppsResource.isNativeApp(mobile)) {
				if(osType==2){
						html.append("      <img title=\"Android应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-android.png \">");
					}else{
						html.append("      <img title=\"iOS应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-ios.png \">");
				}
				
			} else if (MobileAppsResource.isH5App(mobile)) {
				html.append("      <img title=\"H5应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-h5.png \">");
			} else if (MobileAppsResource.isH5PlusApp(mobile)) {
				html.append("      <img title=\"H5+应用\" style=\"width: 16px;height:16px;float: left;padding-top: 12px;margin-right: 2px; \" src=\"../commons/img/mobile-h5plus.png \">");
			}
			html.append("<a href='#' title='" + appContext.getName()+ "' style='line-height: 40px;text-decoration: none;' onclick='ApplicationManagement.showDetail(\"" + appContext.getId() +"\",\""+appContext.getName()+"\",true,"+isShow+");return false;'>" +appContext.getName() + "</a>");
			html.append("   </div>");
			html.append("</div>");
			html.append("</td>");
			// 分类
			String category=AppCategoryCache.getCategory(getContext(), mobile.getAppContext().getId());
			html.append("<td  class='list category'>");
			html.append("<div id='"+prex+"_appcategory' style='white-space:normal;overflow:hidden;word-break:break-all;'>"+category+"</div>");
			html.append("</td>");
			//版本信息
			html.append("<td  class='list version'>");
			html.append("<div style='white-space:normal;overflow:hidden;word-break:break-all;'>"+ MobileAppsResource.getRealVersion(mobile) + "</div>");
			// Descriptor properties (product id, administrator, reloadable flag and the lifecycle
			// listener classes) go into a hidden input as JSON escaped by JavascriptEscape. The
			// reloadable flag is stored as a string.
			JSONObject xmlValues=new JSONObject();
			xmlValues.put("productId", appContext.getProductId());
			xmlValues.put("modelAdministrator", appContext.getModelAdministrator());
			xmlValues.put("reloadable", String.valueOf(appContext.isReloadable()));
			xmlValues.put("installListener", appContext.getInstallListener());
			xmlValues.put("startListener", appContext.getStartListener());
			xmlValues.put("stopListener", appContext.getStopListener());
			xmlValues.put("upgradeListener", appContext.getUpgradeListener());
			xmlValues.put("uninstallListener", appContext.getUninstallListener());
			xmlValues.put("pluginListener", appContext.getPluginListener());
			html.append("<input type='hidden' value='"+JavascriptEscape.escape(xmlValues.toJSONString())+"' id='"+prex+"_appproperties'/>");
			html.append("</td>");
			// 类型（原生、H5、混合）
			html.append("<td class='list apptype''>");
			String apptype = "";
			// This uses the same resourceType mapping as the basic-info tab, with shorter native
			// labels.
			if(mobile.getResourceType().equals("framework")){
				apptype="iOS原生";
			}else if(mobile.getResourceType().equals("h5plus")){
				apptype="H5+";
			}else if(mobile.getResourceType().equals("h5url")||mobile.getResourceType().equals("common")||mobile.getResourceType().equals("dolphin")){
					apptype="H5";
			}else if(mobile.getResourceType().equals("itunes")){
				apptype="iTunes应用";
			}else if(mobile.getResourceType().equals("weex")){
				apptype = "Weex应用";
			}else if(mobile.getResourceType().equals("package")){
				if(osType==2){
					apptype="Android原生";
				}else if(osType==1){
					apptype="iOS原生";
				}
			}
			html.append("<div style='white-space:normal;overflow:hidden;word-break:break-all;'>").append(apptype).append("</div>");
			html.append("</td>");
			html.append("<td  class='list sso'>");
			html.append(MobileAppsResource.isSSO(mobile)?"是":"否");
			html.append("</td>");
			html.append("<td  class='list num'>");
			html.append(appinstallNum);
			html.append("</td>");
			html.append("<td  class='list status'>");
			html.append(runTimeStatus);
			html.append("</td>");
			html.append("<td class='list access' style=\"text-align:center;\">");
			html.append("<div style='display: inline-block;text-align: center;'>");
			html.append("<a href='#' class='monitoring' style='text-decoration: none;' onclick='ApplicationManagement.monitoring(\"" + appContext.getId() + "\",\""+appContext.getName()+"\",true,"+isShow+");return false;'>监控</a>");
			html.append("&nbsp;");
			// As in the basic-info tab, the upload name is set only when the resource URI is an
			// existing local file.
			String uploadfileName = "";
			String resourcePath = appContext.getMobileAppProfile().getResourceURI();
			if (resourcePath != null) {
				File file = new File(resourcePath);
				if (file.exists()) {
					uploadfileName = file.getName();
				}
			}
			String selectVal = "";
			boolean isShowParentApp = true;
			List<AppContext> apps = AppsAPIManager.getInstance().getInstalledApps();
			selectVal = getSelectParentAppIdNoPlatformAndPortal(apps, appContext);
			
			// If building the action links throws, the app id and stack trace are logged. The
			// cells built so far are still returned, so the row lacks its action cell instead of
			// being dropped.
			try{
				
			String resourceURI=appContext.getMobileAppProfile().getResourceURI();
			if(mobile.getResourceType().equals("common")){
				resourceURI="cmd=com.evvalio.apps.workbench_mobile_apphome_page&appId="+appContext.getId();
			}
			String icon16 = appContext.getIcon16Url(getContext());
			String iconFontCode = appContext.getIconFontCode();
			String iconFontColor = appContext.getIconFontColor();
			if (appContext.isIconFont() || !UtilString.isEmpty(iconFontCode)) {
				icon16 = iconFontCode.replace("&", "&amp;") +"|" +iconFontColor;
			}
			// Builds 29 positional arguments shared by ApplicationManagement.edit and
			// navSystemDeploy, so their order must match those script functions. Every value is
			// quoted except the three booleans for auto-distribute, backupable and cascade-remove.
			// The list ends with the parent app's bare id, without a version, or an empty string.
			String param = " \""+selectVal+"\",\""+isShowParentApp+"\",\""+appContext.getIcon96Url(getContext())+"\",\""+appContext.getIcon64Url(getContext())+"\",\""+icon16+"\",\""+appContext.getName()+"\",\""+appContext.getId()+"\",\"" +MobileAppsResource.getRealAppId(mobile)+ "\",\""+MobileAppsResource.getRealVersion(mobile)+"\",\""+appContext.getDeveloperName()+"\",\""+appContext.getDeveloperUrl()+"\",\""+prex+"\",\""+osType+"\",\""+apptype+"\",\""+uploadfileName+"\",\""+appContext.getMobileAppProfile().getResourceType()+"\",\""+resourceURI+"\","+mobile.isAutoDistribute()+","+(mobile instanceof NativeAppProfile?((NativeAppProfile)mobile).isBackupable():false)+","+(mobile instanceof NativeAppProfile?((NativeAppProfile)mobile).isCascadeRemove():false)+",\""+(mobile instanceof NativeAppProfile?((NativeAppProfile)mobile).getTrackId():"")+"\",\""+MobileAppsResource.getDeviceType(mobile)+"\",\""+mobile.getSSOType()+"\",\"true\",\""+category+"\",\"\",\"\",\""+appContext.isCategoryVisible()+"\",\""+(appContext.getParentContext()==null?"":appContext.getParentContext().getId())+"\""; 
			html.append("<a class='edit' href='#' style='text-decoration: none;' onclick='ApplicationManagement.edit(" + param + ");return false;'>编辑</a>");
			html.append("&nbsp;");
			html.append("<a class='author' href='#' style='text-decoration: none;' onclick='ApplicationManagement.navSystemDeploy(" + param + ");return false;'>授权</a>");
			html.append("&nbsp;");
			// The state toggle offers Start for STOPPED or FAILED apps and Suspend for every other
			// state.
			if(appContext.getRuntimeState().equals("STOPPED")||appContext.getRuntimeState().equals("FAILED")){
				html.append("<a href='#' style='text-decoration: none;' onclick='ApplicationManagement.startApp(\"" + appContext.getId() + "\",\""+appContext.getName()+"\",\"true\",\""+appContext.getIcon64Url(getContext())+"\");return false;'>启动</a>");
			}else{
			html.append("<a href='#' style='text-decoration: none;' onclick='ApplicationManagement.suspendApp(\"" + appContext.getId() + "\",\""+appContext.getName()+"\",\"true\",\""+appContext.getIcon64Url(getContext())+"\");return false;'>暂停</a>");
			}
			html.append("&nbsp;");
			html.append("<a href='#' style='text-decoration: none;' onclick='ApplicationManagement.uninstall(\"" + appContext.getId() + "\",\""+appContext.getName()+"\",\"true\",\""+appContext.getIcon64Url(getContext())+"\");return false;'>卸载</a>");
			html.append("</div>");
			html.append("</td>");
			}catch(Exception e){
				System.err.println(appContext.getId());
				e.printStackTrace(System.err);
			}
		}
		return html.toString();
	}
	
	/**
	 * Builds the same rows as getApplicationListGridData, from profiles filtered by name, SSO, the
	 * se and apptype codes and category. Unlike the grid method, it returns raw HTML rather than a
	 * response object.
	 */
	public String searchApp(String appName,int sso,int se,int apptype,String selectCategory){
		StringBuilder sb=new StringBuilder();
		List<MobileAppProfile>  apps=MobileAppsResource.getAppProfilesBy(appName, sso, se, apptype,selectCategory);	
		for (MobileAppProfile mp : apps) {
			String deviceType = mp.getDeviceType() + "";
			AppContext app = mp.getAppContext();
			sb.append(getSingleAppHtml(app, deviceType));
		}
		if (sb.length() == 0) {
			sb.append("<div class='awsui-message-page'><div class='content'><span class='icon' message-type='no_content'><img src='../commons/js/jquery/themes/default/ui/images/messagePage/no_content.png' ></span><span class='title'>无数据</span></div></div>");
		}
		return sb.toString();
	}
	
	/**
	 * Matches key as a case-insensitive substring of the app id or name; for example, Mail matches
	 * com.x.mail. An empty key matches every app, and a null key throws NullPointerException. Here
	 * value is the app name, unlike the parent picker, where it is id-version.
	 */
	public String getInstallAppNames(String key){
		List<MobileAppProfile> apps = MobileAppsResource.getAppProfilesAll();
		JSONArray appNames = new JSONArray();
		for(MobileAppProfile app:apps){
			if(app.getAppContext().getId().toLowerCase().indexOf(key.toLowerCase())>-1||app.getAppContext().getName().toLowerCase().indexOf(key.toLowerCase())>-1){
				JSONObject json = new JSONObject();
				String img = AMCUtil.getAppIconNoClass(app.getAppContext().getId());
				json.put("id", app.getAppContext().getId());
				json.put("label", app.getAppContext().getName());
				json.put("value", app.getAppContext().getName());
				json.put("imgs", img);
				appNames.add(json);
			}
		}
		return appNames.toString();
	}
	
	/**
	 * Replaces dateList with the day list DateUtil.getDate builds for start to end and returns it.
	 * Parse errors from getDate propagate to the caller, because the try covers only building the
	 * response.
	 */
	public String getUseDate(UserContext me,String start,String end) throws ParseException, SQLException{
		ResponseObject result = ResponseObject.newOkResponse();
		dateList = DateUtil.getDate(start,end);
		try {
			result.put("dateList", dateList);
			result.ok();
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		
		return result.toString();
	}

	/**
	 * Builds two zero-filled lists aligned with dateList. Each database row's date is normalised
	 * to yyyy-MM-dd and its num is added at that date's index. For example, dateList [d1, d2, d3]
	 * with rows (d2, 4) and (d2, 1) gives [0, 5, 0]. A row whose date is not in dateList gives
	 * index -1, and get then throws IndexOutOfBoundsException.
	 */
	public String getInstallOrUpdateCount(UserContext me,String appId,String start, String end) throws ParseException, SQLException{
		ResponseObject result = ResponseObject.newOkResponse();
		List<Integer> installNumList = new ArrayList<Integer>();
		List<Integer> updateNumList =  new ArrayList<Integer>();
		dateList = DateUtil.getDate(start,end);
		AppInstallDao appInstallDao = new AppInstallDao();
		List<JSONObject> installlist= appInstallDao.versionInstallCount(appId, start, end);
		for(int i=0;i<dateList.size();i++ ){
			installNumList.add(0);
			updateNumList.add(0);
		}
		for(int i=0;i<installlist.size();i++){
			JSONObject json = installlist.get(i);
			String date = json.getString("date");
			date = DateUtil.parseStr(date, "yyyy-MM-dd");
			int count = json.getIntValue("num");
			int index = dateList.indexOf(date);
			count = installNumList.get(index) + count;
			installNumList.set(index, count);
			
		}
		
		AppUpdateDao appUpdateDao = new AppUpdateDao();
		List<JSONObject> updatelist = appUpdateDao.versionUpdateOfCount(appId, start, end);
		// Updates are summed into their own list with the same index rule.
		for(int i=0;i<updatelist.size();i++){
			JSONObject json = updatelist.get(i);
			String date = json.getString("date");
			date = DateUtil.parseStr(date, "yyyy-MM-dd");
			int count = json.getIntValue("num");
			int index = dateList.indexOf(date);
			count = updateNumList.get(index)+count;
			updateNumList.set(index, count);
		}
		
		try {
			result.put("installNumList", installNumList);
			result.put("updateNumList", updateNumList);
			result.ok();
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Works like getInstallOrUpdateCount with a single series of daily use counts, and the same
	 * rule that every row date must fall inside dateList.
	 */
	public String getUseCount(UserContext me,String appId,String start, String end) throws ParseException, SQLException{
		ResponseObject result = ResponseObject.newOkResponse();
		List<Integer> useCountList = new ArrayList<Integer>();
		dateList = DateUtil.getDate(start,end);
		AppUseDao appUseDao = new AppUseDao();
		List<JSONObject> uselist = appUseDao.appUseOfCount(appId, start, end);
		for(int m=0;m<dateList.size();m++){
			useCountList.add(0);
		}
		for(int i=0;i<uselist.size();i++){
			JSONObject json = uselist.get(i);
			String date = json.getString("date");
			date = DateUtil.parseStr(date, "yyyy-MM-dd");
			int count = json.getIntValue("num");
			int index = dateList.indexOf(date);
			count = useCountList.get(index)+count;
			useCountList.set(index, count);
		}

		try {
			result.put("useCountList", useCountList);
			result.ok();
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Builds the option list from the distinct category names in PermissionCache, in first-seen
	 * order. Each name is added once, on its first occurrence. The session id is passed as a
	 * ready-made hidden input.
	 */
	public String getCommonSecurityGroupAdd(String id, String permissionType) {

		String sid = "<input type=hidden name=sid value="
				+ super.getContext().getSessionId() + ">\n";

		List<String> list = new ArrayList<String>();

		StringBuilder options = new StringBuilder();

		options.append("<option value=''>请选择分类</option>");

		for (Iterator<PermissionModel> ps = PermissionCache.getCache().iterator(); ps.hasNext();) {
			PermissionModel model = ps.next();
			if (!list.contains(model.getCategoryName())) {
				list.add(model.getCategoryName());
				options.append("<option value='" + model.getCategoryName()
						+ "'>" + model.getCategoryName() + "</option>");
			}

		}

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("id", id);
		macroLibraries.put("permissionType", permissionType);
		macroLibraries.put("sid", sid);
		macroLibraries.put("options", options.toString());
		return HtmlPageTemplate
				.merge("_bpm.platform",
						"console.admin.byod.applist.security.add.htm",
						macroLibraries);
	}
	/**
	 * Returns one page of the device list for paging. start is the row offset and
	 * appofdevicepagesize the page length, both passed to the DAO unchanged.
	 */
	public String getGridDataPage(String appId, int start,int appofdevicepagesize,String m) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject gridData = new JSONObject();
		gridData.put("html", getDevicesHtmlPage(appId,start,appofdevicepagesize,m));
		ro.setData(gridData);
		return ro.toString();
	}
	/**
	 * Installs whose device is no longer in DeviceCache are skipped, so a page can hold fewer rows
	 * than requested. If no row is left, placeholder text is returned.
	 */
	private Object getDevicesHtmlPage(String appId, int start,int appofdevicepagesize,String m) {
		StringBuilder sb=new StringBuilder();
		AppInstallDao dao=new AppInstallDao();
		List<AppInstallModel> list=dao.queryInstallsOfApp(appId, start, appofdevicepagesize);
		for(AppInstallModel app:list){
			if(app!=null && getDeviceModel(app.getDeviceId())!=null){
				sb.append(getEveryOneDeviceHtml(app,m));
			}
		}
		if(sb.length()==0){
			sb.append("没有设备清单");
		}
		return sb.toString();
	}
	
	/**
	 * 获取文件基本信息
	 * @param filename
	 * @param fileValue
	 * @return
	 */
	public String parserFile(String filename,String fileValue){
		// Resolves the uploaded package from the tmp profile's mobile folder keyed by fileValue.
		// The extension is whatever follows the last dot, so a.b.ipa gives ipa, and a name with no
		// dot gives the whole name. The match is case-sensitive: X.IPA fits neither branch and
		// returns empty data.
		ResponseObject result = ResponseObject.newOkResponse();
		JSONObject json = new JSONObject();
		String appId = "";//appid
		String msg = "解析成功";
		String filepath = "";
		if (filename != null) {
			DCContext dc = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile",fileValue, filename);
			filepath = dc.getFilePath();
		}
		String ext = filename == null ? "" : filename.substring(filename.lastIndexOf(".") + 1);
		if (!UtilString.isEmpty(ext)&& ext.equals("ipa")) {
			File file = new File(filepath);
			try {
				// Every key from the parsed ipa is copied into the JSON. CFBundleIdentifier also
				// supplies appId. The three icon keys are additionally moved into the appicon
				// folder, and their download URLs are added as icon96url, icon64url and icon16url.
				Map<String,String> map = ParserIpaUtil.getIpaInfoMap(file);
				for (String key : map.keySet()) {
					if(key.equals("CFBundleIdentifier")){
						appId = map.get(key);
					}
					if(key.equals("icon96")){
						String iconurl = getIconUrl(map.get(key),fileValue,key);
						json.put("icon96url", iconurl);
					}else if(key.equals("icon64")){
						String iconurl = getIconUrl(map.get(key),fileValue,key);
						json.put("icon64url", iconurl);
					}else if(key.equals("icon16")){
						String iconurl = getIconUrl(map.get(key),fileValue,key);
						json.put("icon16url", iconurl);
					}
					json.put(key, map.get(key));
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				result.err(e.getMessage());
			}
		}else if (!UtilString.isEmpty(ext)&& ext.equals("apk")) {
			File file = new File(filepath);
			// The try-with-resources closes the apk parser. The package name serves as the app id.
			// The launcher icon bytes become three PNG files in the appicon temp folder for
			// fileValue, and DCContexts naming those same files supply the download URLs. Only
			// IOException is caught here.
			try(ApkParser apkParser = new ApkParser(file)) {
				json.put("label", apkParser.getApkMeta().getLabel());
				json.put("packagename", apkParser.getApkMeta().getPackageName());
				appId = apkParser.getApkMeta().getPackageName();
				json.put("version", apkParser.getApkMeta().getVersionName());
				DCContext sourceIcon = DCUtil.createTempFileContext("_bpm.platform", "appicon", fileValue, "png");
				String path = sourceIcon.getPath();
				byte2image(apkParser.getIcon().getData(), path+"icon96.png",path+"icon64.png",path+"icon16.png");
				DCContext sourceIcon96 = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "appicon",fileValue,"icon96.png");
				DCContext sourceIcon64 = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "appicon",fileValue,"icon64.png");
				DCContext sourceIcon16 = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "appicon",fileValue,"icon16.png");
				json.put("icon96url", sourceIcon96.getDownloadURL());
				json.put("icon64url", sourceIcon64.getDownloadURL());
				json.put("icon16url", sourceIcon16.getDownloadURL());

				JSONArray features = new JSONArray();
				for(UseFeature feature : apkParser.getApkMeta().getUseFeatures()) {
					features.add(feature.getName());
				}
				json.put("feature", features);
			} catch (IOException e) {
				e.printStackTrace();
				result.err(e.getMessage());
			}
			
			
		}
		// Data is attached in every case. On failure the response is already marked as an error
		// and carries whatever fields were set before the exception.
		result.put("data", json);
		return result.toString();
	}
	
	/**
	 * Moves an extracted icon to appicon/fileValue/key.png and returns its download URL. If the
	 * move fails, the URL stays empty.
	 */
	public String getIconUrl(String sourcePath,String fileValue,String key){
		DCContext targetIcon = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "appicon",fileValue, key+".png");
		File sourceFile = new File(sourcePath);
		File targetFile = new File(targetIcon.getFilePath());
		String url = "";
		try {
			UtilFile.moveFile(sourceFile, targetFile);
			url = targetIcon.getDownloadURL();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	//图片转换
	public void byte2image(byte[] data,String path,String path64,String path16){
		try{
		InputStream in = new ByteArrayInputStream(data);
		BufferedImage bImageFromConvert = ImageIO.read(in);
		ImageIO.write(bImageFromConvert, "PNG", new File(path)); 
		resizeImage(path, path, 96, 96);
		resizeImage(path, path64, 64, 64);
		resizeImage(path, path16, 16, 16);
		}catch(Exception ex){
		        System.out.println("Exception: "+ex);
		        ex.printStackTrace();
		}
	}
	/**
	 * 创建新应用
	 * @param ctx
	 * @param appPropertyJson
	 * @param appfileupload
	 * @param icon96name
	 * @param icon64name
	 * @param icon16name
	 * @param iconsrc
	 * @return
	 */
	public String createNewApp(final UserContext ctx,String appPropertyJson,final String appfileupload,String icon96name,String icon64name,String icon16name,String iconsrc){
		// Registers the app from the property JSON. On success, a background thread waits one
		// second and then moves the uploaded package from the tmp mobile folder keyed by uuid into
		// install/appId/mobile. Meanwhile the calling thread fetches any remote icon, moves the
		// icons and starts the app, so the response can return before the package move ends.
		JSONObject json = JSONObject.parseObject(appPropertyJson);
		final String appId=json.getString("appId");
		final String uuid=json.getString("uuid");
		ResponseObject ro = AMCUtil.createApp(ctx, json, false);
		if(ro.isOk()){
			new Thread(){
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if(!appfileupload.equals("")){
			    		DCContext sourcedc = new DCContext(ctx,DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile",uuid, appfileupload);
				    	String sourcefilepath = sourcedc.getFilePath();
				    	File sourceFile = new File(sourcefilepath);
				    	
				    	String targetFilePath = AppsConst.APPS_ROOT+"install"+"/"+appId+"/"+"mobile";
				    	File targetFile = new File(targetFilePath,sourcedc.getFileName());
				    	try {
				    		// The package is moved only if the target resolves inside the install
				    		// root. An appId whose segments lead elsewhere is skipped without any
				    		// message.
				    		if (isWithin(new File(AppsConst.APPS_ROOT + "install"), targetFile)) {
				    			UtilFile.moveFile(sourceFile, targetFile);
				    		}
						} catch (Exception e) {
							e.printStackTrace();
						}
			    	 }
				};
			}.start();
			// The remote icon is written into the same appicon/uuid folder that moveIcon reads
			// from on the next line.
			if(!"".equals(iconsrc)){
				try {
					SDK.getCCAPI().getHttpAPI().get(iconsrc, new HttpStreamHandler() {
						@Override
						public void handler(InputStream in, long contentLength) {
							getiTunesIcon(in,uuid);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	    	moveIcon(appId,uuid,icon96name,icon64name,icon16name);//移动图片
			AppContext appContext = AppsAPIManager.getInstance().getAppContext(appId);
			AppsAPIManager.getInstance().start(appContext);
		}
		
		
		return ro.toString();
	}
	
	/**
	 * Works like byte2image but reads from a stream. It writes icon96, then icon64 and icon16
	 * derived from it, under the temp appicon folder for fileValue. Only IOException is handled.
	 */
	public void getiTunesIcon(InputStream in, final String fileValue) {
		DCContext sourceIcon = DCUtil.createTempFileContext("_bpm.platform","appicon", fileValue, "png");
		try {
			BufferedImage bImageFromConvert = ImageIO.read(in);
			String path = sourceIcon.getPath() + "icon96.png";
			File file = new File(path);
			ImageIO.write(bImageFromConvert, "PNG", file);
			resizeImage(path, path, 96, 96);
			resizeImage(path, sourceIcon.getPath() + "icon64.png", 64, 64);
			resizeImage(path, sourceIcon.getPath() + "icon16.png", 16, 16);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empty icon names fall back to icon96.png, icon64.png and icon16.png. The DCContext with an
	 * empty file name is used only to get the temp folder for fileValue. Targets are always named
	 * icon96.png, icon64.png and icon16.png under install/appId.
	 */
	public void moveIcon(String appId,String fileValue,String icon96name,String icon64name,String icon16name){
		if("".equals(icon16name))icon16name="icon16.png";
		if("".equals(icon64name))icon64name="icon64.png";
		if("".equals(icon96name))icon96name="icon96.png";
		DCContext sourceIcon96 = new DCContext(getContext(),DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "appicon",fileValue,"");
		File sourceFile96 = new File(sourceIcon96.getPath()+icon96name);
		File sourceFile64 = new File(sourceIcon96.getPath()+icon64name);
		File sourceFile16 = new File(sourceIcon96.getPath()+icon16name);

    	String targetFilePath = AppsConst.APPS_ROOT+"install"+"/"+appId+"/";
    	File targetFile96 = new File(targetFilePath,"icon96.png");
    	File targetFile64 = new File(targetFilePath,"icon64.png");
    	File targetFile16 = new File(targetFilePath,"icon16.png");
    	File sourceDir = new File(sourceIcon96.getPath());
    	// If any source leaves its folder, or the target folder leaves the install root, nothing
    	// is moved at all. A source file that is merely missing is skipped individually below.
    	if (!isWithin(sourceDir, sourceFile96) || !isWithin(sourceDir, sourceFile64) || !isWithin(sourceDir, sourceFile16)
    			|| !isWithin(new File(AppsConst.APPS_ROOT + "install"), new File(targetFilePath))) {
    		return;
    	}
    	try {
    		if(sourceFile96.exists()) UtilFile.moveFile(sourceFile96, targetFile96);
    		if(sourceFile64.exists()) UtilFile.moveFile(sourceFile64, targetFile64);
    		if(sourceFile16.exists()) UtilFile.moveFile(sourceFile16, targetFile16);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths and is true only for a strict descendant of base, because base
	 * itself lacks the trailing separator. The separator also keeps /r/install2/x from matching
	 * base /r/install. If a path cannot be resolved, the result is false.
	 */
	private static boolean isWithin(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * 卸载应用
	 * @param appId
	 * @return
	 */
	public String unInstallApp(String appId){
		// The uninstall map is keyed by app id. The value ok clears the error and removes the app
		// from the recommend table; any other value becomes the error text. An empty map leaves
		// the error empty, which is reported as success.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		String error ="";
		AppsAPIManager instance = AppsAPIManager.getInstance();
		try{
			Map<String, String> uninstallMsgMap = instance.uninstall(instance.getAppContext(appId));
			if(uninstallMsgMap.size() > 0 ){
				error = uninstallMsgMap.get(appId);
				if(error.equals("ok")){
					error = "";
					//此处删除推荐表中的对应应用
					RecommendAppDao ra =new RecommendAppDao();
					ra.deleteApp(appId);
				}
			}
		}catch (AppContainerException e) {
			error=e.getMessage();
			System.err.println(error);
		}
		if(UtilString.isEmpty(error)){
			result.put("status", "ok");
			ro.ok();
		}else{
			result.put("status", "fail");
			ro.warn();
		}
		result.put("error", error);
		ro.msg(error);
		ro.setData(result);
		return ro.toString();
	}
	
	/**
	 * 暂停应用
	 * @param appId
	 * @return
	 */
	public String suspendApp(String appId){
		// Stops the app through the container. An empty error gives an ok response with status ok;
		// otherwise the response is a warning with status fail, and the message carries the
		// exception text.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		String error ="";
		AppsAPIManager instance = AppsAPIManager.getInstance();
		try {
			instance.stop(instance.getAppContext(appId));
		} catch (AppContainerException e) {
			error=e.getMessage();
			System.err.println(error);
		}
		if(UtilString.isEmpty(error)){
			result.put("status", "ok");
			ro.ok();
		}else{
			result.put("status", "fail");
			ro.warn();
		}
		result.put("error", error);
		ro.msg(error);
		ro.setData(result);
		return ro.toString();
	}
	
	/**
	 * 启动应用
	 * @param appId
	 * @return
	 */
	public String startApp(String appId){
		// Starts the app for the current user context. Unlike the uninstall and suspend methods,
		// this one sets no response message; the error text travels only in the data's error
		// field.
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONObject result = new JSONObject();
		String error ="";
		AppsAPIManager instance = AppsAPIManager.getInstance();
		try {
			instance.start(getContext(),instance.getAppContext(appId));
		} catch (AppContainerException e) {
			error=e.getMessage();
			ro.err(error);
		}
		if(UtilString.isEmpty(error)){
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
	 * Saves the edited properties. On success, a background thread moves a newly uploaded package,
	 * which here is keyed by appId rather than a uuid and moved only if it exists. Icons are moved
	 * from the appicon folder named by appId, and fresh row cells are returned as appHtml for the
	 * grid.
	 */
	public String editNewApp(final UserContext ctx,final String appId,String params,final String appfileupload,String icon96name,String icon64name,String icon16name){
		JSONObject json = JSONObject.parseObject(params);
		ResponseObject ro = AMCUtil.saveApp(ctx, appId,json);
		if(ro.isOk()){
			new Thread(){
				public void run() {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
			    	if(!appfileupload.equals("")){
			    		DCContext sourcedc = new DCContext(ctx,DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile",appId,appfileupload);
				    	String sourcefilepath = sourcedc.getFilePath();
				    	File sourceFile = new File(sourcefilepath);
				    	String targetFilePath=AppsConst.APPS_ROOT+"install"+"/"+appId+"/"+"mobile";
				    	File targetFile = new File(targetFilePath,sourcedc.getFileName());
				    	try {
					    	if(sourceFile.exists() && isWithin(new File(AppsConst.APPS_ROOT + "install"), targetFile))
					    	{
					    		UtilFile.moveFile(sourceFile, targetFile);
					    	}
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
			    	}
				};
			}.start();
	    	moveIcon(appId,appId,icon96name,icon64name,icon16name);//移动图片
			AppContext appContext = SDK.getAppAPI().getAppContext(appId);
			String deviceType = appContext.getMobileAppProfile().getDeviceType() + "";
			ro.put("appHtml", getSingleAppNoTrHtml(appContext, deviceType));
		}
		return ro.toString();
	}
	
	/**
	 * Reports a warning if an install folder for appId already exists, and then if the app is
	 * still in the uninstall list, checked in that order. Otherwise it returns the plain ok
	 * response.
	 */
	public String isAppIdRepeat(String appId){
		ResponseObject result =ResponseObject.newOkResponse();
		String msg = "";
		File targetFile = new File(AppsConst.APPS_ROOT+"install"+"/"+appId);
    	if(targetFile.exists()){
    		msg = "该App已经存在";
    		result.warn();
    		result.msg(msg);
    		return result.toString();
    	}
    	if(AMCAPIManager.isUnInstall(appId)){
    		msg = "该App已在卸载列表中，请先彻底删除后再创建";
    		result.warn();
    		result.msg(msg);
    		return result.toString();
    	}
		return result.toString();
	}
}
