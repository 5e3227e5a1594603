package com.evvalio.emm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.server.HostHttp;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the tests: the host booted on an in-memory database (shared by all test classes of a
 * run), with commands, services and sign-in called as the host's HTTP routes call them.
 */
public abstract class EmmTestCase extends APIManagerTestCase {

	/** Signs in and returns the session id. */
	protected static String sid(String uid, String pwd) {
		return JSON.parseObject(HostHttp.login(uid, pwd)).getJSONObject("data").getString("sid");
	}

	/** Runs a command with name/value pairs; the answer text. */
	protected static String commandText(String cmd, String... nameValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		return HostHttp.command(cmd, params);
	}

	/** Runs a command that answers JSON. */
	protected static JSONObject command(String cmd, String... nameValues) {
		return JSON.parseObject(commandText(cmd, nameValues));
	}

	/** Calls a service with name/value pairs (values keep their types) for the session. */
	protected static JSONObject aslp(String service, String sid, Object... nameValues) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put((String) nameValues[i], nameValues[i + 1]);
		}
		return JSON.parseObject(HostHttp.aslp(service, params));
	}
}
