/*
 * The undrop task of the workbench's schedule plans ("data": the plans as JSON): each plan is undropped
 * as the canceldrop operation does (SchedulePlanCancelDropOpPlugin.cancelDrop), its target order being
 * of the plan's target entity, else "targetEntity". The result: the message of the plans
 * that failed ("" when all passed), the ids of those that passed and how many were sent.
 */
package kd.mmc.pfcs.service.scheduling.task.progress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;
import kd.mmc.pfcs.opplugin.prolineschedule.SchedulePlanCancelDropOpPlugin;

public class SchedulePlanUnDropTask implements Function<Map<String, Object>, Map<String, Object>> {

    @Override
    public Map<String, Object> apply(Map<String, Object> params) {
        List<ScheduleTableInteractModel> models = SerializationUtils.fromJsonStringToList((String) params.get("data"), ScheduleTableInteractModel.class);
        String entity = params.get("targetEntity") == null ? "pom_mftorder" : params.get("targetEntity").toString();
        StringBuilder msg = new StringBuilder();
        List<Long> successPlanIDs = new ArrayList<>();
        for (ScheduleTableInteractModel model : models) {
            String error = SchedulePlanCancelDropOpPlugin.cancelDrop(model.getPlanId(), entity);
            if (!error.isEmpty()) {
                msg.append(error).append("\r\n");
                continue;
            }
            successPlanIDs.add(model.getPlanId());
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("msg", msg.toString());
        result.put("successPlanIDs", successPlanIDs);
        result.put("canceldropNums", models.size());
        return result;
    }
}
