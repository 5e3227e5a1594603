/*
 * Carries out administrator actions on managed devices and records each one in the handle log.
 * Each public action calls DeviceControl or DeviceDao, then writes a HandleLogModel holding a
 * fresh UUID, the device id, the current time, the acting user id, a numeric handle type and,
 * where a command was sent, its command id. Unregistering and disabling first end the owner's
 * mobile and tablet sessions through SessionCache and SSOUtil. The single instance holds no state,
 * and each call creates its own DAOs.
 */
package com.evvalio.emm.mdm;

import com.evvalio.bpms.commons.session.cache.SessionCache;
import com.evvalio.bpms.commons.session.model.SessionModel;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.commons.DeviceControl;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.HandleLogDao;
import com.evvalio.emm.mdm.dao.PolicyInstallDao;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.ios.server.ProfileManager;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.HandleLogModel;
import com.evvalio.exception.AWSException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DeviceManager {

    /**
     * Created on the first getInstance call and returned by every later call; the private
     * constructor leaves getInstance as the only way to obtain it.
     */
    private static DeviceManager instance;

    public static DeviceManager getInstance() {

        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    private DeviceManager() {
    }

    /**
     * @param type(0:未知，1:IOS，2:Android)
     */
    public int getDeviceCountByType(int type) {
        // Counting is left to DeviceDao; the type code is passed through unchanged.
        return new DeviceDao().getDeviceCountByType(type);
    }

    public int getTotalDeviceCount() {
        return new DeviceDao().getTotalCount();
    }

    /**
     * 取消设备的注册
     *
     * @param deviceId
     */
    public boolean unregisterDevice(String uid, String deviceId, boolean clearData) {
        // Always passes disable=true, so callers of this overload also get the device disabled.
        return unregisterDevice(uid, deviceId, clearData, true);
    }

    /**
     * 取消设备的注册
     *
     * @param deviceId
     */
    public boolean unregisterDevice(String uid, String deviceId, boolean clearData, boolean disable) {

        // The device comes from DeviceCache, not the database; its user id, OS type and id drive
        // every later step.
        DeviceModel device = DeviceCache.getModel(deviceId);

        //删除所有session
        deleteMobileSession(device);

        String commandId = null;
        if (clearData) {
            // A failed erase is only printed: commandId stays null, unregistering continues, and
            // the log row is written with a null command id.
            try {
                commandId = DeviceControl.erasePortalData(deviceId);
            } catch (AWSException e) {
                e.printStackTrace(System.err);
            }
        }
        // Uses flag 0, the same value disableDevice passes; enableDevice passes 1.
        if (disable) {
            //禁用设备
            new DeviceDao().forbiddenOrStart(0, deviceId);
        }

        //删除描述文件
        if (device.getOsType() == 1) {
            //IOS
            String payloadIdentifier = ProfileManager.getMDMPayloadIdentifier();
            // For OS type 1 (iOS) the MDM profile is removed only when ProfileManager supplies a
            // payload identifier; a failed removal is printed and the method goes on.
            if (payloadIdentifier != null) {
                try {
                    IOSMDMCommand.uninstallProfile(device.getId(), payloadIdentifier);
                } catch (AWSException e) {
                    e.printStackTrace(System.err);
                }
            }
        } else {
            //删除策略安装记录
            PolicyInstallDao policyInstallDao = new PolicyInstallDao();
            // Devices of any OS type other than 1, including type 0, get their policy install
            // records deleted here instead of a profile removal.
            policyInstallDao.deleteByDevice(device.getId());
        }

        DeviceDao deviceDao = new DeviceDao();
        // The DAO result becomes the return value, but the app install cleanup and the log row
        // below follow whether it is true or false.
        boolean result = deviceDao.unregisterDevice(device);
        //删除应用安装数据
        new AppInstallDao().uninstallDevice(device.getId());
        HandleLogModel model = new HandleLogModel();
        model.setId(UUIDGener.getUUID());
        model.setDeviceId(device.getId());
        model.setHandleTime(new Timestamp(new Date().getTime()));
        model.setUserId(uid);
        // Handle type 5 is the code logged for unregistering, distinct from the codes the other
        // actions write.
        model.setHandleType(5);
        model.setCommandId(commandId);

        HandleLogDao handleLogDao = new HandleLogDao();
        handleLogDao.insert(model);
        return result;
    }

    /**
     * 清除手机上的门户数据
     *
     * @param deviceId
     */
    public void clearPortalData(String uid, String deviceId) {
        // Unlike unregisterDevice, nothing here catches an exception from erasePortalData, so a
        // failure propagates and no log row is written; a null command id, by contrast, is still
        // logged.
        String commandId = DeviceControl.erasePortalData(deviceId);
        HandleLogModel handleLogModel = new HandleLogModel();
        handleLogModel.setId(UUIDGener.getUUID());
        handleLogModel.setDeviceId(deviceId);
        handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
        handleLogModel.setUserId(uid);
        handleLogModel.setCommandId(commandId);
        handleLogModel.setHandleType(4);

        HandleLogDao handleLogDao = new HandleLogDao();
        handleLogDao.insert(handleLogModel);
    }

    /**
     * 锁定手机
     *
     * @param deviceId
     */
    public void lockDevice(String uid, String deviceId) {
        String commandId = DeviceControl.lockDevice(deviceId);
        // Only a non-null command id is logged, so a lock that returns no command leaves no
        // record.
        if (commandId != null) {
            HandleLogModel handleLogModel = new HandleLogModel();
            handleLogModel.setCommandId(commandId);
            handleLogModel.setDeviceId(deviceId);
            handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
            handleLogModel.setHandleType(3);
            handleLogModel.setId(UUIDGener.getUUID());
            handleLogModel.setUserId(uid);

            HandleLogDao handleLogDao = new HandleLogDao();
            handleLogDao.insert(handleLogModel);
        }
    }

    /**
     * 安装策略
     *
     * @param policyId
     * @param deviceId
     */
    public void installPolicy(String uid, String policyId, String deviceId) {
        // Same pattern as lockDevice: handle type 11 is written only when DeviceControl returns a
        // command id.
        String commandId = DeviceControl.installPolicy(policyId, deviceId);
        if (commandId != null) {
            HandleLogModel handleLogModel = new HandleLogModel();
            handleLogModel.setCommandId(commandId);
            handleLogModel.setDeviceId(deviceId);
            handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
            handleLogModel.setHandleType(11);
            handleLogModel.setId(UUIDGener.getUUID());
            handleLogModel.setUserId(uid);

            HandleLogDao handleLogDao = new HandleLogDao();
            handleLogDao.insert(handleLogModel);
        }
    }

    /**
     * 禁用设备
     *
     * @param deviceId
     */
    public void disableDevice(String uid, String deviceId) {
        // Like unregisterDevice, the owner's sessions end first; but no data is erased, no profile
        // removed and no command sent, so the log row carries an empty command id.
        DeviceModel device = DeviceCache.getModel(deviceId);

        //删除所有的session，禁止用户访问
        deleteMobileSession(device);

        DeviceDao deviceDao = new DeviceDao();
        deviceDao.forbiddenOrStart(0, deviceId);

        HandleLogModel handleLogModel = new HandleLogModel();
        handleLogModel.setCommandId("");
        handleLogModel.setDeviceId(deviceId);
        handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
        handleLogModel.setHandleType(1);
        handleLogModel.setId(UUIDGener.getUUID());
        handleLogModel.setUserId(uid);

        HandleLogDao handleLogDao = new HandleLogDao();
        handleLogDao.insert(handleLogModel);

    }

    /**
     * 启用设备
     *
     * @param deviceId
     */
    public void enableDevice(String uid, String deviceId) {

        // Only the flag is set back to 1; sessions ended by disableDevice are not restored.
        new DeviceDao().forbiddenOrStart(1, deviceId);
        HandleLogModel handleLogModel = new HandleLogModel();
        handleLogModel.setCommandId("");
        handleLogModel.setDeviceId(deviceId);
        handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
        handleLogModel.setHandleType(2);
        handleLogModel.setId(UUIDGener.getUUID());
        handleLogModel.setUserId(uid);

        HandleLogDao handleLogDao = new HandleLogDao();
        handleLogDao.insert(handleLogModel);
    }

    /**
     * 卸载APP
     *
     * @param deviceId
     * @param appId
     * @param osType
     */
    public void uninstallApp(String uid, String deviceId, String appId, int osType) {
        String commandId = null;
        // Type 1 sends the iOS uninstall and 2 the Android one; any other type sends nothing,
        // leaving commandId null so no log row is written.
        if (osType == 1) {
            commandId = DeviceControl.uninstalliOSApp(appId, deviceId);
        } else if (osType == 2) {
            commandId = DeviceControl.uninstallAndroidApp(appId, deviceId);
        }

        if (commandId != null) {
            HandleLogModel handleLogModel = new HandleLogModel();
            handleLogModel.setCommandId(commandId);
            handleLogModel.setDeviceId(deviceId);
            handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
            handleLogModel.setHandleType(12);
            handleLogModel.setId(UUIDGener.getUUID());
            handleLogModel.setUserId(uid);

            HandleLogDao handleLogDao = new HandleLogDao();
            handleLogDao.insert(handleLogModel);
        }
    }

    /**
     * 改变设备所有者
     *
     * @param deviceId
     */
    public boolean changeOwner(String uid, String deviceId, String ownerType) {

        DeviceDao deviceDao = new DeviceDao();

        // Success means exactly one updated row: 0, for a device id that matches nothing, or any
        // other count returns false and logs nothing.
        int updateCount = deviceDao.updateDeviceOwner(deviceId, ownerType);

        if (updateCount == 1) {
            // Owner type "1" logs handle type 8 and every other value logs 7; for example "2"
            // updates the row and writes type 7.
            if (ownerType.equals("1")) {
                HandleLogModel handleLogModel = new HandleLogModel();
                handleLogModel.setCommandId("");
                handleLogModel.setDeviceId(deviceId);
                handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
                handleLogModel.setHandleType(8);
                handleLogModel.setId(UUIDGener.getUUID());
                handleLogModel.setUserId(uid);

                HandleLogDao handleLogDao = new HandleLogDao();
                handleLogDao.insert(handleLogModel);
            } else {
                HandleLogModel handleLogModel = new HandleLogModel();
                handleLogModel.setCommandId("");
                handleLogModel.setDeviceId(deviceId);
                handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
                handleLogModel.setHandleType(7);
                handleLogModel.setId(UUIDGener.getUUID());
                handleLogModel.setUserId(uid);

                HandleLogDao handleLogDao = new HandleLogDao();
                handleLogDao.insert(handleLogModel);
            }

            return true;
        }

        return false;
    }

    private void deleteMobileSession(DeviceModel deviceModel) {
        // Sessions are matched by the owning user's id, not by device, so every mobile or tablet
        // session of that user ends, including ones opened from other devices.
        deleteMobileSessionOfUser(deviceModel.getUserId());
    }

    private void deleteMobileSessionOfUser(String uid) {

        // Matches are collected first and destroyed in a second loop, so the cache's iterator
        // finishes before any session is destroyed.
        List<SessionModel> mobileSessions = new ArrayList<SessionModel>();
        for (Iterator<SessionModel> iter = SessionCache.getCache().iterator(); iter
                .hasNext(); ) {
            SessionModel sessionModel = iter.next();
            if (sessionModel.getUid().equals(uid)) {
                // Only sessions with device type "mobile" or "tablet" are collected; sessions of
                // any other device type stay open.
                if (sessionModel.getDeviceType().equals("mobile") || sessionModel.getDeviceType().equals("tablet")) {
                    mobileSessions.add(sessionModel);
                }
            }
        }
        for (SessionModel sessionModel : mobileSessions) {
            SSOUtil ssoUtil = new SSOUtil();
            ssoUtil.destroySession(sessionModel.getSessionId());
        }

    }
}
