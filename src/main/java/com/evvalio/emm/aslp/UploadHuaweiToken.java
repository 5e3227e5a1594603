/*
 * Records the Huawei push token uploaded by a device and marks the device online. A device not yet
 * in HuaweiPushCache gets a new row inserted, and a known one has its token updated. The cache is
 * refreshed only when the DAO reports at least one affected row; otherwise an error message is
 * returned.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.emm.push.huawei.cache.HuaweiPushCache;
import com.evvalio.emm.push.huawei.dao.HuaweiPushDao;
import com.evvalio.emm.push.huawei.model.HuaweiPushModel;

import java.util.Map;

public class UploadHuaweiToken implements ASLP {


    @Override
    @Meta(parameter = {"name:'deviceId',required:true,desc:'设备Id',allowEmpty:false",
            "name:'token',required:true,desc:'华为推送token',allowEmpty:false"})
    public ResponseObject call(Map<String, Object> parameter) {
        ResponseObject ro = ResponseObject.newOkResponse();

        // toString is called on the raw values, so a non-string id or token is stored in its
        // string form.
        String deviceId = parameter.get("deviceId").toString();
        String token = parameter.get("token").toString();
        HuaweiPushModel pushModel = HuaweiPushCache.getModel(deviceId);
        HuaweiPushDao pushDao = new HuaweiPushDao();
        try{
            if(pushModel == null){

                pushModel = new HuaweiPushModel();
                pushModel.setId(deviceId);
                pushModel.setOnline(1);
                pushModel.setHuaweiToken(token);
                int r = pushDao.insert(pushModel);

                if(r>0){
                    HuaweiPushCache.putModel(pushModel);
                }else{
                    ro.err("保存华为token失败");
                }
            }else{
                //整体更新
                pushModel.setHuaweiToken(token);
                pushModel.setOnline(1);
                int r = pushDao.update(pushModel);
                if(r>0){
                    HuaweiPushCache.putModel(pushModel);
                }else{
                    ro.err("更新华为token失败");
                }
            }
        }catch (Exception e){
            // Any exception from the DAO or cache is reported in the response instead of
            // propagating to the caller.
            ro.err(e);
        }
        return ro;
    }
}
