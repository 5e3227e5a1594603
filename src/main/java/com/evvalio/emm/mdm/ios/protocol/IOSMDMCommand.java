package com.evvalio.emm.mdm.ios.protocol;

import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.apps.NativeAppProfile;
import com.evvalio.emm.mdm.cache.AuthenticateCache;
import com.evvalio.emm.mdm.cache.CommandCache;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.ios.dao.CommandDao;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.emm.mdm.ios.server.ProfileManager;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.exception.AWSDuplicatedException;
import com.evvalio.exception.AWSObjectNotFindException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

/**
 * Queues iOS MDM commands for a device and turns them into the plist the device fetches from
 * MDMServer. Every member takes the platform device id; a device with no iOS MDM enrolment gives
 * AWSObjectNotFindException. A command alike to one already queued for the device (same request
 * type, ext1 and ext2) is not queued again: those members return null.
 */
public class IOSMDMCommand {

	/**
	 * No ext. The Acknowledged answer carries ProfileList, which MDMServer compares with the
	 * user's policies.
	 */
	public static final String CMD_PROFILE_LIST = "ProfileList";
	/** ext1 = policy id (null for the MDM enrolment profile), ext2 = policy version. */
	public static final String CMD_INSTALL_PROFILE = "InstallProfile";
	/** ext1 = PayloadIdentifier of the profile. */
	public static final String CMD_REMOVE_PROFILE = "RemoveProfile";
	/** ext1 = platform app id. */
	public static final String CMD_INSTALL_APPLICATION = "InstallApplication";
	/** ext1 = platform app id, ext2 = bundle identifier. */
	public static final String CMD_REMOVE_APPLICATION = "RemoveApplication";
	/**
	 * No ext. The plist holds only RequestType.
	 */
	public static final String CMD_DEVICE_LOCK = "DeviceLock";

	private IOSMDMCommand() {
	}

	/**
	 * Asks the device for its installed profiles; MDMServer installs the user's missing policies
	 * from the answer.
	 */
	public static String profileList(String deviceId) {
		return queue(deviceId, CMD_PROFILE_LIST, null, null);
	}

	/**
	 * Installs the policy's profile, or the MDM enrolment profile when policyId is null.
	 */
	public static String installProfile(String deviceId, String policyId) {
		// Stays null for the enrolment profile. For a policy at version 3, ext2 is "3", which
		// MDMServer reads back with Integer.valueOf.
		String version = null;
		if (policyId != null) {
			int v = PolicyCache.getVersion(policyId);
			// -1 from PolicyCache means the policy is unknown, so nothing is queued.
			if (v == -1) {
				throw new AWSObjectNotFindException("策略未找到。 策略id：" + policyId);
			}
			version = String.valueOf(v);
		}
		return queue(deviceId, CMD_INSTALL_PROFILE, policyId, version);
	}

	/**
	 * Removes the profile with this PayloadIdentifier (a policy id or the MDM profile's).
	 */
	public static String uninstallProfile(String deviceId, String payloadIdentifier) {
		return queue(deviceId, CMD_REMOVE_PROFILE, payloadIdentifier, null);
	}

	/**
	 * Installs a package (in-house .ipa) or itunes app; throws AWSDuplicatedException when the
	 * same install is already queued.
	 */
	public static String installApp(String deviceId, String appId) {
		if (MobileAppsResource.getMobileAppProfile(appId) == null) {
			throw new AWSObjectNotFindException("应用未找到。 应用id：" + appId);
		}
		// Unlike the other members, a duplicate install is an error here rather than a null.
		String id = queue(deviceId, CMD_INSTALL_APPLICATION, appId, null);
		if (id == null) {
			throw new AWSDuplicatedException("安装命令已在队列中。 应用id：" + appId);
		}
		return id;
	}

	/**
	 * Removes a managed app, found by its bundle identifier.
	 */
	public static String uninstallApp(String deviceId, MobileAppProfile appProfile) {
		// ext1 holds the platform app id, which the alike check compares. ext2 holds the bundle
		// identifier that toPlist sends.
		return queue(deviceId, CMD_REMOVE_APPLICATION, appProfile.getAppContext().getId(),
				MobileAppsResource.getRealAppId(appProfile));
	}

	public static String lockDevice(String deviceId) {
		return queue(deviceId, CMD_DEVICE_LOCK, null, null);
	}

