/*
 * Holds, by command id, the commands currently sent and awaiting a device answer. load adds
 * nothing, so the cache starts empty, and every put is also forwarded to TopCommandCache.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.emm.mdm.ios.model.CommandModel;

import java.util.List;

import org.apache.commons.collections.IteratorUtils;

public class CurrentCommandCache extends Cache<String, CommandModel> {
	public CurrentCommandCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
	}

	public static void putModel(CommandModel model) {
		getCache().put(model.getId(), model, true);
		TopCommandCache.putModel(model);
	}

	public static CommandModel getModel(String id) {
		return getCache().get(id);
	}

	public static void removeById(String id) {
		getCache().remove(id);
	}

	/**
	 * Returns a list of every current command across all devices, which the alike-command check
	 * searches.
	 */
	public static List<CommandModel> getAll() {
		return IteratorUtils.toList(getCache().iterator());
	}

	public static CurrentCommandCache getCache() {
		return (CurrentCommandCache) CacheManager.getCache(CurrentCommandCache.class);
	}
}
