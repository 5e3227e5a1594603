package com.evvalio.emm.ios;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.ios.server.ProfileManager;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import xmlwise.Plist;

/**
 * Fixtures of the iOS MDM tests: devices, installed apps with a mobile profile, enrolment through
 * the check-in command and the device's status plists to the MDM server command.
 */
public abstract class IosTestCase extends EmmTestCase {

	protected static String id(String prefix) {
		return prefix + UUIDGener.getUUID();
	}

	/** A registered device of the user (osType 1 iOS, 2 Android); its id. */
	protected static String device(String uid, int osType) {
		DeviceModel d = new DeviceModel();
		d.setId(id("d"));
		d.setUserId(uid);
		d.setRegisterUserId(uid);
		d.setDeviceModel("model");
		d.setDeviceBrand("brand");
		d.setOsName("os");
		d.setOsType(osType);
		d.setDeviceType(1);
		d.setDeviceStatus(1);
		d.setSecurityStatus(1);
		d.setAssetType(1);
		d.setRegisterTime(new Timestamp(System.currentTimeMillis()));
		d.setLastLoginTime(new Timestamp(System.currentTimeMillis()));
		new DeviceDao().insert(d);
		return d.getId();
	}

	/** The plist of a message: name/value pairs. */
	protected static String plist(Object... nameValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			map.put((String) nameValues[i], nameValues[i + 1]);
		}
		return Plist.toXml(map);
	}

	/** A check-in message to MOBILE_BYOD_MDM_IOS_CHECKIN. */
	protected static String checkin(String deviceId, Object... nameValues) {
		return commandText("MOBILE_BYOD_MDM_IOS_CHECKIN", "putContent", plist(nameValues), "deviceId", deviceId);
	}

	/** Enrols the device (Authenticate, TokenUpdate); its UDID. */
	protected static String enrol(String deviceId) {
		String udid = id("U");
		checkin(deviceId, "MessageType", "Authenticate", "UDID", udid, "Topic", "t");
		checkin(null, "MessageType", "TokenUpdate", "UDID", udid, "Token", new byte[] { 1, 2, (byte) 0xab }, "PushMagic", "pm");
		return udid;
	}

	/** The device's status to MOBILE_BYOD_MDM_IOS_SERVER; the answer. */
	protected static String serve(String udid, String status, String commandUUID) {
		String body = commandUUID == null ? plist("UDID", udid, "Status", status)
				: plist("UDID", udid, "Status", status, "CommandUUID", commandUUID);
		return commandText("MOBILE_BYOD_MDM_IOS_SERVER", "putContent", body);
	}

	/** Installs an app with a mobile-profile.xml of these elements and loads it; its id. */
	protected static String app(String... nameValues) {
		String appId = id("com.test.ios.");
		Properties p = new Properties();
		p.setProperty("name", appId);
		AppsAPIManager.writeDescriptor(appId, p);
		StringBuilder xml = new StringBuilder("<mobile-profile><deviceType>phone</deviceType><ssoType>sid</ssoType>");
		for (int i = 0; i < nameValues.length; i += 2) {
			xml.append('<').append(nameValues[i]).append('>').append(nameValues[i + 1]).append("</").append(nameValues[i]).append('>');
		}
		File mobile = new File(AppsAPIManager.appDir(appId), "mobile");
		write(new File(mobile, "mobile-profile.xml"), xml.append("</mobile-profile>").toString());
		write(new File(mobile, "app.ipa"), "ipa");
		MobileAppsResource.loadInstancesByApp(AppsAPIManager.getInstance().getAppContext(appId));
		return appId;
	}

	/** Records the app as installed on the device. */
	protected static void installed(String deviceId, String appId) {
		DBSql.update("INSERT INTO MAM_INSTALL (ID, APPID, DEVICEID, UNINSTALLED) VALUES (?, ?, ?, 0)", id("i"), appId, deviceId);
	}

	/** The MDM enrolment profile's identifier, storing a profile when there is none. */
	protected static String mdmIdentifier() {
		File file = new File(new DCContext(null, DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform",
				"mobile", "cert", "MDM.mobileconfig").getFilePath());
		if (!file.exists()) {
			write(file, plist("PayloadIdentifier", "com.evvalio.byod.mdm.test"));
			ProfileManager.reload();
		}
		return ProfileManager.getMDMPayloadIdentifier();
	}

	private static void write(File file, String text) {
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first column of the first row, or null. */
	protected static String value(String sql, Object... args) {
		return DBSql.getObject(sql, (rs, n) -> rs.getString(1), args);
	}

	/** "COMMAND/EXT1/EXT2/STATUS" of a command. */
	protected static String cmd(String id) {
		return value("SELECT CONCAT(COMMAND, '/', EXT1, '/', EXT2, '/', STATUS) FROM MDM_COMMAND WHERE ID=?", id);
	}

	/** The ids of the device's (UDID's) commands, oldest first, joined by ",". */
	protected static String commands(String udid) {
		return value("SELECT GROUP_CONCAT(ID ORDER BY CREATETIME, ID) FROM MDM_COMMAND WHERE DEVICEUDID=?", udid);
	}
}
