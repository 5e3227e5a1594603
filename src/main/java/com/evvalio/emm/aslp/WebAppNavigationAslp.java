/*
 * Builds the navigation menu for a mobile client. The user's top-level portal navigation systems
 * are fetched, and systems with no child entries are dropped. If the user has at least one mobile
 * app profile for the given device and OS type that is active and permitted, "hot" and "latest"
 * entries are put in front. The list is returned under "systems".
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class WebAppNavigationAslp implements ASLP {


    @Override
    @Meta(parameter = {"name:'osType',required:true,desc:'操作系统类型, 1为iOS， 2为Android'",
            "name:'deviceType',required:true,desc:'设备类型, 手机1, 平板2'"})
    public ResponseObject call(Map<String, Object> parameter) {

        ResponseObject ro = ResponseObject.newOkResponse();

        int osType = (int) parameter.get("osType");
        int deviceType = (int) parameter.get("deviceType");

        UserContext userContext = UserContext.fromSessionId((String) parameter.get("sid"));

        PortalAPI portalApi = SDK.getPortalAPI();
        JSONArray systems = portalApi.queryNavList(userContext, null);

        Iterator<Object> sysIter = systems.iterator();
        while (sysIter.hasNext()) {
            JSONObject system = (JSONObject) sysIter.next();
            JSONArray dirs = portalApi.queryNavList(userContext, system.getString("id"));
            if (dirs.size() == 0) {
                // Removal goes through the iterator so the array can shrink while it is being
                // walked.
                sysIter.remove();
            }
        }

        //判断是否有原生应用
        List<MobileAppProfile> appProfiles = MobileAppsResource.getAppProfilesByDeviceOSType(deviceType, osType, false);
        boolean hasNative = false;
        for (MobileAppProfile appProfile : appProfiles) {
            try {

                if (AppsAPIManager.getInstance().isActive(appProfile.getAppContext().getId())
                        && SDK.getPermAPI().havingMobileAppPermission(userContext.getUID(), appProfile.getAppContext().getId())) {
                    hasNative = true;
                    // One qualifying app is enough, so the scan stops at the first match.
                    break;
                }

            } catch (AWSException e) {
                e.printStackTrace(System.err);
            }
        }

        if (hasNative) {

            JSONObject menuJson = new JSONObject();
            menuJson.put("id", "latest"); //latest是最新。 ID 不能重复。
            menuJson.put("name", "最新");
            systems.add(0, menuJson);

            menuJson = new JSONObject();
            menuJson.put("id", "hot"); //hot是排行。 ID 不能重复。
            menuJson.put("name", "排行");
            // Both entries are inserted at index 0, so the later one leads: systems [A, B] become
            // [hot, latest, A, B].
            systems.add(0, menuJson);

        }

        ro.put("systems", systems);

        return ro;
    }

    /**
     * Rejects empty input and, after trimming, the paths "/", "temp" and "/temp". For example, "
     * /temp " trims to "/temp" and returns false, while "/apps" returns true.
     */
    private boolean validateURL(String url) {

        // URL不能为空。
        if (UtilString.isEmpty(url)) {
            return false;
        }
        url = url.trim();
        // URL不能为 '/' 到根目录，也不能到 /temp。
        if ("/".equals(url) || "temp".equals(url) || "/temp".equals(url)) {
            return false;
        }
        return true;
    }

}
