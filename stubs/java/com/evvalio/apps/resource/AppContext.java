package com.evvalio.apps.resource;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;

import java.io.File;
import java.util.Date;
import java.util.Properties;

/**
 * Stand-in of the host platform: an installed app, read from its folder
 * APPS_ROOT/install/<appId>/ and the descriptor app.properties there (name, version, buildNo,
 * description, details, state, dates "yyyy-MM-dd HH:mm:ss", developer, listeners, ...).
 */
public class AppContext {
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final String id;
	private final File dir;
	private final Properties props;

	public AppContext(String id, File dir, Properties props) {
		this.id = id;
		this.dir = dir;
		this.props = props;
	}

	private String p(String key, String def) {
		String v = props.getProperty(key);
		return v == null ? def : v;
	}

	private Date date(String key) {
		return UtilDate.parse(props.getProperty(key));
	}

	private String icon(String size) {
		return new File(dir, "icon" + size + ".png").isFile() ? "../apps/" + id + "/icon" + size + ".png" : "";
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return p("name", id);
	}

	public String getNameI18N() {
		return getName();
	}

	public String getVersion() {
		return p("version", "1.0.0");
	}

	public String getBuildNo() {
		return p("buildNo", "1");
	}

	/** ACTIVE, STOPPED or UNINSTALLED. */
	public String getRuntimeState() {
		return p("state", "ACTIVE");
	}

	public String getDescription() {
		return p("description", "");
	}

	public String getDetails() {
		return p("details", "");
	}

	public String getProductId() {
		return p("productId", "");
	}

	public String getModelAdministrator() {
		return p("modelAdministrator", "");
	}

	public boolean isReloadable() {
		return Boolean.parseBoolean(p("reloadable", "false"));
	}

	public String getInstallListener() {
		return p("installListener", "");
	}

	public String getStartListener() {
		return p("startListener", "");
	}

	public String getStopListener() {
		return p("stopListener", "");
	}

	public String getUpgradeListener() {
		return p("upgradeListener", "");
	}

	public String getUninstallListener() {
		return p("uninstallListener", "");
	}

	public String getPluginListener() {
		return p("pluginListener", "");
	}

	public String getIcon16Url(UserContext me) {
		return icon("16");
	}

	public String getIcon64Url(UserContext me) {
		return icon("64");
	}

	public String getIcon96Url(UserContext me) {
		return icon("96");
	}

	public String getIconFontCode() {
		return p("iconFontCode", "");
	}

	public String getIconFontColor() {
		return p("iconFontColor", "");
	}

	public boolean isIconFont() {
		return Boolean.parseBoolean(p("iconFont", "false"));
	}

	public boolean isCategoryVisible() {
		return Boolean.parseBoolean(p("categoryVisible", "true"));
	}

	public Date getReleaseDate() {
		Date d = date("releaseDate");
		return d != null ? d : getInstallDate();
	}

	public String getDeveloperName() {
		return p("developerName", "");
	}

	public String getDeveloperUrl() {
		return p("developerUrl", "");
	}

	public Date getInstallDate() {
		Date d = date("installDate");
		return d != null ? d : new Date(dir.isDirectory() ? dir.lastModified() : System.currentTimeMillis());
	}

	/** Null when never upgraded. */
	public Date getUpgradeDate() {
		return date("upgradeDate");
	}

	/** The parent app (descriptor key parentAppId), or null. */
	public AppContext getParentContext() {
		String parent = p("parentAppId", "");
		return parent.isEmpty() ? null : AppsAPIManager.getInstance().getAppContext(parent);
	}

	/** The app's folder, without a trailing separator. */
	public String getPath() {
		return dir.getAbsolutePath();
	}

	/** The app's mobile profile, or null for an app with none loaded. */
	public MobileAppProfile getMobileAppProfile() {
		return MobileAppsResource.getMobileAppProfile(id);
	}
}
