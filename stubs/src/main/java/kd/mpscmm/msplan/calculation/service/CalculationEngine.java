// Stand-in for the MRP calculation engine: a calculation of a plan scheme writes its log (done,
// "C") and marks the org's stored orders that it fetched (every order not added by hand, datasource
// "B") with the log id as their context. While a log of the scheme is waiting or running (A/B) it
// refuses, its cause a business error coded calculationAlreadyRunning.
package kd.mpscmm.msplan.calculation.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CalculationEngine {

    public static long execute(CalculationContext context) {
        QFilter running = new QFilter("planscheme", "=", context.getPlanSchemeId()).and("calculatestatus", "in", new String[]{"A", "B"});
        if (QueryServiceHelper.exists(context.getLogEntity(), new QFilter[]{running})) {
            String msg = "排产计划方案（编号：" + context.getPlanSchemeNumber() + "）正在运算中，请稍后再试。";
            throw new IllegalStateException(new KDBizException(new ErrorCode("calculationAlreadyRunning", msg)));
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(context.getLogEntity());
        log.set("number", context.getLogNumber());
        log.set("org", context.getOrgId());
        log.set("planscheme", context.getPlanSchemeId());
        log.set("calculatestatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{log});
        long logId = log.getLong("id");
        DynamicObject[] orders = BusinessDataServiceHelper.load("pfcs_unscheduledorders", "ctxid",
                new QFilter[]{new QFilter("productorg", "=", context.getOrgId()), new QFilter("datasource", "!=", "B")});
        for (DynamicObject order : orders) {
            order.set("ctxid", logId);
        }
        if (orders.length > 0) {
            SaveServiceHelper.save(orders);
        }
        return logId;
    }
}
