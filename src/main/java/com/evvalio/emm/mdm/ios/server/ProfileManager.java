package com.evvalio.emm.mdm.ios.server;

import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Serves the iOS MDM enrolment profile (MDM.mobileconfig of the push certificate set-up), the page
 * that links to it, and the over-the-air manifests of in-house apps.
 */
public class ProfileManager {

	/** Top-level PayloadIdentifier of MDM.mobileconfig, read once until reload. */
	private static String mdmPayloadIdentifier;

	/**
	 * The identifier that removes the enrolment profile; null while MDM is not set up.
	 */
	public static synchronized String getMDMPayloadIdentifier() {
		// The file is checked on every call, so a removed file gives null even when an identifier
		// is cached.
		File file = getConfigFile();
		if (!file.exists()) {
			return null;
		}
		// After a failed read it stays null, and the next call reads the file again.
		if (mdmPayloadIdentifier == null) {
			try {
				mdmPayloadIdentifier = (String) Plist.load(file).get("PayloadIdentifier");
			} catch (XmlParseException | IOException e) {
				e.printStackTrace(System.err);
			}
		}
		return mdmPayloadIdentifier;
	}

	/**
	 * Forgets what was read from MDM.mobileconfig, after it was made again.
	 */
	public static synchronized void reload() {
		mdmPayloadIdentifier = null;
	}

	/**
	 * The enrolment profile for a device: its MDM payload checks in with deviceId=uuid.
	 */
	@SuppressWarnings("unchecked")
	public static String getConfigProfile(String uuid) throws XmlParseException, IOException {
		// Loaded fresh on every call, so each device's URLs go into its own copy of the profile.
		Map<String, Object> profile = Plist.load(getConfigFile());
		String url = SDK.getConfAPI().getMobileUrl() + "/r/w?cmd=";
		for (Object payload : (List<Object>) profile.get("PayloadContent")) {
			Map<String, Object> map = (Map<String, Object>) payload;
			// Only the com.apple.mdm payload gets URLs. The device id goes in CheckInURL, and
			// IOSCheckin receives it as deviceId.
			if ("com.apple.mdm".equals(map.get("PayloadType"))) {
				map.put("CheckInURL", url + "MOBILE_BYOD_MDM_IOS_CHECKIN&deviceId=" + encode(uuid));
				map.put("ServerURL", url + "MOBILE_BYOD_MDM_IOS_SERVER");
			}
		}
		return Plist.toXml(profile);
	}

	/**
	 * The page the mobile portal opens to let the device download its enrolment profile.
	 */
	public static String getConfigWeb(String uuid) {
		// For uuid "abc" the fileName is "abc.mobileconfig", URL-encoded.
		String url = SDK.getConfAPI().getMobileUrl() + "/r/w?cmd=MOBILE_BYOD_MDM_IOS_CONFIG_PROFILE&fileName="
				+ encode(uuid + ".mobileconfig");
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>MDM</title></head><body><a href=\"" + url.replace("&", "&amp;") + "\">Install Profile</a></body></html>";
	}

	/**
	 * The over-the-air install manifest of a package app's .ipa; "" when the app has no package.
	 */
	public static String getOTAPlist(UserContext me, String appId) throws XmlParseException, IOException {
		MobileAppProfile appProfile = MobileAppsResource.getMobileAppProfile(appId);
		// Only apps whose resource is an .ipa package get a manifest.
		if (appProfile == null || appProfile.getResourceURI() == null || !appProfile.getResourceURI().endsWith(".ipa")) {
			return "";
		}
		Map<String, Object> asset = new HashMap<String, Object>();
		asset.put("kind", "software-package");
		asset.put("url", SDK.getConfAPI().getMobileUrl() + "/apps/" + appId + "/mobile/"
				+ encode(new File(appProfile.getResourceURI()).getName()));
		List<Object> assets = new ArrayList<Object>();
		assets.add(asset);
		Map<String, Object> metadata = new HashMap<String, Object>();
		metadata.put("bundle-identifier", MobileAppsResource.getRealAppId(appProfile));
		metadata.put("bundle-version", MobileAppsResource.getRealVersion(appProfile));
		metadata.put("kind", "software");
		// The title falls back to the app id when the app has no context.
		metadata.put("title", appProfile.getAppContext() == null ? appId : appProfile.getAppContext().getName());
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("assets", assets);
		item.put("metadata", metadata);
		List<Object> items = new ArrayList<Object>();
		items.add(item);
		Map<String, Object> manifest = new HashMap<String, Object>();
		manifest.put("items", items);
		return Plist.toXml(manifest);
	}

	/**
	 * The address of an app's over-the-air manifest (getOTAPlist), opened with the session sid.
	 */
	public static String getOTAPlistURL(String sid, String appId) {
		// For app id "x" the fileName is "x.plist". sid and fileName are URL-encoded.
		return SDK.getConfAPI().getMobileUrl() + "/r/p?cmd=PORTAL_BYOD_MDM_IOS_PLIST&sid=" + encode(sid) + "&fileName="
				+ encode(appId + ".plist");
	}

	private static File getConfigFile() {
		DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"),
				"_bpm.platform", "mobile", "cert", "MDM.mobileconfig");
		return new File(dc.getFilePath());
	}

	private static String encode(String value) {
		// Form encoding: a space becomes "+", not "%20".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
