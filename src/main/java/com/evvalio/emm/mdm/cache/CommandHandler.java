/*
 * Keeps a per-device queue of MDM commands and runs a background loop that sends the head command
 * of each queue as an APNs push, then waits for the device to answer. When a command is sent it
 * becomes the device's current command. It is tracked in deviceCurrentCommandMap with its send
 * time and also in CurrentCommandCache. It leaves the queue when resultCallBack reports RESULT_OK,
 * when its CurrentCommandCache entry vanishes and CommandCache shows it missing or at status 2 or
 * 3, or when the device has no authentication record. A current command left unanswered for five
 * minutes is sent again, and APNs delivery outcomes return through the ApnsDelegate callbacks.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.AES;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mdm.ios.dao.CommandDao;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.emm.mdm.web.AppleCertificateWeb;
import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsDelegate;
import com.notnoop.apns.ApnsNotification;
import com.notnoop.apns.ApnsService;
import com.notnoop.apns.DeliveryError;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandHandler implements Runnable, ApnsDelegate {
	/**
	 * Maps each device UDID to its pending commands in send order, and index 0 is the next command
	 * to send. Compound get-then-put or remove steps lock on this map itself.
	 */
	public Map<String, List<CommandModel>> commandQueueMap = Collections.synchronizedMap(new HashMap<String, List<CommandModel>>());
	/**
	 * Maps each device UDID to the one command sent and still awaiting an answer, together with
	 * the time it was sent.
	 */
	private Map<String, CommandObject> deviceCurrentCommandMap = Collections.synchronizedMap(new HashMap<String, CommandObject>());
	/**
	 * Maps each APNs notification identifier to the command it announced, so the delivery
	 * callbacks can find that command; messageSent and messageSendFailed drop the entry.
	 */
	private Map<Integer, CommandModel> apnsNotificationMap = Collections.synchronizedMap(new HashMap<Integer, CommandModel>());
	/**
	 * Five minutes in milliseconds; a current command older than this is resent.
	 */
	private static final long TIME_OUT = 300000;
	private Object syncObject = new Object();
	private ApnsService service;

	/**
	 * A command counts as alike when it is found in the device's queue or among all current
	 * commands. When the device has no queue, the method returns false without checking the
	 * current commands.
	 */
	public boolean containAlikeCommandInQueue(CommandModel model) {
		List<CommandModel> models = commandQueueMap.get(model.getDeviceUdid());
		if (models != null) {
			return containAlikeCommandInList(models, model) || containAlikeCommandInList(CurrentCommandCache.getAll(), model);
		}
		return false;
	}

	/**
	 * Two commands match when equals says so, or when they share command and UDID and both ext
	 * fields match. An ext field matches when both values are null, or when the new model's value
	 * equals the listed one. A null on the new model against a non-null listed value never
	 * matches; for example, ext1 null versus "x" falls into the else branch and returns nothing.
	 */
	private boolean containAlikeCommandInList(List<CommandModel> models, CommandModel model) {
		if (models.contains(model)) {
			return true;
		}
		for (CommandModel cm : models) {
			if (cm.getCommand().equals(model.getCommand()) && cm.getDeviceUdid().equals(model.getDeviceUdid())) {
				if (model.getExt1() == null && cm.getExt1() == null) {
					if (model.getExt2() == null && cm.getExt2() == null) {
						return true;
					}
					if (model.getExt2() != null) {
						if (model.getExt2().equals(cm.getExt2())) {
							return true;
						}
					}
				} else {
					if (model.getExt1() != null) {
						if (model.getExt1().equals(cm.getExt1())) {
							if (model.getExt2() == null && cm.getExt2() == null) {
								return true;
							}
							if (model.getExt2() != null) {
								if (model.getExt2().equals(cm.getExt2())) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Locks the map so that two threads adding the first command for a device cannot create two
	 * lists and lose one. The copy-on-write list lets the loop read it while other threads add or
	 * remove.
	 */
	public void putCommand(CommandModel model) {
		synchronized (commandQueueMap) {
			List<CommandModel> models = commandQueueMap.get(model.getDeviceUdid());
			if (models == null) {
				models = new CopyOnWriteArrayList<CommandModel>();
				commandQueueMap.put(model.getDeviceUdid(), models);
			}
			models.add(model);
		}
	}

	/**
	 * Removes the command by equals; an emptied list stays in the map until loopCommand evicts it.
	 */
	public void removeCommand(CommandModel model) {
		List<CommandModel> models = commandQueueMap.get(model.getDeviceUdid());
		if (models != null) {
			models.remove(model);
		}
	}

	/**
	 * Waits two minutes before the first pass and then never returns, because loopCommand loops
	 * forever. An interrupt during the wait is printed and the loop still starts.
	 */
	public void run() {
		try {
			Thread.sleep(2 * 60 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		loopCommand();
	}

	/**
	 * RESULT_OK drops the command from the queue and clears it as current, so the next pass sends
	 * the following command. RESULT_LOOP only clears it as current, which leaves it at the head to
	 * be sent again. Any other result changes nothing, so the five-minute timeout decides when it
	 * is resent.
	 */
	public void resultCallBack(CommandModel model, int result) {
		if (result == CommandModel.RESULT_OK) {
			removeCommand(model);
			removeCurrentCommand(model.getDeviceUdid(), model);
		} else if (result == CommandModel.RESULT_LOOP) {
			removeCurrentCommand(model.getDeviceUdid(), model);
		}
	}

	/**
	 * Clears the device's current slot only when the slot holds the same command id, so a late
	 * answer for an older command cannot clear a newer one.
	 */
	private void removeCurrentCommand(String deviceUdid, CommandModel model) {
		CurrentCommandCache.removeById(model.getId());
		CommandObject commandObject = getCurrentCommand(deviceUdid);
		if (commandObject != null && commandObject.model.getId().equals(model.getId())) {
			deviceCurrentCommandMap.remove(deviceUdid);
		}
	}

	/**
	 * Restarts the five-minute clock and records the model in CurrentCommandCache, which also
	 * forwards it to TopCommandCache.
	 */
	private void putCurrentCommand(String deviceUdid, CommandModel commandModel) {
		CurrentCommandCache.putModel(commandModel);
		deviceCurrentCommandMap.put(deviceUdid, new CommandObject(commandModel, TIME_OUT));
	}

	/**
	 * 如果此设备存在未完成的任务,则为true,应当逻辑回圈
	 * 如果任务完成或失败,则为false，应当执行下一条指令
	 */
	private boolean hasCurrentCommand(String deviceUdid) {
		CommandObject commandObject = getCurrentCommand(deviceUdid);
		if (commandObject != null) {
			// A missing cache entry means the command was resolved elsewhere. Status 2 or 3, or a
			// command no longer in CommandCache, drops it from the queue; any other status leaves it
			// at the head to be sent again.
			if (CurrentCommandCache.getModel(commandObject.model.getId()) == null) {
				deviceCurrentCommandMap.remove(deviceUdid);
				CommandModel commandModel = CommandCache.getModel(commandObject.model.getId());
				if (commandModel == null || commandModel.getStatus() == 3 || commandModel.getStatus() == 2) {
					removeCommand(commandObject.model);
				}
			}
		}
		// Read again after the possible removal above, so a resolved command yields false and the
		// loop sends the next head.
		return deviceCurrentCommandMap.get(deviceUdid) != null;
	}

	private CommandObject getCurrentCommand(String deviceUdid) {
		return deviceCurrentCommandMap.get(deviceUdid);
	}

	/**
	 * Each pass copies the device keys under the lock, so iteration is unaffected by other
	 * threads. It then evicts empty queues, sends the head of any queue that has no current
	 * command, and resends expired current commands. It sleeps 2 seconds when no queue remains and
	 * 20 ms otherwise, and it prints exceptions so the loop never ends.
	 */
	public void loopCommand() {
		while (true) {
			try {
				// 取出所有的设备,循环设备
				Set<String> keySet = new HashSet<String>();
				synchronized (commandQueueMap) {
					keySet.addAll(commandQueueMap.keySet());
				}
				Iterator<String> iterator = keySet.iterator();
				while (iterator.hasNext()) {
					String deviceUdid = iterator.next();
					List<CommandModel> models = commandQueueMap.get(deviceUdid);
					if (models == null || models.size() == 0) {// 没有指令可以发出,从map中逐出
						synchronized (commandQueueMap) {
							// Re-read under the lock, so that a list filled by putCommand after
							// the first check is not removed.
							models = commandQueueMap.get(deviceUdid);
							if (models == null || models.size() == 0) {
								commandQueueMap.remove(deviceUdid);// 线程安全
							}
						}
						continue;
					}
					if (!hasCurrentCommand(deviceUdid)) {// 没有任务队列中没有任务,或者被逐出
						if (models.size() > 0) {// 防御，一般不会发生
							CommandModel cm = models.get(0);// 拿第0条
							putCurrentCommand(deviceUdid, cm);
							sendCommand(cm);
						}
					} else {// 设备存在待回复指令，判断是否超时
						CommandObject commandObject = getCurrentCommand(deviceUdid);
						if (commandObject != null) {
							if (commandObject.isExpired()) {
								// 超时循环重发
								putCurrentCommand(deviceUdid, commandObject.model);// 超时,重置lastAccess
								sendCommand(commandObject.model);
							}
						}
					}
				}
				if (commandQueueMap.size() == 0) {
					Thread.sleep(2000);
				} else {
					Thread.sleep(20);
				}
			} catch (InterruptedException e) {
				e.printStackTrace(System.err);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Without an authentication record the device cannot be pushed. Every queued command for it is
	 * then set to status 3, saved in one batch, and both the queue and the current command are
	 * dropped. Otherwise a push is sent whose payload carries only the push magic.
	 */
	public void sendCommand(CommandModel model) {
		AuthenticateModel authModel = AuthenticateCache.getModel(model.getDeviceUdid());
		if (authModel == null) {
			List<CommandModel> models = commandQueueMap.get(model.getDeviceUdid());
			for (CommandModel commandModel : models) {
				commandModel.setStatus(3);// 执行失败
			}
			new CommandDao().batchUpdate(models);
			synchronized (commandQueueMap) {
				commandQueueMap.remove(model.getDeviceUdid());
			}
			removeCurrentCommand(model.getDeviceUdid(), model);
		} else {
			singleMDMPush(authModel, model);
		}
	}

	/**
	 * Builds the shared APNs service once, and only when an encrypted certificate password is
	 * configured. The password is Base64-decoded, AES-decrypted with the Apple certificate key,
	 * and used with the MDMApns.p12 file against the production gateway through a pool of 10
	 * connections. A failure leaves service null, so the next push tries again.
	 */
	private void initAPNService() {
		try {
			if (service == null) {
				String pwd = "";
				String filename = "";
				if (!UtilString.isEmpty(AWSPortalConf.getMobilePortalConfig().getiOSMDMPermPwd())) {
					DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile",
							"cert", "MDMApns.p12");
					File file = new File(dc.getFilePath());
					filename = file.getAbsolutePath();
					pwd = new String(AES.decrypt(Base64.decodeBase64(AWSPortalConf.getMobilePortalConfig().getiOSMDMPermPwd()), AppleCertificateWeb.getAppleCertAesKey()));
					service = APNS.newService().asPool(10).asQueued().withDelegate(this).withCert(filename, pwd).withProductionDestination().build();
					service.start();
				}
			}
		} catch (Exception e) {
			service = null;
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Does nothing when MDM is disabled or the service could not be built. Initialization is
	 * serialized on syncObject, so concurrent sends build the service only once.
	 */
	private void singleMDMPush(AuthenticateModel authModel, CommandModel model) {
		if (!AWSPortalConf.getMobilePortalConfig().isMdmEnabled()) {
			return;
		}
		synchronized (syncObject) {
			initAPNService();
		}
		if (service == null) {
			return;
		}
		String mdmPayload = APNS.newPayload().customField("mdm", authModel.getPushMagic()).build();
		try {
			ApnsNotification notification = service.push(authModel.getToken(), mdmPayload);
			// Remembered so that messageSendFailed can turn a failed delivery back into a resend.
			apnsNotificationMap.put(notification.getIdentifier(), model);
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public void cacheLengthExceeded(int newCacheLength) {
		System.out.println();

	}

	public void connectionClosed(DeliveryError e, int messageIdentifier) {
		System.out.println();
	}

	/**
	 * The failed command is found by notification id. If its device has no authentication record,
	 * the whole queue for that device is removed; otherwise the command is released as current and
	 * stays at the head to be resent.
	 */
	public void messageSendFailed(ApnsNotification message, Throwable e) {
		System.err.println("EMM iOS MDM command send failed");
		e.printStackTrace(System.err);
		CommandModel model = apnsNotificationMap.get(message.getIdentifier());
		if (model != null) {
			AuthenticateModel authenticateModel = AuthenticateCache.getModel(model.getDeviceUdid());
			if (authenticateModel == null) {
				synchronized (commandQueueMap) {
					commandQueueMap.remove(model.getDeviceUdid());
				}
			} else {
				resultCallBack(model, CommandModel.RESULT_LOOP);
			}
		}
		apnsNotificationMap.remove(message.getIdentifier());// free memory
	}

	public void messageSent(ApnsNotification message, boolean resent) {
		apnsNotificationMap.remove(message.getIdentifier());// free memory
	}

	public void notificationsResent(int resendCount) {
		System.out.println();
	}

	/**
	 * Pairs a sent command with the time it was sent, and a timeout of 0 never expires. For
	 * example, a command sent at 1,000,000 ms with a 300,000 timeout expires once the clock passes
	 * 1,300,000.
	 */
	static class CommandObject {
		CommandModel model;
		long timeout;
		long lastAccess;

		CommandObject(CommandModel model, long timeout) {
			this.model = model;
			this.timeout = timeout;
			this.lastAccess = System.currentTimeMillis();
		}

		boolean isExpired() {
			if (timeout == 0l) {
				return false;
			}
			return lastAccess + timeout < System.currentTimeMillis();
		}
	}
}
