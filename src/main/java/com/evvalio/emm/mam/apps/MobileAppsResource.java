/*
 * Keeps a static, concurrent registry of mobile app profiles keyed by BPM app id.
 * loadInstancesByApp fills it from each app's mobile/mobile-profile.xml through updateByFile,
 * which parses the root's child elements into a name-to-text map and builds a profile class chosen
 * by resourceType. The query methods walk every key and every list entry and filter by device, OS,
 * SSO, app type and category. Several of them treat device type 3 as matching any requested
 * device. Uninstall and physical delete drop the entry; physical delete first updates install
 * records and sends uninstall commands to devices for native apps.
 */
package com.evvalio.emm.mam.apps;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.cc.connector.ws.StringUtils;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.commons.DeviceControl;
import com.evvalio.emm.mam.apps.impl.H5AppProfileImpl;
import com.evvalio.emm.mam.apps.impl.H5PlusAppProfileImpl;
import com.evvalio.emm.mam.apps.impl.MobileAppProfileImpl;
import com.evvalio.emm.mam.apps.impl.NativeAppProfileImpl;
import com.evvalio.emm.mam.apps.impl.WeexAppProfileImpl;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.model.AppCategoryModel;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.exception.AppContainerException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class MobileAppsResource {
	/**
	 * Maps app id to its profiles. The loader only produces lists of zero or one entry and stores
	 * only non-empty ones, so list.get(0) in the readers is the app's profile.
	 */
	private static Map<String, List<MobileAppProfile>> _map = new ConcurrentHashMap<String, List<MobileAppProfile>>();
	
	private MobileAppsResource() {}

	/**
	 * Unknown ids get a fresh empty list instead of null, so callers can iterate without a check;
	 * anything added to that fallback list is not kept.
	 */
	public static List<MobileAppProfile> getListByApp(String appId){
		List<MobileAppProfile> list = _map.get(appId);
		if (list == null) {
			list = new ArrayList<MobileAppProfile>();
		}
		return list;
	}

	/**
	 * 获取mobile-profile实体
	 * @param appId
	 * @return
	 */
	public static MobileAppProfile getMobileAppProfile(String appId){
		List<MobileAppProfile> list = _map.get(appId);
		if (list == null || list.size() == 0) {
			return null;
		}
		return list.get(0);
	}
	
	/**
	 * 获取mobile-profile实体
	 * 
	 * <p>此方法按realAppId查找原生应用</p>
	 * @param realAppId
	 * @return
	 */
	public static MobileAppProfile getMobileAppProfileByRealAppId(String realAppId){
		// Linear scan over all registered apps. Only native profiles are compared, so a non-native
		// app never matches, even if its BPM id equals realAppId.
		for(List<MobileAppProfile> list : _map.values()){
			 if (list == null || list.size() == 0) {
				  continue;
			 }
			MobileAppProfile appProfile = list.get(0);
			if(isNativeApp(appProfile)&&((NativeAppProfile)appProfile).getRealAppId().equals(realAppId)){
				return appProfile;
			}
		}
		return null;
	}
	
	/**
	 * 已有移动端元数据的最新的应用AppId列表
	 * @return
	 */
	public static Set<String> getListOfAWSApp(){
		// Returns the live key view of the concurrent map, not a copy, so iteration reflects
		// concurrent loads and unloads without throwing.
		return _map.keySet();
	}

	/**
	 * 获取自动下发的应用列表 
	 * @param deviceType
	 * @param osType
	 * @return
	 */
	public static List<MobileAppProfile> getAutoDistributeAppProfiles(int deviceType, int osType){
		List<MobileAppProfile> l = new ArrayList<MobileAppProfile>();
		for(String appid : getListOfAWSApp()){	
			List<MobileAppProfile> mobileAppProfiles = getListByApp(appid);				
			for (MobileAppProfile appProfile : mobileAppProfiles) {
				// A profile qualifies when its device type equals the request or is 3 (universal)
				// and autoDistribute was true in the XML. Native apps must also match osType;
				// other apps pass for any OS. Example: for deviceType 1 and osType 2, a universal
				// H5 app is accepted but a universal iOS package (osType 1) is rejected.
				if((appProfile.getDeviceType() == deviceType || appProfile.getDeviceType() == 3) && appProfile.isAutoDistribute()){
					if (isNativeApp(appProfile)) {
						if(((NativeAppProfile)appProfile).getOsType()==osType) {
							l.add(appProfile);
						}
					}else {
						l.add(appProfile);
					}
				}
			}
		}
		return l;
	}
	
	/**
	 * 根据移动设备类型和移动设备操作系统类型，获取符合条件的应用描述列表，
	 * @param deviceType  1：表示手机，2：表示平板，3：表示自由终端
	 * @param osType 1：iOS, 2：Android
	 * @return
	 */
	public static List<MobileAppProfile> getAppProfilesByDeviceOSType(int deviceType, int osType) {
		return getAppProfilesByDeviceOSType(deviceType, osType, false);
	}
	
	/**
	 * 根据移动设备类型和移动设备操作系统类型，获取符合条件的应用描述列表，
	 * @param deviceType  1：表示手机，2：表示平板，3：表示自由终端
	 * @param osType 1：iOS, 2：Android
	 * @param deviceTypeRestrict true代表deviceType必须完全匹配
	 * @return
	 */
	public static List<MobileAppProfile> getAppProfilesByDeviceOSType(int deviceType, int osType, boolean deviceTypeRestrict) {
		List<MobileAppProfile> l = new ArrayList<MobileAppProfile>();
		for(String appid : getListOfAWSApp()){	
			List<MobileAppProfile> mobileAppProfiles = getListByApp(appid);				
			for (MobileAppProfile appProfile : mobileAppProfiles) {
				// With the restrict flag, device type must be equal, so a universal (3) profile is
				// left out of a phone (1) query. Without it, 3 also matches, as in the
				// two-argument overload.
				if (deviceTypeRestrict) {
					if (isNativeApp(appProfile)) {
						if(appProfile.getDeviceType() == deviceType && ((NativeAppProfile)appProfile).getOsType()==osType) {
							l.add(appProfile);
						}	
					}else {
						if(appProfile.getDeviceType() == deviceType) {
							l.add(appProfile);
						}	
					}
				}else {
					if(appProfile.getDeviceType() != deviceType && appProfile.getDeviceType() != 3) {
						continue;
					}
					if(isNativeApp(appProfile)) {						
						if(((NativeAppProfile)appProfile).getOsType()==osType) {					
								l.add(appProfile);
						}
					}else {
						l.add(appProfile);
					}
				}
			}
		}
		return l;
	}

	public static boolean isMobileApp(AppContext app){
		// An app counts as mobile only after loadInstancesByApp has stored a non-empty profile
		// list for it.
		return getMobileAppProfile(app.getId())!=null;
	}
	
	/**
	 * 根据应用描述元数据，选择相应的应用描述列表
	 * 
	 * @param appName 应用名称，不区分大小写
	 * @param sso -1为不区分单点,1为单点,2为非单点
	 * @param deviceType -1为不区分设备类型,1为手机,2为平板,3为自由终端
	 * @param apptype -1为不区分应用类型,1为IOS-iTunes,2为ANDROID-itunes/package,3为IOS-package,4为H5应用,5为h5plus应用,6为weex应用
	 * @return
	 */
	public static List<MobileAppProfile> getAppProfilesBy(String appName, int sso, int deviceType, int apptype){
		// An empty category string switches the category filter off.
		return getAppProfilesBy(appName, sso, deviceType, apptype, "");
	}
	
	public static List<MobileAppProfile> getAppProfilesBy(String appName, int sso, int deviceType, int apptype, String appCategory){
		// Lowercased once here, while MatchAppName lowercases each profile name, which makes the
		// substring match case-insensitive; appName therefore must not be null.
		appName = appName.toLowerCase();
		List<MobileAppProfile> l = new ArrayList<MobileAppProfile>();
		for(String appid : getListOfAWSApp()){	 //遍历已发布的应用
			List<MobileAppProfile> mobileAppProfiles = getListByApp(appid);				
			for (MobileAppProfile appProfile : mobileAppProfiles) {
				boolean matchAppName = MatchAppName(appProfile, appName);
				boolean matchSSO = MatchSSO(appProfile, sso);
				boolean matchDeviceType = MatchDevicetype(appProfile, deviceType);
				boolean matchAppType = MatchAppType(appProfile, apptype);
				boolean matchAppCategory = MatchAppCategory(appProfile, appCategory);
				// All five filters must pass. Each one returns true for its "don't care" value: -1
				// for the numeric filters, an empty string for name and category.
				if(matchAppName && matchSSO && matchDeviceType && matchAppType && matchAppCategory) {
					l.add(appProfile);	
				}
			}
		}
		return l;
	}
	
	/**
	 * 匹配应用类型
	 * @param mobile
	 * @param appCategory
	 * @return
	 */
	public static boolean MatchAppCategory(MobileAppProfile mobile,String appCategory) {
		boolean flag = false;
		// The category is looked up by the profile's BPM app id, not by a native realAppId.
		AppCategoryModel model = AppCategoryCache.getModel(mobile.getAppContext().getId());
		String category=AppCategoryModel.CATEGORY_UNDEFINED;
		if(model!=null) {
			category=model.getCategory();
		}
		// An app without a category model counts as CATEGORY_UNDEFINED, so it matches only an
		// empty filter or that exact value.
		if(StringUtils.isNullOrEmpty(appCategory) || category.equals(appCategory)) {//如果为空或等于不判断
			flag=true;
		}
		return flag;
	}
	
	//匹配应用
	public static boolean MatchAppName(MobileAppProfile mobile,String appName) {
		boolean flag = false;
		String name = mobile.getAppContext().getName();
		// A null or empty filter matches every app. Otherwise it is a substring test, e.g. filter
		// "crm" matches "Mobile CRM".
		if(StringUtils.isNullOrEmpty(appName) || name.toLowerCase().contains(appName)) {
			flag=true;
		}
		return flag;
		
	}

	//匹配单点
	public static boolean MatchSSO(MobileAppProfile mobile,int sso) {
		boolean flag = false;
		// Any sso value other than -1, 1 or 2 leaves flag false, so the profile is filtered out.
		if(sso==-1) {//从不判断,返回
			flag = true;
		}else if(sso==1) {//单点
			flag =  isSSO(mobile);
		}else if(sso==2){//非单点
			flag =  !isSSO(mobile);
		};
		return flag;
		
	}

	//匹配设备类型
	public static boolean MatchDevicetype(MobileAppProfile mobile,int deviceType) {
		boolean flag = false;
		int type = mobile.getDeviceType();
		// Unlike the device/OS queries, 3 is not a wildcard here: only -1 ignores device type, so
		// filtering for 1 skips universal profiles.
		if(deviceType==-1 || type == deviceType) {//匹配设备类型
			flag = true;
		}
		return flag;
		
	}

	//匹配APP类型
	public static boolean MatchAppType(MobileAppProfile mobile,int appType) {
		boolean flag = false;
		// getOsType gives -1 for non-native profiles, so codes 2 and 3 can only match native apps.
		// Code 1 tests resourceType alone, so it takes any itunes profile whatever its osType.
		// Unknown codes yield false.
		int osType = getOsType(mobile);
		String resourceType = mobile.getResourceType();
			if(appType==1 && resourceType.equals("itunes")) {//IOS itunes
				flag = true;
			}else if(appType==2 && osType ==2 && isNativeApp(mobile)) {//AND itunes/package
				flag = true;
			}else if(appType==-1) {//所有应用
				flag = true;
			}else if(appType==3 && osType ==1 && isNativeApp(mobile)) {//IOS package
				flag = true;
			}else if(appType==4 && isH5App(mobile)) {//H5应用
				flag = true;
			}else if(appType==5 && isH5PlusApp(mobile)) {//H5+应用
				flag = true;
			}else if(appType==6 && isWeexApp(mobile)) {//Weex应用
				flag = true;
			}
		return flag;
		
	}
	
	/**
	 * 已有移动端元数据的最新的应用描述列表
	 * @return
	 */
	public static List<MobileAppProfile> getAppProfilesAll(){
		List<MobileAppProfile> l = new ArrayList<MobileAppProfile>();
		for(String appid : getListOfAWSApp()){	
			List<MobileAppProfile> mobileAppProfiles = getListByApp(appid);				
			for (MobileAppProfile appProfile : mobileAppProfiles) {
				l.add(appProfile);
			}
		}
		return l;
	}


	public static void loadInstancesByApp(AppContext app) {
		// An app without a mobile folder or profile file yields an empty list and is not put into
		// the map, which leaves any existing entry for that id unchanged.
		List<MobileAppProfile> profiles = getMobileAppProfile(app);
		if (!profiles.isEmpty()) {
			_map.put(app.getId(), profiles);
			ConsolePrinter.info(AppsLogger.getAppName(app)+"加载移动应用["+profiles.size()+"][成功]");
		}
	}

	/**
	 * Stopping an app keeps its profile registered; only uninstall or physical delete removes it.
	 */
	public static void containerStopApp(AppContext app) {
		
	}
	
	public static void containerUninstallApp(AppContext app) {
		unloadMobileApp(app);
	}
	
	/**
	 * Looks for <app path>/mobile/mobile-profile.xml. An unrecognised resourceType makes
	 * updateByFile return null, giving an empty list; parse failures propagate as
	 * AppContainerException.
	 */
	private static List<MobileAppProfile> getMobileAppProfile(AppContext app) {
		final MobileAppProfile mobileAppProfile;
		List<MobileAppProfile> r=new ArrayList<MobileAppProfile>();
		String mobileAppsRoot = app.getPath()+"/"+"mobile";
		File mobileAppsRootDir = new File(mobileAppsRoot);
		if(mobileAppsRootDir.exists()){
			File profile = new File(mobileAppsRoot + "/" + "mobile-profile.xml");
			if (profile.exists()) {
				mobileAppProfile = updateByFile(app, profile,mobileAppsRootDir);
				if(mobileAppProfile!=null){
					r.add(mobileAppProfile);
				}
			} 
		}
		return r;
	}

	public static void containerPhysicalDeleteApp(AppContext app) {
		// The profile must be read before unloadMobileApp at the end, because device uninstall
		// commands are sent only while the app still has a registered profile.
		List<MobileAppProfile> list = _map.get(app.getId());
				

		if (list != null && !list.isEmpty())  {			
			            //更新应用安装信息
						AppInstallDao appInstallDao=new AppInstallDao();
						
						// Queried before appUninstalled runs for the same app, so the loop works
						// from the install records as they stood beforehand.
						List<AppInstallModel> appInstallModels = appInstallDao.queryByApp(app.getId());
						appInstallDao.appUninstalled(app.getId());
						
						
						for(AppInstallModel appInstallModel:appInstallModels) {
							MobileAppProfile mobileAppProfile = list.get(0);
							if (isNativeApp(mobileAppProfile)) {
								NativeAppProfile nativeAppProfile = ((NativeAppProfile) mobileAppProfile);
								// osType 2 (Android) goes to the Android uninstall. Any other
								// value, including -1, goes to the iOS uninstall. Non-native
								// profiles send no device command.
								if(nativeAppProfile.getOsType() == 2) {
									DeviceControl.uninstallAndroidApp(app.getId(), appInstallModel.getDeviceId());
								}else {
									DeviceControl.uninstalliOSApp(app.getId(), appInstallModel.getDeviceId());
								}
							}
						}
						
		}
		unloadMobileApp(app);
	}
	

	public static void unloadMobileApp(AppContext app) {
		if (_map.containsKey(app.getId())) {
			_map.remove(app.getId());
		}
	}
	
	/**
	 * Maps deviceType text to codes: phone 1, pad 2, universal or empty 3, anything else -1.
	 * Matching is case-sensitive. A missing element (null) throws, and updateByFile turns that
	 * into AppContainerException.
	 */
	private static int convertDeviceType(String deviceType){
		if (deviceType.equals("pad")) {
			return 2;
		} else if(deviceType.equals("phone")) {
			return 1;
		} else if(deviceType.equals("universal") || deviceType.length()==0) {
			return 3;
		}else {
			return -1;
		}	
	}
	
	/**
	 * Case-sensitive: "iOS" gives 1 and "android" gives 2, while "ios" or "Android" give -1.
	 */
	private static int convertOSType(String osType){
		if (osType.equals("android")) {
			return 2;
		} else if(osType.equals("iOS")) {
			return 1;
		} else {
			return -1;
		}

	}

	/**
	 * Returns null when resourceType is none of the known values. Any failure, including a missing
	 * resourceType element, is printed and rethrown as AppContainerException.
	 */
	public static final MobileAppProfile updateByFile(AppContext appContext,File _xmlFile,final File mobileAppsRootDir) throws AppContainerException{
		MobileAppProfileImpl mobileProfile=null;
		Map<String,String> nodeValues=new HashMap<String, String>();
		SAXReader saxreader=new SAXReader();
		Document doc=DocumentFactory.getInstance().createDocument();
		try{
			//不解析外部实体
			saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Also stops fetching external DTDs, so a DOCTYPE reference causes no file or network
			// read.
			saxreader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			doc = saxreader.read(_xmlFile);
			Element root = doc.getRootElement();
			Element element;
			// Only direct children of the root are read. Text is trimmed, and if an element name
			// repeats, the last value wins.
			for (Iterator iter = root.elementIterator(); iter.hasNext();) {
				element = (Element) iter.next();
				if (element != null) {
					nodeValues.put(element.getName(), element.getTextTrim());
				}
			}
			
			String resourceType=nodeValues.get("resourceType");
			// Only these three types carry OS, store id, version, track id and the backup and
			// cascade flags. Missing boolean elements become false through Boolean.valueOf.
			if(resourceType.equals("framework") || resourceType.equals("package") || resourceType.equals("itunes")) {
				NativeAppProfileImpl profile = new NativeAppProfileImpl();
				profile.setBackupable(Boolean.valueOf(nodeValues.get("backupable")));
				profile.setCascadeRemove(Boolean.valueOf(nodeValues.get("cascadeRemove")));
				profile.setRealAppId(nodeValues.get("realAppId"));
				profile.setRealVersion(nodeValues.get("realVersion"));
				profile.setOsType(convertOSType(nodeValues.get("osType")));
				profile.setTrackId(nodeValues.get("trackId"));
				mobileProfile = profile;
			}else if(resourceType.equals("h5url")) {//h5url类型
				mobileProfile = new H5AppProfileImpl();
			}else if(resourceType.equals("h5plus")) {//h5Plus应用类型
				mobileProfile = new H5PlusAppProfileImpl();
			}else if(resourceType.equals("weex")) {//weex应用类型
				mobileProfile = new WeexAppProfileImpl();
			}else if(resourceType.equals("common") || resourceType.equals("dolphin")) {//common、dolphin应用类型
				mobileProfile = new MobileAppProfileImpl();
				mobileProfile.setResourceType(resourceType);
			}
			if(mobileProfile!=null){
				mobileProfile.setAppContext(appContext);
				mobileProfile.setAutoDistribute(Boolean.valueOf(nodeValues.get("autoDistribute")));
				mobileProfile.setDeviceType(convertDeviceType(nodeValues.get("deviceType")));
				// Set for every type after the subclass is built, so the checks below see the XML
				// value.
				mobileProfile.setResourceType(resourceType);
				mobileProfile.setSSOType(nodeValues.get("ssoType"));
				
				// These types point at an external URI taken from the XML, so their timestamp is
				// the profile file's own.
				if(mobileProfile.getResourceType().equals("h5url") || mobileProfile.getResourceType().equals("itunes") || mobileProfile.getResourceType().equals("common") || mobileProfile.getResourceType().equals("dolphin") || mobileProfile.getResourceType().equals("weex")) {	//h5url类型、itune类型、common、dolphin、weex应用类型，非AWS文件
					mobileProfile.setResourceURI(nodeValues.get("resourceURI"));
					long lastModified =_xmlFile.lastModified();
					mobileProfile.setLastModified(lastModified);
				}else{//package、framework、h5plus类型，资源为应用目录下的文件
					String extFilter = "";
					if (mobileProfile.getResourceType().equals("package")) {
						// osType 1 (iOS) looks for .ipa; any other value, including -1, looks for
						// .apk.
						if(((NativeAppProfileImpl)mobileProfile).getOsType()==1){
							extFilter=".ipa";
						}else{
							extFilter=".apk";
						}
					} else if(mobileProfile.getResourceType().equals("framework")){
						extFilter=".zip";
					}else if(mobileProfile.getResourceType().equals("h5plus")){
						extFilter=".zip";
					}
					// Starts from the XML timestamp and raises it to the bundle's when that is
					// newer, so replacing either file changes lastModified.
					long lastModified =_xmlFile.lastModified();
					final String extFilter2=extFilter;
					// If several files match, the first one returned by listFiles is used, and
					// File.listFiles promises no order. With no match, resourceURI stays unset.
					File[] appsFile=mobileAppsRootDir.listFiles(new FilenameFilter() {
						public boolean accept(File dir, String name) {
							return name.endsWith(extFilter2);
						}
					});
					if (appsFile.length>0) {
						mobileProfile.setResourceURI(appsFile[0].getPath());
						lastModified = Math.max(appsFile[0].lastModified(), lastModified);
					}
					mobileProfile.setLastModified(lastModified);
				} 
			} 
		} catch(Exception e) {
			e.printStackTrace();
			throw new AppContainerException(AppsLogger.err(appContext,"解析["+_xmlFile.getAbsolutePath()+"/"+"mobile-profile.xml"+"]配置时发生错误["+e.getMessage()+"]","检查这个xml文件是否存在拼写和规格错误"), appContext);
		}
		return mobileProfile;
	}
	
	/**
	 * 获取应用的真实版本序列号
	 * <p>只对NativeAppProfile有效，非NativeAppProfile将直接返回version.buildNo</p>
	 * @param appProfile
	 * @return
	 */
	public static String getRealVersion(MobileAppProfile appProfile){
		// Example: a non-native profile whose app has version "1.2" and build number 5 gives
		// "1.2.5".
		if (appProfile instanceof NativeAppProfile) {
			return ((NativeAppProfile)appProfile).getRealVersion();
		}
		return appProfile.getAppContext().getVersion()+"."+appProfile.getAppContext().getBuildNo();
	}
	
	/**
	 * 获取应用的真实包ID
	 * <p>只对NativeAppProfile有效，非NativeAppProfile将直接返回BPM的应用id</p>
	 * @param appProfile
	 * @return
	 */
	public static String getRealAppId(MobileAppProfile appProfile){
		if (appProfile instanceof NativeAppProfile) {
			return ((NativeAppProfile)appProfile).getRealAppId();
		}
		return appProfile.getAppContext().getId();
	}
	
	/**
	 * 获取应用的操作系统类型
	 * @param appProfile
	 * @return
	 */
	public static int getOsType(MobileAppProfile appProfile){
		// -1 marks a non-native profile; MatchAppType relies on it never equalling 1 or 2.
		if (appProfile instanceof NativeAppProfile) {
			return ((NativeAppProfile)appProfile).getOsType();
		}
		return -1;
	}
	
	/**
	 * 获取应用所支持的设备类型<br>
	 * phone、pad、universal
	 * @param appProfile
	 * @return
	 */
	public static String getDeviceType(MobileAppProfile appProfile){
		// Inverse of convertDeviceType; -1 or any other code returns null.
		switch (appProfile.getDeviceType()) {
		case 1:
			return "phone";
		case 2:
			return "pad";
		case 3:
			return "universal";
		}
		return null;
	}

	public static boolean isSSO(MobileAppProfile appProfile) {
		// Exact, case-sensitive comparison with "sid"; any other value counts as non-SSO.
		return appProfile.getSSOType().equals(MobileAppProfile.SSO_TYPE_SID);
	}
	
	
	/**
	 * Classifies by the tag string; these are the three types that updateByFile builds as
	 * NativeAppProfileImpl.
	 */
	public static boolean isNativeApp(String resourceType){
		return resourceType.equals("itunes") ||resourceType.equals("package")|| resourceType.equals("framework");
	}
	
	/**
	 * Classifies by type instead, so it agrees with the string form for profiles built by
	 * updateByFile.
	 */
	public static boolean isNativeApp(MobileAppProfile appProfile){
		return appProfile instanceof NativeAppProfile;
	} 
	
	/**
	 * 是否为H5应用
	 * @param appProfile
	 * @return
	 */
	public static boolean isH5App(MobileAppProfile appProfile){
		// Decided by resource type, not by interface: common and dolphin profiles are plain
		// MobileAppProfileImpl, yet count as H5 here alongside h5url.
		return appProfile.getResourceType().equals("common") || appProfile.getResourceType().equals("h5url") || appProfile.getResourceType().equals("dolphin");
	} 
	/**
	 * 是否为H5+应用
	 * @param appProfile
	 * @return
	 */
	public static boolean isH5PlusApp(MobileAppProfile appProfile){
		// Type check rather than a resourceType comparison, unlike isH5App.
		return appProfile instanceof H5PlusAppProfile;
	}
	/**
	 * 是否为Weex应用
	 * @param appProfile
	 * @return
	 */
	public static boolean isWeexApp(MobileAppProfile appProfile){
		return appProfile instanceof WeexAppProfile;
	}
}
