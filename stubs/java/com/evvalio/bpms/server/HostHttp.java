package com.evvalio.bpms.server;

import com.alibaba.fastjson.JSON;
import com.evvalio.apps.AppsConst;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.Host;
import com.evvalio.bpms.commons.login.BPMClientPortalController;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.conf.HostConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Stand-in of the host platform: its HTTP dispatcher. Commands (/r/jd, /r/w, /r/p with cmd=NAME)
 * go to the @Mapping methods of the controllers the plug-in descriptor names; /r/aslp calls a
 * registered service; /r/login signs in; /r/df serves the file repositories (the addresses
 * DCContext.getDownloadURL() gives) and /apps/<appId>/.. the installed apps' files. command(), aslp() and
 * login() may also be called in-process.
 */
public final class HostHttp {
	private static final Pattern META_NAME = Pattern.compile("name\\s*:\\s*'([^']*)'");
	private static final Pattern META_REQUIRED = Pattern.compile("required\\s*:\\s*true");
	private static final Pattern META_NO_EMPTY = Pattern.compile("allowEmpty\\s*:\\s*false");

	private static Map<String, Object[]> commands;
	private static Map<String, String> services;

	private HostHttp() {
	}

	/** An answer: HTTP status and body. */
	private static final class Reply {
		final int status;
		final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/** Reads the controllers and services the descriptor names. */
	private static synchronized void init() {
		if (commands != null) {
			return;
		}
		Map<String, Object[]> cmds = new HashMap<String, Object[]>();
		Map<String, String> svcs = new HashMap<String, String>();
		Document doc = Host.descriptor();
		if (doc != null) {
			for (Element e : doc.getRootElement().elements("controller")) {
				try {
					Class<?> c = Class.forName(e.attributeValue("class"));
					Object controller = c.getDeclaredConstructor().newInstance();
					for (Method m : c.getMethods()) {
						Mapping mapping = m.getAnnotation(Mapping.class);
						if (mapping != null) {
							cmds.put(mapping.value(), new Object[] { controller, m });
						}
					}
				} catch (ReflectiveOperationException ex) {
					throw new IllegalStateException("controller " + e.attributeValue("class") + ": " + ex, ex);
				}
			}
			for (Element e : doc.getRootElement().elements("aslp")) {
				svcs.put(e.attributeValue("name"), e.attributeValue("class"));
			}
		}
		services = svcs;
		commands = cmds;
	}

	private static Reply error(int status, String msg) {
		return new Reply(status, ResponseObject.newErrResponse(msg).errorCode(String.valueOf(status)).toString());
	}

	/** A failure of the called code: printed, and answered as error 500 with its message. */
	private static Reply error(Throwable e) {
		e.printStackTrace();
		return new Reply(500, ResponseObject.newErrResponse().err(e).errorCode("500").toString());
	}

	/** Runs a command with the request parameters; the answer body (an error answer when refused). */
	public static String command(String cmd, Map<String, String> params) {
		return runCommand(cmd, params).body;
	}

	private static Reply runCommand(String cmd, Map<String, String> params) {
		init();
		Object[] target = cmd == null ? null : commands.get(cmd);
		if (target == null) {
			return error(404, "unknown command: " + cmd);
		}
		Method method = (Method) target[1];
		UserContext me = UserContext.fromSessionId(params.get("sid"));
		if (method.getAnnotation(Mapping.class).session() && me == null) {
			return error(401, "no live session: sign in and pass sid");
		}
		Parameter[] ps = method.getParameters();
		Object[] args = new Object[ps.length];
		for (int i = 0; i < ps.length; i++) {
			Class<?> type = ps[i].getType();
			String value = params.get(ps[i].getName());
			if (type == UserContext.class) {
				args[i] = me;
			} else if (type == RequestParams.class) {
				args[i] = new RequestParams(params);
			} else if (type == int.class || type == Integer.class) {
				args[i] = toInt(value);
			} else {
				args[i] = value == null ? "" : value;
			}
		}
		DispatcherRequest.bind(me);
		try {
			Object result = method.invoke(target[0], args);
			return new Reply(200, result == null ? "" : String.valueOf(result));
		} catch (InvocationTargetException e) {
			return error(e.getCause());
		} catch (IllegalAccessException e) {
			return error(500, e.toString());
		} finally {
			DispatcherRequest.bind(null);
		}
	}

	private static int toInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Calls a service with the parameters (plus "sid", which must name a live session) after
	 * checking the parameters its @Meta declares required; the answer body.
	 */
	public static String aslp(String service, Map<String, Object> params) {
		return runAslp(service, params).body;
	}

