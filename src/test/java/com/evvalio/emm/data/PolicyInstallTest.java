package com.evvalio.emm.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.cache.PolicyInstallCache;
import com.evvalio.emm.mdm.dao.PolicyInstallDao;
import com.evvalio.emm.mdm.model.PolicyInstallModel;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Policy installs of a device: stored, found by device and by policy, removed one by one or all.
 */
public class PolicyInstallTest extends EmmTestCase {
	private final PolicyInstallDao dao = new PolicyInstallDao();

	@Test
	public void installsOfDeviceFoundAndRemoved() {
		String device = unique("d");
		PolicyInstallModel first = policyInstall(device, "p1", 10);
		PolicyInstallModel second = policyInstall(device, "p2", 1);
		policyInstall(unique("d"), "p1", 0);
		assertEquals(asList(second.getId(), first.getId()), installIds(PolicyInstallCache.getModelsByDevice(device)));
		assertEquals(first.getId(), PolicyInstallCache.getModelByPolicyAndDevice("p1", device).getId());
		assertEquals(first.getId(), dao.getPolicyInstallModel(device, "p1").getId());

		assertEquals(1, dao.delete("p1", device));
		assertNull(dao.getPolicyInstallModel(device, "p1"));
		assertNull(PolicyInstallCache.getModelByPolicyAndDevice("p1", device));
		assertEquals(asList(second.getId()), installIds(PolicyInstallCache.getModelsByDevice(device)));

		assertEquals(1, dao.deleteByDevice(device));
		assertTrue(PolicyInstallCache.getModelsByDevice(device).isEmpty());
		assertNull(dao.queryById(second.getId()));
	}

	private PolicyInstallModel policyInstall(String device, String policy, int minutesAgo) {
		PolicyInstallModel m = new PolicyInstallModel();
		m.setId(unique("pi"));
		m.setDeviceId(device);
		m.setPolicyId(policy);
		m.setInstalVersion(1);
		m.setInstallTime(ago(minutesAgo));
		dao.insert(m);
		return m;
	}

	private static List<String> installIds(List<PolicyInstallModel> installs) {
		return installs.stream().map(PolicyInstallModel::getId).collect(Collectors.toList());
	}
}
