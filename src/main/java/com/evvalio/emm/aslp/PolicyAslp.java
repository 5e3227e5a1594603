/*
 * Returns one device policy configuration to the session user. The policy is read from PolicyCache
 * by id and returned only if its status is 1 and the user has permission for it. The reply carries
 * a download URL for the policy file, found through a fixed platform file profile, plus its root
 * flag, modification time, id and name; otherwise an error message is set.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.model.PolicyModel;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class PolicyAslp implements ASLP {

	@Override
	@Meta(parameter = { "name:'deviceId',required:true,desc:'设备id'",
						"name:'policyId',required:true,desc:'策略配置Id'" })
	public ResponseObject call(Map<String, Object> params) {
		UserContext userContext = UserContext.fromSessionId((String) params.get("sid"));
		String policyId = (String) params.get("policyId");
		PolicyModel policyModel = PolicyCache.getModel(policyId);
		ResponseObject ro = ResponseObject.newOkResponse();
		// An unknown id, a status other than 1 and missing permission all lead to the same error
		// reply.
		if (policyModel != null && policyModel.getStatus() == 1 && SDK.getPermAPI().havingMobilePolicyPermission(userContext.getUID(), policyModel.getId())) {
			DCContext dcContext = getDcContext(userContext, policyModel.getFileName());
			JSONObject jsonObject = new JSONObject();
			String downloadUrl = dcContext.getDownloadURL();
			// The first character of the file's download URL is dropped and the rest appended to
			// the base URL plus "/r", e.g. "./df" becomes base + "/r/df".
			downloadUrl = downloadUrl.substring(1, downloadUrl.length());
			jsonObject.put("url", SDK.getConfAPI().getMobileUrl() + "/r" + downloadUrl);
			jsonObject.put("allowRoot", policyModel.isAllowRoot());
			jsonObject.put("lastModified", dcContext.getFileLastModified());
			jsonObject.put("id", policyModel.getId());
			jsonObject.put("name", policyModel.getName());
			ro.put("policy", jsonObject);
		} else {
			ro.err("无该策略或者无权限获取该策略");
		}
		return ro;
	}

	/**
	 * 获取动态文件DC
	 * 
	 * @param userContext
	 * @param name
	 */
	private DCContext getDcContext(UserContext userContext, String name) {
		// The file is looked up under the platform's "mobileportal" profile in a mobile/policy
		// folder, by the policy's file name.
		return new DCContext(userContext, DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "policy", name);
	}
}
