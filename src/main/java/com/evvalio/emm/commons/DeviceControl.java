package com.evvalio.emm.commons;

import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mdm.cache.AuthenticateCache;
import com.evvalio.emm.mdm.cache.CommandCache;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.ios.dao.CommandDao;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.exception.AWSObjectNotFindException;

/**
 * Issues commands to a device and returns the command id, or null when none was issued. iOS
 * devices get iOS MDM commands; other devices get commands stored for the mobile client, which
 * answers them through CommandResponseAslp.
 */
public class DeviceControl {

	/**
	 * These names are stored in each command row for the mobile client to act on.
	 */
	private static final String CMD_ERASE_PORTAL_DATA = "ErasePortalData";
	private static final String CMD_LOCK_DEVICE = "LockDevice";
	private static final String CMD_INSTALL_POLICY = "InstallPolicy";
	private static final String CMD_UNINSTALL_APP = "UninstallApp";

	private DeviceControl() {
	}

	/**
	 * Asks the mobile client to wipe the portal's data on the device; the device itself is not
	 * reset.
	 */
	public static String erasePortalData(String deviceId) {
		// Called only for its check: an unknown device id fails with AWSObjectNotFindException
		// before any command is stored.
		getDevice(deviceId);
		return clientCommand(deviceId, CMD_ERASE_PORTAL_DATA, null, null);
	}

	public static String lockDevice(String deviceId) {
		// Type 1 is iOS. Those devices are locked through iOS MDM; the rest are locked through the
		// mobile client.
		if (getDevice(deviceId).getOsType() == 1) {
			return IOSMDMCommand.lockDevice(deviceId);
		}
		return clientCommand(deviceId, CMD_LOCK_DEVICE, null, null);
	}

	public static String installPolicy(String policyId, String deviceId) {
		// iOS gets the policy as an MDM profile, so the PolicyCache check below applies only to
		// client devices.
		if (getDevice(deviceId).getOsType() == 1) {
			return IOSMDMCommand.installProfile(deviceId, policyId);
		}
		if (PolicyCache.getModel(policyId) == null) {
			throw new AWSObjectNotFindException("策略未找到。 策略id：" + policyId);
		}
		// The policy's version at the time of issue goes into ext2.
		return clientCommand(deviceId, CMD_INSTALL_POLICY, policyId, String.valueOf(PolicyCache.getVersion(policyId)));
	}

	/**
	 * Removes a package or itunes app through iOS MDM. Any other app, or a device not enrolled in
	 * iOS MDM, only loses its install record, and null is returned.
	 */
	public static String uninstalliOSApp(String appId, String deviceId) {
		MobileAppProfile profile = MobileAppsResource.getMobileAppProfile(appId);
		// There is no device lookup here. Enrollment is judged by an AuthenticateCache entry for
		// the device, and an unknown device takes the fallback.
		if (profile != null && AuthenticateCache.getModelByDeviceId(deviceId) != null
				&& (MobileAppProfile.RESOURCE_TYPE_PACKAGE.equals(profile.getResourceType())
						|| MobileAppProfile.RESOURCE_TYPE_ITUNES.equals(profile.getResourceType()))) {
			return IOSMDMCommand.uninstallApp(deviceId, profile);
		}
		// Also reached for unknown apps. The record is dropped without any command going to the
		// device.
		new AppInstallDao().deleteAppFromDevice(deviceId, appId);
		return null;
	}

	public static String uninstallAndroidApp(String appId, String deviceId) {
		// There is no device check, so an unknown id still gets a stored command.
		return clientCommand(deviceId, CMD_UNINSTALL_APP, appId, null);
	}

	private static DeviceModel getDevice(String deviceId) {
		DeviceModel device = DeviceCache.getModel(deviceId);
		if (device == null) {
			throw new AWSObjectNotFindException("设备未找到。 设备id：" + deviceId);
		}
		return device;
	}

	/**
	 * Stores a command for the mobile client at status 0; its device field holds the device id.
	 */
	private static String clientCommand(String deviceId, String command, String ext1, String ext2) {
		CommandModel model = CommandModel.newCommand(deviceId, command, ext1, ext2, false);
		// Stored before it is cached, so a failed insert leaves nothing in CommandCache.
		new CommandDao().insert(model);
		CommandCache.putModel(model);
		return model.getId();
	}
}
