package com.evvalio.apps.lifecycle.api;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.exception.AppContainerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Stand-in of the host platform: the app container. Installed apps are the folders
 * APPS_ROOT/install/<appId>/ holding a descriptor app.properties; "_bpm.platform" and
 * "_bpm.portal" are always present and running. Start, stop and uninstall change the descriptor's
 * state (ACTIVE, STOPPED, UNINSTALLED) and call the mobile app container hooks.
 */
public class AppsAPIManager {
	private static final String DESCRIPTOR = "app.properties";
	private static final String[] SYSTEM_APPS = { "_bpm.platform", "_bpm.portal" };
	private static final AppsAPIManager INSTANCE = new AppsAPIManager();

	private AppsAPIManager() {
	}

	public static AppsAPIManager getInstance() {
		return INSTANCE;
	}

	/** The folder of an app. */
	public static File appDir(String appId) {
		return new File(AppsConst.APPS_ROOT + "install", appId);
	}

	/** The descriptor of an app, or null when it has none. */
	public static Properties readDescriptor(String appId) {
		File file = new File(appDir(appId), DESCRIPTOR);
		if (!file.isFile()) {
			return null;
		}
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException(file + ": " + e.getMessage(), e);
		}
		return p;
	}

	public static synchronized void writeDescriptor(String appId, Properties p) {
		File dir = appDir(appId);
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(dir, DESCRIPTOR))) {
			p.store(out, "app descriptor");
		} catch (IOException e) {
			throw new IllegalStateException(appId + ": " + e.getMessage(), e);
		}
	}

	private static boolean isSystemApp(String appId) {
		return SYSTEM_APPS[0].equals(appId) || SYSTEM_APPS[1].equals(appId);
	}

	/** The installed (not uninstalled) apps, system apps first. */
	public List<AppContext> getInstalledApps() {
		List<AppContext> apps = new ArrayList<AppContext>();
		TreeSet<String> ids = new TreeSet<String>();
		String[] names = new File(AppsConst.APPS_ROOT + "install").list();
		if (names != null) {
			for (String name : names) {
				if (!isSystemApp(name)) {
					ids.add(name);
				}
			}
		}
		for (String id : SYSTEM_APPS) {
			apps.add(getAppContext(id));
		}
		for (String id : ids) {
			AppContext app = getAppContext(id);
			if (app != null) {
				apps.add(app);
			}
		}
		return apps;
	}

	/** The app, or null when it is not installed. */
	public AppContext getAppContext(String appId) {
		if (appId == null || appId.isEmpty() || appId.contains("/") || appId.contains("\\") || appId.startsWith(".")) {
			return null;
		}
		Properties p = readDescriptor(appId);
		if (isSystemApp(appId)) {
			if (p == null) {
				p = new Properties();
			}
			p.setProperty("state", "ACTIVE");
		} else if (p == null || "UNINSTALLED".equals(p.getProperty("state"))) {
			return null;
		}
		return new AppContext(appId, appDir(appId), p);
	}

	/** True when the app is installed and running. */
	public boolean isActive(String appId) {
		AppContext app = getAppContext(appId);
		return app != null && "ACTIVE".equals(app.getRuntimeState());
	}

	public String getIcon16URL(String appId, UserContext me) {
		AppContext app = getAppContext(appId);
		return app == null ? "" : app.getIcon16Url(me);
	}

	public String getIcon64URL(String appId, UserContext me) {
		AppContext app = getAppContext(appId);
		return app == null ? "" : app.getIcon64Url(me);
	}

	public String getIcon96URL(String appId, UserContext me) {
		AppContext app = getAppContext(appId);
		return app == null ? "" : app.getIcon96Url(me);
	}

	/** Starts the app; errors are printed. */
	public void start(AppContext app) {
		try {
			start(null, app);
		} catch (AppContainerException e) {
			e.printStackTrace();
		}
	}

	/** Starts the app and loads its mobile profile. */
	public void start(UserContext me, AppContext app) {
		setState(app, "ACTIVE");
		MobileAppsResource.loadInstancesByApp(getAppContext(app.getId()));
	}

	public void stop(AppContext app) {
		if (app != null && isSystemApp(app.getId())) {
			throw new AppContainerException("a system app cannot be stopped", app);
		}
		setState(app, "STOPPED");
		MobileAppsResource.containerStopApp(app);
	}

	/** Uninstalls the app; the answer maps its id to "ok" or an error message. */
	public Map<String, String> uninstall(AppContext app) {
		Map<String, String> result = new HashMap<String, String>();
		if (app != null && isSystemApp(app.getId())) {
			result.put(app.getId(), "a system app cannot be uninstalled");
			return result;
		}
		setState(app, "UNINSTALLING");
		MobileAppsResource.containerPhysicalDeleteApp(app);
		MobileAppsResource.containerUninstallApp(app);
		setState(app, "UNINSTALLED");
		result.put(app.getId(), "ok");
		return result;
	}

	private void setState(AppContext app, String state) {
		if (app == null) {
			throw new AppContainerException("the app is not installed", null);
		}
		if (isSystemApp(app.getId())) {
			return;
		}
		Properties p = readDescriptor(app.getId());
		if (p == null) {
			throw new AppContainerException("the app is not installed", app);
		}
		p.setProperty("state", state);
		if ("UNINSTALLED".equals(state)) {
			p.setProperty("uninstallDate", new SimpleDateFormat(AppContext.DATE_FORMAT).format(new Date()));
		}
		writeDescriptor(app.getId(), p);
	}
}
