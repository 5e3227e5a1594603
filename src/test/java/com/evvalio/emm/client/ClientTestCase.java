package com.evvalio.emm.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.emm.EmmTestCase;

import java.util.ArrayList;
import java.util.List;

/** Fixtures of the mobile client tests: the apps of a list and the client's login. */
public abstract class ClientTestCase extends EmmTestCase {

	/** The appIds of a list of app entries, keeping only those in the given ids. */
	protected static List<String> appIds(JSONArray apps, List<String> mine) {
		// Keeps the order of apps, not of mine, and drops entries whose appId is not in mine, so
		// apps installed by other tests do not disturb the comparison.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < apps.size(); i++) {
			String id = apps.getJSONObject(i).getString("appId");
			if (mine.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** CLIENT_MOBILE_USER_LOGIN with name/value pairs, as the client sends them. */
	protected static JSONObject login(String... nameValues) {
		// Adds nothing to the pairs, so the test decides which fields the command sees.
		return command("CLIENT_MOBILE_USER_LOGIN", nameValues);
	}
}
