/*
 * Turns stored warning and handling-log records into localized display text. Messages are built
 * from the constant keys below, which getI18nValue translates through the platform's i18n lookup
 * in the current user's language. Numeric warning and handle types choose which keys apply, and
 * for app-uninstall and policy-install events the related command is fetched from CommandCache to
 * append the app or policy name.
 */
package com.evvalio.emm.mdm.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mdm.cache.CommandCache;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.ios.model.CommandModel;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.HandleLogModel;
import com.evvalio.emm.mdm.model.PolicyModel;
import com.evvalio.emm.mdm.model.WarningModel;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

public class ShowMessageUtil {
	/**
	 * These serve as i18n lookup keys passed to getI18nValue, not as text shown directly.
	 */
	public static final String JAILBREAK = "设备越狱";
	public static final String DEVICEROOT = "设备已root";
	public static final String PASSWORDNOTSET = "设备密码不符合要求";
	public static final String ABNORMALLOG = "异常登录";
	public static final String EVENT_DEVICE_FORBIDDEN = "禁用了设备";
	public static final String EVENT_DEVICE_START = "启用了设备";
	public static final String EVENT_LOCK_SCREEN = "设备锁屏";
	public static final String EVENT_DELETE_DATA = "擦除设备数据";
	public static final String EVENT_DELETE_DEVICE = "注销设备";
	public static final String EVENT_DEVICE_VALID = "提交了检查报告，设备合规";
	public static final String EVENT_CHANGETO_COM = "所有者变更为公司";
	public static final String EVENT_CHANGETO_PRIVATE = "所有者变更为个人";
	public static final String EVENT_OWNERCHANGE = "使用者变更";
	public static final String EVENT_DEVICE_REGISTER = "注册设备";
	public static final String EVENT_UNINSTALL_APP = "卸载应用";
	public static final String EVENT_INSTALL_POLICY = "安装策略配置";

	public static String getWarnMsg(WarningModel warningModel, int osType) {
		return getWarnMsg(warningModel.getWarnMsg(), warningModel.getWarnType(), osType);
	}

	/**
	 * Type 2 gives one abnormal-login message, with the user appended when found; type 1 expands
	 * comma-separated codes; any other type returns an empty string.
	 */
	public static String getWarnMsg(String warnMsg, int warnType, int osType) {
		String msg = "";
		StringBuilder msgBuilder = new StringBuilder();
		if (warnType == 2) {
			UserModel user = null;
			if (warnMsg != null) {
				// A null or unknown key still yields the bare message without the user suffix.
				user = UserCache.getModel(warnMsg);
			}
			msgBuilder.append(getI18nValue(ABNORMALLOG));
			if (user != null) {
				msgBuilder.append("(").append(user.getUserName()).append("<")
						.append(user.getUID()).append(">)");
			}
			msg = msgBuilder.toString();
		} else if (warnType == 1) {
			// A null warnMsg throws NullPointerException here, unlike in the type 2 branch.
			String[] warnMsgs = warnMsg.split(",");
			for (String s : warnMsgs) {
				if ("0".equals(s)) {
					msgBuilder.append(getI18nValue(ABNORMALLOG)).append(",");
				}
				// Code 1 depends on osType: 1 gives the jailbreak text, 2 the root text, and any
				// other osType adds nothing; codes other than 0, 1 and 3 are ignored.
				if ("1".equals(s))
					if (osType == 1)
						msgBuilder.append(getI18nValue(JAILBREAK)).append(",");
					else if (osType == 2) {
						msgBuilder.append(getI18nValue(DEVICEROOT)).append(",");
					}
				if ("3".equals(s)) {
					msgBuilder.append(getI18nValue(PASSWORDNOTSET)).append(",");
				}
			}
			// Drops the trailing comma; for example, "1,3" with osType 1 builds
			// "<jailbreak>,<password>," and returns "<jailbreak>,<password>", while no matches
			// leave msg empty.
			if (msgBuilder.length() > 1) {
				msg = msgBuilder.substring(0, msgBuilder.length() - 1);
			}
		}

		return msg;
	}

	private static String getI18nValue(String key) {
		AppAPI appAPI = SDK.getAppAPI();
		UserContext me = DispatcherRequest.getUserContext();
		// Falls back to cn when the current request has no user context.
		String lang = "cn";
		if (me != null) {
			lang = me.getLanguage();
		}
		return appAPI.i18NValue("_bpm.platform", lang, key);
	}

	/**
	 * Maps handleType to event text; unlisted types, such as 0 or anything above 12, return an
	 * empty string.
	 */
	public static String getHandledEvent(HandleLogModel handleLogModel) {
		String event = "";
		switch (handleLogModel.getHandleType()) {
		case 1:
			event = getI18nValue(EVENT_DEVICE_FORBIDDEN);
			break;
		case 2:
			event = getI18nValue(EVENT_DEVICE_START);
			break;
		case 3:
			event = getI18nValue(EVENT_LOCK_SCREEN);
			break;
		case 4:
			event = getI18nValue(EVENT_DELETE_DATA);
			break;
		case 5:
			event = getI18nValue(EVENT_DELETE_DEVICE);
			break;
		case 6: {
			event = getI18nValue(EVENT_DEVICE_VALID);
			break;
		}
		case 7: {
			event = getI18nValue(EVENT_CHANGETO_COM);
			break;
		}
		case 8: {
			event = getI18nValue(EVENT_CHANGETO_PRIVATE);
			break;
		}
		case 9: {
			event = getI18nValue(EVENT_OWNERCHANGE);
			break;
		}
		case 10: {
			event = getI18nValue(EVENT_DEVICE_REGISTER);
			break;
		}
		case 12: {
			event = getI18nValue(EVENT_UNINSTALL_APP);
			// A missing command or a null ext1 leaves just the translated event text.
			CommandModel commandModel = CommandCache.getModel(handleLogModel
					.getCommandId());
			if (commandModel != null) {
				// For this event ext1 holds an app id; a resolved app's name is appended in
				// quotes, otherwise the raw id follows the text with no separator.
				String appId = commandModel.getExt1();
				if (appId != null) {
					StringBuilder stringBuilder = new StringBuilder();
					AppContext appContext = SDK.getAppAPI().getAppContext(appId);
					if (appContext != null) {
						stringBuilder.append(event).append(" '").append(appContext.getName()).append("' ");
						event = stringBuilder.toString();
					} else {
						stringBuilder.append(event).append(appId);
						event = stringBuilder.toString();
					}
				}
			}
			break;
		}
		// Placed last, so it needs no break; ext1 holds a policy id here, and the text stays
		// unadorned when PolicyCache has no such policy.
		case 11:
			event = getI18nValue(EVENT_INSTALL_POLICY);
			CommandModel commandModel = CommandCache.getModel(handleLogModel
					.getCommandId());
			if (commandModel != null) {
				String policyId = commandModel.getExt1();
				if (policyId != null) {
					PolicyModel policyModel = PolicyCache.getModel(policyId);
					if (policyModel != null) {
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append(event).append(" '").append(policyModel.getName()).append("' ");
						event = stringBuilder.toString();
					}
				}
			}
		}
		return event;
	}

	/**
	 * Resolves the warning's device by its deviceId through DeviceCache.
	 */
	public static DeviceModel getDevice(WarningModel warning) {
		return DeviceCache.getModel(warning.getDeviceId());
	}
}
