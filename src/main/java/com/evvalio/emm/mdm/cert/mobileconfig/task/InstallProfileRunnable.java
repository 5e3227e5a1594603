package com.evvalio.emm.mdm.cert.mobileconfig.task;

import com.evvalio.emm.mdm.cache.AuthenticateCache;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.sdk.local.SDK;

/**
 * Queues InstallProfile on every iOS device enrolled in MDM: the policy's profile on the devices
 * whose user holds the policy, or the MDM enrolment profile on all of them when the id is null.
 */
public class InstallProfileRunnable implements Runnable {
	private final String policyId;

	public InstallProfileRunnable(String policyId) {
		this.policyId = policyId;
	}

	@Override
	public void run() {
		for (AuthenticateModel auth : AuthenticateCache.getAll()) {
			String deviceId = auth.getDeviceId();
			try {
				// A null policyId skips the permission check and queues the install on every
				// enrolled device.
				if (policyId != null) {
					DeviceModel device = DeviceCache.getModel(deviceId);
					// Devices missing from DeviceCache are skipped, since their user cannot be
					// checked against the policy.
					if (device == null || !SDK.getPermAPI().havingMobilePolicyPermission(device.getUserId(), policyId)) {
						continue;
					}
				}
				IOSMDMCommand.installProfile(deviceId, policyId);
			} catch (Exception e) {
				System.err.println("InstallProfile not queued for device " + deviceId + ": " + e.getMessage());
			}
		}
	}
}
