/*
 * The undrop task of the workbench's schedule plans ("data": the plans as JSON): each dropped (C)
 * plan's target order is deleted, the plan is locked (B) again without a target, and its quantity
 * moves from dropped back to locked on its order's entry. The result: the message of the plans
 * that failed ("" when all passed), the ids of those that passed and how many were sent.
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;

public class SchedulePlanUnDropTask implements Function<Map<String, Object>, Map<String, Object>> {

    @Override
    public Map<String, Object> apply(Map<String, Object> params) {
        List<ScheduleTableInteractModel> models = SerializationUtils.fromJsonStringToList((String) params.get("data"), ScheduleTableInteractModel.class);
        String entity = params.get("targetEntity") == null ? "pom_mftorder" : params.get("targetEntity").toString();
        StringBuilder msg = new StringBuilder();
        List<Long> successPlanIDs = new ArrayList<>();
        for (ScheduleTableInteractModel model : models) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(model.getPlanId(), "pfcs_schedulplan_s");
            if (plan == null || !"C".equals(plan.getString("biztype"))) {
                msg.append(ResManager.loadKDString("排产计划（编号：{0}）反投放失败，提示：当前单据状态不等于“已投放”。\r\n", "SchedulePlanUnDropTask_0",
                        "mmc-pfcs-business", plan == null ? model.getPlanId() : plan.getString("billno")));
                continue;
            }
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", plan.getLong("targetbillid"))});
            plan.set("biztype", "B");
            plan.set("targetbillid", 0L);
            plan.set("targetbillno", null);
            plan.set("pusher", null);
            plan.set("pushqty", null);
            SaveServiceHelper.save(new DynamicObject[]{plan});
            SchedulePlanDropTask.moveOrderQty(plan, "pushnum", "locknum");
            successPlanIDs.add(model.getPlanId());
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("msg", msg.toString());
        result.put("successPlanIDs", successPlanIDs);
        result.put("canceldropNums", models.size());
        return result;
    }
}
