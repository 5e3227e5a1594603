package com.evvalio.bpms.server.conf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in of the host platform: its settings. Defaults come from host.properties on the
 * classpath, then from host.properties in the data folder, then from system properties of the
 * same name. The data folder is the system property host.data (default ./data).
 */
public final class HostConfig {
	private static Properties props;

	private HostConfig() {
	}

	private static synchronized Properties props() {
		if (props == null) {
			Properties p = new Properties();
			try (InputStream in = HostConfig.class.getResourceAsStream("/host.properties")) {
				if (in != null) {
					p.load(in);
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			File local = new File(dataDir(), "host.properties");
			if (local.isFile()) {
				try (InputStream in = new FileInputStream(local)) {
					p.load(in);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			props = p;
		}
		return props;
	}

	/** The data folder, created when absent. */
	public static File dataDir() {
		File dir = new File(System.getProperty("host.data", "data")).getAbsoluteFile();
		dir.mkdirs();
		return dir;
	}

	/** A folder under the data folder, created when absent, with a trailing separator. */
	public static String folder(String name) {
		File dir = new File(dataDir(), name);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	public static String get(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = props().getProperty(key);
		}
		return value == null ? defaultValue : value;
	}

	public static void set(String key, String value) {
		props().setProperty(key, value);
	}

	public static String jdbcUrl() {
		return get("host.jdbc", "jdbc:h2:" + new File(dataDir(), "db/emm").getAbsolutePath() + ";MODE=MySQL;AUTO_SERVER=TRUE");
	}

	public static int port() {
		return Integer.parseInt(get("host.port", "8088"));
	}

	/** This server's base URL, without a trailing slash. */
	public static String baseUrl() {
		return get("host.url", "http://localhost:" + port());
	}
}
