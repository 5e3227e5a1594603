/*
 * Deprecated device login that declares userid, pwd, deviceType and deviceId as required. It
 * checks, in order, that the device is known, enabled and registered to the requesting user, and
 * only then asks the portal controller to validate the password. On success it syncs the root flag
 * and phone number to the device record and adds return info. It also moves a device stored under
 * a 32-character id onto the 40-character id presented at login.
 */
package com.evvalio.emm.aslp;

import com.evvalio.bpms.commons.login.BPMClientPortalController;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.dao.AppUpdateDao;
import com.evvalio.emm.mam.dao.AppUseDao;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.HandleLogDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.WarningModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 *
 * @deprecated 已经废弃
 */
@Deprecated
public class DeviceLogin extends AbstractLogin {

	@Override
	protected String[] getRequiredParams() {
		return new String[] { "userid", "pwd", "deviceType", "deviceId" };
	}

	@Override
	protected ResponseObject internalCall(Map<String, Object> params) {
		// The value is fixed at false and passed unchanged into validateIdentity.
		boolean isSDK = false;
		// 用户id
		String uid = (String) params.get("userid");
		if (uid != null) {
			// Trimming keeps stray whitespace from failing the comparison with the device's
			// registered user id.
			uid = uid.trim();
		}
		String pwd = (String) params.get("pwd");
		// 是否root
		boolean isRoot = false;
		if (params.containsKey("root")) {
			// Boolean.valueOf yields true only for "true" in any letter case. Any other value
			// leaves the device marked as not rooted.
			isRoot = Boolean.valueOf((String) params.get("root"));
		}
		// 语言
		String lang = "cn";
		if (params.containsKey("lang")) {
			lang = (String) params.get("lang");
		}
		String phoneNumber = null;
		if (params.containsKey("phoneNumber")) {
			phoneNumber = (String) params.get("phoneNumber");
		}
		// 客户端IP
		String userIp = (String) params.get("clientIp");
		// 设备类型
		int deviceType = Integer.parseInt((String) params.get("deviceType"));
		String deviceTypeString = null;
		// parseInt throws on a non-numeric deviceType. Values other than 1 and 2 leave
		// deviceTypeString null.
		if (deviceType == 1) {
			deviceTypeString = "mobile";
		} else if (deviceType == 2) {
			deviceTypeString = "tablet";
		}
		// 设备ID
		String deviceId = (String) params.get("deviceId");

		// 检查设备是否合法
		DeviceDao deviceDao = new DeviceDao();
		DeviceModel device = DeviceCache.getModel(deviceId);
		// 移植数据
		if (device == null && deviceId.length() == 40) {
			// For a 40-character id that is not cached, the record is looked up under its first 32
			// characters. If one is found, the id is rewritten in the device, warning, handle log,
			// install, update and use tables, so the device's history follows the new id.
			String olddeviceId = deviceId.substring(0, 32);
			device = deviceDao.queryById(olddeviceId);
			if (device != null) {
				// 新ID
				deviceDao.updateDeviceId(olddeviceId, deviceId);
				// The in-memory model takes the new id too, so a later deviceDao.update targets
				// the migrated row.
				device.setId(deviceId);
				// 预警
				WarningDao warningDao = new WarningDao();
				warningDao.updateDeviceId(olddeviceId, deviceId);
				// 操作日志
				HandleLogDao handleLogDao = new HandleLogDao();
				handleLogDao.updateDeviceId(olddeviceId, deviceId);
				// 应用安装
				AppInstallDao appInstallDao = new AppInstallDao();
				appInstallDao.updateDeviceId(olddeviceId, deviceId);
				// 应用升级
				AppUpdateDao appUpdateDao = new AppUpdateDao();
				appUpdateDao.updateDeviceId(olddeviceId, deviceId);
				// 应用使用
				AppUseDao appUseDao = new AppUseDao();
				appUseDao.updateDeviceId(olddeviceId, deviceId);
			}

		}
		// Each failed check returns before password validation, so an unknown or disabled device,
		// where status 0 means disabled, never reaches the portal.
		if (device == null) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.err("非法设备");
			return ro;
		}
		if (device.getDeviceStatus() == 0) {
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.err("设备已被禁用");
			return ro;
		}
		// 检查设备是否被该用户注册
		if (!device.getUserId().equals(uid)) {
			// 记录预警
			WarningDao warningDao = new WarningDao();
			// An ownership mismatch stores a type 2 warning whose message is the attempting user
			// id. This happens before the password is checked.
			WarningModel warningModel = new WarningModel();
			warningModel.setDeviceId(deviceId);
			warningModel.setHandled(0);
			warningModel.setId(UUIDGener.getUUID());
			warningModel.setWarnMsg(uid);
			warningModel.setWarnTime(new Timestamp((new Date()).getTime()));
			warningModel.setWarnType(2);
			warningDao.insert(warningModel);
			ResponseObject ro = ResponseObject.newErrResponse();
			ro.err("本设备已被他人注册，设备被注销后您才能使用。");
			return ro;
		}
		ResponseObject ro = BPMClientPortalController.getInstance().validateIdentity("P", uid, pwd, lang, userIp,
				deviceTypeString, isSDK, params);
		if (ro.isOk()) {
			// The device is written only when the root flag or a supplied phone number differs. A
			// missing phoneNumber never clears the stored one.
			if (device.isRoot() != isRoot || (phoneNumber != null && !phoneNumber.equals(device.getPhoneNumber()))) {
				if (phoneNumber != null) {
					device.setPhoneNumber(phoneNumber);
				}
				device.setRoot(isRoot);
				deviceDao.update(device);
			}
			// 密码正确
			addReturnInfo(ro, uid, device);
		}
		return ro;
	}

}
