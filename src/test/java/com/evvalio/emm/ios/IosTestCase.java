package com.evvalio.emm.ios;

import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.ios.server.ProfileManager;

import java.io.File;

/**
 * Fixtures of the iOS MDM tests: installed apps with a mobile profile, enrolment through the
 * check-in command and the device's status plists to the MDM server command.
 */
public abstract class IosTestCase extends EmmTestCase {

	/** Enrols the device (Authenticate, TokenUpdate); its UDID. */
	protected static String enrol(String deviceId) {
		String udid = unique("U");
		// Authenticate links the UDID to the device id. TokenUpdate passes null and is matched by
		// UDID alone.
		checkin(deviceId, "MessageType", "Authenticate", "UDID", udid, "Topic", "t");
		// The token bytes are stored as hex, here "0102ab".
		checkin(null, "MessageType", "TokenUpdate", "UDID", udid, "Token", new byte[] { 1, 2, (byte) 0xab }, "PushMagic", "pm");
		return udid;
	}

	/** The device's status to MOBILE_BYOD_MDM_IOS_SERVER; the answer. */
	protected static String serve(String udid, String status, String commandUUID) {
		// Idle carries no CommandUUID, so the key is left out instead of being sent empty.
		String body = commandUUID == null ? plist("UDID", udid, "Status", status)
				: plist("UDID", udid, "Status", status, "CommandUUID", commandUUID);
		return commandText("MOBILE_BYOD_MDM_IOS_SERVER", "putContent", body);
	}

	/** Installs an app (a phone app, ssoType sid, with an app.ipa) with a mobile-profile.xml of these elements; its id. */
	protected static String app(String... nameValues) {
		// The defaults come first and the caller's elements follow them.
		return installApp(elements("deviceType", "phone", "ssoType", "sid") + elements(nameValues), "app.ipa", "ipa".getBytes());
	}

	/** The MDM enrolment profile's identifier, storing a profile when there is none. */
	protected static String mdmIdentifier() {
		File file = storeFile("mobileportal", "mobile", "cert", "MDM.mobileconfig");
		// The profile is written only when absent. reload makes ProfileManager read the new file.
		if (!file.exists()) {
			write(file, plist("PayloadIdentifier", "com.evvalio.byod.mdm.test"));
			ProfileManager.reload();
		}
		return ProfileManager.getMDMPayloadIdentifier();
	}

	/** "COMMAND/EXT1/EXT2/STATUS" of a command. */
	protected static String cmd(String id) {
		return value("SELECT CONCAT(COMMAND, '/', EXT1, '/', EXT2, '/', STATUS) FROM MDM_COMMAND WHERE ID=?", id);
	}

	/** The ids of the device's (UDID's) commands, oldest first, joined by ",". */
	protected static String commands(String udid) {
		// The result is null when the device has no commands. It is one id, usable with cmd(),
		// when there is exactly one. ID breaks ties of equal CREATETIME.
		return value("SELECT GROUP_CONCAT(ID ORDER BY CREATETIME, ID) FROM MDM_COMMAND WHERE DEVICEUDID=?", udid);
	}
}
