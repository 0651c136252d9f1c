/*
 * The drop task of schedule plans. Each plan of "proplannums" becomes an order of the target entity
 * (pom_mftorder or prop_mftorder) with one line for the plan's material and base quantity; each item
 * "orderId,qty,planBillNo" of the "%"-separated groups of "alldropstatusselect" becomes an order for
 * its plan order's material and the item's quantity. The result lists the orders made per path, the
 * plan-order plans with their orders, the errors, and "failed" when the target cannot take drops.
 */
package kd.mmc.pfcs.common.schedule.task;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * TaskTrigger creates this class through its no-argument constructor and calls apply. The class
 * therefore has to keep a public no-argument constructor and hold no state between runs.
 */
public class ProPlanDropTask implements Function<Map<String, Object>, Map<String, Object>> {

    @Override
    public Map<String, Object> apply(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(8);
        // A missing "entity" becomes the text "null", which fails the check below and so returns
        // "failed".
        String entity = String.valueOf(params.get("entity"));
        if (!StringUtils.equals(entity, "pom_mftorder") && !StringUtils.equals(entity, "prop_mftorder")) {
            result.put("failed", ResManager.loadKDString("投放目标单据（{0}）只能是生产工单或计划工单。", "ProPlanDropTask_0", "mmc-pfcs-common", entity));
            // The method returns before any order is made, so the map then holds only "failed".
            return result;
        }
        StringBuilder proPlanTargetIds = new StringBuilder();
        StringBuilder proPlanTargetErrors = new StringBuilder();
        Object planNums = params.get("proplannums");
        // Pieces left empty by ";;" are skipped below. For example, "P1;;P2;" splits into "P1", ""
        // and "P2" (a trailing empty piece is dropped), so two plans are looked up.
        for (String planBillNo : planNums == null ? new String[0] : planNums.toString().split(";")) {
            if (StringUtils.isEmpty(planBillNo)) {
                continue;
            }
            DynamicObject plan = BusinessDataServiceHelper.loadSingle("pfcs_schedulplan_s", new QFilter[]{new QFilter("billno", "=", planBillNo)});
            if (plan == null) {
                // A missing plan adds one error line ending in CRLF, and the loop goes on with the
                // next bill number.
                proPlanTargetErrors.append(ResManager.loadKDString("排产计划（编号：{0}）不存在。", "ProPlanDropTask_1", "mmc-pfcs-common", planBillNo)).append("\r\n");
                continue;
            }
            // Each new order id is followed by ';', giving for example "101;102;".
            proPlanTargetIds.append(savePlanOrder(entity, plan).getPkValue()).append(';');
        }

        StringBuilder planOrderSuccessIds = new StringBuilder();
        StringBuilder planOrderTargetErrors = new StringBuilder();
        StringBuilder planToMftOrderMap = new StringBuilder();
        Object groups = params.get("alldropstatusselect");
        // Groups are split on '%' and items on ';'. For example, "11,5,SP1;12,3,SP2%13,2,SP3"
        // gives three items, each making its own order.
        for (String group : groups == null ? new String[0] : groups.toString().split("%")) {
            for (String item : group.split(";")) {
                if (StringUtils.isEmpty(item)) {
                    continue;
                }
                // parts[0] is the plan order id, parts[1] is the quantity put on the line, and
                // parts[2] is used only for planToMftOrderMap.
                String[] parts = item.split(",");
                DynamicObject planOrder = QueryServiceHelper.queryOne("mrp_planorder", "id,billno,material,proorpurorg",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(parts[0]))});
                if (planOrder == null) {
                    planOrderTargetErrors.append(ResManager.loadKDString("计划订单（{0}）不存在。", "ProPlanDropTask_2", "mmc-pfcs-common", parts[0])).append("\r\n");
                    continue;
                }
                // The new order's org is the plan order's proorpurorg, not an org from the params.
                DynamicObject order = newOrder(entity, planOrder.getLong("proorpurorg"));
                DynamicObject line = order.getDynamicObjectCollection("treeentryentity").addNew();
                line.set("material", planOrder.getLong("material"));
                line.set("qty", new BigDecimal(parts[1]));
                line.set("sourcebillnumber", planOrder.getString("billno"));
                // Each order is saved on its own as the loop reaches it, not in one batch at the
                // end.
                SaveServiceHelper.save(new DynamicObject[]{order});
                planOrderSuccessIds.append(order.getPkValue()).append(';');
                // Pairs are written as "planBillNo,orderId;", for example "SP1,201;SP2,202;".
                planToMftOrderMap.append(parts[2]).append(',').append(order.getPkValue()).append(';');
            }
        }
        // Every key is set even when nothing was made, and an empty list is the empty string.
        result.put("proPlanTargetIds", proPlanTargetIds.toString());
        result.put("proPlanTargetErrors", proPlanTargetErrors.toString());
        result.put("planOrderSuccessIds", planOrderSuccessIds.toString());
        result.put("planOrderTargetErrors", planOrderTargetErrors.toString());
        result.put("planToMftOrderMap", planToMftOrderMap.toString());
        return result;
    }

    /**
     * 排产计划生成目标单据并保存：一行，物料、单位、排产基本数量、来源单号、产线（工作中心）及计划开完工时间
     */
    public static DynamicObject savePlanOrder(String entity, DynamicObject plan) {
        DynamicObject order = newOrder(entity, plan.getLong("productorg_id"));
        DynamicObject line = order.getDynamicObjectCollection("treeentryentity").addNew();
        line.set("material", plan.get("materiel"));
        line.set("unit", plan.get("unit"));
        // The line quantity is the plan's base quantity, schedulebaseqty, not scheduleqty.
        line.set("qty", plan.get("schedulebaseqty"));
        line.set("sourcebillnumber", plan.getString("billno"));
        // The plan's line id goes to "workcenter" only for pom_mftorder. Any other entity passed
        // to this public method gets it in "productline".
        line.set(StringUtils.equals(entity, "pom_mftorder") ? "workcenter" : "productline", plan.getLong("scheduleline_id"));
        line.set("planbegintime", plan.get("starttime"));
        line.set("planendtime", plan.get("endtime"));
        SaveServiceHelper.save(new DynamicObject[]{order});
        return order;
    }

    private static DynamicObject newOrder(String entity, long orgId) {
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(entity);
        // The bill number comes from the entity's code rule, with the org id as text. It is taken
        // before "org" is set on the object.
        order.set("billno", CodeRuleServiceHelper.getNumber(entity, order, String.valueOf(orgId)));
        order.set("org", orgId);
        return order;
    }
}
