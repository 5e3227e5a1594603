/*
 * Uninstalls one app from one device for the session's user, after confirming the device exists
 * and belongs to that user. On iOS devices, when the app's first profile is a "package" or
 * "itunes" resource, an MDM uninstall command is sent. Every other case, including Android and
 * apps with no profile, just deletes the app-install record through AppInstallDao.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.exception.AWSObjectNotFindException;

import java.util.List;
import java.util.Map;

public class UninstallAppAslp implements ASLP{

    @Override
    @Meta(parameter = {"name:'appId',required:true,desc:'待卸载app'",
            "name:'deviceId',required:true,desc:'待卸载app设备id'"})
    public ResponseObject call(Map<String, Object> parameter) {
        String appId = (String) parameter.get("appId");
        String deviceId = (String) parameter.get("deviceId");
        //检查设备是否存在
        DeviceModel deviceModel = DeviceCache.getModel(deviceId);
        if(deviceModel == null){

            AWSObjectNotFindException exception = new AWSObjectNotFindException("设备未找到。 设备id：" + deviceId);
            exception.printStackTrace(System.err);
            // An unknown device yields an error response carrying the not-found exception's API
            // error code. The exception is only built and logged, never thrown.
            ResponseObject ro = ResponseObject.newErrResponse();
            ro.errorCode(exception.getAPIErrorCode());
            return ro;

        }
        ResponseObject ro = ResponseObject.newOkResponse();
        // The device's owner id must equal the UID resolved from the session id; otherwise an
        // error is returned and nothing is uninstalled.
        if(!deviceModel.getUserId().equals(UserContext.fromSessionId((String) parameter.get("sid")).getUID())){
            ro.err("设备与用户不匹配");
            return ro;
        }
        int osType = deviceModel.getOsType();
        // Only osType 1 takes the iOS path; any other value, not just 2, is handled like Android.
        if(osType == 1){
            //ios
            List<MobileAppProfile> appProfiles = MobileAppsResource.getListByApp(appId);
            if(appProfiles.size()>0){
                MobileAppProfile appProfile = appProfiles.get(0);
                if(appProfile.getResourceType().equals("package")
                        || appProfile.getResourceType().equals("itunes")){
                    //iOS安装型应用, 那么就是用MDM来卸载
                    IOSMDMCommand.uninstallApp(deviceId, appProfile);
                }else{
                    //否则删除app安装纪录
                    this.deleteAppInstall(deviceId, appId);
                }
            }else{
                //如果不存在资源则也删除app安装纪录
                this.deleteAppInstall(deviceId, appId);
            }

        }else{
            //android
            this.deleteAppInstall(deviceId, appId);
        }

        return ro;
    }

    private void deleteAppInstall(String deviceId, String appId){
        AppInstallDao appInstallDao = new AppInstallDao();
        appInstallDao.deleteAppFromDevice(deviceId, appId);
    }

}
