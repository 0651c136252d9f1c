// Stand-in for the platform's permission service: a user holds every permission item, unless the
// seed's "_context" lists the item under "deniedPermItems".
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONArray;

import standin.Store;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        JSONArray denied = Store.get().context().getJSONArray("deniedPermItems");
        return denied == null || !denied.contains(permItemId);
    }
}
