/*
 * Groups schedule plans into write-back models. Plans that share a merge key on one line form one
 * model, whose orders are all orders of that merge key; a plan without a merge key is a model of its
 * own, with its source order. The orders of a model are written back earliest demand date first.
 * A plan raised by hand may take no more than its merge key's orders still leave unscheduled.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

public class PlanWriteBackOrderHelper {

    /**
     * 自动排产计划（有合并号）：同一合并号、同一产线的计划回写为一组
     */
    public static void addAutoPlanWriteBackModel(PlanWriteBackOrderContext context) {
        // LinkedHashMap keeps the models in the order their first plan appears.
        Map<String, PlanWriteBackOrderModel> models = new LinkedHashMap<>();
        for (DynamicObject plan : context.getPlans()) {
            String mergeKey = plan.getString("mergekey");
            if (StringUtils.isBlank(mergeKey)) {
                continue;
            }
            long lineId = plan.getLong("scheduleline_id");
            PlanWriteBackOrderModel model = models.computeIfAbsent(mergeKey + "_" + lineId, k -> {
                PlanWriteBackOrderModel m = new PlanWriteBackOrderModel();
                m.setScheduleLineId(lineId);
                // Orders come only from the context's order map, so a model built before
                // setOrderInfo has no orders.
                context.getOrderMap().values().stream().filter(o -> Objects.equals(mergeKey, o.getString("mergekey")))
                        .forEach(o -> m.getOrderIds().add(o.getLong("id")));
                return m;
            });
            addPlan(model, plan);
        }
        context.getWriteBackModelList().addAll(models.values());
    }

    /**
     * 手工排产计划（无合并号）：每个计划单独回写到其来源订单
     */
    public static void addManualPlanWriteBackModel(PlanWriteBackOrderContext context) {
        for (DynamicObject plan : context.getPlans()) {
            if (StringUtils.isNotBlank(plan.getString("mergekey"))) {
                continue;
            }
            PlanWriteBackOrderModel model = new PlanWriteBackOrderModel();
            model.setScheduleLineId(plan.getLong("scheduleline_id"));
            // The source order id is added as it stands. getSortOrderIdByModel later drops any id,
            // 0 included, that is not in the order map.
            model.getOrderIds().add(plan.getLong("sourceorderid"));
            addPlan(model, plan);
            context.getWriteBackModelList().add(model);
        }
    }

    private static void addPlan(PlanWriteBackOrderModel model, DynamicObject plan) {
        // Adds each plan's quantity, with null counted as zero, so plans of 30 and 20 give a model
        // quantity of 50.
        model.setScheduleQty(model.getScheduleQty().add(getDynamicBigDecimalValue(plan, "scheduleqty")));
        model.getPlanNoList().add(plan.getString("billno"));
    }

    /**
     * 模型的订单，按需求日期从早到晚
     */
    public static List<Long> getSortOrderIdByModel(PlanWriteBackOrderContext context, PlanWriteBackOrderModel model) {
        Map<Long, DynamicObject> orders = context.getOrderMap();
        // Ids with no loaded order are dropped. Orders without a demand date go last, and because
        // the stream sort is stable, equal dates keep the order of getOrderIds.
        return model.getOrderIds().stream().filter(orders::containsKey)
                .sorted(Comparator.comparing(id -> orders.get(id).getDate("demanddate"), Comparator.nullsLast(Comparator.<Date>naturalOrder())))
                .collect(Collectors.toList());
    }

    /**
     * 字段的数值，为空时为0
     */
    public static BigDecimal getDynamicBigDecimalValue(DynamicObject dyn, String field) {
        BigDecimal value = dyn.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 计划数量调增超出合并号订单未排产数量时的提示（参数允许超出、无订单或未调增时为空）
     */
    public static String judgeOverOrderQty(ManualScheduleDetailModel detailModel, BigDecimal scheduleQty, long paramId) {
        // A missing old or new quantity counts as zero, so addQty is the increase: old 10 and new
        // 25 give 15.
        BigDecimal oldQty = detailModel.getScheduleQty() == null ? BigDecimal.ZERO : detailModel.getScheduleQty();
        BigDecimal addQty = (scheduleQty == null ? BigDecimal.ZERO : scheduleQty).subtract(oldQty);
        String orgId = ManualScheduleHelper.getOrgId(paramId);
        // No check is made when the quantity does not rise, when the compute parameter has no org,
        // or when the org allows scheduling over the order quantity.
        if (addQty.compareTo(BigDecimal.ZERO) <= 0 || orgId == null || SchedulePlanHelper.getAllowScheduleQtyOverLimit(Long.parseLong(orgId))) {
            return "";
        }
        // The query returns one row per order entry, so the sum covers every entry of every order
        // of this merge key in the org.
        List<DynamicObject> entries = QueryServiceHelper.query("pfcs_unscheduledorders", "entryentity.unscheduledqty unscheduledqty",
                new QFilter[]{new QFilter("mergekey", "=", detailModel.getMergeKey()), new QFilter("productorg", "=", Long.parseLong(orgId))});
        if (entries.isEmpty()) {
            return "";
        }
        BigDecimal unscheduledQty = entries.stream().map(entry -> getDynamicBigDecimalValue(entry, "unscheduledqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // An increase equal to the unscheduled total is still allowed. With addQty 15 against a
        // total of 12 the message is built; with 12 against 12 it is not.
        if (addQty.compareTo(unscheduledQty) <= 0) {
            return "";
        }
        // stripTrailingZeros with toPlainString shows 15.000 as "15" and avoids scientific
        // notation.
        return String.format(ResManager.loadKDString("排产数量增加%1$s，超出订单未排产数量%2$s。", "PlanWriteBackOrderHelper_0", "mmc-pfcs-business"),
                addQty.stripTrailingZeros().toPlainString(), unscheduledQty.stripTrailingZeros().toPlainString());
    }
}
