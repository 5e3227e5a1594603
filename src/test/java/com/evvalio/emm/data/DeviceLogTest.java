/*
 * Checks that warnings and handle logs of one device come back newest first from both the DAOs and
 * the caches. For each kind, two rows are stored for the device at different ages and one for
 * another device. The lists are then compared by id in order, which also proves the other device's
 * row is left out. For warnings the latest-warning lookups must both return the newer row.
 */
package com.evvalio.emm.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.cache.HandleLogCache;
import com.evvalio.emm.mdm.cache.WarningCache;
import com.evvalio.emm.mdm.dao.HandleLogDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.HandleLogModel;
import com.evvalio.emm.mdm.model.WarningModel;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Warnings and handle logs of a device, listed newest first from the database and the caches.
 */
public class DeviceLogTest extends EmmTestCase {

	@Test
	public void warningsOfDeviceNewestFirst() {
		String device = unique("d");
		// The warning stored with 90 is expected after the one stored with 5.
		String old = warning(device, 1, "1", 1, 90);
		String recent = warning(device, 1, "1", 1, 5);
		// A warning of another device must not appear in this device's lists.
		warning(unique("d"), 1, "1", 1, 1);
		WarningDao dao = new WarningDao();
		List<String> expected = asList(recent, old);
		assertEquals(expected, dao.queryByDevice(device).stream().map(WarningModel::getId)
				.collect(Collectors.toList()));
		assertEquals(expected, WarningCache.getModelsByDeviceId(device).stream().map(WarningModel::getId)
				.collect(Collectors.toList()));
		// Cache and DAO must agree on the latest warning.
		assertEquals(recent, WarningCache.getLatestWarningOfDevice(device).getId());
		assertEquals(recent, dao.queryLatestWarningOfDevice(device).getId());
	}

	@Test
	public void handleLogsOfDeviceNewestFirst() {
		String device = unique("d");
		HandleLogModel old = handleLog(device, 90);
		HandleLogModel recent = handleLog(device, 5);
		handleLog(unique("d"), 1);
		List<String> expected = asList(recent.getId(), old.getId());
		assertEquals(expected, new HandleLogDao().queryByDevice(device).stream().map(HandleLogModel::getId)
				.collect(Collectors.toList()));
		assertEquals(expected, HandleLogCache.getModelsByDeviceId(device).stream().map(HandleLogModel::getId)
				.collect(Collectors.toList()));
	}

	/**
	 * Builds a handle log for the device with a unique id, user "admin", handle type 1 and a time
	 * `minutesAgo` minutes back from `ago`. It inserts the log through `HandleLogDao` and returns
	 * the model so the test can compare ids.
	 */
	private static HandleLogModel handleLog(String deviceId, int minutesAgo) {
		HandleLogModel h = new HandleLogModel();
		h.setId(unique("h"));
		h.setDeviceId(deviceId);
		h.setUserId("admin");
		h.setHandleType(1);
		h.setHandleTime(ago(minutesAgo));
		new HandleLogDao().insert(h);
		return h;
	}
}
