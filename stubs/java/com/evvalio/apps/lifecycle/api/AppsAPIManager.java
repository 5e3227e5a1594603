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
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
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
 * "_bpm.portal" are always present and running. Each installed app has one AppContext, which
 * reads the descriptor as last written: start, stop and uninstall change its state (ACTIVE,
 * STOPPED, UNINSTALLED) and call the mobile app container hooks. When the files of an app's mobile
 * folder change, the app's mobile resources are loaded again.
 */
public class AppsAPIManager {
	private static final String DESCRIPTOR = "app.properties";
	private static final String[] SYSTEM_APPS = { "_bpm.platform", "_bpm.portal" };
	private static final AppsAPIManager INSTANCE = new AppsAPIManager();

	/** The one context of each app, and the descriptor it reads. */
	private final Map<String, AppContext> contexts = new HashMap<String, AppContext>();
	private final Map<String, Properties> descriptors = new HashMap<String, Properties>();
	/** The watched mobile folders, by app id. */
	private final Map<WatchKey, String> watched = new HashMap<WatchKey, String>();
	private WatchService watcher;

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

	/** Writes the descriptor; the app's context reads it from then on. */
	public static void writeDescriptor(String appId, Properties p) {
		synchronized (INSTANCE) {
			File dir = appDir(appId);
			dir.mkdirs();
			try (OutputStream out = new FileOutputStream(new File(dir, DESCRIPTOR))) {
				p.store(out, "app descriptor");
			} catch (IOException e) {
				throw new IllegalStateException(appId + ": " + e.getMessage(), e);
			}
			Properties held = INSTANCE.descriptors.get(appId);
			if (held != null && held != p) {
				held.putAll(p);
				held.keySet().retainAll(p.keySet());
			}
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
	public synchronized AppContext getAppContext(String appId) {
		if (appId == null || appId.isEmpty() || appId.contains("/") || appId.contains("\\") || appId.startsWith(".")) {
			return null;
		}
		AppContext app = contexts.get(appId);
		if (app == null) {
			Properties p = readDescriptor(appId);
			if (isSystemApp(appId)) {
				if (p == null) {
					p = new Properties();
				}
				p.setProperty("state", "ACTIVE");
			} else if (p == null || "UNINSTALLED".equals(p.getProperty("state"))) {
				return null;
			}
			app = new AppContext(appId, appDir(appId), p);
			contexts.put(appId, app);
			descriptors.put(appId, p);
			watch(appId);
		}
		return "UNINSTALLED".equals(app.getRuntimeState()) ? null : app;
	}

	/** Watches the app's mobile folder, when it has one. */
	private synchronized void watch(String appId) {
		Path mobile = new File(appDir(appId), "mobile").toPath();
		if (!Files.isDirectory(mobile)) {
			return;
		}
		try {
			if (watcher == null) {
				watcher = FileSystems.getDefault().newWatchService();
				Thread thread = new Thread(this::reloadChangedApps, "host-apps");
				thread.setDaemon(true);
				thread.start();
			}
			watched.put(mobile.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
					StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE), appId);
		} catch (IOException e) {
			System.err.println("[AppsAPIManager]" + appId + ": " + e);
		}
	}

	/** Loads an app's mobile resources again each time files of its mobile folder changed. */
	private void reloadChangedApps() {
		while (true) {
			WatchKey key;
			try {
				key = watcher.take();
			} catch (InterruptedException e) {
				return;
			}
			key.pollEvents();
			String appId;
			synchronized (this) {
				appId = key.reset() ? watched.get(key) : watched.remove(key);
			}
			AppContext app = getAppContext(appId);
			if (app != null) {
				try {
					MobileAppsResource.loadInstancesByApp(app);
				} catch (RuntimeException e) {
					System.err.println("[AppsAPIManager]" + appId + ": " + e);
				}
			}
		}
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
		watch(app.getId());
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
