package com.evvalio.emm.console;

import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.WarningModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Properties;

/** Fixtures of the console tests: commands as the administrator, own devices, apps and warnings. */
public abstract class ConsoleTestCase extends EmmTestCase {
	protected final String sid = sid("admin", "admin");

	/** Runs a console command with the administrator's session; the answer text. */
	protected String text(String cmd, String... nameValues) {
		String[] args = Arrays.copyOf(nameValues, nameValues.length + 2);
		args[nameValues.length] = "sid";
		args[nameValues.length + 1] = sid;
		return commandText(cmd, args);
	}

	/** Runs a console command that answers JSON. */
	protected JSONObject json(String cmd, String... nameValues) {
		return JSONObject.parseObject(text(cmd, nameValues));
	}

	/** Runs a command that answers a page, and checks that every macro of the page was filled. */
	protected String page(String cmd, String... nameValues) {
		String html = text(cmd, nameValues);
		assertFalse(html, html.contains("<#"));
		return html;
	}

	protected static String unique(String prefix) {
		return prefix + UUIDGener.getUUID().substring(0, 12);
	}

	/** A registered, enabled device of the user; its id. */
	protected static String device(String uid, String model, int osType, int deviceType) {
		DeviceModel d = new DeviceModel();
		d.setId(unique("dev"));
		d.setUserId(uid);
		d.setRegisterUserId(uid);
		d.setDeviceBrand("brand");
		d.setDeviceModel(model);
		d.setOsName("os");
		d.setOsType(osType);
		d.setDeviceType(deviceType);
		d.setAssetType(1);
		d.setDeviceStatus(1);
		d.setSecurityStatus(1);
		d.setRegisterTime(new Timestamp(System.currentTimeMillis()));
		d.setLastLoginTime(new Timestamp(System.currentTimeMillis()));
		new DeviceDao().insert(d);
		return d.getId();
	}

	/**
	 * An installed, running app with a mobile profile (elements resourceType, deviceType, osType,
	 * ...; ssoType sid) and, for a package app, the package file of the resource given; its id.
	 */
	protected static String app(String name, String description, String packageResource, String... profile) {
		String appId = unique("com.test.console.");
		Properties p = new Properties();
		p.setProperty("name", name);
		p.setProperty("description", description);
		p.setProperty("state", "ACTIVE");
		AppsAPIManager.writeDescriptor(appId, p);
		StringBuilder xml = new StringBuilder("<mobile-profile><ssoType>sid</ssoType>");
		for (int i = 0; i < profile.length; i += 2) {
			xml.append('<').append(profile[i]).append('>').append(profile[i + 1]).append("</").append(profile[i]).append('>');
		}
		File mobile = new File(AppsAPIManager.appDir(appId), "mobile");
		mobile.mkdirs();
		try {
			Files.write(new File(mobile, "mobile-profile.xml").toPath(), xml.append("</mobile-profile>").toString().getBytes("UTF-8"));
			if (packageResource != null) {
				copy(packageResource, new File(mobile, packageResource));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		MobileAppsResource.loadInstancesByApp(AppsAPIManager.getInstance().getAppContext(appId));
		return appId;
	}

	/** Copies a test resource of this area to a file. */
	protected static void copy(String resource, File target) throws IOException {
		target.getParentFile().mkdirs();
		try (InputStream in = ConsoleTestCase.class.getResourceAsStream("/console/" + resource)) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Records the app as installed on the device; the install id. */
	protected static String install(String appId, String deviceId) {
		AppInstallModel m = new AppInstallModel();
		m.setId(UUIDGener.getUUID());
		m.setAppId(appId);
		m.setDeviceId(deviceId);
		m.setInstallVersion("1.0");
		m.setCurrentVersion("1.0");
		m.setInstallTime(new Timestamp(System.currentTimeMillis()));
		new AppInstallDao().insert(m);
		return m.getId();
	}

	/** A warning of the device (type 1 with the message, or 2), at the given minutes before now; its id. */
	protected static String warning(String deviceId, int type, String msg, int handled, int minutesAgo) {
		WarningModel w = new WarningModel();
		w.setId(UUIDGener.getUUID());
		w.setDeviceId(deviceId);
		w.setWarnType(type);
		w.setWarnMsg(msg);
		w.setHandled(handled);
		w.setWarnTime(new Timestamp(System.currentTimeMillis() - minutesAgo * 60000L));
		new WarningDao().insert(w);
		return w.getId();
	}

	/** The first column of the first row, or null. */
	protected static String value(String sql, Object... args) {
		return DBSql.getObject(sql, (rs, n) -> rs.getString(1), args);
	}

	/** How often the part occurs in the text. */
	protected static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
