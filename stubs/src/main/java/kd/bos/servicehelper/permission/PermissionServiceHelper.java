// Stand-in for the platform's permission service: a user may use every org, unless the seed's
// "_context" lists the permitted ones under "permOrgs"; every permission item is granted, unless the
// seed's "_context" denies it under "denyPerms".
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.permission.api.HasPermOrgResult;
import standin.Store;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        JSONArray permOrgs = Store.get().context().getJSONArray("permOrgs");
        if (permOrgs == null) {
            List<Long> all = new ArrayList<>();
            Store.get().rows("bos_org").keySet().forEach(id -> all.add((Long) id));
            return new HasPermOrgResult(true, all);
        }
        return new HasPermOrgResult(false, permOrgs.toJavaList(Long.class));
    }

    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        JSONArray denied = Store.get().context().getJSONArray("denyPerms");
        return denied == null || !denied.contains(permItemId);
    }
}
