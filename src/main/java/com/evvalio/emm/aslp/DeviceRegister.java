/*
 * Registers a mobile device against a user login and returns the portal login response.
 * internalCall reads the device and user parameters and decrypts an optional encrypted password.
 * It then picks one of three paths from the cached device record. A new or unregistered device is
 * checked against the device quota and the one-device rule, then inserted or rewritten. A device
 * the caller already owns is refreshed, and a device owned by someone else is either reassigned
 * when its asset type is 2 or refused with a warning row.
 */
package com.evvalio.emm.aslp;

import com.evvalio.bpms.commons.login.BPMClientPortalController;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mdm.DeviceManager;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.HandleLogDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.HandleLogModel;
import com.evvalio.emm.mdm.model.WarningModel;
import com.evvalio.emm.util.AesUtil;
import com.evvalio.sdk.local.SDK;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 移动设备注册
 */
public class DeviceRegister extends AbstractLogin {
    /**
     * Derives the AES key used by main and internalCall: the input is MD5-digested twice and
     * characters 8 through 23 of the second digest are kept, so the same uid always yields the
     * same key.
     */
    private static String genKey(String key){
        return MD5.toDigestUTF8(MD5.toDigestUTF8(key)).substring(8,24);
    }

    /**
     * Round-trips a sample password through AesUtil with the key derived from the uid doubled,
     * printing the ciphertext and the decrypted text; failures go to standard error.
     */
    public static void main(String[] args){
        try {
            String uid= "admin";
            String pwd="22";

            String key = genKey(uid+uid);
            String enpwd = AesUtil.encrypt(pwd, key);
            System.out.println(enpwd);
            if(!UtilString.isEmpty(enpwd)) {
                pwd = AesUtil.decrypt(enpwd, key);
                System.out.println(pwd);
            }

        }catch(Exception e){
            e.printStackTrace(System.err);
        }
    }
    /**
     * assetType, phoneNumber, lang, oldUid, pwd, enpwd, root and clientIp are read as optional
     * inside internalCall.
     */
    protected String[] getRequiredParams() {
        return new String[] {"deviceBrand","deviceModel","deviceId","osName","userid","deviceType"};
    }

