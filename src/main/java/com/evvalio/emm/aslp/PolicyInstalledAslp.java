/*
 * Records that a device installed a version of a policy configuration. The cache is asked for an
 * existing record for the policy and device pair. If one is found, its install time and version
 * are updated; otherwise a new record with a fresh UUID is inserted. Repeated reports for a pair
 * therefore update one record as long as the cache finds it.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mdm.cache.PolicyInstallCache;
import com.evvalio.emm.mdm.dao.PolicyInstallDao;
import com.evvalio.emm.mdm.model.PolicyInstallModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class PolicyInstalledAslp implements ASLP {

	@Override
	@Meta(parameter = { 
			"name:'policyId',required:true,desc:'已安装策略配置的id'",
			"name:'deviceId',required:true,desc:'安装策略配置的设备id'",
			"name:'version',required:true,desc:'策略配置版本号'" })
	public ResponseObject call(Map<String, Object> params) {
		String policyId = (String) params.get("policyId");
		String deviceId = (String) params.get("deviceId");
		// The version is cast to Integer, so a missing value is stored as null rather than failing
		// here.
		Integer version = (Integer) params.get("version");
		PolicyInstallModel policyInstallModel = PolicyInstallCache.getModelByPolicyAndDevice(policyId, deviceId);
		PolicyInstallDao policyInstallDao = new PolicyInstallDao();
		if(policyInstallModel != null) {
			// The install time is the server's current time, not a time sent by the device.
			policyInstallModel.setInstallTime(new Timestamp(new Date().getTime()));
			policyInstallModel.setInstallVersion(version);
			policyInstallDao.update(policyInstallModel);
		} else {
			policyInstallModel = new PolicyInstallModel();
			policyInstallModel.setId(UUIDGener.getUUID());
			policyInstallModel.setPolicyId(policyId);
			policyInstallModel.setDeviceId(deviceId);
			policyInstallModel.setInstallTime(new Timestamp(new Date().getTime()));
			policyInstallModel.setInstallVersion(version);
			policyInstallDao.insert(policyInstallModel);
		}
		return ResponseObject.newOkResponse();
	}

}
