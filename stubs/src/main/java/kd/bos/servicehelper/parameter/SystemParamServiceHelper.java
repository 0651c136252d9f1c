// Stand-in for the platform's app parameter service: the values of the seed's "_context.appParams".
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSONObject;

import standin.Store;

public class SystemParamServiceHelper {

    /** An app parameter of an org, or null when it is not set. */
    public static Object getAppParameter(String appId, long orgId, String key) {
        JSONObject params = Store.get().context().getJSONObject("appParams");
        return params == null ? null : params.get(key);
    }
}
