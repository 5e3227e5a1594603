/*
 * Records a device's self-reported security check result against its cached record. An "ok" result
 * restores security status 1 and logs handle type 6 only when the status was something else. Any
 * other result sets status 0, updates the row on every call and adds an unhandled type-1 warning
 * unless the latest warning for the device is the same unhandled one. Unknown device ids are
 * ignored and still get an ok response.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.WarningCache;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.HandleLogDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.HandleLogModel;
import com.evvalio.emm.mdm.model.WarningModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * 设备安全检测
 */
public class DeviceSecurityCheckAslp  implements ASLP{
    @Meta(parameter = { "name:'deviceId',required:true,desc:'设备id'",
            "name:'result',required:true,desc:'检测结果:ok, error'",
            "name:'errorMsg',required:false,desc:'不合规详细信息,  1：越狱/root 3：设备锁屏密码不符合要求 ,如有多项违规以逗号分隔'",
            "name:'root',required:true,desc:'是否已越狱/Root'"
    })
    public ResponseObject call(Map<String, Object> params) {
        String deviceId = (String)params.get("deviceId");
        String result = (String)params.get("result");
        boolean root = false;
        // root stays false when absent; when present the value must already be a Boolean object,
        // because it is cast rather than parsed.
        if(params.containsKey("root"))
            root = (Boolean)params.get("root");

        DeviceDao deviceDao = new DeviceDao();
        DeviceModel deviceModel = DeviceCache.getModel(deviceId);
        ResponseObject ro = ResponseObject.newOkResponse();
        if(deviceModel!=null) {
            deviceModel.setRoot(root);
            if (result.equals("ok")) {
                // Repeated "ok" reports for a healthy device write nothing, so in this path the
                // root flag set above is persisted only when the status changes.
                if (deviceModel.getSecurityStatus() != 1) {
                    deviceModel.setSecurityStatus(1);
                    deviceDao.update(deviceModel);
                    // 写设备操作日志
                    UserContext userContext = UserContext.fromSessionId((String) params.get("sid"));
                    HandleLogDao handleLogDao = new HandleLogDao();
                    HandleLogModel handleLogModel = new HandleLogModel();
                    handleLogModel.setDeviceId(deviceId);
                    handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
                    handleLogModel.setHandleType(6);// 设备安全恢复
                    handleLogModel.setId(UUIDGener.getUUID());
                    handleLogModel.setUserId(userContext.getUID());
                    handleLogDao.insert(handleLogModel);
                }
            } else {
                deviceModel.setSecurityStatus(0);
                deviceDao.update(deviceModel);
                String errorMsg = (String) params.get("errorMsg");// 多项违规以逗号分隔
                // 写报警表
                WarningDao warningDao = new WarningDao();
                WarningModel model = WarningCache.getLatestWarningOfDevice(deviceId);
                // Example: with a latest unhandled warning "1" and errorMsg "1", nothing is added;
                // errorMsg "1,3", a handled latest warning or no warning at all creates a new row.
                // Objects.equals also treats two null messages as equal.
                if(model==null || model.getHandled()!=0 || !Objects.equals(model.getWarnMsg(), errorMsg)) {// 同一项未处理的报警不重复写入
                    model = new WarningModel();
                    model.setDeviceId(deviceId);
                    model.setHandled(0);
                    model.setId(UUIDGener.getUUID());
                    model.setWarnMsg(errorMsg);
                    model.setWarnTime(new Timestamp(new Date().getTime()));
                    model.setWarnType(1);
                    warningDao.insert(model);
                }
            }
        }
        return ro;
    }

}
