package com.evvalio.sdk.local.api;

import com.alibaba.fastjson.JSONArray;
import com.evvalio.bpms.server.UserContext;

/** Stand-in of the host platform: portal services. */
public interface PortalAPI {
	/** Changes the caller's password; answers the JSON text of a ResponseObject. */
	String changePasswd(UserContext me, String oldPwd, String newPwd);

	void closeSession(String sid);

	int getOnlineUserCount();

	/** A relative address of the user's photo. */
	String getUserPhoto(UserContext me, String uid);

	JSONArray queryNavTree(UserContext me);

	JSONArray queryNavList(UserContext me, String parentId);

	JSONArray queryNavListBySysId(UserContext me, String navId);
}
