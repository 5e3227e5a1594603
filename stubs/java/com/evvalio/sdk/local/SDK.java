package com.evvalio.sdk.local;

import com.alibaba.fastjson.JSONArray;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.cache.NavCache;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.cache.PermissionListCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;
import com.evvalio.bpms.commons.security.basic.model.PermissionListModel;
import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.HostConfig;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.CCAPI;
import com.evvalio.sdk.local.api.ConfAPI;
import com.evvalio.sdk.local.api.HttpAPI;
import com.evvalio.sdk.local.api.HttpStreamHandler;
import com.evvalio.sdk.local.api.JobAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PermAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.evvalio.sdk.local.api.SLAAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quartz.Job;

/** Stand-in of the host platform: the entry to its local services. */
public final class SDK {
	private static final AppAPI APP = new LocalApp();
	private static final PortalAPI PORTAL = new LocalPortal();
	private static final PermAPI PERM = new LocalPerm();
	private static final ConfAPI CONF = () -> HostConfig.baseUrl();
	private static final ORGAPI ORG = new LocalOrg();
	private static final LocalSLA SLA = new LocalSLA();
	private static final JobAPI JOB = new LocalJobs();
	private static final HttpAPI HTTP = new LocalHttp();
	private static final CCAPI CC = () -> HTTP;

	private SDK() {
	}

	public static AppAPI getAppAPI() {
		return APP;
	}

	public static PortalAPI getPortalAPI() {
		return PORTAL;
	}

	public static PermAPI getPermAPI() {
		return PERM;
	}

	public static ConfAPI getConfAPI() {
		return CONF;
	}

	public static ORGAPI getORGAPI() {
		return ORG;
	}

	public static SLAAPI getSLAAPI() {
		return SLA;
	}

	public static JobAPI getJobAPI() {
		return JOB;
	}

	public static CCAPI getCCAPI() {
		return CC;
	}

	/** App properties are host settings "app.<appId>.<name>"; texts are their keys. */
	private static final class LocalApp implements AppAPI {
		@Override
		public String getProperty(String appId, String propertyName) {
			return HostConfig.get("app." + appId + "." + propertyName, "");
		}

		/** Sets the property and keeps it in <data>/host.properties. */
		@Override
		public synchronized void setProperty(String appId, String propertyName, String value) {
			String key = "app." + appId + "." + propertyName;
			HostConfig.set(key, value);
			File file = new File(HostConfig.dataDir(), "host.properties");
			Properties p = new Properties();
			try {
				if (file.isFile()) {
					try (InputStream in = new FileInputStream(file)) {
						p.load(in);
					}
				}
				p.setProperty(key, value);
				try (OutputStream out = new FileOutputStream(file)) {
					p.store(out, "host settings");
				}
			} catch (IOException e) {
				throw new IllegalStateException(file + ": " + e.getMessage(), e);
			}
		}

		@Override
		public boolean isActive(String appId) {
			return AppsAPIManager.getInstance().isActive(appId);
		}

		@Override
		public boolean isInstalled(String appId) {
			return AppsAPIManager.getInstance().getAppContext(appId) != null;
		}

		@Override
		public AppContext getAppContext(String appId) {
			return AppsAPIManager.getInstance().getAppContext(appId);
		}

		@Override
		public String i18NValue(String appId, String lang, String key) {
			return key;
		}

		@Override
		public String i18NValue(String appId, UserContext me, String key) {
			return key;
		}
	}

	/** Sessions and passwords of the host users, and the portal navigation (NavCache). */
	private static final class LocalPortal implements PortalAPI {
		@Override
		public String changePasswd(UserContext me, String oldPwd, String newPwd) {
			if (me == null || newPwd == null || newPwd.isEmpty()) {
				return ResponseObject.newErrResponse("a new password is required").toString();
			}
			String stored = DBSql.getObject("SELECT PASSWORD FROM ORGUSER WHERE USERID=?", (rs, n) -> rs.getString(1), me.getUID());
			if (stored == null || oldPwd == null || !MD5.toDigestUTF8(oldPwd).equalsIgnoreCase(stored)) {
				return ResponseObject.newErrResponse("the old password is wrong").toString();
			}
			DBSql.update("UPDATE ORGUSER SET PASSWORD=? WHERE USERID=?", MD5.toDigestUTF8(newPwd), me.getUID());
			return ResponseObject.newOkResponse().toString();
		}

		@Override
		public void closeSession(String sid) {
			SessionCache.getCache().remove(sid);
		}

		@Override
		public int getOnlineUserCount() {
			return SessionCache.getCache().size();
		}

		/** No photos are uploaded here: the default photo. */
		@Override
		public String getUserPhoto(UserContext me, String uid) {
			return "../commons/img/user-photo.png";
		}

		@Override
		public JSONArray queryNavTree(UserContext me) {
			return NavCache.getChildren(null, "directory", "function");
		}

		@Override
		public JSONArray queryNavList(UserContext me, String parentId) {
			return NavCache.getChildren(parentId);
		}

