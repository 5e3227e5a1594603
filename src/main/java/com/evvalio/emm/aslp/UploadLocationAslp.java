/*
 * Stores a device's latest reported position. The longitude and latitude strings are wrapped in a
 * DeviceLocation stamped with the server's current time, then put into DeviceLocationCache under
 * the device id.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.emm.mdm.cache.DeviceLocationCache;
import com.evvalio.emm.mdm.model.DeviceLocation;

import java.util.Date;
import java.util.Map;

public class UploadLocationAslp implements ASLP{


    @Override
    @Meta(parameter = {"name:'deviceId',required:true,desc:'设备id'",
            "name:'longitude',required:true,desc:'经度'",
            "name:'latitude',required:true,desc:'纬度'"})
    public ResponseObject call(Map<String, Object> parameter) {
        String deviceId = (String) parameter.get("deviceId");
        // Coordinates are kept as the strings received, with no parsing or range check here, so a
        // value like "200" is stored as given.
        String longitude = (String) parameter.get("longitude");
        String latitude = (String) parameter.get("latitude");

        DeviceLocation deviceLocation = new DeviceLocation();
        deviceLocation.setLatitude(latitude);
        deviceLocation.setLongitude(longitude);
        deviceLocation.setUpdateTime(new Date());

        DeviceLocationCache.putLocation(deviceId, deviceLocation);

        return ResponseObject.newOkResponse();
    }


}
