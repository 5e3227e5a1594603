/*
 * Tests `DeviceDao` writes and queries together with `DeviceCache`, which each test checks
 * straight after the write without a reload. Devices are stored for fresh owners from `user`.
 * Totals are measured as a difference from a count taken first, because other rows share the
 * tables. Searches are checked by id lists in order, and statistics by rows found among the
 * results.
 */
package com.evvalio.emm.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * Device insert, update, search and unregister through DeviceDao and DeviceCache.
 */
public class DeviceDaoTest extends EmmTestCase {
	private final DeviceDao dao = new DeviceDao();

	@Test
	public void insertStoresRowAndCachesIt() {
		// The count is taken before the insert, so rows from other tests don't matter and only the
		// +1 is checked.
		int before = dao.getTotalCount();
		String owner = user("Insert Owner", "x", false);
		DeviceModel d = storeDevice(unique("d"), owner, "Pixel 7", 2, 1, 1, 0);
		assertEquals(before + 1, dao.getTotalCount());
		assertEquals("Pixel 7", dao.getDeviceModel(d.getId()).getDeviceModel());
		assertEquals("Pixel 7", DeviceCache.getModel(d.getId()).getDeviceModel());
		// The cache's list for the new owner holds exactly this device.
		assertEquals(asList(d.getId()), ids(DeviceCache.getDeviceListByUid(owner)));
	}

	@Test
	public void updateWritesRowAndMovesDeviceToNewOwner() {
		String from = user("From Owner", "x", false);
		String to = user("To Owner", "x", false);
		DeviceModel d = storeDevice(unique("d"), from, "Moto G", 2, 1, 1, 0);
		d.setUserId(to);
		d.setDeviceStatus(0);
		d.setDeviceModel("Moto G2");
		// `update` reports one changed row. The owner change also moves the device between the
		// cache's per-owner lists, so the old owner's list is empty.
		assertEquals(1, dao.update(d));
		DeviceModel stored = dao.getDeviceModel(d.getId());
		assertEquals(to, stored.getUserId());
		assertEquals(0, stored.getDeviceStatus());
		assertEquals("Moto G2", stored.getDeviceModel());
		assertTrue(DeviceCache.getDeviceListByUid(from).isEmpty());
		assertEquals(asList(d.getId()), ids(DeviceCache.getDeviceListByUid(to)));
	}

	@Test
	public void searchMatchesUserNameAndModelWithoutCaseNewestFirst() {
		String name = unique("Search Owner ");
		String owner = user(name, "x", false);
		// The phone and tablet differ in their second number (1 and 2) and their last number (2
		// and 1).
		DeviceModel phone = storeDevice(unique("d"), owner, "Galaxy S9", 2, 1, 1, 2);
		DeviceModel tablet = storeDevice(unique("d"), owner, "Galaxy Tab", 2, 2, 1, 1);
		// An upper-cased name still matches, and the tablet comes before the phone.
		assertEquals(asList(tablet.getId(), phone.getId()), ids(dao.queryByUserName(name.toUpperCase(), 0, 10)));
		assertEquals(2, dao.getSearchEquipmentCount(name));
		// "GALAXY S" matches "Galaxy S9" but not "Galaxy Tab" when case is ignored, and the count
		// call below agrees with this list.
		assertEquals(asList(phone.getId()), ids(dao.queryAdvance(name, 1, -1, "GALAXY S", -1, null, 0, 10)));
		assertEquals(1, dao.getAdvancedsearchEquipmentCount(name, 1, -1, "GALAXY S", -1, -1, null));
		// Start 1 with page size 10 skips the tablet, the first row, and leaves the phone.
		assertEquals(asList(phone.getId()), ids(dao.queryByUserName(name, 1, 10)));
	}

	@Test
	public void unregisterKeepsRowButDropsDeviceFromRegisteredLists() {
		String name = unique("Leaver ");
		String owner = user(name, "x", false);
		DeviceModel d = storeDevice(unique("d"), owner, "iPhone 12", 1, 1, 1, 0);
		int before = dao.getTotalCount();
		assertTrue(dao.unregisterDevice(d));
		// The total drops by one although the row stays, so `getTotalCount` counts only registered
		// devices.
		assertEquals(before - 1, dao.getTotalCount());
		assertTrue(dao.getDeviceModel(d.getId()).isUnregistered());
		assertTrue(DeviceCache.getModel(d.getId()).isUnregistered());
		// The device leaves the owner's list and `getAllDevices`, yet `getModel` still returns it
		// flagged.
		assertEquals(Collections.emptyList(), DeviceCache.getDeviceListByUid(owner));
		assertFalse(ids(DeviceCache.getAllDevices()).contains(d.getId()));
		// Unregistered filter 1 finds the device, and 0 finds none under this name.
		assertEquals(asList(d.getId()), ids(dao.queryAdvance(name, -1, -1, null, -1, 1, null, 0, 10)));
		assertEquals(0, dao.getAdvancedsearchEquipmentCount(name, -1, -1, null, -1, 0, null));
	}

	@Test
	public void statisticsTakeMinusOneAsAnyAndKeepEachGroup() {
		String model = unique("Stat ");
		storeDevice(unique("d"), user("Stat Owner", "x", false), model, 2, 1, 97, 0);
		storeDevice(unique("d"), user("Stat Owner", "x", false), model, 1, 2, 97, 0);
		// `count` with -1 for every filter equals the total, so -1 means any value.
		assertEquals(dao.getTotalCount(), dao.count(-1, -1, -1));
		// Both devices share the unique model, so its group row counts them as the string "2".
		JSONObject row = new JSONObject(Map.of("devicemodel", model, "count", "2"));
		assertTrue(dao.getDeviceData(-1, -1, -1, -1, -1).contains(row));
		assertTrue(dao.getDeviceData(-1, -1, 1, -1, -1).contains(row));
		// The asset row maps `COUNT(*)` to a `Long` 2 for type 97, the type both devices are
		// stored with.
		assertTrue(dao.getAssetStatistic().contains(Map.of("COUNT(*)", 2L, "ASSETTYPE", 97)));
		int closed = dao.getCloseUserCount();
		// The owner is only a `unique` string with no `user` call, which raises
		// `getCloseUserCount` by one.
		storeDevice(unique("d"), unique("gone"), "Orphan", 2, 1, 1, 0);
		assertEquals(closed + 1, dao.getCloseUserCount());
	}
}
