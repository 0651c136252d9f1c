// Stand-in for the platform's user service: the current user of the request.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The stored user (bos_user), or null. */
    public static DynamicObject getUserInfoByID(long userId, String selectFields) {
        return Store.get().load("bos_user", userId);
    }

    /** The user's main org: the org of the request. */
    public static long getUserMainOrgId(long userId) {
        return RequestContext.get().getOrgId();
    }

    /** The current user (bos_user) with the fields asked for. */
    public static DynamicObject getCurrentUser(String selectFields) {
        return Store.get().load("bos_user", getCurrentUserId());
    }
}
