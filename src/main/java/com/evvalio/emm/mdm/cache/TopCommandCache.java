/*
 * Holds pending commands per device in memory only: load adds nothing, so the cache holds just
 * what putModel puts. getTopCommand looks up a device's commands through the device index, takes
 * one, and removes it, so a returned command is no longer cached.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.emm.mdm.ios.model.CommandModel;

import java.util.Iterator;

public class TopCommandCache extends Cache<String, CommandModel> {
	
	public TopCommandCache(CachePluginProfile configuration) {
		super(configuration);
		registeIndex(CommandCacheDeviceIndex.class, new CommandCacheDeviceIndex());
	}

	@Override
	protected void load() {

	}
	
	public static void putModel(CommandModel model) {
		getCache().put(model.getId(), model, true);
	}
	
	/**
	 * 将指令从缓存中取出，若取不到，则返回null，若取到，则返回并将其从缓存中移除
	 */
	public static CommandModel getTopCommand(String deviceUdid) {
		// Only the first command the index yields is taken; any others stay for later calls.
		Iterator<CommandModel> iter = getCache().getByIndex(CommandCacheDeviceIndex.class, deviceUdid);
		if (iter.hasNext()) {
			CommandModel commandModel = iter.next();
			getCache().remove(commandModel.getId());
			return commandModel;
		}
		return null;
	}
	
	public static TopCommandCache getCache() {
		 return (TopCommandCache)CacheManager.getCache(TopCommandCache.class);
	}
	
}
