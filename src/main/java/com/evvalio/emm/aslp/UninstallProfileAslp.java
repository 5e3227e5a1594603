/*
 * Removes the MDM profile from the user's own device. The device must exist in DeviceCache and
 * belong to the session's user. For iOS devices, an uninstall-profile command is sent with the MDM
 * payload identifier from ProfileManager.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.ios.protocol.IOSMDMCommand;
import com.evvalio.emm.mdm.ios.server.ProfileManager;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.exception.AWSObjectNotFindException;

import java.util.Map;

public class UninstallProfileAslp implements ASLP{

    @Override
    @Meta(parameter = "name:'deviceId',required:true,desc:'待卸载配置文件的设备id'")
    public ResponseObject call(Map<String, Object> parameter) {
        String deviceId = (String) parameter.get("deviceId");
        //检查设备是否存在
        DeviceModel deviceModel = DeviceCache.getModel(deviceId);
        // A missing device gets an error response with the not-found exception's API error code.
        // The exception is logged, not thrown.
        if(deviceModel == null){

            AWSObjectNotFindException exception = new AWSObjectNotFindException("设备未找到。 设备id：" + deviceId);
            exception.printStackTrace(System.err);
            ResponseObject ro = ResponseObject.newErrResponse();
            ro.errorCode(exception.getAPIErrorCode());
            return ro;

        }
        ResponseObject ro = ResponseObject.newOkResponse();//卸载配置文件, 实际上是卸载核心文件。
        if(!deviceModel.getUserId().equals(UserContext.fromSessionId((String) parameter.get("sid")).getUID())){
            ro.err("设备与用户不匹配");
            return ro;
        }
        int osType = deviceModel.getOsType();
        // A device with any osType other than 1 gets an OK response with no command sent.
        if(osType == 1){
            //ios
            String payloadIdentifier = ProfileManager.getMDMPayloadIdentifier();
            // With no payload identifier there is nothing to target, so the call still answers OK
            // without sending a command.
            if(payloadIdentifier != null){
                IOSMDMCommand.uninstallProfile(deviceId, payloadIdentifier);
            }
        }

        return ro;
    }

}
