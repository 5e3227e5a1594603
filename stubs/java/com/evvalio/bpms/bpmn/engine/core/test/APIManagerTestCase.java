package com.evvalio.bpms.bpmn.engine.core.test;

import com.evvalio.bpms.Host;

import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in of the host platform: base of tests that need the started host. When host.data is
 * set, the host runs on that data folder and its database (the program's, by default);
 * otherwise on an in-memory database and a temporary data folder.
 */
public abstract class APIManagerTestCase {

	public APIManagerTestCase() {
		if (System.getProperty("host.data") == null) {
			try {
				System.setProperty("host.data", Files.createTempDirectory("emm-data").toString());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			if (System.getProperty("host.jdbc") == null) {
				System.setProperty("host.jdbc", "jdbc:h2:mem:emm;MODE=MySQL;DB_CLOSE_DELAY=-1");
			}
		}
		Host.boot();
	}
}
