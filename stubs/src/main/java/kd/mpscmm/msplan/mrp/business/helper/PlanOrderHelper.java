// Stand-in for the planning app's plan order helper: the stored drop configurations of a supply org
// (mrp_dropconfig: org, entryentity of order type and target bill).
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PlanOrderHelper {

    public static Map<Object, DynamicObject> getDropConfigures(Long supplyOrgId) {
        return BusinessDataServiceHelper.loadFromCache("mrp_dropconfig", new QFilter[]{new QFilter("org", "=", supplyOrgId)});
    }
}
