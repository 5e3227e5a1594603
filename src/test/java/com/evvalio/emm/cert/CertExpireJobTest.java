package com.evvalio.emm.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.emm.mdm.job.CertExpireUtil;
import com.evvalio.emm.mdm.job.MDMCertExpireJob;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The daily expiry check of the stored push certificate. */
public class CertExpireJobTest extends CertFixtures {
	/**
	 * The list is shared by the whole run, so each check looks only at entries after a recorded
	 * size.
	 */
	private static final List<String> ALARMS = ((SDK.LocalSLA) SDK.getSLAAPI()).alarms;

	/** The scheduled job reads the stored certificate and raises the alarm for its days left. */
	@Test
	public void scheduledJobAlarmsForStoredCertificate() throws Exception {
		// A little over 7 days, so the time passing before the check cannot bring the count under
		// 7.
		newCertificate(sid("admin", "admin"), 7.05, "job-pw");
		int before = ALARMS.size();
		CertExpireUtil.createExpireJob();
		// The job runs on a scheduler thread; polls up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && !alarmed(before, "[7] "); i++) {
			Thread.sleep(100);
		}
		assertTrue(alarmed(before, "[7] "));
	}

	/** Alarms at 30, 25, 20, 15 and 10 to 0 days left and once expired; none on other days. */
	@Test
	public void alarmOnlyOnThresholdDays() throws Exception {
		newCertificate(sid("admin", "admin"), 100, "job-pw");
		List<Integer> alarmedDays = new ArrayList<Integer>();
		for (int day : new int[] { 31, 30, 29, 25, 20, 16, 15, 11, 10, 3, 0, -1 }) {
			// Overwrites the stored certificate; the ±0.05 day (4,320,000 ms) moves its end away
			// from the day boundary, e.g. -1 ends 1.05 days ago.
			p12(file("mobileportal", "MDMApns.p12"), "job-pw", ca.getPrivate(), cert("CN=push", ca.getPublic(), day + (day < 0 ? -0.05 : 0.05)));
			int before = ALARMS.size();
			// Runs the job directly on this thread, with no job context.
			new MDMCertExpireJob().execute(null);
			if (alarmed(before, "[" + day + "] ")) {
				alarmedDays.add(day);
			}
		}
		// 3 lies in the 10-to-0 range; 31, 29, 16 and 11 must raise nothing.
		assertEquals(List.of(30, 25, 20, 15, 10, 3, 0, -1), alarmedDays);
		// From 0, so the whole list is searched for the expired text.
		assertTrue(alarmed(0, "[-1] 苹果MDM推送证书已过期"));
	}

	private static boolean alarmed(int from, String text) {
		// Locked while reading, as the scheduled job may add alarms from its own thread.
		synchronized (ALARMS) {
			return ALARMS.subList(from, ALARMS.size()).stream().anyMatch(a -> a.contains(text));
		}
	}
}
