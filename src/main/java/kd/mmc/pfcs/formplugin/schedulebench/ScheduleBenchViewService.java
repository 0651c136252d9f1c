/*
 * Keeps the scheduling bench form's in-memory entries consistent when a user adds, changes,
 * deletes, locks or unlocks a schedule plan, and checks the requested quantities before that
 * happens. Each action first resolves an order id, either from the interact model or from the
 * plan's row in planstoreentity. It then finds the order row in orderentry or orderentry1 and
 * walks that order's branch rows in branchstoreentry, copying each change to the branchentry row
 * with the same branch id when one exists. After the branch quantities change, the order's
 * unscheduled quantity and status are recomputed. Plan drop and undrop are handed to foreground
 * tasks, and helper methods build capacity-rate and cell DTOs from plan rows.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModelEXT;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.schedule.TaskTrigger;
import kd.mmc.pfcs.controller.model.headdto.CapacityDTO;
import kd.mmc.pfcs.controller.model.headdto.ScheduleCellDTO;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;
import kd.mmc.pfcs.service.scheduling.task.progress.SchedulePlanDropTask;
import kd.mmc.pfcs.service.scheduling.task.progress.SchedulePlanUnDropTask;

/**
 * Holds no per-instance state, so one instance can serve any form. Every method reads and writes
 * the model of the view passed in, so the validators and the matching apply methods must be given
 * the same view for their results to agree.
 */
public class ScheduleBenchViewService {

