/*
 * Caches devices by id, filled from DeviceDao at startup, with an index by user id for per-user
 * lookups. Listings are sorted newest registration first. getAllDevices and getDeviceListByUid
 * drop unregistered devices, while paging and the filtered search keep them unless a filter
 * excludes them. The filtered search walks the index once for each given user and keeps a device
 * only when all five filters match, where -1 or an empty model name means no filter.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

/**
 * 设备缓存
 * 
 */
public final class DeviceCache extends Cache<String, DeviceModel> {

	public DeviceCache(CachePluginProfile profile) {
		super(profile);
		registeIndex(DeviceCacheIndex.class, new DeviceCacheIndex());// 注册UID索引
	}

	/**
	 * Orders devices newest registration first by comparing o2 against o1.
	 */
	public static final Comparator<DeviceModel> SORT_REGISTERTIME = new Comparator<DeviceModel>() {
		@Override
		public int compare(DeviceModel o1, DeviceModel o2) {
			return o2.getRegisterTime().compareTo(o1.getRegisterTime());
		}
	};

	public static void putModel(DeviceModel model) {
		getCache().put(model.getId(), model, true);
	}

	public static DeviceModel getModel(String id) {
		return getCache().get(id);
	}

	public static void removeById(String id) {
		getCache().remove(id);
	}

	/**
	 * Sorted newest first; unregistered devices are then removed from the copied list.
	 */
	public static List<DeviceModel> getAllDevices() {
		Iterator<DeviceModel> iter = getCache().iteratorSorted(SORT_REGISTERTIME);
		List<DeviceModel> models = IteratorUtils.toList(iter);
		Iterator<DeviceModel> iterator = models.iterator();
		while (iterator.hasNext()) {
			DeviceModel deviceModel = iterator.next();
			if (deviceModel.isUnregistered()) {
				iterator.remove();
			}
		}
		return models;
	}

	/**
	 * Pages include unregistered devices. end is clamped to the size; for example, 25 devices with
	 * start 20 and limit 10 gives 20..25. A start past the size gives an empty page.
	 */
	public static List<DeviceModel> getDevices(int start, int limit) {
		Iterator<DeviceModel> iter = getCache().iteratorSorted(SORT_REGISTERTIME);
		List<DeviceModel> list = Cache.iteratorToList(iter);
		int end = start + limit;
		if (list.size() < start + limit) {
			end = list.size();
		}
		return list.subList(Math.min(start, end), end);
	}

	/**
	 * Fills the cache with every stored device and logs the count.
	 */
	public void load() {
		List<DeviceModel> list = new DeviceDao().queryAll();
		for (DeviceModel model : list) {
			put(model.getId(), model, false);
		}
		ConsolePrinter.info("[MDM]Cache加载策略配置 [" + list.size() + "个][成功]");
	}

	public static DeviceCache getCache() {
		return (DeviceCache) CacheManager.getCache(DeviceCache.class);
	}

	public static List<DeviceModel> getDevices(String userName, int deviceType, int osType, String deviceModel, int deviceStatus, int unregistered,
			String organizationId, List<UserModel> userlist) {
		// The filter is lowercased and compared exactly with the lowercased stored model name.
		deviceModel = deviceModel.toLowerCase();
		List<DeviceModel> list = new ArrayList<DeviceModel>();
		for (UserModel user : userlist) {
			// Looks up each user's devices through the user-id index, so a user listed twice
			// yields their devices twice.
			Iterator<DeviceModel> it = getCache().getByIndex(DeviceCacheIndex.class, user.getUID());
			while (it.hasNext()) {
				DeviceModel model = it.next();
				boolean matchUnregistered = MatchUnregistered(model, unregistered);
				boolean matchOstype = MatchOsType(model, osType);
				boolean matchDeviceType = MatchDevicetype(model, deviceType);
				boolean matchDeviceModel = MatchDeviceModel(model, deviceModel);
				boolean matchDeviceStatus = MatchDeviceStatus(model, deviceStatus);
				if (matchUnregistered && matchOstype && matchDeviceType && matchDeviceModel && matchDeviceStatus) {
					list.add(model);
				}
			}
		}
		return list;
	}

	// 匹配是否已注册，-1表示未过滤，0表示已注册设备，1表示未注册设备
	private static boolean MatchUnregistered(DeviceModel model, int unregisterStatus) {
		boolean flag = false;
		// Turns the flag into 1 for unregistered and 0 otherwise, so it can be compared with the
		// filter value.
		int status = model.isUnregistered() ? 1 : 0;
		if (unregisterStatus == -1 || status == unregisterStatus) {
			flag = true;
		}
		return flag;
	}

	// 匹配设备状态，-1表示全部
	private static boolean MatchDeviceStatus(DeviceModel model, int deviceStatus) {
		boolean flag = false;
		int status = model.getDeviceStatus();
		if (deviceStatus == -1 || status == deviceStatus) {
			flag = true;
		}
		return flag;
	}

	// 匹配型号，为空表示全部
	private static boolean MatchDeviceModel(DeviceModel model, String deviceModel) {
		boolean flag = false;
		String deviceName = model.getDeviceModel();
		// Only the stored name is lowercased here, so the caller must pass an already lowercased
		// filter. A device with no model name matches only when no filter is given.
		if (UtilString.isEmpty(deviceModel) || (deviceName != null && deviceName.toLowerCase().equals(deviceModel))) {
			flag = true;
		}
		return flag;
	}

	// 匹配设备类型，-1表示全部
	private static boolean MatchDevicetype(DeviceModel model, int deviceType) {
		boolean flag = false;
		int type = model.getDeviceType();
		if (deviceType == -1 || type == deviceType) {
			flag = true;
		}
		return flag;
	}

	// 匹配操作系统平台，-1表示全部
	private static boolean MatchOsType(DeviceModel model, int osType) {
		boolean flag = false;
		int type = model.getOsType();
		if (osType == -1 || type == osType) {
			flag = true;
		}
		return flag;
	}

	/**
	 * Returns one user's devices from the index, with unregistered devices removed.
	 */
	public static List<DeviceModel> getDeviceListByUid(String uid) {
		Iterator<DeviceModel> it = getCache().getByIndex(DeviceCacheIndex.class, uid);
		List<DeviceModel> models = IteratorUtils.toList(it);
		Iterator<DeviceModel> iterator = models.iterator();
		while (iterator.hasNext()) {
			DeviceModel deviceModel = iterator.next();
			if (deviceModel.isUnregistered()) {
				iterator.remove();
			}
		}
		return models;
	}

}
