package com.evvalio.emm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.commons.portal.cache.NavCache;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.server.HostHttp;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.dao.AppUseDao;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mam.model.AppUseModel;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.PolicyModel;
import com.evvalio.emm.mdm.model.WarningModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import xmlwise.Plist;

/**
 * Base of the tests: the host booted on an in-memory database (shared by all test classes of a
 * run), with commands, services and sign-in called as the host's HTTP routes call them, and the
 * fixtures the tests share (stored with unique ids).
 */
public abstract class EmmTestCase extends APIManagerTestCase {

	/** Signs in and returns the session id. */
	protected static String sid(String uid, String pwd) {
		// A sign-in answer without data makes this fail with a NullPointerException.
		return JSON.parseObject(HostHttp.login(uid, pwd)).getJSONObject("data").getString("sid");
	}

	/** Runs a command with name/value pairs; the answer text. */
	protected static String commandText(String cmd, String... nameValues) {
		Map<String, String> params = new HashMap<String, String>();
		// An odd count throws at the last name; a repeated name keeps its last value.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		return HostHttp.command(cmd, params);
	}

	/** Runs a command that answers JSON. */
	protected static JSONObject command(String cmd, String... nameValues) {
		return JSON.parseObject(commandText(cmd, nameValues));
	}

	/** Calls a service with name/value pairs (values keep their types) for the session. */
	protected static JSONObject aslp(String service, String sid, Object... nameValues) {
		Map<String, Object> params = map(nameValues);
		// A "sid" pair among the name/values wins over the session argument.
		params.putIfAbsent("sid", sid);
		return JSON.parseObject(HostHttp.aslp(service, params));
	}

