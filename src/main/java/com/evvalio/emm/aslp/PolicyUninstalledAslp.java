/*
 * Handles an ASLP call that removes the installed-policy record for one policy on one device
 * through PolicyInstallDao, then answers with a plain OK response.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.emm.mdm.dao.PolicyInstallDao;

import java.util.Map;

public class PolicyUninstalledAslp implements ASLP {

    @Override
    @Meta(parameter = {"name:'policyId',required:true,desc:'已安装策略配置的id'",
            "name:'deviceId',required:true,desc:'安装策略配置的设备id'"})
    public ResponseObject call(Map<String, Object> parameter) {

        String policyId = (String) parameter.get("policyId");
        String deviceId = (String) parameter.get("deviceId");

        PolicyInstallDao policyInstallDao = new PolicyInstallDao();
        // No result of the delete is read here, so unless it throws, the caller gets the OK
        // response below.
        policyInstallDao.delete(policyId, deviceId);

        return ResponseObject.newOkResponse();
    }
}
