package com.evvalio.emm.mdm.cert.mobileconfig.task;

import com.evvalio.emm.mdm.cache.AuthenticateCache;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;

/**
 * Queues RemoveProfile of one profile identifier (a policy id or the MDM profile's) on every iOS
 * device enrolled in MDM.
 */
public class UninstallProfileRunnable implements Runnable {
	private final String payloadIdentifier;

	public UninstallProfileRunnable(String payloadIdentifier) {
		this.payloadIdentifier = payloadIdentifier;
	}

	@Override
	public void run() {
		// There is no permission filter here: every device in AuthenticateCache gets the request.
		for (AuthenticateModel auth : AuthenticateCache.getAll()) {
			try {
				IOSMDMCommand.uninstallProfile(auth.getDeviceId(), payloadIdentifier);
			} catch (Exception e) {
				System.err.println("RemoveProfile not queued for device " + auth.getDeviceId() + ": " + e.getMessage());
			}
		}
	}
}
