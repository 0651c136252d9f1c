/*
 * The save and delete operations of schedule plans (pfcs_schedulplan_s). When the operation writes
 * back (option writeBack), the change of each plan's schedule quantity against the stored plan (0 for
 * a new plan, and the deleted quantity back for a delete) moves on its order from the unscheduled to
 * the scheduled-unlocked quantity: a plan with a source order entry on that entry, a plan set on the
 * adjust page for an order over its merge key's orders of its org, earliest demand date first (a lowered
 * quantity goes back latest first), each entry taking no more than it holds.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.pfcs.common.model.PlanWriteBackOrderModel;

/**
 * 排产计划保存、删除操作插件
 */
public class SchedulePlanSaveOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Nothing happens without the writeBack option. Each plan's change is its new schedule
     * quantity minus the stored one. Plans with a non-zero change and either a source entry or a
     * merge key are handed to the write-back in input order.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!"true".equals(getOption().getVariableValue("writeBack", "false"))) {
            return;
        }
        boolean delete = "delete".equals(e.getOperationKey());
        Object[] ids = Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue).toArray();
        // Stored plans come keyed by primary key; a new plan is not there, so it counts from 0.
        Map<Object, DynamicObject> storedPlans = BusinessDataServiceHelper.loadFromCache("pfcs_schedulplan_s", "scheduleqty",
                new QFilter[]{new QFilter("id", "in", ids)});
        // 计划 -> 需回写的数量（本次数量减去已保存的数量）
        Map<DynamicObject, BigDecimal> planQtys = new LinkedHashMap<>(16);
        for (DynamicObject plan : e.getDataEntities()) {
            DynamicObject stored = storedPlans.get(plan.getPkValue());
            // Saving 14 over a stored 10 gives +4; deleting a stored 10 gives 0 minus 10, which is
            // -10.
            BigDecimal qty = (delete ? BigDecimal.ZERO : PlanWriteBackOrderHelper.getDynamicBigDecimalValue(plan, "scheduleqty"))
                    .subtract(stored == null ? BigDecimal.ZERO : PlanWriteBackOrderHelper.getDynamicBigDecimalValue(stored, "scheduleqty"));
            boolean mergeKeyPlan = SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue().equals(plan.getString("datasource"))
                    && StringUtils.isNotBlank(plan.getString("mergekey"));
            // A change of 0 writes nothing, and a plan with neither a source entry nor an
            // adjust-page merge key is left out.
            if (qty.signum() != 0 && (plan.getLong("sourceorderentryid") != 0 || mergeKeyPlan)) {
                planQtys.put(plan, qty);
            }
        }
        if (!planQtys.isEmpty()) {
            writeBackOrders(planQtys);
        }
    }

    /**
     * 回写待排产订单：未排产数量转为已排未锁数量（数量减少时反之）
     */
    private void writeBackOrders(Map<DynamicObject, BigDecimal> planQtys) {
        String ctxId = getOption().getVariableValue("ctxId", "0");
        // An empty ctxId is read as 0, and paramId falls back to "0" when the option is absent.
        PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(Long.parseLong(getOption().getVariableValue("paramId", "0")),
                StringUtils.isBlank(ctxId) ? 0L : Long.parseLong(ctxId));
        // The context is given the plans before setOrderInfo is called, and the order map used
        // below is read only after both calls.
        context.setPlanInfo(planQtys.keySet().toArray(new DynamicObject[0]));
        context.setOrderInfo();
        for (Map.Entry<DynamicObject, BigDecimal> planQty : planQtys.entrySet()) {
            DynamicObject plan = planQty.getKey();
            long entryId = plan.getLong("sourceorderentryid");
            List<DynamicObject> orders = new ArrayList<>(10);
            if (entryId != 0) {
                // The order is found by the plan's sourceorderid; when it is not in the map, the
                // plan moves nothing.
                DynamicObject order = context.getOrderMap().get(plan.getLong("sourceorderid"));
                if (order != null) {
                    orders.add(order);
                }
            } else {
                // 合并号相同、同一组织的订单，按需求日期从早到晚
                PlanWriteBackOrderModel model = new PlanWriteBackOrderModel();
                context.getOrderMap().values().stream().filter(order -> plan.getString("mergekey").equals(order.getString("mergekey"))
                        && order.getLong("productorg_id") == plan.getLong("productorg_id")).forEach(order -> model.getOrderIds().add(order.getLong("id")));
                PlanWriteBackOrderHelper.getSortOrderIdByModel(context, model).forEach(id -> orders.add(context.getOrderMap().get(id)));
            }
            List<DynamicObject> entries = new ArrayList<>(10);
            for (DynamicObject order : orders) {
                // With a source entry, only that entry is taken; by merge key, every entry of each
                // order is taken, order by order. Each order also joins the context's save list.
                order.getDynamicObjectCollection("entryentity").stream().filter(entry -> entryId == 0 || entry.getLong("id") == entryId).forEach(entries::add);
                context.getSaveOrderList().add(order);
            }
            BigDecimal needWriteQty = planQty.getValue();
            // 按合并号减少时，从最后转入的行（需求日期最晚）退回
            if (entryId == 0 && needWriteQty.signum() < 0) {
                Collections.reverse(entries);
            }
            for (DynamicObject entry : entries) {
                // 按合并号回写时，每行不超过其未排产数量（减少时不超过其已排未锁数量）
                BigDecimal writeBackQty = needWriteQty;
                // For example, +7 over entries holding 5 and 4 unscheduled writes 5, then 2. A
                // change of -6 over the reversed entries holding 4 and 5 scheduled-unlocked writes
                // -4, then -2. A negative stored quantity counts as 0 here. A plan with a source
                // entry writes its whole change to that one entry, with no cap.
                if (entryId == 0) {
                    BigDecimal entryQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entry, needWriteQty.signum() > 0 ? "unscheduledqty" : "scheduledunlockqty")
                            .max(BigDecimal.ZERO);
                    writeBackQty = needWriteQty.signum() > 0 ? needWriteQty.min(entryQty) : needWriteQty.max(entryQty.negate());
                }
                // Whatever the entries cannot take stays in needWriteQty after the loop and is not
                // written anywhere.
                needWriteQty = needWriteQty.subtract(writeBackQty);
                entry.set("unscheduledqty", PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entry, "unscheduledqty").subtract(writeBackQty));
                entry.set("scheduledunlockqty", PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entry, "scheduledunlockqty").add(writeBackQty));
            }
        }
        // The orders collected for all plans are saved here in one call, after every plan has been
        // applied.
        context.saveChangeOrder();
    }
}
