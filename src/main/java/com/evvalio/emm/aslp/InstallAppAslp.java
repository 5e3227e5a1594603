/*
 * Sends an app install command through the iOS MDM protocol to a device owned by the session user,
 * after checking ownership and that the app profile exists.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.exception.AWSDuplicatedException;

import java.util.Map;

/**
 * 安装一个app, 仅限当前用户自己的设备
 * 目前没有提供当前用户是否允许安装此app的检测
 */
public class InstallAppAslp implements ASLP {
    @Meta(parameter = { "name:'appId',required:true,desc:'待安装app'",
            "name:'deviceId',required:true,desc:'待安装设备id'"
    })
    public ResponseObject call(Map<String, Object> params) {
        String appId = (String)params.get("appId");
        String deviceId = (String)params.get("deviceId");
        MobileAppProfile appProfile = MobileAppsResource.getMobileAppProfile(appId);
        DeviceModel device = DeviceCache.getModel(deviceId);
        UserContext userContext = UserContext.fromSessionId((String) params.get("sid"));
        ResponseObject ro = ResponseObject.newOkResponse();
        // Ownership is checked first, so a foreign or unknown device gets the mismatch error even
        // when the app does not exist; the uid comparison is case-sensitive.
        if(device == null || !device.getUserId().equals(userContext.getUID())){
            ro.err("设备与用户不匹配");
        }else if(appProfile!=null){
            // An AWSDuplicatedException from installApp is caught and printed, and the response
            // stays ok.
            try {
                IOSMDMCommand.installApp(deviceId, appId);
            }catch(AWSDuplicatedException e){
                e.printStackTrace(System.err);
            }
        }else{
            ro.err("应用不存在,可能已从服务器端被卸载。");
        }
        return ro;
    }

}