	/** The name/value pairs as a map. */
	protected static Map<String, Object> map(Object... nameValues) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < nameValues.length; i += 2) {
			// Names must be Strings; values keep their types, so numbers and booleans such as
			// "root", true reach the service as such.
			map.put((String) nameValues[i], nameValues[i + 1]);
		}
		return map;
	}

	/** The plist of the name/value pairs. */
	protected static String plist(Object... nameValues) {
		return Plist.toXml(map(nameValues));
	}

	/** A check-in message of the name/value pairs to MOBILE_BYOD_MDM_IOS_CHECKIN; the answer. */
	protected static String checkin(String deviceId, Object... nameValues) {
		return commandText("MOBILE_BYOD_MDM_IOS_CHECKIN", "putContent", plist(nameValues), "deviceId", deviceId);
	}

	/** The prefix followed by a new unique id. */
	protected static String unique(String prefix) {
		// The database is shared by all test classes of a run, so unique ids keep the rows of
		// different tests apart.
		return prefix + UUIDGener.getUUID();
	}

	/** A time the given minutes before now. */
	protected static Timestamp ago(int minutes) {
		// The long literal keeps the product in long: in int, minutes * 60000 overflows above
		// 35,791 minutes.
		return new Timestamp(System.currentTimeMillis() - minutes * 60000L);
	}

	/** The first column of the first row, or null. */
	protected static String value(String sql, Object... args) {
		return DBSql.getObject(sql, (rs, n) -> rs.getString(1), args);
	}

	/** Writes the file, making its folder. */
	protected static void write(File file, byte[] content) {
		try {
			// An existing folder is fine; a folder that cannot be made surfaces as the IOException
			// from the write.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content);
		} catch (IOException e) {
			// Unchecked, so fixtures can call this without throws clauses.
			throw new IllegalStateException(e);
		}
	}

	protected static void write(File file, String text) {
		write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	/** A file of the platform's file store. */
	protected static File storeFile(String repository, String group, String fileValue, String name) {
		return new File(new DCContext(null, DCProfileManager.getDCProfile("_bpm.platform", repository), "_bpm.platform", group,
				fileValue, name).getFilePath());
	}

	/** A host user (ORGUSER row) of the seed department with the name and password; its USERID. */
	protected static String user(String name, String password, boolean closed) {
		String id = unique("u");
		// ID and USERID both get the new id, so the returned value is the sign-in name; the
		// password is stored as its UTF-8 MD5 digest, which ChangePwd is checked against.
		DBSql.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, PASSWORD, DEPARTMENTID, CLOSED) VALUES (?, ?, ?, ?, 'dept1', ?)", id, id,
				name, MD5.toDigestUTF8(password), closed ? 1 : 0);
		return id;
	}

	/** Runs the SQL on the host's security and navigation tables, then reloads their caches. */
	protected static void hostData(String sql, Object... args) {
		// The update comes first, then each cache reloads, so permission checks read the new rows.
		DBSql.update(sql, args);
		PermissionListCache.getCache().reload();
		PermissionAssnCache.getCache().reload();
		AccessControlCache.getCache().reload();
		NavCache.getCache().reload();
	}

	/** A registered, enabled, personal device of the user (osType 1 iOS, 2 Android; deviceType 1 phone, 2 pad); its id. */
	protected static String device(String userId, String model, int osType, int deviceType) {
		// Asset type 1 (personal), registered now.
		return storeDevice(unique("d"), userId, model, osType, deviceType, 1, 0).getId();
	}

	/** Stores a registered, enabled device with the asset type (1 personal, 2 company), registered the minutes given before now. */
	protected static DeviceModel storeDevice(String id, String userId, String model, int osType, int deviceType, int assetType,
			int minutesAgo) {
		DeviceModel d = new DeviceModel();
		d.setId(id);
		d.setUserId(userId);
		d.setRegisterUserId(userId);
		d.setDeviceBrand("brand");
		d.setDeviceModel(model);
		d.setOsName("os");
		d.setOsType(osType);
		d.setDeviceType(deviceType);
		d.setAssetType(assetType);
		// Security status 1 is the state an ok security report sets; an error report leaves 0.
		d.setDeviceStatus(1);
		d.setSecurityStatus(1);
		d.setRegisterTime(ago(minutesAgo));
		d.setLastLoginTime(ago(minutesAgo));
		new DeviceDao().insert(d);
		return d;
	}

	/** The ids of the devices, in order. */
	protected static List<String> ids(List<DeviceModel> devices) {
		List<String> ids = new ArrayList<String>();
		for (DeviceModel d : devices) {
			ids.add(d.getId());
		}
		return ids;
	}

	/** The XML elements of the name/value pairs. */
	protected static String elements(String... nameValues) {
		StringBuilder xml = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			// Names and values are written as given, so markup in a value becomes part of the XML.
			xml.append('<').append(nameValues[i]).append('>').append(nameValues[i + 1]).append("</").append(nameValues[i]).append('>');
		}
		return xml.toString();
	}

	/**
	 * Installs a running app with a unique id and descriptor lines ("key=value"; the name is the id
	 * unless given); a profile (XML elements) goes to mobile/mobile-profile.xml with the package
	 * file (if any) beside it, and the app is loaded as the host does at start; its id.
	 */
	protected static String installApp(String profile, String packageFile, byte[] packageContent, String... descriptor) {
		String appId = unique("com.test.app.");
		Properties p = new Properties();
		// Set before the descriptor lines, so a "name=" line overrides it.
		p.setProperty("name", appId);
		for (String line : descriptor) {
			// Split at the first '=', so a value may hold '='; a line without '=' throws
			// StringIndexOutOfBoundsException.
			p.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		AppsAPIManager.writeDescriptor(appId, p);
		// Without a profile no mobile folder is written, and the package file is skipped too.
		if (profile != null) {
			File mobile = new File(AppsAPIManager.appDir(appId), "mobile");
			write(new File(mobile, "mobile-profile.xml"), "<mobile-profile>" + profile + "</mobile-profile>");
			if (packageFile != null) {
				write(new File(mobile, packageFile), packageContent);
			}
		}
		// Loaded after the files are written, so the loader sees the profile and package.
		MobileAppsResource.loadInstancesByApp(AppsAPIManager.getInstance().getAppContext(appId));
		return appId;
	}

	/** Records the app as installed on the device at the version; the install id. */
	protected static String install(String appId, String deviceId, String version) {
		AppInstallModel m = new AppInstallModel();
		m.setId(unique("i"));
		m.setAppId(appId);
		m.setDeviceId(deviceId);
		m.setInstallVersion(version);
		// Both versions equal, as a first install report leaves them ("1.0/1.0/0").
		m.setCurrentVersion(version);
		m.setInstallTime(ago(0));
		new AppInstallDao().insert(m);
		return m.getId();
	}

	/** Records a use of the app (version 1.0) on the device the minutes given before now. */
	protected static void use(String appId, String deviceId, int minutesAgo) {
		AppUseModel m = new AppUseModel();
		m.setId(unique("use"));
		m.setAppId(appId);
		m.setDeviceId(deviceId);
		m.setAppVersion("1.0");
		m.setUseTime(ago(minutesAgo));
		new AppUseDao().insert(m);
	}

	/** A warning of the device (type 1 with the message, or 2), at the given minutes before now; its id. */
	protected static String warning(String deviceId, int type, String msg, int handled, int minutesAgo) {
		WarningModel w = new WarningModel();
		w.setId(unique("w"));
		w.setDeviceId(deviceId);
		w.setWarnType(type);
		w.setWarnMsg(msg);
		w.setHandled(handled);
		w.setWarnTime(ago(minutesAgo));
		new WarningDao().insert(w);
		return w.getId();
	}

	/** A policy (named by its id) in the cache with the file name, version and status (1 on, 0 off); its id. */
	protected static String policy(String fileName, int version, int status) {
		PolicyModel p = new PolicyModel();
		p.setId(unique("p"));
		p.setName(p.getId());
		p.setFileName(fileName);
		p.setVersion(version);
		p.setStatus(status);
		p.setCreateTime(ago(0));
		p.setUpdateTime(p.getCreateTime());
		PolicyCache.putModel(p);
		return p.getId();
	}
}
