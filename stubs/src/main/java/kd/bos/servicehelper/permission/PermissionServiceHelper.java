// Stand-in for the platform's permission service: every permission item is granted, unless the
// seed's "_context" denies it under "denyPerms".
package kd.bos.servicehelper.permission;

import com.alibaba.fastjson.JSONArray;

import standin.Store;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        JSONArray denied = Store.get().context().getJSONArray("denyPerms");
        return denied == null || !denied.contains(permItemId);
    }
}
