/*
 * Web action behind the MAM console screens: it returns JSON chart data for device models, app
 * install counts and average app activity, renders the mobile portal settings page, and saves the
 * portal on/off switch. The two app chart methods share one pattern. They keep DAO rows whose app
 * profile exists and matches the requested device type and app type, remove those profiles from
 * the candidate list, then add every remaining candidate with a value of 0. The result is
 * flattened into two parallel lists, names and values, at matching indexes. Only the activity
 * chart is ordered, through sort.
 */
package com.evvalio.emm.mam.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.model.MobilePortalACCM;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.dao.AppUseDao;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.util.PortalConfig;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MAMWeb extends ActionWeb {

	public MAMWeb(UserContext me) {
		super(me);
	}
	
	/**
	 * 获取设备型号统计信息
	 * @param me
	 * @return
	 */
	public String getMobileData(UserContext me,int deviceType,int osType,int deviceStatus,int securityStatus,int assetType){
		// The empty list created here is replaced by the DAO result on the next statement.
		List<JSONObject> dataList = new ArrayList<JSONObject>();
		List<String> deviceNameList = new ArrayList<String>();
		List<Integer>  deviceNumList = new ArrayList<Integer>();
		ResponseObject result = ResponseObject.newOkResponse();
		dataList = new DeviceDao().getDeviceData(deviceType,osType,deviceStatus,securityStatus,assetType);
		// deviceNameList[i] and deviceNumList[i] always describe the same model, because both are
		// filled in the same pass.
		for(int i=0;i<dataList.size();i++){
			JSONObject jsonObj = dataList.get(i);
			deviceNameList.add(jsonObj.getString("devicemodel"));
			deviceNumList.add(jsonObj.getIntValue("count"));
		}
		try {
			result.put("deviceNameList", deviceNameList);
			result.put("deviceNumList", deviceNumList);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}
	
	/**
	 * 获取App安装率
	 * @param me
	 * @return
	 */
	public String getAppData(UserContext me,int deviceType,int appType){
		List<String> appNameList = new ArrayList<String>();
		List<Integer> deviceCountList = new ArrayList<Integer>();
		JSONArray array = new JSONArray();
		List<MobileAppProfile> apps = MobileAppsResource.getAppProfilesBy("", -1, deviceType, appType);
		// Each row is expected to carry "appId" and an install count under "num", which is read
		// later.
		List<JSONObject> results = new AppInstallDao().installNumOfEach();
		for(JSONObject json : results){
			String appId = json.getString("appId");
			MobileAppProfile appProfile = MobileAppsResource.getMobileAppProfile(appId);
			// Install rows whose app is unknown, or whose type does not match deviceType and appType,
			// are dropped from the result.
			if(appProfile != null && MobileAppsResource.MatchDevicetype(appProfile, deviceType) && MobileAppsResource.MatchAppType(appProfile, appType)){
				// Taking the matched profile out of apps means the zero-fill loop below adds only
				// apps that had no qualifying install row.
				apps.remove(appProfile);
				json.put("appName", appProfile.getAppContext().getName());
				array.add(json);
			}
		}
		// Apps with no installs still appear in the chart, with count 0.
		for(MobileAppProfile appProfile : apps){
			JSONObject json = new JSONObject();
			json.put("appName", appProfile.getAppContext().getName());
			json.put("appId", appProfile.getAppContext().getId());
			json.put("num", 0);
			array.add(json);
		}
		// Entries keep insertion order: apps with install rows first, in DAO order, then
		// zero-count apps.
		for(int m=0;m<array.size();m++){
			JSONObject jsonObj = ((JSONObject)array.get(m));
			String appName = jsonObj.getString("appName");
			int count = jsonObj.getIntValue("num");
			appNameList.add(appName);
			deviceCountList.add(count);
		}
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			result.put("appNameList", appNameList);
			result.put("deviceCountList", deviceCountList);
			result.put("result", "success");
		} catch (Exception e) {
			result.err(e.getMessage());
		}
		return result.toString();
	}
	
	/**
	 * 排序
	 * @param array
	 */
	public void sort(JSONArray array){
		// Exchange sort, descending by "num", in place and O(n²); order among equal values is not
		// preserved. For example, [1,3,2] becomes [3,1,2] after i=0, then [3,2,1] after i=1.
		for(int i=0;i<array.size()-1;i++){
			for(int j=i+1;j<array.size();j++){
				// Element i is fetched again on each inner step because a swap may have replaced
				// it.
				JSONObject jsonObj = (JSONObject)array.get(i);
				double num = jsonObj.getDoubleValue("num");
				JSONObject jsonObj2 = (JSONObject)array.get(j);
				double num2 = jsonObj2.getDoubleValue("num");
				if(num<num2){
					array.set(i, jsonObj2);
					array.set(j, jsonObj);
				}
			}
		}
	}
	
	/**
	 * 获取门户相关信息
	 * @param param
	 * @return
	 */
	public String getPortalSetting_new(String param){
		// Collects counts and settings into the macro map that the portal settings template is
		// merged with.
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		AppPlatformConfig.initConfig();
		int	appNum = 0;
		List<MobileAppProfile> apps = MobileAppsResource.getAppProfilesAll();
		appNum = apps.size();
		int installNum = new AppInstallDao().getTotalInstallNum();
		boolean enabled = AWSPortalConf.getMobilePortalConfig().isEnabled();
		String resourceId = "mobileportal";
		String resourceType = MobilePortalACCM.resourceType;
		String iphoneBackGround="../apps/com.evvalio.apps.byod.helper/images/splash/1136x640.jpg";
		macroLibraries.put("backGround", iphoneBackGround);
		String padBackGround="../apps/com.evvalio.apps.byod.helper/images/splash/2048x1536.jpg";
		macroLibraries.put("padBackGround", padBackGround);
		// These counts come from the profile lookup with the literal arguments as given.
		List<MobileAppProfile> androidUniversalList = MobileAppsResource.getAppProfilesByDeviceOSType(3, 2, true);
		int androidUniversalCount = androidUniversalList.size();
		List<MobileAppProfile> iosUniversalList = MobileAppsResource.getAppProfilesByDeviceOSType(3, 1, true);
		int iosUniversalCount = iosUniversalList.size();
		int countAndroid = MobileAppsResource.getAppProfilesBy("", -1, -1, 2).size();
		int countiOS = MobileAppsResource.getAppProfilesBy("", -1, -1, 3).size();
		int countH5 = MobileAppsResource.getAppProfilesBy("", -1, -1, 4).size();
		int countH5Plus = MobileAppsResource.getAppProfilesBy("", -1, -1, 5).size();
		int countWeex = MobileAppsResource.getAppProfilesBy("", -1, -1, 6).size();
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("appNum", appNum);
		macroLibraries.put("installNum", installNum);
		macroLibraries.put("enabled", enabled);
		macroLibraries.put("resourceId", resourceId);
		macroLibraries.put("resourceType", resourceType);
		macroLibraries.put("countAndroid", countAndroid);
		macroLibraries.put("countiOS", countiOS);
		// The "countH5" entry is the sum of the counts for app-type codes 4, 5 and 6, not just
		// code 4.
		macroLibraries.put("countH5", countH5 + countH5Plus + countWeex);
		macroLibraries.put("androidUniversalCount", androidUniversalCount);
		macroLibraries.put("iosUniversalCount", iosUniversalCount);
		return HtmlPageTemplate.merge("_bpm.platform","console.admin.byod.mam.mobileportalsetting_new.htm", macroLibraries);
	}
	
	/**
	 * 获取App平均活跃量
	 * 平均活跃量计算公式：所有已安装App的使用次数/所有已安装该App的设备数 的比值
	 * @param me
	 * @return
	 */
	public String getAppLivenessData(UserContext me,int deviceType,int appType){
		List<String> appNameList = new ArrayList<String>();
		List<Double> appAvgList = new ArrayList<Double>();
		JSONArray array = new JSONArray();
		List<MobileAppProfile> apps = MobileAppsResource.getAppProfilesBy("", -1, deviceType, appType);
		List<JSONObject> results = new AppUseDao().getAppLiveness();
		// Locale.ROOT fixes the decimal separator to '.', so Double.valueOf can parse the
		// formatted string back regardless of the server locale.
		DecimalFormat format = new DecimalFormat("#.000", DecimalFormatSymbols.getInstance(Locale.ROOT));
		for(JSONObject json : results){
			String appId = json.getString("appId");
			MobileAppProfile appProfile = MobileAppsResource.getMobileAppProfile(appId);
			if(appProfile != null && MobileAppsResource.MatchDevicetype(appProfile, deviceType) && MobileAppsResource.MatchAppType(appProfile, appType)){
				try {
					double useNum = json.getDouble("useNum");
					double deviceNum = json.getDouble("deviceNum");
					// Rows with zero devices are skipped without removing their profile, so the
					// app reappears below with 0.0.
					if(deviceNum > 0){
						// For example, useNum 10 and deviceNum 3 give 3.3333…, which is formatted
						// as "3.333" and parsed back to 3.333, keeping three decimal places for
						// the chart.
						double num = useNum/deviceNum;
						String numString = format.format(num);
						num = Double.valueOf(numString);
						apps.remove(appProfile);
						json.put("appName", appProfile.getAppContext().getName());
						json.put("appId", appProfile.getAppContext().getId());
						json.put("num", num);
						array.add(json);
					}
				} catch (ArithmeticException e) {
					e.printStackTrace();
				}
			}
		}
		for(MobileAppProfile appProfile : apps){
			// Candidate profiles may be null here; those are skipped instead of added.
			if(appProfile != null){
				JSONObject json = new JSONObject();
				json.put("appName", appProfile.getAppContext().getName());
				json.put("appId", appProfile.getAppContext().getId());
				json.put("num", 0.0);
				array.add(json);
			}
		}
		// Sorted before flattening, so names and averages come out highest average first.
		sort(array);
		for(int m=0;m<array.size();m++){
			JSONObject jsonObj = ((JSONObject)array.get(m));
			String appName = jsonObj.getString("appName");
			double count = jsonObj.getDouble("num");
			appNameList.add(appName);
			appAvgList.add(count);
		}
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			result.put("appNameList", appNameList);
			result.put("appAvgList", appAvgList);
			result.put("result", "success");
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}
	
	/**
	 * 保存门户开启或关闭信息
	 * @param isEnable
	 * @return
	 */
	public String saveMobilePortal(String isEnable){
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// Boolean.parseBoolean treats anything other than a case-insensitive "true", including
			// null, as false, so such input disables the portal.
			PortalConfig.getInstance().setMobilePortalEnabled(Boolean.parseBoolean(isEnable));
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message is put into the response instead of being thrown to the
			// caller.
			result.err(e.getMessage());
		}
		return result.toString();
	}
}
