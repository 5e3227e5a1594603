/*
 * Scheduled job that reads the Apple push certificate's expiry date and raises a platform alarm
 * when expiry is near or already past.
 */
package com.evvalio.emm.mdm.job;

import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.emm.mdm.web.AppleCertificateWeb;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class MDMCertExpireJob implements IJob {

	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		// A null result means no certificate info is available, and the job then does nothing.
		JSONObject json = new AppleCertificateWeb(null).getP12Info(null);
		if (json != null) {
			Date toDate = UtilDate.parse(json.getString("toDate"));
			// remaining whole days until the certificate expires
			long day = (toDate.getTime() - System.currentTimeMillis()) / 86400000L;
			// Alarms fire only at the 30, 25, 20 and 15 day marks and on every day from 10 down to
			// 0, so daily runs stay quiet in between; for example, day 12 raises nothing.
			if (day == 30 || day == 25 || day == 20 || day == 15 || (day <= 10 && day >= 0)) {
				SDK.getSLAAPI().throwAlarm("苹果MDM推送证书即将于" + day + "天后过期", "", 1, "过期提示", "", day, "苹果MDM推送证书即将于" + day + "天后过期, 请在AWS控制台 -> 移动设备管理 -> 证书管理中续订证书。");
			} else if(day < 0) {
				SDK.getSLAAPI().throwAlarm("苹果MDM推送证书已过期", "", 1, "过期提示", "", day, "苹果MDM推送证书已过期, 请在AWS控制台 -> 移动设备管理 -> 证书管理中续订证书。");
			}
		}
	}
}
