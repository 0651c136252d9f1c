// Stand-in for the platform's user service: the current user of the request.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main org: the org of the request. */
    public static long getUserMainOrgId(long userId) {
        return RequestContext.get().getOrgId();
    }
}
