/*
 * The drop task of the workbench's schedule plans ("data": the plans as JSON): each locked (B)
 * plan becomes an order of the target entity ("targetEntity", pom_mftorder when none) with one line
 * for its material and base quantity; the plan is then dropped (C) with the order as its target,
 * and its quantity moves from locked to dropped on its order's entry. The result: the message of
 * the plans that failed ("" when all passed), the ids of those that passed and how many were sent.
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;
import kd.mmc.pfcs.common.schedule.task.ProPlanDropTask;

public class SchedulePlanDropTask implements Function<Map<String, Object>, Map<String, Object>> {

    @Override
    public Map<String, Object> apply(Map<String, Object> params) {
        List<ScheduleTableInteractModel> models = SerializationUtils.fromJsonStringToList((String) params.get("data"), ScheduleTableInteractModel.class);
        String entity = params.get("targetEntity") == null ? "pom_mftorder" : params.get("targetEntity").toString();
        StringBuilder msg = new StringBuilder();
        List<Long> successPlanIDs = new ArrayList<>();
        for (ScheduleTableInteractModel model : models) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(model.getPlanId(), "pfcs_schedulplan_s");
            if (plan == null || !"B".equals(plan.getString("biztype"))) {
                msg.append(ResManager.loadKDString("排产计划（编号：{0}）投放失败，提示：当前单据状态不等于“已锁定”。\r\n", "SchedulePlanDropTask_0",
                        "mmc-pfcs-business", plan == null ? model.getPlanId() : plan.getString("billno")));
                continue;
            }
            DynamicObject order = ProPlanDropTask.savePlanOrder(entity, plan);
            plan.set("biztype", "C");
            plan.set("targetbillid", order.getPkValue());
            plan.set("targetbillno", order.getString("billno"));
            plan.set("targetbillentity", entity);
            plan.set("pusher", RequestContext.get().getCurrUserId());
            plan.set("pushqty", plan.get("schedulebaseqty"));
            SaveServiceHelper.save(new DynamicObject[]{plan});
            moveOrderQty(plan, "locknum", "pushnum");
            successPlanIDs.add(model.getPlanId());
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("msg", msg.toString());
        result.put("successPlanIDs", successPlanIDs);
        result.put("dropScheduleNums", models.size());
        return result;
    }

    /**
     * 计划数量在来源订单分录的两个数量字段间转移
     */
    public static void moveOrderQty(DynamicObject plan, String fromField, String toField) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(plan.getLong("sourceorderid"), "pfcs_unscheduledorders");
        if (order == null) {
            return;
        }
        BigDecimal qty = plan.getBigDecimal("scheduleqty");
        for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
            if (entry.getLong("id") == plan.getLong("sourceorderentryid")) {
                entry.set(fromField, entry.getBigDecimal(fromField).subtract(qty));
                entry.set(toField, entry.getBigDecimal(toField).add(qty));
                SaveServiceHelper.save(new DynamicObject[]{order});
                return;
            }
        }
    }
}