    /**
     * Each branch that logs the user in calls validateIdentity with "P" before touching the device
     * row, and stores the returned sid on the device.
     */
    @Override
    protected ResponseObject internalCall(Map<String, Object> params) {
    	ResponseObject ro = ResponseObject.newOkResponse();

        boolean isSDK=false;
        int assetType = 1;//默认为个人
        if(params.containsKey("assetType")){
            // A non-numeric assetType throws NumberFormatException here; 1 means personal and 2
            // company.
            assetType = Integer.parseInt((String)params.get("assetType"));
        }
    	String deviceBrand =(String)params.get("deviceBrand");
        String deviceModel =(String) params.get("deviceModel");
        String deviceId =(String) params.get("deviceId");
        String osName =(String) params.get("osName");

        String phoneNumber =null;
    	if(params.containsKey("phoneNumber")) {
        	phoneNumber =(String)params.get("phoneNumber");
            // A client sending the literal text "(null)" is treated as having no phone number, and
            // a missing parameter also ends as an empty string below.
            if (!UtilString.isEmpty(phoneNumber) && phoneNumber.equals("(null)")) {
                phoneNumber = "";
            }
    	}
		if(phoneNumber==null) phoneNumber="";
        String lang ="cn";
        if(params.containsKey("lang"))
    		lang =(String) params.get("lang");
        String uid =(String) params.get("userid");
        if(uid!=null) {
            uid = uid.trim();
        }
        // The decryption key comes from the uid doubled, e.g. "bob" gives genKey("bobbob"); when
        // oldUid is present it is used instead, so a password encrypted under a previous uid can
        // still be read.
        String key = uid + uid;
        String oldUid= (String)params.get("oldUid");
        if(oldUid!=null) {
            oldUid = oldUid.trim();
            key = oldUid + oldUid;
        }

        String pwd =(String) params.get("pwd");
        String enpwd =(String) params.get("enpwd");
        // An encrypted password replaces any plain pwd; a decryption failure ends the call with a
        // localized error before any device lookup.
        if(!UtilString.isEmpty(enpwd)){
            try {
                pwd = AesUtil.decrypt(enpwd, genKey(key));
            }catch(Exception e){
                e.printStackTrace(System.err);
                ro.err(SDK.getAppAPI().i18NValue("_bpm.platform", lang,"密码解密异常"));
                return ro;
            }
        }


        boolean isRoot=false;
        if(params.containsKey("root")) {
            // Boolean.valueOf yields true only for "true" in any letter case; any other text
            // counts as not rooted.
            isRoot=Boolean.valueOf((String) params.get("root"));
        }
        String userIp=(String)params.get("clientIp");

        int deviceType = Integer.parseInt((String)params.get("deviceType"));//1:手机  2:平板
        // Any deviceType other than 1 or 2 leaves this null, and validateIdentity then receives
        // null.
        String deviceTypeString =null;
        if(deviceType==1) {
            deviceTypeString = "mobile";
        }
        else if(deviceType==2) {
            deviceTypeString = "tablet";
        }
        DeviceDao deviceDao=new DeviceDao();
        DeviceModel device=null;

        DeviceModel existModel = DeviceCache.getModel(deviceId);
        int r = -1;

        if (existModel == null || existModel.isUnregistered()) {// 设备不存在或已被注销
            int maxCount = Quota.getMaxMobileDevice();
            int currentCount = DeviceManager.getInstance().getTotalDeviceCount();
            // When the quota is reached the error response falls through to the final return
            // without validating identity or writing anything.
            if (currentCount >= maxCount) {
                ro = ResponseObject.newErrResponse();
                ro.err(SDK.getAppAPI().i18NValue("_bpm.platform", lang, "超出移动设备注册数的最大配额"));
            } else {

                ro = BPMClientPortalController.getInstance().validateIdentity("P", uid, pwd, lang, userIp, deviceTypeString,isSDK,params);
                if (ro.isErr())
                    return ro;
                UserContext userContext = UserContext.fromSessionId((String) ro.get("sid"));
                // With multi-device off, any cached device for the validated uid blocks
                // registration; the lookup uses the uid from the session, not the raw request
                // value.
                if(!AWSPortalConf.getMobilePortalConfig().isMultiDevice()){
                    List<DeviceModel> devices = DeviceCache.getDeviceListByUid(userContext.getUID());
                    if(devices.size()>0){
                        ro.err(SDK.getAppAPI().i18NValue("_bpm.platform", lang, "每人只能注册一部移动设备"));
                        return ro;
                    }
                }

                device = new DeviceModel();
                String deviceCompanyDefault = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "deviceCompanyDefault");
                // The configured default applies only when the client sent no assetType: "true"
                // makes the device company-owned (2), anything else personal (1).
                if(!params.containsKey("assetType") && !UtilString.isEmpty(deviceCompanyDefault)){
                    assetType = Boolean.valueOf(deviceCompanyDefault)?2:1;

                }
                device.setAssetType(assetType);
                device.setDeviceBrand(deviceBrand);
                device.setDeviceModel(deviceModel);
                // A returning device keeps its previous status, so a disabled one (0) stays
                // disabled; a brand-new one starts at 1.
                device.setDeviceStatus(existModel != null ? existModel.getDeviceStatus() : 1);
                device.setRoot(isRoot);
                device.setDeviceType(deviceType); // 1 :手机 2 :平板
                device.setId(deviceId);
                device.setLastLoginTime(new Timestamp(new Date().getTime()));
                device.setOsName(osName);
                // "iPhone OS" or "iOS" in osName gives type 1, "Android" or "android" gives 2,
                // anything else 0; the same mapping repeats in the other two paths.
                if(osName.contains("iPhone OS") || osName.contains("iOS")){
                    device.setOsType(1);//ios
                }else if(osName.contains("Android") || osName.contains("android")){
                    device.setOsType(2);//安卓
                }else{
                    device.setOsType(0);//未知
                }
                device.setUnregistered(false);
                device.setPhoneNumber(phoneNumber);
                // A new device's register time equals its first login time; an unregistered one
                // that comes back keeps its original register time.
                device.setRegisterTime(device.getLastLoginTime());
                if (existModel != null)
                    device.setRegisterTime(existModel.getRegisterTime());
                device.setRegisterUserId(userContext.getUID());
                device.setSecurityStatus(1);
                device.setUserId(userContext.getUID());
                device.setSessionId((String) ro.get("sid"));
                if (existModel != null) {
                    r = deviceDao.update(device);
                } else {
                    r = deviceDao.insert(device);
                }


                // This check runs after the row was written, so the disabled device's fresh data
                // is stored but the caller still gets a 403 error.
                if (existModel != null && existModel.getDeviceStatus() == 0) {
                    ro = ResponseObject.newErrResponse();
                    ro.errorCode("403");
                    ro.err(SDK.getAppAPI().i18NValue("_bpm.platform", lang, "设备已被禁用"));
                    return ro;
                }

                // 写设备操作日志
                HandleLogDao handleLogDao = new HandleLogDao();
                HandleLogModel handleLogModel = new HandleLogModel();
                handleLogModel.setDeviceId(deviceId);
                handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
                handleLogModel.setHandleType(10);// 注册
                handleLogModel.setId(UUIDGener.getUUID());
                handleLogModel.setUserId(userContext.getUID());
                r = handleLogDao.insert(handleLogModel);
                // Success is judged by the handle-log insert alone, since r is reassigned to its
                // result.
                if (r > 0) {
                    addReturnInfo(ro, userContext.getUID(), device);
                } else {
                    ro = ResponseObject.newErrResponse();
                    ro.err(SDK.getAppAPI().i18NValue("_bpm.platform", lang, "注册失败"));
                }
            }
        } else {
            device = existModel;

            // A disabled device is refused with 403 before any identity validation, whoever is
            // logging in.
            if (device.getDeviceStatus() == 0) {
                ro = ResponseObject.newErrResponse();
                ro.errorCode("403");// 设备已被禁用
                ro.err(SDK.getAppAPI().i18NValue("_bpm.platform", lang, "设备已被禁用"));
                return ro;
            }

            // The owner match ignores case, so "Admin" and "admin" count as the same user.
            if (device.getUserId().equalsIgnoreCase(uid)) { // 设备与用户匹配
                ro = BPMClientPortalController.getInstance().validateIdentity("P", uid, pwd, lang, userIp, deviceTypeString,isSDK,params);
                if (ro.isErr())
                    return ro;
                UserContext userContext = UserContext.fromSessionId((String) ro.get("sid"));

                device.setPhoneNumber(phoneNumber);
                device.setRoot(isRoot);
                device.setOsName(osName);
                device.setDeviceModel(deviceModel);
                if(osName.contains("iPhone OS") || osName.contains("iOS")){
                    device.setOsType(1);//ios
                }else if(osName.contains("Android") || osName.contains("android")){
                    device.setOsType(2);//安卓
                }else{
                    device.setOsType(0);//未知
                }
                device.setLastLoginTime(new Timestamp(new Date().getTime()));
                device.setSessionId((String) ro.get("sid"));
                r = deviceDao.update(device);

                addReturnInfo(ro, userContext.getUID(), device);
            } else {
                // Reassignment drops the cache entry before the update, and the handle log records
                // type 9 rather than the 10 used for registration.
                if (device.getAssetType() == 2) {// 资产类型为公司的设备允许重新分配
                    ro = BPMClientPortalController.getInstance().validateIdentity("P", uid, pwd, lang, userIp, deviceTypeString,isSDK,params);
                    if (ro.isErr())
                        return ro;
                    UserContext userContext = UserContext.fromSessionId((String) ro.get("sid"));


                    // 清除原有设备缓存
                    DeviceCache.removeById(device.getId());

                    // 修改设备基本属性
                    device.setRoot(isRoot);
                    device.setPhoneNumber(phoneNumber);
                    device.setUserId(userContext.getUID());
                    device.setOsName(osName);
                    if(osName.contains("iPhone OS") || osName.contains("iOS")){
                        device.setOsType(1);//ios
                    }else if(osName.contains("Android") || osName.contains("android")){
                        device.setOsType(2);//安卓
                    }else{
                        device.setOsType(0);//未知
                    }
                    device.setDeviceModel(deviceModel);
                    device.setLastLoginTime(new Timestamp(new Date().getTime()));
                    device.setSessionId((String) ro.get("sid"));
                    r = deviceDao.update(device);

                    // 写设备操作日志
                    HandleLogDao handleLogDao = new HandleLogDao();
                    HandleLogModel handleLogModel = new HandleLogModel();
                    handleLogModel.setDeviceId(deviceId);
                    handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
                    handleLogModel.setHandleType(9);
                    handleLogModel.setId(UUIDGener.getUUID());
                    handleLogModel.setUserId(userContext.getUID());
                    r = handleLogDao.insert(handleLogModel);
                    addReturnInfo(ro, userContext.getUID(), device);
                } else {// 资产类型为个人的设备 仅可由注册人用户重新登录
                    // 写报警表
                    WarningDao warningDao = new WarningDao();
                    WarningModel warningModel = new WarningModel();
                    warningModel.setDeviceId(deviceId);
                    warningModel.setHandled(0);
                    warningModel.setId(UUIDGener.getUUID());
                    warningModel.setWarnMsg(uid);// 客户端重新登录用户的uid
                    warningModel.setWarnTime(new Timestamp(new Date().getTime()));
                    warningModel.setWarnType(2);// 异常登录
                    warningDao.insert(warningModel);

                    ro = ResponseObject.newErrResponse();
                    ro.err(SDK.getAppAPI().i18NValue("_bpm.platform", lang, "本设备已被他人注册，设备被注销后您才能使用。"));
                    return ro;
                }
            }
        }

        return ro;
    }




}
