/*
 * Registers a platform job that runs MDMCertExpireJob under the admin account, repeating at a
 * fixed daily interval.
 */
package com.evvalio.emm.mdm.job;

import com.evvalio.sdk.local.SDK;

public class CertExpireUtil {

	public static void createExpireJob() {
		// runs once a day (86400000 ms)
		SDK.getJobAPI().schedule("admin", "_bpm.platform",
				"com.evvalio.emm.mdm.job.MDMCertExpireJob", "苹果MDM推送证书有效期检查", "苹果MDM推送证书有效期检查", -1, 86400000L);
	}
}