	private static Reply runAslp(String service, Map<String, Object> params) {
		init();
		String className = service == null ? null : services.get(service);
		if (className == null) {
			return error(404, "unknown service: " + service);
		}
		Object sid = params.get("sid");
		UserContext me = sid instanceof String ? UserContext.fromSessionId((String) sid) : null;
		if (me == null) {
			return error(401, "no live session: sign in and pass sid");
		}
		try {
			ASLP target = (ASLP) Class.forName(className).getDeclaredConstructor().newInstance();
			Meta meta = target.getClass().getMethod("call", Map.class).getAnnotation(Meta.class);
			for (String entry : meta == null ? new String[0] : meta.parameter()) {
				Matcher name = META_NAME.matcher(entry);
				if (!name.find()) {
					continue;
				}
				Object value = params.get(name.group(1));
				if ((META_REQUIRED.matcher(entry).find() && value == null)
						|| (META_NO_EMPTY.matcher(entry).find() && value != null && String.valueOf(value).isEmpty())) {
					return error(400, "missing required parameter: " + name.group(1));
				}
			}
			DispatcherRequest.bind(me);
			try {
				ResponseObject ro = target.call(params);
				return new Reply(200, ro == null ? "" : ro.toString());
			} finally {
				DispatcherRequest.bind(null);
			}
		} catch (ReflectiveOperationException e) {
			return error(500, e.toString());
		} catch (RuntimeException e) {
			return error(e);
		}
	}

	/** Console sign-in: the answer carries "sid" when the uid and password are right. */
	public static String login(String uid, String pwd) {
		return BPMClientPortalController.getInstance()
				.validateIdentity("P", uid, pwd, "cn", "127.0.0.1", null, false, new HashMap<String, Object>()).toString();
	}

	/** Starts the HTTP server on localhost. */
	public static HttpServer start(int port) throws IOException {
		init();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String route : new String[] { "/r/jd", "/r/w", "/r/p" }) {
			server.createContext(route, ex -> handle(ex, () -> {
				Map<String, String> params = params(ex);
				Reply reply = runCommand(params.get("cmd"), params);
				return new Object[] { reply, commandType(reply.body, params.get("fileName")) };
			}));
		}
		server.createContext("/r/aslp", ex -> handle(ex, () -> {
			Map<String, String> raw = params(ex);
			Map<String, Object> params = new LinkedHashMap<String, Object>(raw);
			String body = raw.get("putContent");
			params.remove("putContent");
			params.remove("service");
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (body != null && type != null && type.startsWith("application/json")) {
				params.putAll(JSON.parseObject(body));
			}
			return new Object[] { runAslp(raw.get("service"), params), "application/json" };
		}));
		server.createContext("/r/login", ex -> handle(ex, () -> {
			Map<String, String> params = params(ex);
			return new Object[] { new Reply(200, login(params.get("uid"), params.get("pwd"))), "application/json" };
		}));
		server.createContext("/r/df", ex -> {
			Map<String, String> p = params(ex);
			String repository = p.getOrDefault("repository", "");
			File root = new File(HostConfig.dataDir(), "dc" + File.separator + repository);
			File file = new File(root, p.get("appId") + File.separator + p.get("groupValue") + File.separator
					+ p.get("fileValue") + File.separator + p.get("fileName"));
			sendFile(ex, repository.matches("[A-Za-z0-9_-]+") ? root : null, file);
		});
		server.createContext("/apps/", ex -> {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/apps/".length()), "UTF-8");
			File root = new File(AppsConst.APPS_ROOT + "install");
			sendFile(ex, root, new File(root, path));
		});
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.start();
		return server;
	}

	private interface Work {
		Object[] run() throws IOException;
	}

	private static void handle(HttpExchange ex, Work work) throws IOException {
		Reply reply;
		String type;
		try {
			Object[] r = work.run();
			reply = (Reply) r[0];
			type = (String) r[1];
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = error(500, e.toString());
			type = "application/json";
		}
		send(ex, reply.status, type + "; charset=UTF-8", reply.body.getBytes(StandardCharsets.UTF_8));
	}

	private static String commandType(String body, String fileName) {
		if (fileName != null && fileName.endsWith(".mobileconfig")) {
			return "application/x-apple-aspen-config";
		}
		String t = body.trim();
		if (t.startsWith("{") || t.startsWith("[")) {
			return "application/json";
		}
		return t.startsWith("<?xml") || t.startsWith("<plist") ? "application/xml" : "text/html";
	}

	/** Query and urlencoded form parameters, plus the raw body as "putContent". */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), params);
		byte[] bytes = ex.getRequestBody().readAllBytes();
		if (bytes.length > 0) {
			String body = new String(bytes, StandardCharsets.UTF_8);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				decode(body, params);
			}
			params.put("putContent", body);
		}
		return params;
	}

	private static void decode(String text, Map<String, String> params) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			if (!key.isEmpty()) {
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** Sends the file when it lies inside root, else 404. */
	private static void sendFile(HttpExchange ex, File root, File file) throws IOException {
		if (root == null || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
			send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
