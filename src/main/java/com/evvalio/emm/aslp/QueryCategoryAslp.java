/*
 * Answers an ASLP call with the category and localized display name of each requested app. The
 * comma-separated appIds are split, and apps with no AppContext are skipped. One JSON object per
 * remaining app is gathered into the result array, so the result can be shorter than the input.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mam.cache.AppCategoryCache;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class QueryCategoryAslp implements ASLP {

    @Override
    @Meta( parameter = "name:'appIds',required:true,desc:'需要查询分类的app id， 多个以逗号分隔'")
    public ResponseObject call(Map<String, Object> parameter) {

        String appIds = (String) parameter.get("appIds");
        // 数据校验在方法执行之前进行，所以代码内无需再进行校验
        String[] appIdArray = appIds.split(",");

        JSONArray jsonArray = new JSONArray();

        UserContext userContext = UserContext.fromSessionId((String) parameter.get("sid"));

        for(String appId: appIdArray) {

            // 检测applicationContext 是否存在，如果不存在应该返回 null
            AppContext appContext = SDK.getAppAPI().getAppContext(appId);
            if(appContext != null) {

                String category = AppCategoryCache.getCategory(userContext, appId);

                JSONObject json = new JSONObject();
                // The app id itself is the key for its category, so each entry holds that pair
                // plus an "appName" pair.
                json.put(appId, category);
                json.put("appName", SDK.getAppAPI().i18NValue("_bpm.platform", userContext, appContext.getName()));

                jsonArray.add(json);
            }
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("result",jsonArray);

        return ro;
    }

}
