package com.evvalio.bpms.commons.amc.util;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mam.apps.MobileAppsResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Stand-in of the host platform: app management helpers. createApp and saveApp write the app's
 * descriptor APPS_ROOT/install/<appId>/app.properties from the scalar entries of the JSON given
 * (name, version, buildNo, description, details, developerName, ...); when the JSON carries
 * mobile-profile entries (resourceType, deviceType, ... at the top level or
 * in an object "mobile") they also write mobile/mobile-profile.xml.
 */
public final class AMCUtil {
	private static final String[] PROFILE_KEYS = { "resourceType", "deviceType", "osType", "ssoType", "autoDistribute",
			"resourceURI", "backupable", "cascadeRemove", "realAppId", "realVersion", "trackId" };

	private AMCUtil() {
	}

	/** The app's 16-pixel icon address ("" when it has none). */
	public static String getAppIconNoClass(String appId) {
		return AppsAPIManager.getInstance().getIcon16URL(appId, null);
	}

	/** A label of a runtime state. */
	public static String getAppRunTimeStatus(String runtimeState) {
		switch (runtimeState) {
		case "ACTIVE":
			return "Running";
		case "STOPPED":
			return "Stopped";
		case "UNINSTALLED":
			return "Uninstalled";
		case "UNINSTALLING":
			return "Uninstalling";
		default:
			return runtimeState;
		}
	}

	public static ResponseObject createApp(UserContext me, JSONObject appProps, boolean flag) {
		String appId = appProps.getString("appId");
		if (!validId(appId)) {
			return ResponseObject.newErrResponse("invalid appId");
		}
		if (AppsAPIManager.readDescriptor(appId) != null) {
			return ResponseObject.newErrResponse("the app " + appId + " exists");
		}
		Properties p = new Properties();
		p.setProperty("name", appId);
		p.setProperty("version", "1.0.0");
		p.setProperty("buildNo", "1");
		p.setProperty("state", "STOPPED");
		p.setProperty("installDate", now());
		return write(appId, p, appProps);
	}

	public static ResponseObject saveApp(UserContext me, String appId, JSONObject appProps) {
		Properties p = validId(appId) ? AppsAPIManager.readDescriptor(appId) : null;
		if (p == null) {
			return ResponseObject.newErrResponse("the app " + appId + " is not installed");
		}
		p.setProperty("upgradeDate", now());
		ResponseObject ro = write(appId, p, appProps);
		AppContext app = AppsAPIManager.getInstance().getAppContext(appId);
		if (ro.isOk() && app != null) {
			MobileAppsResource.loadInstancesByApp(app);
		}
		return ro;
	}

	private static ResponseObject write(String appId, Properties p, JSONObject appProps) {
		JSONObject mobile = appProps.getJSONObject("mobile") != null ? appProps.getJSONObject("mobile") : appProps;
		for (Map.Entry<String, Object> e : appProps.entrySet()) {
			Object v = e.getValue();
			if (v != null && !(v instanceof Map) && !(v instanceof Iterable) && !"appId".equals(e.getKey())
					&& !"state".equals(e.getKey()) && !Arrays.asList(PROFILE_KEYS).contains(e.getKey())) {
				p.setProperty(e.getKey(), String.valueOf(v));
			}
		}
		AppsAPIManager.writeDescriptor(appId, p);
		if (mobile.containsKey("resourceType")) {
			Document doc = DocumentHelper.createDocument();
			Element root = doc.addElement("mobile-profile");
			for (String key : PROFILE_KEYS) {
				if (mobile.get(key) != null) {
					root.addElement(key).setText(mobile.getString(key));
				}
			}
			File dir = new File(AppsAPIManager.appDir(appId), "mobile");
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(new File(dir, "mobile-profile.xml"))) {
				XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
				writer.write(doc);
				writer.flush();
			} catch (IOException e) {
				return ResponseObject.newErrResponse().err(e);
			}
		}
		return ResponseObject.newOkResponse().put("appId", appId);
	}

	private static boolean validId(String appId) {
		return appId != null && appId.matches("[A-Za-z0-9_][A-Za-z0-9_.\\-]*");
	}

	private static String now() {
		return new SimpleDateFormat(AppContext.DATE_FORMAT).format(new Date());
	}
}
