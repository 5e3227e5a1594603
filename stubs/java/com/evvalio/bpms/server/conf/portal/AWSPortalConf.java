package com.evvalio.bpms.server.conf.portal;

import com.evvalio.bpms.server.conf.ConfigConst;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Stand-in of the host platform: the portal configuration, read from ConfigConst.FILE_CONF_PORTAL
 * on every call (so changes written to the file are seen at once). The file is created from the
 * default host-portal.xml of the classpath when absent.
 */
public final class AWSPortalConf {

	private AWSPortalConf() {
	}

	public static MobilePortalConf getMobilePortalConfig() {
		File file = new File(ConfigConst.FILE_CONF_PORTAL);
		try {
			synchronized (AWSPortalConf.class) {
				if (!file.isFile()) {
					file.getParentFile().mkdirs();
					try (InputStream in = AWSPortalConf.class.getResourceAsStream("/host-portal.xml")) {
						Files.copy(in, file.toPath());
					}
				}
			}
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(file);
			return new MobilePortalConf(doc.getRootElement().element("mobilePortal"));
		} catch (IOException | org.dom4j.DocumentException | org.xml.sax.SAXException e) {
			throw new IllegalStateException(file + ": " + e.getMessage(), e);
		}
	}
}
