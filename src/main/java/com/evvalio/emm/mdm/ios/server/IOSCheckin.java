package com.evvalio.emm.mdm.ios.server;

import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mdm.cache.AuthenticateCache;
import com.evvalio.emm.mdm.ios.dao.AuthenticateDao;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;

import java.util.Map;

/**
 * The iOS MDM check-in endpoint. Records the enrolment of a device by its UDID: Authenticate links
 * it to the platform device id, TokenUpdate gives the push token and magic, CheckOut ends it.
 */
public class IOSCheckin {

	/**
	 * @param putContent the check-in plist the device sent
	 * @param deviceId the platform device id carried by the profile's CheckInURL
	 * @return always "", an empty answer
	 */
	public String checkin(String putContent, String deviceId) {
		// An empty or unparseable body gets the same empty answer as a handled one.
		Map<String, Object> message = MDMServer.parse(putContent);
		if (message == null) {
			return "";
		}
		String type = (String) message.get("MessageType");
		String udid = (String) message.get("UDID");
		if (udid == null) {
			return "";
		}
		AuthenticateDao dao = new AuthenticateDao();
		AuthenticateModel old = AuthenticateCache.getModel(udid);
		// CheckOut is handled before the type check and needs no deviceId. It removes only a UDID
		// that is known.
		if ("CheckOut".equals(type)) {
			if (old != null) {
				dao.delete(udid);
				AuthenticateCache.removeById(udid);
			}
			return "";
		}
		// Only Authenticate and TokenUpdate go on. A UDID seen for the first time also needs a
		// deviceId, since its row links it to a device.
		if (!"Authenticate".equals(type) && !"TokenUpdate".equals(type)
				|| old == null && UtilString.isEmpty(deviceId)) {
			return "";
		}
		// A new model, so the cache's device index is not changed under it.
		AuthenticateModel model = new AuthenticateModel();
		model.setId(udid);
		// The check above ensures old is not null when deviceId is empty.
		model.setDeviceId(UtilString.isEmpty(deviceId) ? old.getDeviceId() : deviceId);
		if ("TokenUpdate".equals(type)) {
			// The token comes as data; the push service takes it as hex.
			Object token = message.get("Token");
			model.setToken(token instanceof byte[] ? hex((byte[]) token) : (String) token);
			model.setPushMagic((String) message.get("PushMagic"));
		} else if (old != null) {
			model.setToken(old.getToken());
			model.setPushMagic(old.getPushMagic());
		}
		if (old == null) {
			dao.insert(model);
		} else {
			dao.update(model);
		}
		AuthenticateCache.putModel(model);
		return "";
	}

	/** The bytes as lower-case hex. */
	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Example: the bytes 0x0a and 0xff give "0aff".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
