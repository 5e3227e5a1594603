package com.evvalio.bpms.commons.htmlframework;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the host platform: page templates. A template is read from the classpath at
 * /templates/<templateName>; merge() replaces, in one pass, each <#key> whose key is given with
 * String.valueOf(value), and a key not given with nothing.
 */
public final class HtmlPageTemplate {
	private static final Pattern MACRO = Pattern.compile("<#([A-Za-z0-9_.-]+)>");

	private HtmlPageTemplate() {
	}

	public static String getTemplateContent(String appId, String templateName) {
		try (InputStream in = HtmlPageTemplate.class.getResourceAsStream("/templates/" + templateName)) {
			if (in == null) {
				throw new IllegalArgumentException("template not found: " + templateName);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(templateName + ": " + e.getMessage(), e);
		}
	}

	public static String merge(String appId, String templateName, Map<String, Object> macros) {
		Matcher m = MACRO.matcher(getTemplateContent(appId, templateName));
		StringBuilder html = new StringBuilder();
		while (m.find()) {
			String key = m.group(1);
			m.appendReplacement(html, Matcher.quoteReplacement(macros.containsKey(key) ? String.valueOf(macros.get(key)) : ""));
		}
		m.appendTail(html);
		return html.toString();
	}
}
