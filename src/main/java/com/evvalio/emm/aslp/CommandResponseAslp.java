/*
 * Callback run after a device finishes a command. It finds the command by cmdId in the command
 * cache, stamps the update time, sets status to 2 and persists it, then does follow-up work based
 * on the command name. InstallPolicy records which policy version the device now holds.
 * UninstallApp deletes the install record. The remove-application command deletes that record
 * unless the app resource type is package or itunes. An unknown cmdId or command name still gets
 * an ok response.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mdm.cache.AuthenticateCache;
import com.evvalio.emm.mdm.cache.CommandCache;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.cache.PolicyInstallCache;
import com.evvalio.emm.mdm.dao.PolicyInstallDao;
import com.evvalio.emm.mdm.ios.dao.CommandDao;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.model.PolicyInstallModel;
import com.evvalio.emm.mdm.model.PolicyModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * 设备执行完命令后回调本方法
 */
public class CommandResponseAslp implements ASLP {
	@Meta(parameter = { "name:'cmdId',required:true,desc:'命令id'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		String cmdId = (String) params.get("cmdId");
		// Only the cache is consulted, so an id that is not cached is silently ignored.
		CommandModel commandModel = CommandCache.getModel(cmdId);
		if (commandModel != null) {
			commandModel.setUpdateTime(new Timestamp((new Date()).getTime()));
			commandModel.setStatus(2);
			// 更新对象
			CommandDao commandDao = new CommandDao();
			commandDao.update(commandModel);
			if (commandModel.getCommand().equals("InstallPolicy")) {
				// For policy installs, ext1 carries the policy id and ext2 carries its version as
				// a decimal string. parseInt throws if ext2 is not numeric.
				String policyId = commandModel.getExt1();
				String deviceId = commandModel.getDeviceUdid();
				PolicyModel policyModel = PolicyCache.getModel(policyId);
				// If the policy is no longer cached, no install record is written, even though the
				// command has already been marked status 2.
				if (policyModel != null) {
					int policyVersion = Integer.parseInt(commandModel.getExt2());
					PolicyInstallModel policyInstallModel = PolicyInstallCache.getModelByPolicyAndDevice(policyId,
							deviceId);
					PolicyInstallDao policyInstallDao = new PolicyInstallDao();
					if (policyInstallModel != null) {
						// A row is only written when the version changed. A stored 3 with a
						// reported 4 is updated to 4, while 4 and 4 skips the write. installTime
						// is never refreshed on update.
						if (policyInstallModel.getInstallVersion() != policyVersion) {
							policyInstallModel.setInstallVersion(policyVersion);
							policyInstallDao.update(policyInstallModel);
						}
					} else {
						policyInstallModel = new PolicyInstallModel();
						policyInstallModel.setId(UUIDGener.getUUID());
						policyInstallModel.setPolicyId(policyId);
						policyInstallModel.setDeviceId(deviceId);
						policyInstallModel.setInstallTime(new Timestamp((new Date()).getTime()));
						policyInstallModel.setInstallVersion(policyVersion);
						policyInstallDao.insert(policyInstallModel);
					}
				}
			} else if (commandModel.getCommand().equals("UninstallApp")) {
				// This branch uses deviceUdid directly as the device key, whereas the
				// remove-application branch first maps the udid to a device id.
				String appId = commandModel.getExt1();
				String deviceId = commandModel.getDeviceUdid();
				AppInstallDao appInstallDao = new AppInstallDao();
				appInstallDao.deleteAppFromDevice(deviceId, appId);
			} else if (commandModel.getCommand().equals(IOSMDMCommand.CMD_REMOVE_APPLICATION)) {
				// The udid is translated into the device id used by the install table. Without an
				// authenticate entry, nothing is deleted.
				AuthenticateModel authenticateModel = AuthenticateCache.getModel(commandModel.getDeviceUdid());
				if (authenticateModel != null) {
					String deviceId = authenticateModel.getDeviceId();
					String appId = commandModel.getExt1();
					// 检查应用类型是否可卸载
					MobileAppProfile appProfile = MobileAppsResource.getMobileAppProfile(appId);
					// An app without a mobile profile is deleted outright.
					if (appProfile == null) {
						// 真删除
						AppInstallDao appInstallDao = new AppInstallDao();
						appInstallDao.deleteAppFromDevice(deviceId, appId);
					} else {
						// Apps of type package or itunes keep their install record. Any other type
						// is deleted.
						if (appProfile.getResourceType().equals("package")
								|| appProfile.getResourceType().equals("itunes")) {
							// 处理未卸载，不操作
						} else {
							// 真删除
							AppInstallDao appInstallDao = new AppInstallDao();
							appInstallDao.deleteAppFromDevice(deviceId, appId);
						}
					}
				}
			}
		}
		return ResponseObject.newOkResponse();
	}

}
