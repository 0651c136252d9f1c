/*
 * The lockplan and unlockplan operations of schedule plans (pfcs_schedulplan_s). Locking marks a plan
 * locked (biztype B) with its locker and lock time; unlocking makes it unlocked again (biztype A).
 * When the operation writes back (option writeBack), the plan's schedule quantity moves on its source
 * order's entry between the scheduled-unlocked and the locked quantity.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;

/**
 * 排产计划锁定、解锁操作插件
 */
public class SchedulePlanLockOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * For each plan the lock fields are set on the operation's own data entities, and schedule
     * quantities are summed per source order entry. The orders are written back once afterwards,
     * so several plans on one entry cost a single load and a single save.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        boolean lock = "lockplan".equals(e.getOperationKey());
        long userId = UserServiceHelper.getCurrentUserId();
        Date now = new Date();
        // Totals are kept per entry id: two plans of 5 and 3 on the same entry give 8 for that
        // entry.
        Map<Long, BigDecimal> entryQtys = new HashMap<>(16);
        for (DynamicObject plan : e.getDataEntities()) {
            plan.set("lock", lock);
            plan.set("biztype", lock ? "B" : "A");
            plan.set("locker", lock ? userId : null);
            plan.set("locktime", lock ? now : null);
            long entryId = plan.getLong("sourceorderentryid");
            // A plan whose source entry id is 0 still gets its lock fields set, but it moves no
            // order quantity.
            if (entryId != 0) {
                entryQtys.merge(entryId, PlanWriteBackOrderHelper.getDynamicBigDecimalValue(plan, "scheduleqty"), BigDecimal::add);
            }
        }
        // The option is read as text, and only the exact value "true" writes back; without it, or
        // with an empty map, no order is loaded.
        if ("true".equals(getOption().getVariableValue("writeBack", "false")) && !entryQtys.isEmpty()) {
            writeBackOrders(entryQtys, lock);
        }
    }

    /**
     * 回写来源订单分录：锁定时已排未锁数量转为锁定数量，解锁时反之
     */
    private void writeBackOrders(Map<Long, BigDecimal> entryQtys, boolean lock) {
        DynamicObject[] orders = BusinessDataServiceHelper.load("pfcs_unscheduledorders", "id,entryentity.scheduledunlockqty,entryentity.locknum",
                new QFilter[]{new QFilter("entryentity.id", "in", entryQtys.keySet())});
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                BigDecimal qty = entryQtys.get(entry.getLong("id"));
                // Each order comes with all of its entries, so entries that belong to no plan of
                // this operation are passed over here.
                if (qty == null) {
                    continue;
                }
                // Locking 8 takes 8 from scheduledunlockqty and adds it to locknum. Unlocking
                // negates it, so the same two lines add 8 back to scheduledunlockqty and take 8
                // from locknum.
                BigDecimal moved = lock ? qty : qty.negate();
                entry.set("scheduledunlockqty", PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entry, "scheduledunlockqty").subtract(moved));
                entry.set("locknum", PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entry, "locknum").add(moved));
            }
        }
        if (orders.length > 0) {
            SaveServiceHelper.save(orders);
        }
    }
}
