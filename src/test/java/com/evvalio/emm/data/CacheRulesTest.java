/*
 * Checks the filters of `DeviceCache.getDevices` and the paging of the device and warning caches.
 * Four devices of one user differ in one field each, and `gone` and `locked` are further changed
 * through `DeviceDao`. Each filter call is then compared with the expected devices as a set of
 * ids, so order is ignored.
 */
package com.evvalio.emm.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.WarningCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The rules the caches rest on: DeviceCache.getDevices filters, and pages of the device and warning
 * caches.
 */
public class CacheRulesTest extends EmmTestCase {

	@Test
	public void getDevicesAppliesEachFilterToTheListedUsers() {
		// The user is only built in memory; its UID becomes the owner, and the list holding it
		// limits which users' devices are searched.
		UserModel user = new UserModel(unique("u"), "Cache User", null, null, null);
		String owner = user.getUID();
		DeviceModel phone = storeDevice(unique("d"), owner, "nexus", 2, 1, 1, 0);
		DeviceModel tablet = storeDevice(unique("d"), owner, "tab", 2, 2, 1, 0);
		DeviceModel gone = storeDevice(unique("d"), owner, "ipad", 1, 2, 1, 0);
		DeviceModel locked = storeDevice(unique("d"), owner, "nexus", 2, 1, 1, 0);
		// Unregistering marks `gone`, which only the sixth filter set to 1 then selects.
		new DeviceDao().unregisterDevice(gone);
		// `forbiddenOrStart(0, ...)` changes `locked`, which is what the fifth filter set to 0
		// then selects.
		new DeviceDao().forbiddenOrStart(0, locked.getId());
		List<UserModel> users = asList(user);
		// With -1 and "" in every filter nothing is excluded, not even the unregistered device.
		assertEquals(set(phone, tablet, gone, locked), set(DeviceCache.getDevices("", -1, -1, "", -1, -1, null, users)));
		assertEquals(set(gone), set(DeviceCache.getDevices("", -1, -1, "", -1, 1, null, users)));
		assertEquals(set(phone, tablet, locked), set(DeviceCache.getDevices("", -1, -1, "", -1, 0, null, users)));
		// Third filter 1 selects only `gone`, the one device stored with 1 as its first number.
		assertEquals(set(gone), set(DeviceCache.getDevices("", -1, 1, "", -1, -1, null, users)));
		// Second filter 2 selects `tablet` and `gone`, the devices stored with 2 as their second
		// number.
		assertEquals(set(tablet, gone), set(DeviceCache.getDevices("", 2, -1, "", -1, -1, null, users)));
		// "NEXUS" matches the two devices of model "nexus", so case is ignored.
		assertEquals(set(phone, locked), set(DeviceCache.getDevices("", -1, -1, "NEXUS", -1, -1, null, users)));
		assertEquals(set(locked), set(DeviceCache.getDevices("", -1, -1, "", 0, -1, null, users)));
		UserModel other = new UserModel(unique("u"), "Other", null, null, null);
		// The same call with only another user's list finds none of these devices.
		assertTrue(DeviceCache.getDevices("", -1, -1, "", -1, -1, null, asList(other)).isEmpty());
		DeviceModel pixel = storeDevice(unique("d"), owner, "Pixel 7", 2, 1, 1, 0);
		// A model text with a space matches "Pixel 7" and none of the earlier models.
		assertEquals(set(pixel), set(DeviceCache.getDevices("", -1, -1, "Pixel 7", -1, -1, null, users)));
	}

	@Test
	public void pageStartingPastTheEndIsEmpty() {
		// A start far past the last entry gives an empty page rather than an error.
		assertTrue(WarningCache.getWarningModels(100000, 10).isEmpty());
		assertTrue(DeviceCache.getDevices(100000, 10).isEmpty());
	}

	/**
	 * Both overloads reduce devices to a set of ids, so a varargs call and a returned list compare
	 * equal regardless of order.
	 */
	private static Set<String> set(DeviceModel... devices) {
		return new HashSet<String>(ids(asList(devices)));
	}

	private static Set<String> set(List<DeviceModel> devices) {
		return new HashSet<String>(ids(devices));
	}
}
