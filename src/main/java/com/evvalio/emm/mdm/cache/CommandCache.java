/*
 * Holds MDM command records for 30 days and feeds pending iOS MDM commands to a CommandHandler
 * running on its own thread. load restores recent commands from CommandDao and requeues those
 * still pending, while putModel queues a command the first time its id is cached. Queueing needs a
 * matching record in AuthenticateCache, so that cache must be filled first or nothing is queued.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.mdm.ios.dao.CommandDao;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;
import com.evvalio.emm.mdm.ios.model.CommandModel;

import java.util.List;

public class CommandCache extends Cache<String, CommandModel> {

	/**
	 * One handler per cache instance, created in the constructor; the static helpers reach it
	 * through getCache.
	 */
	private CommandHandler commandHandler;

	public CommandCache(CachePluginProfile configuration) {
		super(configuration);

		registeIndex(CommandCacheDeviceIndex.class,new CommandCacheDeviceIndex());
		commandHandler = new CommandHandler();

	}

	protected CommandHandler getCommandHandler() {
		return commandHandler;
	}

	public static void putResult(CommandModel model, int result) {

		CommandHandler commandHandler = getCache().getCommandHandler();
		if (commandHandler != null) {
			commandHandler.resultCallBack(model, result);
		}
	}
	@Override
	protected void load() {

		try {
			List<CommandModel> list = new CommandDao().queryRecentCommand(30);

			CommandHandler commandHandler = getCache().getCommandHandler();

			for (CommandModel model : list) {

				// Status 1 is reset to 0, so such commands pass the status-0 check below and are
				// queued again.
				if (model.getStatus() == 1) {
					model.setStatus(0);
				}

				// 1000L * 60 * 60 * 24 * 30 is 2,592,000,000 ms, or 30 days; the long literal
				// keeps the product from overflowing int.
				put(model.getId(), model, 1000L * 60 * 60 * 24 * 30, false);

				AuthenticateModel authModel = AuthenticateCache
						.getModel(model.getDeviceUdid());
				if (authModel != null && model.isiOSMDM()
						&& model.getStatus() == 0) {
					commandHandler.putCommand(model);
				}
			}

			ConsolePrinter.info("[MDM]Cache加载MDM命令 [" + list.size() + "个][成功]");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The handler thread starts after the queue is filled; a load failure is only printed
		// and the thread still starts, so commands queued later are sent.
		Thread thread = new Thread(commandHandler);
		thread.setName("AWS-EMM-Command-HANDLER");
		thread.start();

	}

	public static boolean containsCommandInQueue(CommandModel model) {

		// Only iOS MDM commands are checked; any other command returns false.
		if (model.isiOSMDM()) {

			CommandHandler commandHandler = getCache().getCommandHandler();
			if (commandHandler != null) {
				return commandHandler.containAlikeCommandInQueue(model);
			}
		}

		return false;
	}

	public static void putModel(CommandModel model) {

		// A command is queued only on the first put of its id, so putting an existing command
		// again updates the cache without queueing it twice.
		if (getCache().get(model.getId()) == null) {
			AuthenticateModel authModel = AuthenticateCache
					.getModel(model.getDeviceUdid());
			if (authModel != null && model.isiOSMDM()) {

				CommandHandler commandHandler = getCache()
						.getCommandHandler();
				commandHandler.putCommand(model);
			}
		}

		getCache().put(model.getId(), model, 1000L * 60 * 60 * 24 * 30, true);

	}

	public static CommandModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * 根据ID删除
	 * 
	 * @param id
	 */
	public static void removeById(String id) {
		getCache().remove(id);
	}


	public static CommandCache getCache() {
		return (CommandCache) CacheManager.getCache(CommandCache.class);
	}
}
