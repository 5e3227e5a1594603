package com.evvalio.bpms;

import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.portal.cache.NavCache;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.org.cache.CompanyCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.DBSql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Stand-in of the host platform: its start. Opens the database, creates the host tables (with
 * their seed when ORGUSER is empty) and the app's tables, loads the organisation, security and
 * navigation caches, then constructs, registers and loads the caches the plug-in descriptor
 * names, in order.
 */
public final class Host {
	private static boolean booted;
	private static Document descriptor;

	private Host() {
	}

	/** Starts the host once; later calls do nothing. */
	public static synchronized void boot() {
		if (booted) {
			return;
		}
		runScript("/host-schema.sql");
		if (DBSql.getInt("SELECT COUNT(*) FROM ORGUSER") == 0) {
			runScript("/host-seed.sql");
		}
		if (!runScript("/emm-schema.sql")) {
			ConsolePrinter.info("[Host]emm-schema.sql not found, app tables not created");
		}
		CompanyCache.getCache();
		DepartmentCache.getCache();
		RoleCache.getCache();
		UserCache.getCache();
		PermissionCache.getCache();
		PermissionListCache.getCache();
		PermissionAssnCache.getCache();
		AccessControlCache.getCache();
		NavCache.getCache();
		// The portal configuration file exists from the start, as the host's does (written from
		// the default when absent): the app's PortalConfig edits it in place.
		AWSPortalConf.getMobilePortalConfig();
		Document doc = descriptor();
		if (doc != null) {
			for (Element element : doc.getRootElement().elements("cache")) {
				String className = element.attributeValue("class");
				try {
					CacheManager.getOrCreate(Class.forName(className));
				} catch (Throwable e) {
					System.err.println("[Host]cache " + className + " not loaded: " + e);
					e.printStackTrace();
				}
			}
		}
		booted = true;
	}

	/** The plug-in descriptor /emm-plugin.xml of the classpath, or null when absent. */
	public static synchronized Document descriptor() {
		if (descriptor == null) {
			try (InputStream in = Host.class.getResourceAsStream("/emm-plugin.xml")) {
				if (in == null) {
					return null;
				}
				descriptor = SAXReader.createDefault().read(in);
			} catch (IOException | DocumentException e) {
				throw new IllegalStateException("emm-plugin.xml: " + e.getMessage(), e);
			}
		}
		return descriptor;
	}

	/** Runs a classpath SQL script (statements end with ';' at a line end); false when absent. */
	private static boolean runScript(String resource) {
		String text;
		try (InputStream in = Host.class.getResourceAsStream(resource)) {
			if (in == null) {
				return false;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			text = out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(resource + ": " + e.getMessage(), e);
		}
		for (String statement : text.split(";[ \\t]*(\\r?\\n|$)")) {
			if (!statement.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
				DBSql.update(statement);
			}
		}
		return true;
	}
}
