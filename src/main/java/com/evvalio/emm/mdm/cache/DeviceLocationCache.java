/*
 * Keeps the last reported location for each device id in memory. load adds nothing, so entries
 * exist only after putLocation; reads return the stored location and removeByDeviceId discards it.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.emm.mdm.model.DeviceLocation;

public class DeviceLocationCache extends Cache<String, DeviceLocation> {
	public DeviceLocationCache(CachePluginProfile configuration) {
		super(configuration);
	}

	protected void load() {
	}

	public static void putLocation(String deviceId, DeviceLocation location) {
		getCache().put(deviceId, location, 60000L);
	}

	public static DeviceLocation getLocation(String deviceId) {
		return getCache().get(deviceId);
	}

	public static DeviceLocationCache getCache() {
		return (DeviceLocationCache) CacheManager.getCache(DeviceLocationCache.class);
	}

	public static void removeByDeviceId(String deviceId) {
		getCache().remove(deviceId);
	}
}