	/**
	 * Stores a new command at status 0 and hands it to CommandCache, which queues it for the
	 * push; returns its id, or null when an alike command is queued already.
	 */
	private static String queue(String deviceId, String command, String ext1, String ext2) {
		AuthenticateModel auth = AuthenticateCache.getModelByDeviceId(deviceId);
		if (auth == null) {
			throw new AWSObjectNotFindException("设备未注册iOS MDM。 设备id：" + deviceId);
		}
		// The command is keyed by UDID, not device id, because MDMServer matches it against the
		// UDID the device sends.
		CommandModel model = CommandModel.newCommand(auth.getId(), command, ext1, ext2, true);
		// Checked before the insert, so an alike command never gets a second MDM_COMMAND row.
		if (CommandCache.containsCommandInQueue(model)) {
			return null;
		}
		// Stored before it is cached, so any command a device can fetch already has a row for
		// MDMServer to update.
		new CommandDao().insert(model);
		CommandCache.putModel(model);
		return model.getId();
	}

	/**
	 * The command as the device reads it: CommandUUID and the Command dict. Returns null when what
	 * the command refers to (policy, app, profile) is gone.
	 */
	public static String toPlist(CommandModel model) {
		Map<String, Object> command = new HashMap<String, Object>();
		command.put("RequestType", model.getCommand());
		String cmd = model.getCommand();
		if (CMD_INSTALL_PROFILE.equals(cmd)) {
			byte[] payload = profilePayload(model);
			// A null makes MDMServer mark the command failed (3) and serve the next one.
			if (payload == null) {
				return null;
			}
			command.put("Payload", payload);
		} else if (CMD_REMOVE_PROFILE.equals(cmd)) {
			command.put("Identifier", model.getExt1());
		} else if (CMD_REMOVE_APPLICATION.equals(cmd)) {
			// The device removes apps by bundle identifier, which is in ext2, not ext1.
			command.put("Identifier", model.getExt2());
		} else if (CMD_INSTALL_APPLICATION.equals(cmd)) {
			MobileAppProfile profile = MobileAppsResource.getMobileAppProfile(model.getExt1());
			if (profile == null) {
				return null;
			}
			if (MobileAppProfile.RESOURCE_TYPE_ITUNES.equals(profile.getResourceType())) {
				// The device installs an iTunes app by its store id, sent as a plist integer.
				command.put("iTunesStoreID", Integer.valueOf(((NativeAppProfile) profile).getTrackId()));
			} else {
				// An in-house app is installed from its over-the-air manifest.
				command.put("ManifestURL", manifestURL(model));
			}
			// 1: the app is removed with the MDM profile.
			command.put("ManagementFlags", 1);
		}
		Map<String, Object> plist = new HashMap<String, Object>();
		plist.put("CommandUUID", model.getId());
		plist.put("Command", command);
		return Plist.toXml(plist);
	}

	/**
	 * The profile file to install: the policy's stored .mobileconfig, or the MDM enrolment
	 * profile of the device when ext1 is null.
	 */
	private static byte[] profilePayload(CommandModel model) {
		try {
			if (model.getExt1() == null) {
				AuthenticateModel auth = AuthenticateCache.getModel(model.getDeviceUdid());
				return ProfileManager.getConfigProfile(auth.getDeviceId()).getBytes(StandardCharsets.UTF_8);
			}
			Map<String, Object> content = PolicyCache.getPolicyContent(model.getExt1());
			return content == null ? null : Plist.toXml(content).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Any failure here, including a missing enrolment or config file, makes the command
			// fail instead of the request.
			e.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * The over-the-air manifest of the app (PORTAL_BYOD_MDM_IOS_PLIST), opened with the session of
	 * the device's last sign-in.
	 */
	private static String manifestURL(CommandModel model) {
		// sid stays "" when the enrolment, the device or its session is unknown.
		String sid = "";
		AuthenticateModel auth = AuthenticateCache.getModel(model.getDeviceUdid());
		DeviceModel device = auth == null ? null : DeviceCache.getModel(auth.getDeviceId());
		if (device != null && device.getSessionId() != null) {
			sid = device.getSessionId();
		}
		return ProfileManager.getOTAPlistURL(sid, model.getExt1());
	}
}
