/*
 * Changes the password of the user tied to the session id passed as sid. It hands the old and new
 * passwords to the portal API and wraps the API's result with ResponseObject.parse.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

public class ChangePwdAslp implements ASLP {
	@Meta(parameter = { "name:'oldPwd',required:true,desc:'旧密码'", "name:'newPwd',required:true,desc:'新密码'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		String oldPwd = (String) params.get("oldPwd");
		String newPwd = (String) params.get("newPwd");
		// sid is not among the @Meta parameters, but it must be in the map so the calling user can
		// be resolved.
		String sid = (String) params.get("sid");
		UserContext me = UserContext.fromSessionId(sid);
		return ResponseObject.parse(SDK.getPortalAPI().changePasswd(me, oldPwd, newPwd));
	}

}
