package com.evvalio.emm.mdm.ios.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;

/**
 * The iOS MDM enrolment of a device, a row of MDM_IOS_AUTHENTICATE.
 */
public class AuthenticateModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	/** The device UDID. */
	private String id;
	/** MDM_DEVICE.ID of the device. */
	private String deviceId;
	/** APNs device token as hex. */
	private String token;
	/**
	 * PushMagic comes with the token in a TokenUpdate check-in. An Authenticate check-in on a
	 * known UDID keeps the old value.
	 */
	private String pushMagic;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getPushMagic() {
		return pushMagic;
	}

	public void setPushMagic(String pushMagic) {
		this.pushMagic = pushMagic;
	}
}
