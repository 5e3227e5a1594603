/*
 * Unregisters a device for the session user, but only when the cached device is owned by that
 * exact uid; otherwise the response carries a mismatch error.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mdm.DeviceManager;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.util.Map;

/**
 * 注销设备的服务
 */
public class DeviceUnRegisterAslp implements ASLP{
    @Meta(parameter={"name:'deviceId',required:true,desc:'设备id'"
    })
    public ResponseObject call(Map<String, Object> params) {
        String deviceId = (String)params.get("deviceId");
        DeviceModel device = DeviceCache.getModel(deviceId);
        UserContext userContext = UserContext.fromSessionId((String) params.get("sid"));
        String uid = userContext.getUID();
        ResponseObject ro = ResponseObject.newOkResponse();
        // Unlike registration, this owner comparison is case-sensitive, and an unknown device id
        // gets the same mismatch error.
        if(device != null && device.getUserId().equals(uid)) {
            DeviceManager.getInstance().unregisterDevice(uid, deviceId, false, false);
        }else{
            ro.err("设备与用户不匹配");
        }

        return ro;
    }
}
