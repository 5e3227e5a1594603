package com.evvalio.emm.console;

import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.emm.EmmTestCase;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Fixtures of the console tests: commands as the administrator and apps with packages of this area. */
public abstract class ConsoleTestCase extends EmmTestCase {
	/**
	 * One administrator session per test instance, made when the instance is built.
	 */
	protected final String sid = sid("admin", "admin");

	/** Runs a console command with the administrator's session; the answer text. */
	protected String text(String cmd, String... nameValues) {
		// The administrator's sid is appended after the caller's pairs.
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
		// A leftover "<#" in the page means a template macro was not filled.
		assertFalse(html, html.contains("<#"));
		return html;
	}

	/**
	 * An installed, running app with a mobile profile (elements resourceType, deviceType, osType,
	 * ...; ssoType sid) and, for a package app, the package file of the resource given; its id.
	 */
	protected static String app(String name, String description, String packageResource, String... profile) {
		// With no package resource, no bytes are passed, as for an h5url app.
		return installApp(elements("ssoType", "sid") + elements(profile), packageResource,
				packageResource == null ? null : resourceBytes(packageResource), "name=" + name, "description=" + description);
	}

	/** The bytes of a test resource of this area. */
	protected static byte[] resourceBytes(String name) {
		// Resources are read from /console on the test classpath. An IOException is rethrown
		// unchecked, so callers need no throws clause.
		try (InputStream in = ConsoleTestCase.class.getResourceAsStream("/console/" + name)) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How often the part occurs in the text. */
	protected static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so a part at the very end is counted:
		// count("a,b,", ",") is 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
