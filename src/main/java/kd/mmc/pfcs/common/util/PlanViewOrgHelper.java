/*
 * The orgs of the current planning view: the orgs marked as in it (bos_org.planview). A view with no
 * org in it does not narrow anything, so it gives every org.
 */
package kd.mmc.pfcs.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 *  规划视图组织
 * </p>
 */
public class PlanViewOrgHelper {

    /**
     * 规划视图中的组织，视图为空时为全部组织
     */
    public static Set<Long> getOrgIdsByPlanView() {
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("planview", "=", Boolean.TRUE)})) {
            orgIds.add(org.getLong("id"));
        }
        if (orgIds.isEmpty()) {
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[0])) {
                orgIds.add(org.getLong("id"));
            }
        }
        return orgIds;
    }
}
