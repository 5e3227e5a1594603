package com.evvalio.emm.mdm.ios.server;

import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.aslp.CommandResponseAslp;
import com.evvalio.emm.aslp.PolicyInstalledAslp;
import com.evvalio.emm.mdm.cache.AuthenticateCache;
import com.evvalio.emm.mdm.cache.CommandCache;
import com.evvalio.emm.mdm.cache.CommandCacheDeviceIndex;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.cache.PolicyInstallCache;
import com.evvalio.emm.mdm.cache.TopCommandCache;
import com.evvalio.emm.mdm.dao.PolicyInstallDao;
import com.evvalio.emm.mdm.ios.dao.CommandDao;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.PolicyInstallModel;
import com.evvalio.emm.mdm.model.PolicyModel;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * The iOS MDM server endpoint. The device sends its status (Idle, or the result of the last
 * command: Acknowledged, Error, CommandFormatError, NotNow) and gets the next command plist, or ""
 * when none is left.
 */
public class MDMServer {

	/**
	 * Orders a device's unsent commands in next(), the oldest first.
	 */
	private static final Comparator<CommandModel> SORT_CREATETIME = new Comparator<CommandModel>() {
		@Override
		public int compare(CommandModel o1, CommandModel o2) {
			// The oldest first; a command without a creation time comes before the others.
			if (o1.getCreateTime() == null || o2.getCreateTime() == null) {
				return o1.getCreateTime() == null ? (o2.getCreateTime() == null ? 0 : -1) : 1;
			}
			return o1.getCreateTime().compareTo(o2.getCreateTime());
		}
	};

	public String serve(String putContent) {
		Map<String, Object> message = parse(putContent);
		String udid = message == null ? null : (String) message.get("UDID");
		AuthenticateModel auth = udid == null ? null : AuthenticateCache.getModel(udid);
		// Anything unparseable or without a known UDID gets "", with no command.
		if (auth == null) {
			return "";
		}
		String status = (String) message.get("Status");
		String uuid = (String) message.get("CommandUUID");
		CommandModel model = uuid == null ? null : CommandCache.getModel(uuid);
		// A status counts only for a cached command of this same UDID. Otherwise it is ignored,
		// and the next command is still served.
		if (model != null && udid.equals(model.getDeviceUdid())) {
			if ("Acknowledged".equals(status)) {
				acknowledged(model, auth.getDeviceId(), message);
				// Acknowledged and Error both take the command off the queue. Acknowledged stores
				// 2 through CommandResponseAslp, and Error stores 3.
				CommandCache.putResult(model, CommandModel.RESULT_OK);
			} else if ("Error".equals(status) || "CommandFormatError".equals(status)) {
				save(model, 3);
				CommandCache.putResult(model, CommandModel.RESULT_OK);
			} else if ("NotNow".equals(status)) {
				// Sent again later; the device asks again when it can run it.
				save(model, 0);
				CommandCache.putResult(model, CommandModel.RESULT_LOOP);
				// Returning here instead of calling next() keeps the command just reset to 0 from
				// being handed straight back.
				return "";
			}
		}
		return next(udid);
	}

	/**
	 * The plist a device sent; null when there is none or it is not a plist.
	 */
	static Map<String, Object> parse(String putContent) {
		if (UtilString.isEmpty(putContent)) {
			return null;
		}
		try {
			return Plist.fromXml(putContent);
		} catch (XmlParseException e) {
			e.printStackTrace(System.err);
			return null;
		}
	}

	/**
	 * The command the handler pushed for the device (TopCommandCache), else its oldest unsent
	 * command; it is marked sent (1). A command whose content is gone fails (3). A pushed command
	 * already done (answered through CommandResponseAslp) leaves the handler's queue.
	 */
	private String next(String udid) {
		CommandModel model = TopCommandCache.getTopCommand(udid);
		// Status 2 or 3 means the top command was already answered, so it is dropped until an open
		// one comes up.
		while (model != null && model.getStatus() >= 2) {
			CommandCache.putResult(model, CommandModel.RESULT_OK);
			model = TopCommandCache.getTopCommand(udid);
		}
		if (model == null) {
			Iterator<CommandModel> iter = CommandCache.getCache().getByIndex(CommandCacheDeviceIndex.class, udid,
					SORT_CREATETIME);
			while (iter.hasNext() && model == null) {
				CommandModel m = iter.next();
				// Sent commands (1) still awaiting an answer are skipped, so they are not sent
				// twice.
				if (m.isiOSMDM() && m.getStatus() == 0) {
					model = m;
				}
			}
		}
		if (model == null) {
			return "";
		}
		String plist = IOSMDMCommand.toPlist(model);
		if (plist == null) {
			save(model, 3);
			CommandCache.putResult(model, CommandModel.RESULT_OK);
			// The failed command was set to 3 and taken off the queue, so the next call cannot
			// pick it again. The depth is the number of such commands in a row.
			return next(udid);
		}
		// Marked as sent before the reply. The device's answer then brings it to 2 or 3, or back
		// to 0.
		save(model, 1);
		return plist;
	}

	private void save(CommandModel model, int status) {
		model.setStatus(status);
		model.setUpdateTime(new Timestamp(System.currentTimeMillis()));
		new CommandDao().update(model);
	}

	/**
	 * Marks the command done (2) as a client answer does, then records what it changed on the
	 * device.
	 */
	private void acknowledged(CommandModel model, String deviceId, Map<String, Object> message) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("cmdId", model.getId());
		new CommandResponseAslp().call(params);
		String cmd = model.getCommand();
		try {
			// A null ext1 is the enrolment profile, which has no policy install record.
			if (IOSMDMCommand.CMD_INSTALL_PROFILE.equals(cmd) && model.getExt1() != null) {
				params.put("policyId", model.getExt1());
				params.put("deviceId", deviceId);
				params.put("version", Integer.valueOf(model.getExt2()));
				new PolicyInstalledAslp().call(params);
			} else if (IOSMDMCommand.CMD_REMOVE_PROFILE.equals(cmd)) {
				new PolicyInstallDao().delete(model.getExt1(), deviceId);
			} else if (IOSMDMCommand.CMD_PROFILE_LIST.equals(cmd)) {
				installMissingPolicies(deviceId, message.get("ProfileList"));
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Queues the enabled policies of the device's user that the device lacks, or holds at another
	 * version.
	 */
	private void installMissingPolicies(String deviceId, Object profileList) {
		DeviceModel device = DeviceCache.getModel(deviceId);
		// A ProfileList that is not an array installs nothing.
		if (device == null || !(profileList instanceof List)) {
			return;
		}
		Set<Object> installed = new HashSet<Object>();
		for (Object profile : (List<?>) profileList) {
			if (profile instanceof Map) {
				installed.add(((Map<?, ?>) profile).get("PayloadIdentifier"));
			}
		}
		for (PolicyModel policy : PolicyCache.getPoliciesOfUser(device.getUserId())) {
			PolicyInstallModel install = PolicyInstallCache.getModelByPolicyAndDevice(policy.getId(), deviceId);
			// A policy is queued when it is on (1) and the device lacks it, has no record of it,
			// or holds another version. Example: installed 2 and policy 3 gives a reinstall.
			if (policy.getStatus() == 1 && (!installed.contains(policy.getId()) || install == null
					|| install.getInstallVersion() != policy.getVersion())) {
				// An alike command already queued is not queued again, so repeated lists do not
				// pile up.
				IOSMDMCommand.installProfile(deviceId, policy.getId());
			}
		}
	}
}
