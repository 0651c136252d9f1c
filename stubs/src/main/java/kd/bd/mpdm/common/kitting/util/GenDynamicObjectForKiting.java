// Stand-in for the manufacturing data app's kitting defaults: an org's stock supply policy and its
// kitting plan program (mrp_cps_planpro), stored.
package kd.bd.mpdm.common.kitting.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GenDynamicObjectForKiting {

    /** The org's stock supply policy (mrp_stocksupply_policy), stored. */
    public static DynamicObject genStockSupplyPolicyDyn(Long orgId) {
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject("mrp_stocksupply_policy");
        policy.set("createorg", orgId);
        SaveServiceHelper.save(new DynamicObject[]{policy});
        return policy;
    }

    /** The org's default kitting plan program, with the policy, stored. */
    public static DynamicObject genCpsPlanProDyn(Long orgId, DynamicObject policy) {
        DynamicObject planPro = BusinessDataServiceHelper.newDynamicObject("mrp_cps_planpro");
        planPro.set("createorg", orgId);
        planPro.set("number", "YS_POM_QTFX-001");
        planPro.set("status", "C");
        planPro.set("enable", "1");
        planPro.set("mftorderdefault", "1");
        planPro.set("stocksupplypolicy", policy.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{planPro});
        return planPro;
    }
}
