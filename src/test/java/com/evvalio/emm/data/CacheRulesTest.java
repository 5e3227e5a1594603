package com.evvalio.emm.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.DeviceLocationCache;
import com.evvalio.emm.mdm.cache.PolicyInstallCache;
import com.evvalio.emm.mdm.cache.WarningCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceLocation;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.PolicyInstallModel;
import com.evvalio.emm.mdm.model.WarningModel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * The rules the caches rest on: DeviceCache.getDevices filters, index lookups after a replace and
 * a remove, and expiry.
 */
public class CacheRulesTest extends EmmTestCase {

	@Test
	public void getDevicesAppliesEachFilterToTheListedUsers() {
		UserModel user = new UserModel(unique("u"), "Cache User", null, null, null);
		String owner = user.getUID();
		DeviceModel phone = storeDevice(unique("d"), owner, "nexus", 2, 1, 1, 0);
		DeviceModel tablet = storeDevice(unique("d"), owner, "tab", 2, 2, 1, 0);
		DeviceModel gone = storeDevice(unique("d"), owner, "ipad", 1, 2, 1, 0);
		DeviceModel locked = storeDevice(unique("d"), owner, "nexus", 2, 1, 1, 0);
		new DeviceDao().unregisterDevice(gone);
		new DeviceDao().forbiddenOrStart(0, locked.getId());
		List<UserModel> users = asList(user);
		assertEquals(set(phone, tablet, gone, locked), set(DeviceCache.getDevices("", -1, -1, "", -1, -1, null, users)));
		assertEquals(set(gone), set(DeviceCache.getDevices("", -1, -1, "", -1, 1, null, users)));
		assertEquals(set(phone, tablet, locked), set(DeviceCache.getDevices("", -1, -1, "", -1, 0, null, users)));
		assertEquals(set(gone), set(DeviceCache.getDevices("", -1, 1, "", -1, -1, null, users)));
		assertEquals(set(tablet, gone), set(DeviceCache.getDevices("", 2, -1, "", -1, -1, null, users)));
		assertEquals(set(phone, locked), set(DeviceCache.getDevices("", -1, -1, "NEXUS", -1, -1, null, users)));
		assertEquals(set(locked), set(DeviceCache.getDevices("", -1, -1, "", 0, -1, null, users)));
		UserModel other = new UserModel(unique("u"), "Other", null, null, null);
		assertTrue(DeviceCache.getDevices("", -1, -1, "", -1, -1, null, asList(other)).isEmpty());
	}

	@Test
	public void indexLookupsFollowReplaceAndRemove() {
		String device = unique("d");
		PolicyInstallModel install = policyInstall("pi-" + device, device, "p1");
		PolicyInstallCache.putModel(install);
		PolicyInstallCache.putModel(policyInstall(install.getId(), device, "p2"));
		assertNull(PolicyInstallCache.getModelByPolicyAndDevice("p1", device));
		assertEquals("p2", PolicyInstallCache.getModelByPolicyAndDevice("p2", device).getPolicyId());
		assertEquals(1, PolicyInstallCache.getModelsByDevice(device).size());
		assertTrue(PolicyInstallCache.getModelsByPolicy("p1").stream().noneMatch(m -> device.equals(m.getDeviceId())));
		PolicyInstallCache.removeById(install.getId());
		assertNull(PolicyInstallCache.getModelByPolicyAndDevice("p2", device));
		assertTrue(PolicyInstallCache.getModelsByDevice(device).isEmpty());
	}

	@Test
	public void expiredEntryIsGone() throws InterruptedException {
		String device = unique("d");
		DeviceLocationCache.putLocation(device, new DeviceLocation());
		DeviceLocationCache.getCache().put(device + "x", new DeviceLocation(), 1L);
		WarningModel warning = new WarningModel();
		warning.setId(unique("w"));
		warning.setDeviceId(device);
		WarningCache.getCache().put(warning.getId(), warning, 1L, true);
		Thread.sleep(20);
		assertNotNull(DeviceLocationCache.getLocation(device));
		assertNull(DeviceLocationCache.getLocation(device + "x"));
		assertTrue(WarningCache.getModelsByDeviceId(device).isEmpty());
		assertNull(WarningCache.getModel(warning.getId()));
	}

	private static PolicyInstallModel policyInstall(String id, String device, String policy) {
		PolicyInstallModel m = new PolicyInstallModel();
		m.setId(id);
		m.setDeviceId(device);
		m.setPolicyId(policy);
		m.setInstallTime(ago(0));
		return m;
	}

	private static Set<String> set(DeviceModel... devices) {
		return new HashSet<String>(ids(asList(devices)));
	}

	private static Set<String> set(List<DeviceModel> devices) {
		return new HashSet<String>(ids(devices));
	}
}
