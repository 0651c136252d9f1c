// Stand-in for the platform's request context: the current user and org, from the seed's "_context".
package kd.bos.context;

import standin.Store;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getOrgId() {
        return Store.get().context().getLongValue("org");
    }

    public long getCurrUserId() {
        return Store.get().context().getLongValue("user");
    }
}