    /**
     * Formats schedule dates as yyyy-MM-dd. The same pattern builds the date part of the capacity
     * group keys in filterCapacityResult and the date string in each cell DTO, so the formats must
     * stay in step for keys to match.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    private static String formatDate(Date date) {
        synchronized (sdf) {
            return sdf.format(date);
        }
    }

    /**
     * 新增计划，刷新界面
     *
     * @param formView
     * @param interactModel
     */
    public void addPlan(IFormView formView, ScheduleTableInteractModel interactModel) {
        // A missing, zero or negative quantity leaves the form untouched. updatePlan relies on
        // this guard in deletePlan, which has the same check, when an unchanged quantity produces
        // a difference of zero.
        if (interactModel.getScheduleQty() == null || interactModel.getScheduleQty().compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // A zero id means neither the interact model nor a matching plan row named an order, so
        // there is nothing to update.
        long orderId = getOrderId(formView, interactModel);
        if (orderId == 0L) {
            return;
        }
        //修改各产线订单排程
        DynamicObjectCollection branchColl = formView.getModel().getEntryEntity("branchstoreentry");
        // Only this order's branch rows on the target line count here. Branches of the same order
        // on other lines are never touched when a plan is added.
        List<DynamicObject> orderBranchList = branchColl.stream().filter(p -> p.getLong("branchorderid1") == orderId
                && p.getLong("appointline1_id") == interactModel.getLineId()).collect(Collectors.toList());
        // When no branch exists yet on this line, a new branchstoreentry row is created. It holds
        // the whole quantity both as assigned and as scheduled-unlocked, and nothing is left
        // unscheduled.
        if (CollectionUtils.isEmpty(orderBranchList)) {
            // The order row is needed only on this path, to copy its id, number, material and unit
            // into the new branch row.
            DynamicObject orderDyn = getOrderDyn(formView, orderId);
            if (orderDyn == null) {
                return;
            }
            // Orders live in one of two entries. The entity name decides which field set to copy
            // from: the plain names for orderentry, or the names with the 1 suffix for
            // orderentry1.
            boolean isNormalOrder = StringUtils.equals("orderentry", orderDyn.getDataEntityType().getName());

            //获取订单id，订单编号，物料，订单单位等信息，在排程量编排平面新增一行，赋值产线、排程单位、排程量、待排产量、已排未锁量
            int newEntryRow = formView.getModel().createNewEntryRow("branchstoreentry");
            formView.getModel().setValue("branchorderid1",
                    isNormalOrder ? orderDyn.get("orderdataid") : orderDyn.get("orderdataid1"), newEntryRow);
            formView.getModel().setValue("branchorderno1",
                    isNormalOrder ? orderDyn.get("orderbillno") : orderDyn.get("orderbillno1"), newEntryRow);
            formView.getModel().setValue("branchmateriel1",
                    isNormalOrder ? orderDyn.get("ordermateriel") : orderDyn.get("ordermateriel1"), newEntryRow);
            formView.getModel().setValue("branchunit1",
                    isNormalOrder ? orderDyn.get("ordersourceunit") : orderDyn.get("ordersourceunit1"), newEntryRow);
            // The row is flagged as added and given a fresh global id. That id becomes its key in
            // the index map built by getOrderStoreEntryIndexMap on later calls.
            formView.getModel().setValue("branchisadd1", "1", newEntryRow);
            formView.getModel().setValue("branchnotcomplete1", "0", newEntryRow);
            formView.getModel().setValue("branchid1", DB.genGlobalLongId(), newEntryRow);
            // The appointed line and the calculated line both point at the plan's line, and the
            // row is marked as not appointed by hand.
            formView.getModel().setItemValueByID("appointline1", interactModel.getLineId(), newEntryRow);
            formView.getModel().setItemValueByID("calcline1", interactModel.getLineId(), newEntryRow);
            formView.getModel().setValue("peopleappointline1", false, newEntryRow);
            // Example: adding 30 gives assaginedqty1 30, unscheduledqty1 0 and scheduledunlockqty1
            // 30 on the new row.
            formView.getModel().setValue("assaginedqty1", interactModel.getScheduleQty(), newEntryRow);
            formView.getModel().setValue("unscheduledqty1", BigDecimal.ZERO, newEntryRow);
            formView.getModel().setValue("scheduledunlockqty1", interactModel.getScheduleQty(), newEntryRow);
            // Only branchstoreentry is refreshed here, because this path creates no matching
            // branchentry row.
            formView.updateView("branchstoreentry");
        } else {
            // Lookups by branch id cover both entries, so each branch can be written at its
            // position in branchstoreentry and, when present, in branchentry.
            Map<Long, Integer> orderStoreEntryIndexMap = getOrderStoreEntryIndexMap(branchColl);
            Map<Long, Integer> orderEntryIndexMap = getOrderEntryIndexMap(formView.getModel().getEntryEntity("branchentry"));
            // canWriteQty is the part of the new quantity still to distribute. It first fills each
            // branch's unscheduled quantity, going through the branches in list order.
            BigDecimal canWriteQty = interactModel.getScheduleQty();
            for (int i = 0; i < orderBranchList.size(); i++) {
                DynamicObject lineEntryDyn = orderBranchList.get(i);
                Integer storeIndex = orderStoreEntryIndexMap.get(lineEntryDyn.getLong("branchid1"));
                Integer index = orderEntryIndexMap.get(lineEntryDyn.getLong("branchid1"));
                // A branch without a store-row position is skipped entirely. When that branch is
                // the last one in the list, the remainder step below is skipped too.
                if (storeIndex == null) {
                    continue;
                }
                BigDecimal entryUnScheduleQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn,
                        "unscheduledqty1");
                BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn,
                        "scheduledunlockqty1");
                // Example: with canWriteQty 30 and a branch holding 10 unscheduled,
                // scheduled-unlocked grows by 10, unscheduled becomes 0 and 20 remains for the
                // next branch. If the branch held 50 unscheduled instead, unscheduled drops to 20,
                // scheduled-unlocked grows by 30 and nothing remains.
                if (canWriteQty.compareTo(BigDecimal.ZERO) > 0
                        && entryUnScheduleQty.compareTo(BigDecimal.ZERO) > 0) {
                    if (entryUnScheduleQty.compareTo(canWriteQty) < 0) {
                        scheduledUnLockQty = scheduledUnLockQty.add(entryUnScheduleQty);
                        canWriteQty = canWriteQty.subtract(entryUnScheduleQty);
                        entryUnScheduleQty = BigDecimal.ZERO;
                    } else {
                        entryUnScheduleQty = entryUnScheduleQty.subtract(canWriteQty);
                        scheduledUnLockQty = scheduledUnLockQty.add(canWriteQty);
                        canWriteQty = BigDecimal.ZERO;
                    }

                    // Store rows and branchentry rows are given the same values, and updateView
                    // sends each changed cell to the client.
                    formView.getModel().setValue("unscheduledqty1", entryUnScheduleQty, storeIndex);
                    formView.getModel().setValue("scheduledunlockqty1", scheduledUnLockQty, storeIndex);
                    formView.updateView("unscheduledqty1", storeIndex);
                    formView.updateView("scheduledunlockqty1", storeIndex);
                    if (index != null) {
                        formView.getModel().setValue("unscheduledqty", entryUnScheduleQty, index);
                        formView.getModel().setValue("scheduledunlockqty", scheduledUnLockQty, index);
                        formView.updateView("unscheduledqty", index);
                        formView.updateView("scheduledunlockqty", index);
                    }
                }

                // Any quantity no branch could absorb goes onto the last branch as extra assigned
                // and scheduled-unlocked quantity. It adds to the scheduled-unlocked value already
                // raised above for that branch in this pass. Example: 20 left over raises both
                // fields by 20 on that row.
                if (i == orderBranchList.size() - 1 && canWriteQty.compareTo(BigDecimal.ZERO) > 0) {
                    scheduledUnLockQty = scheduledUnLockQty.add(canWriteQty);
                    BigDecimal assagineQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(lineEntryDyn,
                            "assaginedqty1");
                    assagineQty = assagineQty.add(canWriteQty);
                    formView.getModel().setValue("scheduledunlockqty1", scheduledUnLockQty, storeIndex);
                    formView.getModel().setValue("assaginedqty1", assagineQty, storeIndex);
                    formView.updateView("scheduledunlockqty1", storeIndex);
                    formView.updateView("assaginedqty1", storeIndex);
                    if (index != null) {
                        formView.getModel().setValue("scheduledunlockqty", scheduledUnLockQty, index);
                        formView.getModel().setValue("assaginedqty", assagineQty, index);
                        formView.updateView("scheduledunlockqty", index);
                        formView.updateView("assaginedqty", index);
                    }
                }
            }
        }
        // These run only after all branch writes, so the order's totals and status are computed
        // from the final branch values.
        setOrderUnScheduleQty(formView, orderId);
        setOrderScheduleStatus(formView, orderId);
    }

    /**
     * 设置订单的未排产量
     *
     * @param formView
     * @param orderId
     */
    private void setOrderUnScheduleQty(IFormView formView, long orderId) {
        // Sums the assigned and unscheduled quantities over every branch row of this order that
        // has an appointed line.
        int entryRowCount = formView.getModel().getEntryRowCount("branchstoreentry");
        BigDecimal assaginedQty = BigDecimal.ZERO;
        BigDecimal unScheduledQty = BigDecimal.ZERO;
        for (int i = 0; i < entryRowCount; i++) {
            //获取订单分支
            long orderBranchId = (long) formView.getModel().getValue("branchorderid1", i);
            long lineId = (long) formView.getModel().getValue("appointline1_id", i);
            // Rows without an appointed line are left out of both sums. Each matching row must
            // hold non-null quantities, because BigDecimal.add does not accept null.
            if (orderBranchId == orderId && lineId != 0L) {
                //获取排程量合计、未排产量
                assaginedQty = assaginedQty.add((BigDecimal) formView.getModel().getValue("assaginedqty1", i));
                unScheduledQty = unScheduledQty.add((BigDecimal) formView.getModel().getValue("unscheduledqty1", i));
            }
        }
        //获取当前订单
        DynamicObject orderDyn = getOrderDyn(formView, orderId);
        if (orderDyn == null) {
            return;
        }
        //计算订单实际未排产量后，设置
        boolean isNormalOrder = StringUtils.equals("orderentry", orderDyn.getDataEntityType().getName());
        BigDecimal orderQty = isNormalOrder ? orderDyn.getBigDecimal("orderqty") : orderDyn.getBigDecimal("orderqty1");
        // The order's unscheduled quantity is the order quantity minus what the branches were
        // assigned, plus what they still hold unscheduled. Example: order 100, assigned 70,
        // branch-unscheduled 10 gives 40.
        BigDecimal orderUnScheduledQty = orderQty.subtract(assaginedQty).add(unScheduledQty);
        // The result and a modified flag go to the first matching orderentry row. Only when no row
        // there matches is orderentry1 searched, using its suffixed fields.
        DynamicObjectCollection orderColl = formView.getModel().getEntryEntity("orderentry");
        for (int i = 0; i < orderColl.size(); i++) {
            if (orderColl.get(i).getLong("orderdataid") == orderId) {
                formView.getModel().setValue("orderunscheduledqty", orderUnScheduledQty, i);
                formView.getModel().setValue("orderismodify", "1", i);
                formView.updateView("orderunscheduledqty", i);
                formView.updateView("orderismodify", i);
                return;
            }
        }

        DynamicObjectCollection orderColl1 = formView.getModel().getEntryEntity("orderentry1");
        for (int i = 0; i < orderColl1.size(); i++) {
            if (orderColl1.get(i).getLong("orderdataid1") == orderId) {
                formView.getModel().setValue("orderunscheduledqty1", orderUnScheduledQty, i);
                formView.getModel().setValue("orderismodify1", "1", i);
                formView.updateView("orderunscheduledqty1", i);
                formView.updateView("orderismodify1", i);
                return;
            }
        }
    }

    /**
     * 设置排程订单状态
     *
     * @param formView
     * @param orderId
     */
    private void setOrderScheduleStatus(IFormView formView, long orderId) {
        // Totals five branch quantities for this order over rows with an appointed line, then
        // turns the totals into a status code for the order row.
        int entryRowCount = formView.getModel().getEntryRowCount("branchstoreentry");
        BigDecimal assaginedQty = BigDecimal.ZERO;
        BigDecimal unScheduledQty = BigDecimal.ZERO;
        BigDecimal scheduledUnLockQty = BigDecimal.ZERO;
        BigDecimal lockQty = BigDecimal.ZERO;
        BigDecimal pushQty = BigDecimal.ZERO;
        //计算排产状态
        for (int i = 0; i < entryRowCount; i++) {
            long orderBranchId = (long) formView.getModel().getValue("branchorderid1", i);
            long lineId = (long) formView.getModel().getValue("appointline1_id", i);
            if (orderBranchId == orderId && lineId != 0L) {
                assaginedQty = assaginedQty.add((BigDecimal) formView.getModel().getValue("assaginedqty1", i));
                unScheduledQty = unScheduledQty.add((BigDecimal) formView.getModel().getValue("unscheduledqty1", i));
                scheduledUnLockQty = scheduledUnLockQty.add((BigDecimal) formView.getModel()
                        .getValue("scheduledunlockqty1", i));
                lockQty = lockQty.add((BigDecimal) formView.getModel().getValue("locknum1", i));
                pushQty = pushQty.add((BigDecimal) formView.getModel().getValue("pushnum1", i));
            }
        }
        DynamicObject orderDyn = getOrderDyn(formView, orderId);
        if (orderDyn == null) {
            return;
        }
        boolean isNormalOrder = StringUtils.equals("orderentry", orderDyn.getDataEntityType().getName());
        BigDecimal orderQty = isNormalOrder ? orderDyn.getBigDecimal("orderqty") : orderDyn.getBigDecimal("orderqty1");
        // The checks run in order and the first one that holds wins. A pushnum1 total equal to the
        // order quantity gives G. Any positive pushnum1 gives F. Unlocked plus locked equal to the
        // order quantity gives C. Any unlocked or locked quantity gives B. Otherwise the status
        // stays A. Example: order 100 with 60 unlocked, 40 locked and nothing in pushnum1 gives C.
        String scheduleStatus = "A";
        if (pushQty.compareTo(orderQty) == 0) {
            scheduleStatus = "G";
        } else if (pushQty.compareTo(BigDecimal.ZERO) > 0) {
            scheduleStatus = "F";
        } else if (scheduledUnLockQty.add(lockQty).compareTo(orderQty) == 0) {
            scheduleStatus = "C";
        } else if (scheduledUnLockQty.compareTo(BigDecimal.ZERO) > 0 || lockQty.compareTo(BigDecimal.ZERO) > 0) {
            scheduleStatus = "B";
        }
        // The status and a modified flag are written to the first matching orderentry row or,
        // failing that, the first matching orderentry1 row.
        DynamicObjectCollection orderColl = formView.getModel().getEntryEntity("orderentry");
        for (int i = 0; i < orderColl.size(); i++) {
            if (orderColl.get(i).getLong("orderdataid") == orderId) {
                formView.getModel().setValue("orderschedustatus", scheduleStatus, i);
                formView.getModel().setValue("orderismodify", "1", i);
                formView.updateView("orderschedustatus", i);
                formView.updateView("orderismodify", i);
                return;
            }
        }

        DynamicObjectCollection orderColl1 = formView.getModel().getEntryEntity("orderentry1");
        for (int i = 0; i < orderColl1.size(); i++) {
            if (orderColl1.get(i).getLong("orderdataid1") == orderId) {
                formView.getModel().setValue("orderschedustatus1", scheduleStatus, i);
                formView.getModel().setValue("orderismodify1", "1", i);
                formView.updateView("orderschedustatus1", i);
                formView.updateView("orderismodify1", i);
                return;
            }
        }
    }

    /**
     * 获取key为订单分支id，value为单据体行号的map，branchentry产线排产量
     *
     * @param
     * @return
     */
    private Map<Long, Integer> getOrderEntryIndexMap(DynamicObjectCollection branchColl) {
        // Maps each branchid to its row position in branchentry. When an id appears twice, the
        // later position wins because each put overwrites the earlier one.
        Map<Long, Integer> orderEntryIndexMap = new HashMap<>(branchColl.size());
        int size = branchColl.size();
        for (int i = 0; i < size; i++) {
            orderEntryIndexMap.put(branchColl.get(i).getLong("branchid"), i);
        }
        return orderEntryIndexMap;
    }

    /**
     * 获取key为订单分支id，value为单据体行号的map
     *
     * @param
     * @return
     */
    private Map<Long, Integer> getOrderStoreEntryIndexMap(DynamicObjectCollection branchColl) {
        // Builds the same kind of map for branchstoreentry, keyed by branchid1. The positions stay
        // valid only until rows are inserted into or deleted from that entry.
        Map<Long, Integer> orderEntryIndexMap = new HashMap<>(branchColl.size());
        int size = branchColl.size();
        for (int i = 0; i < size; i++) {
            orderEntryIndexMap.put(branchColl.get(i).getLong("branchid1"), i);
        }
        return orderEntryIndexMap;
    }

    /**
     * 获取orderId，若model中没有则从planstoreentity中获取
     *
     * @param formView
     * @param interactModel
     * @return
     */
    private long getOrderId(IFormView formView, ScheduleTableInteractModel interactModel) {
        // The interact model's order id must not be null, because comparing it with 0L unboxes it.
        // A non-zero id is used as given.
        Long orderId = interactModel.getOrderId();
        if (orderId == 0L) {
            // Otherwise the first planstoreentity row with the same plan id supplies
            // sourceorderid1. With no match the id stays 0, which every caller treats as nothing
            // to do.
            DynamicObjectCollection planColl = formView.getModel().getEntryEntity("planstoreentity");
            List<Long> orderIdList = planColl.stream()
                    .filter(p -> p.getLong("plandataid1") == interactModel.getPlanId())
                    .map(p -> p.getLong("sourceorderid1")).collect(Collectors.toList());
            if (orderIdList.size() > 0) {
                orderId = orderIdList.get(0);
            }
        }
        return orderId;
    }

    /**
     * 删除计划，刷新界面
     *
     * @param formView
     * @param interactModel
     */
    public void deletePlan(IFormView formView, ScheduleTableInteractModel interactModel) {
        // Applies the same quantity guard as addPlan, so a zero difference coming from updatePlan
        // does nothing.
        if (interactModel.getScheduleQty() == null || interactModel.getScheduleQty().compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        long orderId = getOrderId(formView, interactModel);
        if (orderId == 0L) {
            return;
        }
        //获取订单
        DynamicObject orderDyn = getOrderDyn(formView, orderId);
        if (orderDyn == null) {
            return;
        }
        //修改各产线订单排程
        DynamicObjectCollection branchColl = formView.getModel().getEntryEntity("branchstoreentry");
        // All branches of the order are collected here, and the filter for the plan's line is
        // applied inside the loop below.
        List<DynamicObject> orderBranchList = branchColl.stream()
                .filter(p -> p.getLong("branchorderid1") == orderId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(orderBranchList)) {
            Map<Long, Integer> orderStoreEntryIndexMap = getOrderStoreEntryIndexMap(branchColl);
            Map<Long, Integer> orderEntryIndexMap = getOrderEntryIndexMap(formView.getModel().getEntryEntity("branchentry"));
            List<Integer> storeDeleteIndexList = new ArrayList<>();
            List<Integer> deleteIndexList = new ArrayList<>();
            BigDecimal needWriteQty = interactModel.getScheduleQty();
            //获取排产计划数据
            DynamicObjectCollection planStoreColl = formView.getModel().getEntryEntity("planstoreentity");
            long deletedPlanId = interactModel.getPlanId();
            //计算同一订单、同一产线上除被删除计划外的排产量合计
            BigDecimal remainingQtyOnSameLine = BigDecimal.ZERO;
            for (DynamicObject planDyn : planStoreColl) {
                long planId = planDyn.getLong("plandataid1");
                long planOrderId = planDyn.getLong("sourceorderid1");
                long planLineId = planDyn.getLong("planscheduleline1_id");
                if (planId != deletedPlanId && planOrderId == orderId && planLineId == interactModel.getLineId()) {
                    BigDecimal planQty = planDyn.getBigDecimal("planscheduleqty1");
                    if (planQty != null) {
                        remainingQtyOnSameLine = remainingQtyOnSameLine.add(planQty);
                    }
                }
            }
            for (DynamicObject orderBranchDyn : orderBranchList) {
                // Stops as soon as the whole quantity has been taken back.
                if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                    break;
                }
                Integer storeIndex = orderStoreEntryIndexMap.get(orderBranchDyn.getLong("branchid1"));
                Integer index = orderEntryIndexMap.get(orderBranchDyn.getLong("branchid1"));
                long lineId = orderBranchDyn.getLong("appointline1_id");
                if (lineId == interactModel.getLineId()) {
                    //获取当前计划对应产线的已排未锁量和排程量
                    BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderBranchDyn,
                            "scheduledunlockqty1");
                    // Each branch gives back at most its scheduled-unlocked quantity. Example:
                    // removing 30 from a branch with 20 unlocked writes back 20 and leaves 10 for
                    // the next branch on the line.
                    BigDecimal writeBackQty = needWriteQty;
                    if (writeBackQty.compareTo(scheduledUnLockQty) > 0) {
                        needWriteQty = needWriteQty.subtract(scheduledUnLockQty);
                        writeBackQty = scheduledUnLockQty;
                    } else {
                        needWriteQty = BigDecimal.ZERO;
                    }
                    BigDecimal assaginedQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderBranchDyn,
                            "assaginedqty1");
                    assaginedQty = assaginedQty.subtract(writeBackQty);
                    //订单分支排程量小于等于0 且 同产线排程量合计小于等于0时才需要删除产线排产
                    if (assaginedQty.compareTo(BigDecimal.ZERO) <= 0 && remainingQtyOnSameLine.compareTo(BigDecimal.ZERO) <= 0) {
                        storeDeleteIndexList.add(storeIndex);
                        if (index != null) {
                            deleteIndexList.add(index);
                        }
                    } else {
                        //若排程量小于等于0，则使用同一个产线的排程量更新产线排程量
                        BigDecimal finalAssaginedQty = assaginedQty.compareTo(BigDecimal.ZERO) <= 0
                                ? remainingQtyOnSameLine.max(BigDecimal.ZERO)
                                : assaginedQty;
                        //已排未锁量扣减后不小于0
                        formView.getModel().setValue("scheduledunlockqty1",
                                scheduledUnLockQty.subtract(writeBackQty).max(BigDecimal.ZERO), storeIndex);
                        formView.getModel().setValue("assaginedqty1", finalAssaginedQty, storeIndex);
                        formView.updateView("scheduledunlockqty1", storeIndex);
                        formView.updateView("assaginedqty1", storeIndex);
                        //将branchstoreentry行置为修改状态
                        formView.getModel().setValue("branchisModify1", true, storeIndex);
                        formView.updateView("branchisModify1", storeIndex);
                        //若产线排产量子单据体存在该行，也一并更新
                        if (index != null) {
                            formView.getModel().setValue("scheduledunlockqty",
                                    scheduledUnLockQty.subtract(writeBackQty).max(BigDecimal.ZERO), index);
                            formView.getModel().setValue("assaginedqty", finalAssaginedQty, index);
                            formView.updateView("scheduledunlockqty", index);
                            formView.updateView("assaginedqty", index);
                        }
                    }
                }
            }
            //删除不再排程的产线排产行
            if (CollectionUtils.isNotEmpty(storeDeleteIndexList)) {
                formView.getModel().deleteEntryRows("branchstoreentry",
                        storeDeleteIndexList.stream().mapToInt(Integer::intValue).toArray());
            }
            if (CollectionUtils.isNotEmpty(deleteIndexList)) {
                formView.getModel().deleteEntryRows("branchentry", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
            }
            // The order's totals and status are recomputed only when the order had branch rows.
            setOrderUnScheduleQty(formView, orderId);
            setOrderScheduleStatus(formView, orderId);
        }
    }

    /**
     * 修改计划，刷新界面
     *
     * @param formView
     * @param interactModel 修改为的计划
     */
    public void updatePlan(IFormView formView, ScheduleTableInteractModel interactModel,
                           ScheduleTableInteractModel oldinteractModel) {
        // Works on a clone, so the caller's model keeps its quantity and line while this method
        // rewrites them for the add and delete calls.
        ScheduleTableInteractModel clone = interactModel.clone();
        long orderId = getOrderId(formView, clone);
        if (orderId == 0L) {
            return;
        }

        BigDecimal oldQty = BigDecimal.ZERO;
        long oldLineId = 0L;
        // Without an old model, the previous quantity and line come from the plan's current
        // planstoreentity row. If there is no such row, the old quantity is 0 and the line is
        // taken as unchanged.
        if (oldinteractModel == null) {
            //根据计划id获取planstoreentity中的旧排程量，获取旧产线id
            DynamicObjectCollection planColl = formView.getModel().getEntryEntity("planstoreentity");
            DynamicObject planDyn = planColl.stream()
                    .filter(p -> p.getLong("plandataid1") == clone.getPlanId())
                    .findFirst().orElse(null);
            oldQty = planDyn == null ? BigDecimal.ZERO : planDyn.getBigDecimal("planscheduleqty1");
            oldLineId = planDyn == null ? clone.getLineId() : planDyn.getLong("planscheduleline1_id");
        } else {
            oldQty = oldinteractModel.getScheduleQty();
            oldLineId = oldinteractModel.getLineId();
        }
        BigDecimal qty = clone.getScheduleQty();
        long lineId = clone.getLineId();
        // On the same line only the difference is applied. Example: changing 50 to 80 adds 30,
        // changing 50 to 20 deletes 30, and equal values pass 0 to deletePlan, which ignores it.
        if (lineId == oldLineId) {
            //还在原线上，更新
            BigDecimal subtract = qty.subtract(oldQty);
            if (subtract.compareTo(BigDecimal.ZERO) > 0) {
                clone.setScheduleQty(subtract);
                addPlan(formView, clone);
            } else {
                clone.setScheduleQty(subtract.negate());
                deletePlan(formView, clone);
            }
        } else {
            // When the line changes, the old quantity is first removed from the old line. The full
            // new quantity is then added on the new line, with both calls reusing the clone's plan
            // and order ids.
            clone.setScheduleQty(oldQty);
            clone.setLineId(oldLineId);
            deletePlan(formView, clone);

            clone.setScheduleQty(qty);
            clone.setLineId(lineId);
            addPlan(formView, clone);
        }
    }

    /**
     * 新增校验排程量，不合法则提示
     *
     * @param formView
     * @param interactModel
     * @return
     */
    public boolean addValidateQty(IFormView formView, ScheduleTableInteractModel interactModel) {
        // Shows the message from addValidateQtyWithMsg as a tip and returns false when there is
        // one.
        String msg = addValidateQtyWithMsg(formView, interactModel);
        if (StringUtils.isNotBlank(msg)) {
            formView.showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 订单在所排产线上仅存在一个资源时，设置资源ID
     *
     * @param formView
     * @param interactModel
     */
    public void directAddSetResourceId(IFormView formView, ScheduleTableInteractModel interactModel) {
        long orderId = getOrderId(formView, interactModel);
        if (orderId == 0L) {
            return;
        }
        //获取订单
        DynamicObject orderDyn = getOrderDyn(formView, orderId);
        if (orderDyn == null) {
            return;
        }
        // The resource id is reset first, so it stays 0 unless exactly one resource matches.
        interactModel.setResourceId(0L);
        // Queries line rule definitions by the order's organization, the plan's line, the order's
        // material and the order's source unit as base unit. These are read from the unsuffixed
        // order fields.
        QFilter lineFilter =
                ScheduleBenchHelper.getLineFilter(orderDyn.getLong("orderproductorg_id"),
                        Collections.singletonList(interactModel.getLineId()),
                        Collections.singletonList(orderDyn.getLong("ordermateriel_id")));
        lineFilter.and(new QFilter("m_entryentity.baseunit", "=", orderDyn.getLong("ordersourceunit_id")));
        DynamicObjectCollection resourceColl = QueryServiceHelper.query("pfcs_prolineruledef",
                "m_entryentity.kitresource kitresource", new QFilter[]{lineFilter});
        // When zero or several rule rows match, the resource id stays 0.
        if (CollectionUtils.isNotEmpty(resourceColl) && resourceColl.size() == 1) {
            interactModel.setResourceId(resourceColl.get(0).getLong("kitresource"));
        }
    }

    /**
     * 新增校验排程量，不合法返回提示信息
     * 本次排产增加数量不得大于订单在该产线的剩余数量
     *
     * @param formView
     * @param interactModel
     * @return
     */
    public String addValidateQtyWithMsg(IFormView formView, ScheduleTableInteractModel interactModel) {
        // A missing order id is not treated as an error and produces no message.
        long orderId = getOrderId(formView, interactModel);
        if (orderId == 0L) {
            return null;
        }
        //获取订单
        DynamicObject orderDyn = getOrderDyn(formView, orderId);
        if (orderDyn == null) {
            return ResManager.loadKDString("未找到对应的待排产订单。",
                    "ScheduleBenchViewService_0", "mmc-pfcs-plugin");
        }
        //如果不管控排产总量，直接返回，不管控
        if (isAllowOverQty(formView)) {
            return null;
        }
        //获取订单数量，同时获取已排产数和该产线剩余数
        boolean isNormalOrder = StringUtils.equals("orderentry", orderDyn.getDataEntityType().getName());
        BigDecimal orderQty = isNormalOrder ? orderDyn.getBigDecimal("orderqty") : orderDyn.getBigDecimal("orderqty1");
        BigDecimal assignQty = BigDecimal.ZERO;
        BigDecimal lineRemainQty = BigDecimal.ZERO;
        // Sums the assigned quantity over every branch row of the order, and the unscheduled
        // quantity over those of its branches on the target line.
        for (int i = 0; i < formView.getModel().getEntryRowCount("branchstoreentry"); i++) {
            long storeOrderId = (long) formView.getModel().getValue("branchorderid1", i);
            if (storeOrderId == orderId) {
                assignQty = assignQty.add((BigDecimal) formView.getModel().getValue("assaginedqty1", i));
                long lineId = (long) formView.getModel().getValue("appointline1_id", i);
                if (lineId == interactModel.getLineId()) {
                    lineRemainQty =
                            lineRemainQty.add((BigDecimal) formView.getModel().getValue("unscheduledqty1", i));
                }
            }
        }
        // Remaining is the order quantity minus the total assigned, plus the unscheduled quantity
        // on this line. Example: order 100, assigned 90 of which 15 is still unscheduled here,
        // gives 25 remaining. Adding 30 then fails and adding 25 passes.
        BigDecimal remainQty = orderQty.subtract(assignQty).add(lineRemainQty);
        if (remainQty.compareTo(interactModel.getScheduleQty()) < 0) {
            return String.format(ResManager.loadKDString("本次排产增加数量“%1$s”大于订单在该产线的剩余数量“%2$s”。",
                    "ScheduleBenchViewService_1", "mmc-pfcs-plugin"),
                    interactModel.getScheduleQty().stripTrailingZeros().toPlainString(),
                    remainQty.stripTrailingZeros().toPlainString());
        }
        return null;
    }

    /**
     * 是否允许计划量大于需求量，获取失败时为false
     *
     * @param formView
     * @return
     */
    private boolean isAllowOverQty(IFormView formView) {
        // Any failure while reading the organization or the parameter returns false, which keeps
        // the quantity check active.
        try {
            long orgId = ScheduleBenchHelper.getOrgId(formView);
            return SchedulePlanHelper.getAllowScheduleQtyOverLimit(orgId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 根据订单id获取订单对象
     *
     * @param formView
     * @param orderId
     * @return
     */
    private DynamicObject getOrderDyn(IFormView formView, long orderId) {
        //获取订单
        DynamicObjectCollection orderColl = formView.getModel().getEntryEntity("orderentry");
        // Searches orderentry by orderdataid first. orderentry1 is searched by orderdataid1 only
        // when nothing matched there. The first match is returned, or null when neither entry
        // holds the id.
        List<DynamicObject> orderList = orderColl.stream()
                .filter(p -> p.getLong("orderdataid") == orderId)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(orderList)) {
            orderColl = formView.getModel().getEntryEntity("orderentry1");
            orderList = orderColl.stream()
                    .filter(p -> p.getLong("orderdataid1") == orderId)
                    .collect(Collectors.toList());
        }
        DynamicObject orderDyn = CollectionUtils.isEmpty(orderList) ? null : orderList.get(0);
        return orderDyn;
    }

    /**
     * 修改校验排程量，不合法则提示
     *
     * @param formView
     * @param interactModel
     * @param oldinteractModel
     * @return
     */
    public boolean updateValidateQty(IFormView formView, ScheduleTableInteractModel interactModel,
                                     ScheduleTableInteractModel oldinteractModel) {
        String msg = updateValidateQtyWithMsg(formView, interactModel, oldinteractModel);
        if (StringUtils.isNotBlank(msg)) {
            formView.showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 修改校验排程量，不合法返回提示信息
     *
     * @param formView
     * @param interactModel
     * @param oldinteractModel
     * @return
     */
    public String updateValidateQtyWithMsg(IFormView formView, ScheduleTableInteractModel interactModel,
                                           ScheduleTableInteractModel oldinteractModel) {
        //根据计划id获取planstoreentity中的旧排程量
        BigDecimal oldQty = BigDecimal.ZERO;
        // Looks up the old quantity the same way updatePlan does. When no plan row is found, the
        // old quantity is 0, so the whole new quantity is checked as an addition.
        if (oldinteractModel == null) {
            DynamicObjectCollection planColl = formView.getModel().getEntryEntity("planstoreentity");
            DynamicObject planDyn = planColl.stream()
                    .filter(p -> p.getLong("plandataid1") == interactModel.getPlanId())
                    .findFirst().orElse(null);
            oldQty = planDyn == null ? BigDecimal.ZERO : planDyn.getBigDecimal("planscheduleqty1");
        } else {
            oldQty = oldinteractModel.getScheduleQty();
        }
        BigDecimal qty = interactModel.getScheduleQty();
        //以新旧排程量的差额作为本次校验数量
        interactModel.setScheduleQty(qty.subtract(oldQty));
        String msg = null;
        // Example: changing 50 to 80 checks an addition of 30. Any decrease or unchanged value
        // goes to the delete check, which only confirms that the order exists.
        if (qty.compareTo(oldQty) > 0) {
            //和旧排程量相比大，校验是否合法
            msg = addValidateQtyWithMsg(formView, interactModel);
        } else {
            msg = deleteValidateQtyWithMsg(formView, interactModel);
        }
        interactModel.setScheduleQty(qty);
        return msg;
    }

    /**
     * 锁定校验排程量，不合法则提示
     *
     * @param formView
     * @param interactModel
     * @return
     */
    public boolean lockValidateQty(IFormView formView, ScheduleTableInteractModel interactModel) {
        // Shows the lock check's message as a tip and returns false when there is one.
        String msg = lockValidateQtyWithMsg(formView, interactModel);
        if (StringUtils.isNotBlank(msg)) {
            formView.showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 锁定业务校验
     *
     * @param formView
     * @param interactModels
     * @return
     */
    public String lockValidateMsg(IFormView formView, List<ScheduleTableInteractModelEXT> interactModels) {
        // Builds one line per rejected plan and removes that plan from the caller's list through
        // the iterator. Afterwards the list holds only the plans that passed.
        StringBuilder sb = new StringBuilder();
        Iterator<ScheduleTableInteractModelEXT> scheduleTableInteractModelEXTIterator = interactModels.iterator();
        while (scheduleTableInteractModelEXTIterator.hasNext()) {
            ScheduleTableInteractModelEXT interactModel = scheduleTableInteractModelEXTIterator.next();
            // A plan whose status is not A is rejected with the message that it is not in the
            // unlocked state, and no quantity check is made for it.
            if (!StringUtils.equals("A", interactModel.getStatus())) {
                sb.append(ResManager.loadKDString("排产计划（编号：{0}）锁定失败，提示：当前单据状态不等于“未锁定”。\r\n",
                        "ScheduleBenchViewService_2", "mmc-pfcs-plugin", interactModel.getBillNo()));
                scheduleTableInteractModelEXTIterator.remove();
            } else {
                String msg = lockValidateQtyWithMsg(formView, interactModel);
                // A blank result means the plan passed, so it stays in the list.
                if (!StringUtils.isNotEmpty(msg)) {
                    continue;
                }
                sb.append(ResManager.loadKDString("排产计划（编号：{0}）锁定失败，提示：{1}\r\n",
                        "ScheduleBenchViewService_3", "mmc-pfcs-plugin", interactModel.getBillNo(), msg));
                scheduleTableInteractModelEXTIterator.remove();
            }
        }
        return sb.toString();
    }

    /**
     * 锁定校验排程量，不合法返回提示信息
     * 本次锁定数量不得大于待排产订单的累计已排未锁数量
     *
     * @param formView
     * @param interactModel
     * @return
     */
    public String lockValidateQtyWithMsg(IFormView formView, ScheduleTableInteractModel interactModel) {
        long orderId = getOrderId(formView, interactModel);
        if (orderId == 0L) {
            return null;
        }
        //获取订单，如果获取不到报错，获取不到证明数据出了问题
        DynamicObject orderDyn = getOrderDyn(formView, orderId);
        if (orderDyn == null) {
            return ResManager.loadKDString("未找到对应的待排产订单。",
                    "ScheduleBenchViewService_0", "mmc-pfcs-plugin");
        }
        //获取已排未锁数量之和
        DynamicObjectCollection branchColl = formView.getModel().getEntryEntity("branchstoreentry");
        List<DynamicObject> orderBranchList = branchColl.stream()
                .filter(p -> p.getLong("branchorderid1") == orderId).collect(Collectors.toList());
        BigDecimal unLockQty = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : orderBranchList) {
            if (dynamicObject.getLong("appointline1_id") == interactModel.getLineId()) {
                unLockQty = unLockQty.add(dynamicObject.getBigDecimal("scheduledunlockqty1"));
            }
        }
        if (unLockQty.compareTo(interactModel.getScheduleQty()) < 0) {
            return String.format(ResManager.loadKDString("本次锁定数量“%1$s”大于待排产订单的累计已排未锁数量“%2$s”。",
                    "ScheduleBenchViewService_4", "mmc-pfcs-plugin"),
                    interactModel.getScheduleQty().stripTrailingZeros().toPlainString(),
                    unLockQty.stripTrailingZeros().toPlainString());
        }
        return null;
    }

    /**
     * 解锁校验排程量，不合法则提示
     *
     * @param formView
     * @param interactModel
     */
    public boolean unLockValidateQty(IFormView formView, ScheduleTableInteractModel interactModel) {
        // Shows the unlock check's message as a tip and returns false when there is one.
        String msg = unLockValidateQtyWithMsg(formView, interactModel);
        if (StringUtils.isNotBlank(msg)) {
            formView.showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 算法适配对象计划解锁业务校验
     *
     * @param formView
     * @param interactModels
     * @return
     */
    public String unlockValidateMsg(IFormView formView, List<ScheduleTableInteractModelEXT> interactModels) {
        // Mirrors lockValidateMsg but requires status B, which its message calls locked, and
        // checks the locked quantity instead. Rejected plans are removed from the caller's list.
        StringBuilder sb = new StringBuilder();
        Iterator<ScheduleTableInteractModelEXT> scheduleTableInteractModelEXTIterator = interactModels.iterator();
        while (scheduleTableInteractModelEXTIterator.hasNext()) {
            ScheduleTableInteractModelEXT interactModel = scheduleTableInteractModelEXTIterator.next();
            if (!StringUtils.equals("B", interactModel.getStatus())) {
                sb.append(ResManager.loadKDString("排产计划（编号：{0}）解锁失败，提示：当前单据状态不等于“锁定”。\r\n",
                        "ScheduleBenchViewService_5", "mmc-pfcs-plugin", interactModel.getBillNo()));
                scheduleTableInteractModelEXTIterator.remove();
            } else {
                String msg = unLockValidateQtyWithMsg(formView, interactModel);
                if (StringUtils.isNotEmpty(msg)) {
                    sb.append(ResManager.loadKDString("排产计划（编号：{0}）解锁失败，提示：{1}\r\n",
                            "ScheduleBenchViewService_6", "mmc-pfcs-plugin",
                            interactModel.getBillNo(),
                            msg));
                    scheduleTableInteractModelEXTIterator.remove();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 解锁校验排程量，不合法返回提示信息
     * 本次解锁数量不得大于待排产订单的累计锁定数量
     *
     * @param formView
     * @param interactModel
     * @return
     */
    public String unLockValidateQtyWithMsg(IFormView formView, ScheduleTableInteractModel interactModel) {
        long orderId = getOrderId(formView, interactModel);
        if (orderId == 0L) {
            return null;
        }
        //获取订单，如果获取不到报错，获取不到证明数据出了问题
        DynamicObject orderDyn = getOrderDyn(formView, orderId);
        if (orderDyn == null) {
            return ResManager.loadKDString("未找到对应的待排产订单。",
                    "ScheduleBenchViewService_0", "mmc-pfcs-plugin");
        }
        //获取累计锁定数量
        DynamicObjectCollection branchColl = formView.getModel().getEntryEntity("branchstoreentry");
        List<DynamicObject> orderBranchList = branchColl.stream()
                .filter(p -> p.getLong("branchorderid1") == orderId).collect(Collectors.toList());
        // Sums locknum1 over the order's branches on this line. Unlocking more than that total is
        // refused. Example: 10 locked and a request to unlock 12 fails.
        BigDecimal lockQty = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : orderBranchList) {
            if (dynamicObject.getLong("appointline1_id") == interactModel.getLineId()) {
                lockQty = lockQty.add(dynamicObject.getBigDecimal("locknum1"));
            }
        }
        if (lockQty.compareTo(interactModel.getScheduleQty()) < 0) {
            return String.format(ResManager.loadKDString("本次解锁数量“%1$s”大于待排产订单的累计锁定数量“%2$s”。",
                    "ScheduleBenchViewService_7", "mmc-pfcs-plugin"),
                    interactModel.getScheduleQty().stripTrailingZeros().toPlainString(),
                    lockQty.stripTrailingZeros().toPlainString());
        }
        return null;
    }

    /**
     * 删除校验排程量，不合法则提示
     *
     * @param formView
     * @param interactModel
     * @return
     */
    public boolean deleteValidateQty(IFormView formView, ScheduleTableInteractModel interactModel) {
        // Shows the delete check's message as a tip and returns false when there is one.
        String msg = deleteValidateQtyWithMsg(formView, interactModel);
        if (StringUtils.isNotBlank(msg)) {
            formView.showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 算法适配对象计划删除业务校验
     *
     * @param formView
     * @param interactModels
     * @return
     */
    public String deleteValidateMsg(IFormView formView, List<ScheduleTableInteractModelEXT> interactModels) {
        // Uses the same filtering as lockValidateMsg. Only plans in status A may be deleted, and
        // every failure is reported and removed from the list.
        StringBuilder sb = new StringBuilder();
        Iterator<ScheduleTableInteractModelEXT> scheduleTableInteractModelEXTIterator = interactModels.iterator();
        while (scheduleTableInteractModelEXTIterator.hasNext()) {
            ScheduleTableInteractModelEXT interactModel = scheduleTableInteractModelEXTIterator.next();
            if (!StringUtils.equals("A", interactModel.getStatus())) {
                sb.append(ResManager.loadKDString("排产计划（编号：{0}）删除失败，提示：当前单据状态不等于“未锁定”。\r\n",
                        "ScheduleBenchViewService_8", "mmc-pfcs-plugin", interactModel.getBillNo()));
                scheduleTableInteractModelEXTIterator.remove();
            } else {
                String msg = deleteValidateQtyWithMsg(formView, interactModel);
                if (StringUtils.isNotEmpty(msg)) {
                    sb.append(ResManager.loadKDString("排产计划（编号：{0}）删除失败，提示：{1}\r\n",
                            "ScheduleBenchViewService_9", "mmc-pfcs-plugin",
                            interactModel.getBillNo(), msg));
                    scheduleTableInteractModelEXTIterator.remove();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 删除校验排程量，不合法返回提示信息
     *
     * @param formView
     * @param interactModel
     * @return
     */
    public String deleteValidateQtyWithMsg(IFormView formView, ScheduleTableInteractModel interactModel) {
        // Deleting is checked only for an order that can be found. A missing order id passes,
        // while an id with no order row returns the not-found message.
        long orderId = getOrderId(formView, interactModel);
        if (orderId == 0L) {
            return null;
        }
        //获取订单，如果获取不到报错，获取不到证明数据出了问题
        DynamicObject orderDyn = getOrderDyn(formView, orderId);
        if (orderDyn == null) {
            return ResManager.loadKDString("未找到对应的待排产订单。",
                    "ScheduleBenchViewService_0", "mmc-pfcs-plugin");
        }
        //删除校验只校验订单是否存在，不做数量校验
        return null;
    }

    /**
     * 锁定计划，刷新界面
     *
     * @param formView
     * @param interactModel
     */
    public void lockPlan(IFormView formView, ScheduleTableInteractModel interactModel) {
        // With no resolvable order id, the branch rows are left alone, but the plan rows are still
        // given the locked status at the end.
        long orderId = getOrderId(formView, interactModel);
        if (orderId != 0L) {
            //获取订单
            // Orders found in orderentry or orderentry1 get their branches and totals updated here.
            if (getOrderDyn(formView, orderId) != null) {
                //修改各产线订单排程
                DynamicObjectCollection branchColl = formView.getModel().getEntryEntity("branchstoreentry");
                List<DynamicObject> orderBranchList = branchColl.stream()
                        .filter(p -> p.getLong("branchorderid1") == orderId).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(orderBranchList)) {
                    Map<Long, Integer> orderStoreEntryIndexMap = getOrderStoreEntryIndexMap(branchColl);
                    Map<Long, Integer> orderEntryIndexMap = getOrderEntryIndexMap(formView.getModel().getEntryEntity("branchentry"));
                    BigDecimal needWriteQty = interactModel.getScheduleQty();
                    // Moves up to the requested quantity from scheduled-unlocked to locked across
                    // the order's branches on the plan's line, in list order. Each branch
                    // contributes at most its unlocked amount. Example: locking 30 over branches
                    // with 20 and 15 unlocked moves 20, then 10.
                    for (DynamicObject orderBranchDyn : orderBranchList) {
                        if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                            break;
                        }
                        Integer storeIndex = orderStoreEntryIndexMap.get(orderBranchDyn.getLong("branchid1"));
                        Integer index = orderEntryIndexMap.get(orderBranchDyn.getLong("branchid1"));
                        long lineId = orderBranchDyn.getLong("appointline1_id");
                        if (lineId == interactModel.getLineId()) {
                            //获取当前计划对应的排程量对应的产线已排未锁 和 锁定 数量
                            BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper
                                    .getDynamicBigDecimalValue(orderBranchDyn, "scheduledunlockqty1");
                            BigDecimal writeBackQty = needWriteQty;
                            if (writeBackQty.compareTo(scheduledUnLockQty) > 0) {
                                needWriteQty = needWriteQty.subtract(scheduledUnLockQty);
                                writeBackQty = scheduledUnLockQty;
                            } else {
                                needWriteQty = BigDecimal.ZERO;
                            }
                            //锁定：已排未锁量转为锁定量
                            BigDecimal lockQty = PlanWriteBackOrderHelper
                                    .getDynamicBigDecimalValue(orderBranchDyn, "locknum1");
                            formView.getModel().setValue("scheduledunlockqty1", scheduledUnLockQty.subtract(writeBackQty), storeIndex);
                            formView.getModel().setValue("locknum1", lockQty.add(writeBackQty), storeIndex);
                            formView.getModel().setValue("branchisModify1", true, storeIndex);
                            // The store row at storeIndex is passed to the helper so
                            // unscheduledqty1 is recomputed after the move. That is why
                            // unscheduledqty1 is refreshed along with the two moved fields.
                            DynamicObject storeEntry = branchColl.get(storeIndex);
                            ScheduleBenchHelper.recalcEntryUnscheduledQty1(storeEntry, storeEntry);
                            formView.updateView("scheduledunlockqty1", storeIndex);
                            formView.updateView("locknum1", storeIndex);
                            formView.updateView("unscheduledqty1", storeIndex);
                            formView.updateView("branchisModify1", storeIndex);
                            //若有，则更新子单据体
                            if (index != null) {
                                formView.getModel().setValue("scheduledunlockqty", scheduledUnLockQty.subtract(writeBackQty), index);
                                formView.getModel().setValue("locknum", lockQty.add(writeBackQty), index);
                                // The branchentry row is recomputed the same way with the
                                // unsuffixed helper, so both entries show the same unscheduled
                                // quantity.
                                DynamicObject branchEntry = formView.getModel().getEntryEntity("branchentry").get(index);
                                ScheduleBenchHelper.recalcEntryUnscheduledQty(branchEntry, branchEntry);
                                formView.updateView("scheduledunlockqty", index);
                                formView.updateView("locknum", index);
                                formView.updateView("unscheduledqty", index);
                            }
                        }
                    }
                }
                setOrderUnScheduleQty(formView, orderId);
                setOrderScheduleStatus(formView, orderId);
            }
        }
        //更新planentity、planstoreentity中计划的业务状态、锁定人和锁定时间
        setLockPlanStatus(formView, interactModel, "B");
    }

    /**
     * 修改计划状态时需要修改的内容
     *
     * @param formView
     * @param interactModel
     * @param bizStatus
     */
    private void setLockPlanStatus(IFormView formView, ScheduleTableInteractModel interactModel, String bizStatus) {
        // Updates the first planentity row with this plan id, then the first planstoreentity row
        // with it. Status B stamps the current user and the current time, and any other status
        // clears them.
        for (int i = 0; i < formView.getModel().getEntryRowCount("planentity"); i++) {
            long planId = (long) formView.getModel().getValue("plandataid", i);
            if (planId != interactModel.getPlanId()) {
                continue;
            }
            formView.getModel().setValue("planbiztype", bizStatus, i);
            formView.updateView("planbiztype", i);
            if (StringUtils.equals("B", bizStatus)) {
                formView.getModel().setItemValueByID("planlocker", RequestContext.get().getCurrUserId(), i);
                formView.getModel().setItemValueByID("planlocktime", new Date(), i);
            } else {
                formView.getModel().setItemValueByID("planlocker", null, i);
                formView.getModel().setItemValueByID("planlocktime", null, i);
            }
            formView.updateView("planlocker", i);
            formView.updateView("planlocktime", i);
            break;
        }

        for (int i = 0; i < formView.getModel().getEntryRowCount("planstoreentity"); i++) {
            long planId = (long) formView.getModel().getValue("plandataid1", i);
            if (planId != interactModel.getPlanId()) {
                continue;
            }
            formView.getModel().setValue("planbiztype1", bizStatus, i);
            formView.updateView("planbiztype1", i);
            if (StringUtils.equals("B", bizStatus)) {
                formView.getModel().setItemValueByID("planlocker1", RequestContext.get().getCurrUserId(), i);
                formView.getModel().setItemValueByID("planlocktime1", new Date(), i);
            } else {
                formView.getModel().setItemValueByID("planlocker1", null, i);
                formView.getModel().setItemValueByID("planlocktime1", null, i);
            }
            // Only the store row is flagged as modified. Its business type was refreshed above,
            // and the locker and lock time are refreshed next.
            formView.getModel().setValue("planismodify1", true, i);
            formView.updateView("planlocker1", i);
            formView.updateView("planlocktime1", i);
            break;
        }
    }

    /**
     * 解锁计划，刷新界面
     *
     * @param formView
     * @param interactModel
     */
    public void unLockPlan(IFormView formView, ScheduleTableInteractModel interactModel) {
        // Reverses lockPlan. It moves up to the requested quantity from locked back to
        // scheduled-unlocked, with each branch giving at most its locked amount. Unlike lockPlan,
        // it does not require the order row to be found.
        long orderId = getOrderId(formView, interactModel);
        if (orderId != 0L) {
            //修改各产线订单排程
            DynamicObjectCollection branchColl = formView.getModel().getEntryEntity("branchstoreentry");
            List<DynamicObject> orderBranchList = branchColl.stream()
                    .filter(p -> p.getLong("branchorderid1") == orderId).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(orderBranchList)) {
                Map<Long, Integer> orderStoreEntryIndexMap = getOrderStoreEntryIndexMap(branchColl);
                Map<Long, Integer> orderEntryIndexMap = getOrderEntryIndexMap(formView.getModel().getEntryEntity("branchentry"));
                BigDecimal needWriteQty = interactModel.getScheduleQty();
                for (DynamicObject orderBranchDyn : orderBranchList) {
                    if (needWriteQty.compareTo(BigDecimal.ZERO) <= 0) {
                        break;
                    }
                    Integer storeIndex = orderStoreEntryIndexMap.get(orderBranchDyn.getLong("branchid1"));
                    Integer index = orderEntryIndexMap.get(orderBranchDyn.getLong("branchid1"));
                    long lineId = orderBranchDyn.getLong("appointline1_id");
                    if (lineId == interactModel.getLineId()) {
                        //获取当前计划对应的排程量对应的产线已排未锁 和 锁定 数量
                        BigDecimal lockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderBranchDyn,
                                "locknum1");
                        // Example: unlocking 25 over branches locked 10 and 30 moves 10 from the
                        // first branch, then 15 from the second.
                        BigDecimal writeBackQty = needWriteQty;
                        if (writeBackQty.compareTo(lockQty) > 0) {
                            needWriteQty = needWriteQty.subtract(lockQty);
                            writeBackQty = lockQty;
                        } else {
                            needWriteQty = BigDecimal.ZERO;
                        }
                        //解锁：锁定量转回已排未锁量
                        BigDecimal scheduledUnLockQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(orderBranchDyn,
                                "scheduledunlockqty1");
                        formView.getModel().setValue("scheduledunlockqty1", scheduledUnLockQty.add(writeBackQty), storeIndex);
                        formView.getModel().setValue("locknum1", lockQty.subtract(writeBackQty), storeIndex);
                        formView.getModel().setValue("branchisModify1", true, storeIndex);
                        DynamicObject storeEntry = branchColl.get(storeIndex);
                        ScheduleBenchHelper.recalcEntryUnscheduledQty1(storeEntry, storeEntry);
                        formView.updateView("scheduledunlockqty1", storeIndex);
                        formView.updateView("locknum1", storeIndex);
                        formView.updateView("unscheduledqty1", storeIndex);
                        formView.updateView("branchisModify1", storeIndex);
                        //若有，则更新子单据体
                        if (index != null) {
                            formView.getModel().setValue("scheduledunlockqty", scheduledUnLockQty.add(writeBackQty), index);
                            formView.getModel().setValue("locknum", lockQty.subtract(writeBackQty), index);
                            DynamicObject branchEntry = formView.getModel().getEntryEntity("branchentry").get(index);
                            ScheduleBenchHelper.recalcEntryUnscheduledQty(branchEntry, branchEntry);
                            formView.updateView("scheduledunlockqty", index);
                            formView.updateView("locknum", index);
                            formView.updateView("unscheduledqty", index);
                        }
                    }
                }
            }
            // Totals and status are recomputed whenever an order id resolves, even when the order
            // has no branch rows.
            setOrderUnScheduleQty(formView, orderId);
            setOrderScheduleStatus(formView, orderId);
        }
        // Status A puts the plan rows back to unlocked and clears the locker and the lock time.
        setLockPlanStatus(formView, interactModel, "A");
    }

    /**
     * 计划投放
     *
     * @param formView
     * @param closeCallBack
     * @param ScheduleTableInteractModels
     */
    public void dropPlan(IFormView formView, CloseCallBack closeCallBack,
                         List<ScheduleTableInteractModel> ScheduleTableInteractModels) {
        // With nothing to drop, no task is started.
        if (ScheduleTableInteractModels == null || ScheduleTableInteractModels.size() <= 0) {
            return;
        }
        // The drop task runs in the foreground, and closeCallBack is called when it closes. The
        // plan models are sent as JSON under the data key.
        TaskTrigger taskTrigger =
                new TaskTrigger(SchedulePlanDropTask.class, formView,
                        ResManager.loadKDString("排产计划投放", "ScheduleBenchViewService_10", "mmc-pfcs-plugin"));
        taskTrigger.setCloseCallBack(closeCallBack);
        taskTrigger.setCanBackground(false);
        Map<String, Object> params = new HashMap<>(16);
        params.put("data", SerializationUtils.toJsonString(ScheduleTableInteractModels));
        // A paramId in the show parameters is parsed as the plan scheme id, and that scheme's
        // target entity is sent with the task. Without a paramId, no targetEntity is sent.
        String paramId = (String) formView.getFormShowParameter().getCustomParam("paramId");
        if (paramId != null) {
            params.put("targetEntity", getTargetEntityByPlanScheme(Long.parseLong(paramId)));
        }
        taskTrigger.run(params);
    }

    /**
     * 计划反投放
     *
     * @param formView
     * @param closeCallBack
     * @param ScheduleTableInteractModels
     */
    public void cancelDropPlan(IFormView formView, CloseCallBack closeCallBack,
                               List<ScheduleTableInteractModel> ScheduleTableInteractModels) {
        if (ScheduleTableInteractModels == null || ScheduleTableInteractModels.size() <= 0) {
            return;
        }
        TaskTrigger taskTrigger =
                new TaskTrigger(SchedulePlanUnDropTask.class, formView,
                        ResManager.loadKDString("排产计划反投放", "ScheduleBenchViewService_11", "mmc-pfcs-plugin"));
        taskTrigger.setCloseCallBack(closeCallBack);
        taskTrigger.setCanBackground(false);
        Map<String, Object> params = new HashMap<>(16);
        params.put("data", SerializationUtils.toJsonString(ScheduleTableInteractModels));
        // Unlike dropPlan, the scheme id always comes from ScheduleBenchHelper, so targetEntity is
        // always included.
        long planSchemeId = ScheduleBenchHelper.getPlanSchemeId(formView);
        params.put("targetEntity", getTargetEntityByPlanScheme(planSchemeId));
        taskTrigger.run(params);
    }

    /**
     * 从计划投放/反投放任务的返回数据中取出提示信息
     *
     * @param returnData
     */
    public String handlerMsgByDropPlanReturnData(Object returnData) {
        // Unwraps the task result in layers: the taskinfo JSON becomes a TaskInfo, whose data JSON
        // becomes a map whose msg is returned. Any missing layer, or a msg that is not a non-empty
        // string, yields an empty string.
        String resultStr = "";
        if (returnData != null) {
            //获取刷新界面的信息
            Map<String, Object> result = (Map) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            if (StringUtils.isNotEmpty(taskInfoStr)) {
                TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                String data = taskInfo.getData();
                if (data != null) {
                    Map dataMap = (Map) SerializationUtils.fromJsonString(data, Map.class);
                    Object msg = dataMap.get("msg");
                    if (msg instanceof String && StringUtils.isNotEmpty((String) msg)) {
                        resultStr = (String) msg;
                    }
                }
            }
        }
        return resultStr;
    }

    /**
     * 获取需要更新的负荷率
     *
     * @param view
     * @param lineIds 当前产线id集合（多选行）
     * @param dates   当前选中的日期（跨列多选）
     * @return
     */
    public List<CapacityDTO> getUpdateCapacityList(IFormView view, List<Long> lineIds, List<Date> dates,
                                                   List<Long> classIds) {
        // Computes load results for the selection and trims them to the exact line, date and shift
        // keys selected. It then updates the cached rate DTOs that match.
        String granularity = ScheduleBenchHelper.getGranularity(view);
        //获取产能结果集
        Map<String, ManualSchedulPlanCalResultModel> capacityRateMap =
                getCapacityResult(view, lineIds, dates, classIds, granularity);
        //去除不在选中的产线、日期、班次范围内的结果
        filterCapacityResult(capacityRateMap, lineIds, dates, classIds);
        // rate_row in the page cache holds the rate DTOs as JSON. Without it, an empty list is
        // returned.
        String rowStr = view.getPageCache().get("rate_row");
        List<CapacityDTO> changeRateList = new ArrayList<>();
        if (StringUtils.isNotBlank(rowStr)) {
            List<CapacityDTO> rateList = SerializationUtils.fromJsonStringToList(rowStr, CapacityDTO.class);
            for (Map.Entry<String, ManualSchedulPlanCalResultModel> capacityRateEntry : capacityRateMap.entrySet()) {
                String key = capacityRateEntry.getKey();
                // Keys have the form lineId_yyyy-MM-dd_classId, the same shape built in
                // filterCapacityResult, so index 0 is the line, 1 the date and 2 the shift.
                String[] groupKeyArray = key.split("_");
                String productLineIdStr = groupKeyArray[0];
                String scheduleDateStr = groupKeyArray[1];
                String shiftClassIdStr = groupKeyArray[2];
                for (CapacityDTO capacityDTO : rateList) {
                    // A DTO matches when the key's line equals the first selected line and its
                    // head id and cid equal the key's date and shift. Only the first matching DTO
                    // per key gets the new rate and remaining capacity and is returned.
                    if (StringUtils.equals(productLineIdStr, String.valueOf(lineIds.get(0)))
                            && StringUtils.equals(scheduleDateStr, capacityDTO.getHeadId())
                            && StringUtils.equals(shiftClassIdStr, capacityDTO.getCid())) {
                        ManualSchedulPlanCalResultModel resultModel = capacityRateEntry.getValue();
                        capacityDTO.setRate(String.valueOf(resultModel.getLoadRate()));
                        capacityDTO.setRemain(String.valueOf(resultModel.getRemainCapacity()));
                        changeRateList.add(capacityDTO);
                        break;
                    }
                }
            }
        }
        return changeRateList;
    }

    /**
     * 获取产能负荷计算结果
     *
     * @param view
     * @param lineIds
     * @param dates
     * @return
     */
    public Map<String, ManualSchedulPlanCalResultModel> getCapacityResult(IFormView view, List<Long> lineIds,
                                                                          List<Date> dates, List<Long> classIds, String granularity) {
        view.updateView("planstoreentity");
        DynamicObjectCollection planColl = view.getModel().getEntryEntity("planstoreentity");
        Stream<DynamicObject> planStream = planColl.stream();
        // An empty line list or date list means no filtering on that dimension. The date filter
        // uses Date equality, so a plan date must match a selected date exactly.
        if (CollectionUtils.isNotEmpty(lineIds)) {
            planStream = planStream.filter(plan -> lineIds.contains(plan.getLong("planscheduleline1_id")));
        }
        if (CollectionUtils.isNotEmpty(dates)) {
            planStream = planStream.filter(plan -> dates.contains(plan.getDate("planscheduledate1")));
        }
        List<DynamicObject> planList = planStream.collect(Collectors.toList());
        ScheduleBaseParamModel paramModel = ScheduleBenchHelper.getScheduleBaseParamModel(view);
        CapacityAdjustService adjustService = new CapacityAdjustService();
        ProductionCapacityRule capacityAdjust = adjustService.getCapacityAdjustDealClass(paramModel);
        // lineIds must hold at least one id, because its first element is passed to the rate
        // calculation. classIds plays no part in the filtering here.
        return ScheduleBenchHelper.getCapacityRate(planList, capacityAdjust, lineIds.get(0), granularity);
    }

    /**
     * 筛选计算/查询结果的产能结果集
     *
     * @param capacityRateMap
     * @param lineIds
     * @param dates
     */
    private void filterCapacityResult(Map<String, ManualSchedulPlanCalResultModel> capacityRateMap, List<Long> lineIds,
                                      List<Date> dates, List<Long> classIds) {
        // Builds every line × date × shift key for the selection. Example: 2 lines, 3 dates and 1
        // shift give 6 keys. If any of the lists is empty there are no keys, and the map ends up
        // empty.
        Set<String> groupKeySet = new HashSet<>(16);
        for (Long lineId : lineIds) {
            for (Date date : dates) {
                for (Long classId : classIds) {
                    String key = lineId + "_" + formatDate(date) + "_" + classId;
                    groupKeySet.add(key);
                }
            }
        }
        // Removes entries through the entry iterator, so the caller's map is trimmed in place
        // instead of being copied.
        Iterator<Map.Entry<String, ManualSchedulPlanCalResultModel>> iterator = capacityRateMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ManualSchedulPlanCalResultModel> entry = iterator.next();
            String key = entry.getKey();
            if (!groupKeySet.contains(key)) {
                iterator.remove();
            }
        }
    }

    /**
     * 根据计划id获取CellDTO
     *
     * @param view
     * @param id
     * @return
     */
    public ScheduleCellDTO getTableCellDtoByPlanId(IFormView view, long id) {
        view.updateView("planstoreentity");
        DynamicObjectCollection planColl = view.getModel().getEntryEntity("planstoreentity");
        // Returns the DTO for the first planstoreentity row with this plan id, or null when none
        // has it.
        for (DynamicObject planDyn : planColl) {
            if (planDyn.getLong("plandataid1") == id) {
                //判断是否存在无产能的信息
                long lineId = planDyn.getLong("planscheduleline1_id");
                long orgId = planDyn.getLong("planproductorg1_id");
                // The cell is marked as having no capacity when no line rule definition matches
                // the plan's organization, line, material, resource and base unit.
                QFilter lineFilter =
                        ScheduleBenchHelper.getLineFilter(orgId, Collections.singletonList(lineId), null);
                lineFilter.and(new QFilter("m_entryentity.pronum", "=", planDyn.getLong("planmateriel1_id")));
                lineFilter.and(new QFilter("m_entryentity.kitresource", "=", planDyn.getLong("resource1_id")));
                lineFilter.and(new QFilter("m_entryentity.baseunit", "=", planDyn.getLong("planbaseunit1_id")));
                boolean exists = QueryServiceHelper.exists("pfcs_prolineruledef", new QFilter[]{lineFilter});
                // An empty date-shift map is passed, so the shift index in this DTO is always 0.
                ScheduleCellDTO scheduleCellDTO = getScheduleCellDTO(planDyn, new HashMap<>());
                scheduleCellDTO.setNoCapacity(!exists);
                return scheduleCellDTO;
            }
        }
        return null;
    }

    /**
     * 根据计划方案获取目标实体，未配置时默认为pom_mftorder
     *
     * @param planSchemeId
     * @return
     */
    private String getTargetEntityByPlanScheme(long planSchemeId) {
        // Falls back to pom_mftorder when the scheme cannot be loaded or has no target entity set.
        String entity = "pom_mftorder";
        DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingleFromCache(planSchemeId,
                "pfcs_prodschedulplandef",
                "targetentity");
        if (schemeDyn != null) {
            String targetEntityId = schemeDyn.getString("targetentity.id");
            if (StringUtils.isNotEmpty(targetEntityId)) {
                entity = targetEntityId;
            }
        }
        return entity;
    }

    /**
     * 根据"planstoreentity"子单据体对象生成scheduleCellDTO并返回
     *
     * @param planDyn
     * @param dateShiftIndexMap 日期、班次ID 对应 时间刻度级
     * @return
     */
    public ScheduleCellDTO getScheduleCellDTO(DynamicObject planDyn, Map<Date, Map<Long, Integer>> dateShiftIndexMap) {
        //处理数据
        Date scheduleDate = planDyn.getDate("planscheduledate1");
        long shiftId = planDyn.getLong("planshitfclass1_id");
        long planId = planDyn.getLong("plandataid1");
        String billNo = planDyn.getString("planbillno1");
        // planscheduleqty1 must be non-null. Trailing zeros are stripped and the value is later
        // printed with toPlainString, so 12.000 shows as 12 and 120.00 shows as 120.
        BigDecimal scheduleQty = planDyn.getBigDecimal("planscheduleqty1").stripTrailingZeros();
        String status = planDyn.getString("planbiztype1");
        long matId = planDyn.getLong("planmateriel1_id");
        String matName = planDyn.getString("planmateriel1.name");
        long resourceId = planDyn.getLong("resource1_id");
        String resourceName = planDyn.getString("resource1.name");
        String unitName = planDyn.getString("planunit1.name");
        // When the date or the shift is missing from the map, the shift index falls back to 0.
        Integer shiftIndex = dateShiftIndexMap.getOrDefault(scheduleDate, new HashMap<>()).getOrDefault(shiftId, 0);
        // Start and end times are converted in the JVM's default time zone and cut to whole
        // minutes, then joined as start-end, for example 08:00-17:30. Both dates must be non-null.
        LocalTime planStartTime = planDyn.getDate("planstarttime1").toInstant().atZone(ZoneId.systemDefault()).toLocalTime()
                .withSecond(0).withNano(0);
        LocalTime planEndTime = planDyn.getDate("planendtime1").toInstant().atZone(ZoneId.systemDefault()).toLocalTime()
                .withSecond(0).withNano(0);
        long orderId = planDyn.getLong("sourceorderid1");
        // The schedule date uses the shared yyyy-MM-dd format, and the ids are passed as strings.
        return new ScheduleCellDTO(formatDate(scheduleDate), String.valueOf(shiftId), shiftIndex,
                String.valueOf(planId), billNo, scheduleQty.toPlainString(), 1, status, String.valueOf(matId), matName,
                String.valueOf(resourceId), resourceName, unitName,
                String.valueOf(planStartTime).concat("-").concat(String.valueOf(planEndTime)),
                String.valueOf(orderId), false);
    }
}