		@Override
		public JSONArray queryNavListBySysId(UserContext me, String navId) {
			return NavCache.getChildren(navId, "function");
		}
	}

	/**
	 * Permission checks over the permission lists and the access-control lists; a resource with no
	 * permission list is open to everybody.
	 */
	private static final class LocalPerm implements PermAPI {
		@Override
		public boolean isAc(String resourceType, String resourceId, int accessType) {
			return !AccessControlCache.getAssignees(resourceType, resourceId, accessType).isEmpty();
		}

		@Override
		public boolean havingACPermission(String uid, String resourceType, String resourceId, int accessType) {
			return AccessControlAPI.getInstance().havingPermission(uid, resourceType, resourceId, accessType);
		}

		@Override
		public boolean havingMobileAppPermission(String uid, String appId) {
			return permitted(uid, PermissionListCache.getMobileAppPermissionAssnList(appId));
		}

		@Override
		public boolean havingMobilePolicyPermission(String uid, String policyId) {
			return permitted(uid, PermissionListCache.getList(PermissionListCache.MOBILE_POLICY, policyId));
		}

		/** True when there is no guard, or the user or one of his roles holds a guarding permission. */
		private static boolean permitted(String uid, List<PermissionListModel> guards) {
			if (guards.isEmpty()) {
				return true;
			}
			for (PermissionListModel guard : guards) {
				for (PermissionAssnModel m : PermissionAssnCache.getUserPermissionAssnList(guard.getPermissionId())) {
					if (m.getAssignmentId().equals(uid)) {
						return true;
					}
				}
				for (RoleModel role : RoleCache.getListByUser(uid)) {
					if (PermAPIManager.getInstance().havingRoleInPermissionAssnList(role.getId(), guard.getPermissionId())) {
						return true;
					}
				}
			}
			return false;
		}
	}

	private static final class LocalOrg implements ORGAPI {
		@Override
		public List<UserModel> getUsersByRole(String roleId) {
			return UserCache.getUserListOfRole(roleId);
		}

		@Override
		public String getUserNames(String uids) {
			StringBuilder names = new StringBuilder();
			for (String uid : uids == null ? new String[0] : uids.split(",")) {
				UserModel user = UserCache.getModel(uid.trim());
				if (user != null) {
					names.append(names.length() == 0 ? "" : ",").append(user.getUserName());
				}
			}
			return names.toString();
		}

		@Override
		public DepartmentModel getDepartmentByUser(String uid) {
			UserModel user = UserCache.getModel(uid);
			return user == null || user.getDepartmentId() == null ? null : DepartmentCache.getModel(user.getDepartmentId());
		}
	}

	/** Prints each alarm and keeps it in alarms. */
	public static final class LocalSLA implements SLAAPI {
		public final List<String> alarms = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void throwAlarm(String title, String source, int level, String category, String target, long value, String content) {
			String alarm = "[" + category + "][level " + level + "][" + value + "] " + title + ": " + content;
			alarms.add(alarm);
			System.out.println("[SLA alarm]" + alarm);
		}
	}

	/** Runs jobs on a scheduled executor, calling execute(null). */
	private static final class LocalJobs implements JobAPI {
		private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "host-jobs");
			t.setDaemon(true);
			return t;
		});
		private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<String, ScheduledFuture<?>>();

		@Override
		public synchronized void schedule(String uid, String appId, String jobClassName, String name, String desc,
				int repeatCount, long intervalMillis) {
			String key = appId + "/" + name;
			ScheduledFuture<?> old = jobs.remove(key);
			if (old != null) {
				old.cancel(false);
			}
			AtomicInteger runs = new AtomicInteger();
			Runnable run = () -> {
				if (repeatCount >= 0 && runs.getAndIncrement() > repeatCount) {
					ScheduledFuture<?> self = jobs.remove(key);
					if (self != null) {
						self.cancel(false);
					}
					return;
				}
				// Quartz itself passes execute a non-null JobExecutionContext, but here execute
				// always receives null, so a job that reads its context throws, and the catch
				// below only prints that error and the stack trace.
				try {
					((Job) Class.forName(jobClassName).getDeclaredConstructor().newInstance()).execute(null);
				} catch (Throwable e) {
					System.err.println("[job " + key + "] " + e);
					e.printStackTrace();
				}
			};
			jobs.put(key, timer.scheduleAtFixedRate(run, 0, Math.max(intervalMillis, 1), TimeUnit.MILLISECONDS));
		}
	}

	/** HTTP GET with java.net. */
	private static final class LocalHttp implements HttpAPI {
		@Override
		public void get(String url, HttpStreamHandler handler) throws IOException {
			if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
				throw new IOException("not an http address: " + url);
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(10000);
			c.setReadTimeout(30000);
			try (InputStream in = c.getInputStream()) {
				handler.handler(in, c.getContentLengthLong());
			} finally {
				c.disconnect();
			}
		}
	}
}
