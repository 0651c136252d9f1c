/*
 * Backs a scheduling workbench form whose order and plan grids are filled from hidden "store"
 * entries: each store field carries the shown field's key plus a trailing "1". Order rows selected
 * in the grid are re-read, sorted by the priority model and turned into Order objects for
 * scheduling. Pending deletions of orders and plans sit as JSON lists in the page cache and, with
 * the add and modify flags on rows, decide whether unsaved changes exist. Store and shown entries
 * are kept in step by pure name mapping: updateOrderOrPlanView copies store to shown rows, and
 * syncEntryVal copies the other way, updating matches and appending the rest.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.common.enums.schedule.OrderDataSourceEnum;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.util.SchedulingUtils;
import kd.mpscmm.msplan.calculation.util.convert.ConvertUtils;

/**
 * @Description 排产工作台基础插件
 */
public class ScheduleBenchBaseFormPlugin extends AbstractFormPlugin {

    // 标签页
    protected static final String TAB_AP = "tabap";
    /**
     * Keys of the workbench tabs; CURRENT_TAB is also the page cache key that getCurrTab reads.
     */
    protected static final String PRODUCELINE_TAB = "productlinetab";
    protected static final String DATE_TAB = "datetab";
    protected static final String BRANCH_TAB = "branchtab";
    protected static final String PLAN_TAB = "plantab";
    protected static final String CURRENT_TAB = "currenttab";
    // 工具栏操作
    protected static final String OP_SAVE = "save";
    /**
     * Toolbar operation keys, compared against the operation key of a clicked toolbar item.
     */
    protected static final String OP_REFRESH = "dorefresh";
    protected static final String OP_REINIT = "reinit";
    protected static final String OP_LOCK = "lock";
    protected static final String OP_UNLOCK = "unlock";
    protected static final String OP_DROP = "drop";
    protected static final String OP_CANCELDROP = "canceldrop";
    protected static final String OP_DROP_TABLE = "droptable";
    protected static final String OP_CANCELDROP_TABLE = "canceldroptable";
    protected static final String OP_TRACKDOWN = "trackdown";
    /**
     * Same literals as the page cache keys read by getDeleteOrderIds and getDeletePlanIds, so
     * writers should use these constants to stay in step with those readers.
     */
    protected static final String KEY_DELETE_ORDER = "deleteOrderIds";
    protected static final String KEY_DELETE_PLAN = "deletePlanIds";
    /**
     * Maps shown order grid field keys to order entity fields; LinkedHashMap keeps the insertion
     * order, so iteration follows the order of the static block.
     */
    protected static final Map<String, String> orderHeadFieldMap = new LinkedHashMap<>(16);
    /**
     * Same targets as orderHeadFieldMap but keyed by the store variants, whose names add a
     * trailing "1".
     */
    protected static final Map<String, String> orderOtherHeadFieldMap = new LinkedHashMap<>(16);
    /**
     * Maps store branch fields to entry paths of the order entity, for example "locknum1" to
     * "entryentity.locknum".
     */
    protected static final Map<String, String> orderEntryStoreFieldMap = new LinkedHashMap<>(16);
    /**
     * Second hop after orderEntryStoreFieldMap: entry path to plain entry field, so "locknum1"
     * resolves to "entryentity.locknum" and then "locknum".
     */
    protected static final Map<String, String> orderEntryQueryFieldMap = new LinkedHashMap<>(16);
    /**
     * Maps plan store fields, each ending in "1", to plan entity fields; "plandataid1" carries the
     * plan id and "sourceorderid1" the order it came from.
     */
    protected static final Map<String, String> planStoreFieldMap = new LinkedHashMap<>(16);
    /**
     * Short month/day label without leading zeros, e.g. 5 March formats as "3/5"; it is an
     * instance field, so each plugin instance has its own formatter.
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("M/d");
    static {
        // Keys here drop the "1" that the store keys in orderOtherHeadFieldMap carry, matching the
        // getShowFieldByStoreField naming rule.
        orderHeadFieldMap.put("orderdataid", "id");
        orderHeadFieldMap.put("orderproductorg", "productorg");
        orderHeadFieldMap.put("ordermateriel", "materiel");
        orderHeadFieldMap.put("orderqty", "orderqty");
        orderHeadFieldMap.put("orderunscheduledqty", "orderunscheduledqty");
        orderHeadFieldMap.put("ordersourceunit", "sourceunit");
        orderHeadFieldMap.put("orderauxiliary", "auxiliary");
        orderHeadFieldMap.put("orderconfigure", "configure");
        orderHeadFieldMap.put("ordertracknumber", "tracknumber");
        orderHeadFieldMap.put("orderdemanddate", "demanddate");
        orderHeadFieldMap.put("orderdemandorg", "demandorg");
        orderHeadFieldMap.put("orderschedustatus", "schedustatus");
        orderHeadFieldMap.put("orderbillno", "billno");
        orderHeadFieldMap.put("ordersourcebilltype", "sourcebilltype");
        orderHeadFieldMap.put("ordersourcebillno", "sourcebillno");
        orderHeadFieldMap.put("ordersourcebillid", "sourcebillid");
        orderHeadFieldMap.put("ordersourceseq", "sourceseq");
        orderHeadFieldMap.put("ordersourcebillentryid", "sourcebillentryid");
        orderHeadFieldMap.put("orderbaseqty", "orderbaseqty");
        orderHeadFieldMap.put("orderbaseunit", "baseunit");
        orderHeadFieldMap.put("orderdatasource", "datasource");
        orderHeadFieldMap.put("priority", "priority");

        // Every key is the matching orderHeadFieldMap key plus "1", so getStoreFieldByShowField
        // turns one map's key into the other's.
        orderOtherHeadFieldMap.put("orderdataid1", "id");
        orderOtherHeadFieldMap.put("orderproductorg1", "productorg");
        orderOtherHeadFieldMap.put("ordermateriel1", "materiel");
        orderOtherHeadFieldMap.put("orderqty1", "orderqty");
        orderOtherHeadFieldMap.put("orderunscheduledqty1", "orderunscheduledqty");
        orderOtherHeadFieldMap.put("ordersourceunit1", "sourceunit");
        orderOtherHeadFieldMap.put("orderauxiliary1", "auxiliary");
        orderOtherHeadFieldMap.put("orderconfigure1", "configure");
        orderOtherHeadFieldMap.put("ordertracknumber1", "tracknumber");
        orderOtherHeadFieldMap.put("orderdemanddate1", "demanddate");
        orderOtherHeadFieldMap.put("orderdemandorg1", "demandorg");
        orderOtherHeadFieldMap.put("orderschedustatus1", "schedustatus");
        orderOtherHeadFieldMap.put("orderbillno1", "billno");
        orderOtherHeadFieldMap.put("ordersourcebilltype1", "sourcebilltype");
        orderOtherHeadFieldMap.put("ordersourcebillno1", "sourcebillno");
        orderOtherHeadFieldMap.put("ordersourcebillid1", "sourcebillid");
        orderOtherHeadFieldMap.put("ordersourceseq1", "sourceseq");
        orderOtherHeadFieldMap.put("ordersourcebillentryid1", "sourcebillentryid");
        orderOtherHeadFieldMap.put("orderbaseqty1", "orderbaseqty");
        orderOtherHeadFieldMap.put("orderbaseunit1", "baseunit");
        orderOtherHeadFieldMap.put("orderdatasource1", "datasource");
        orderOtherHeadFieldMap.put("priority1", "priority");

        // Store fields for order branches, named by the same trailing "1" rule, e.g. shown
        // "branchid" is stored as "branchid1".
        orderEntryStoreFieldMap.put("branchid1", "entryentity.id");
        orderEntryStoreFieldMap.put("assaginedqty1", "entryentity.assaginedqty");
        orderEntryStoreFieldMap.put("unscheduledqty1", "entryentity.unscheduledqty");
        orderEntryStoreFieldMap.put("scheduledunlockqty1", "entryentity.scheduledunlockqty");
        orderEntryStoreFieldMap.put("locknum1", "entryentity.locknum");
        orderEntryStoreFieldMap.put("pushnum1", "entryentity.pushnum");
        orderEntryStoreFieldMap.put("appointschedudate1", "entryentity.appointschedudate");
        orderEntryStoreFieldMap.put("appointline1", "entryentity.appointline");
        orderEntryStoreFieldMap.put("calcline1", "entryentity.calcline");
        orderEntryStoreFieldMap.put("peopleappointline1", "entryentity.peopleappointline");
        orderEntryStoreFieldMap.put("appointsceduseq1", "entryentity.appointsceduseq");
        orderEntryStoreFieldMap.put("describe1", "entryentity.describe");

        // Keys equal the values of orderEntryStoreFieldMap, so the two maps chain from a store
        // field to a plain entry field name.
        orderEntryQueryFieldMap.put("entryentity.id", "id");
        orderEntryQueryFieldMap.put("entryentity.assaginedqty", "assaginedqty");
        orderEntryQueryFieldMap.put("entryentity.unscheduledqty", "unscheduledqty");
        orderEntryQueryFieldMap.put("entryentity.scheduledunlockqty", "scheduledunlockqty");
        orderEntryQueryFieldMap.put("entryentity.locknum", "locknum");
        orderEntryQueryFieldMap.put("entryentity.pushnum", "pushnum");
        orderEntryQueryFieldMap.put("entryentity.appointschedudate", "appointschedudate");
        orderEntryQueryFieldMap.put("entryentity.appointline", "appointline");
        orderEntryQueryFieldMap.put("entryentity.calcline", "calcline");
        orderEntryQueryFieldMap.put("entryentity.peopleappointline", "peopleappointline");
        orderEntryQueryFieldMap.put("entryentity.appointsceduseq", "appointsceduseq");
        orderEntryQueryFieldMap.put("entryentity.describe", "describe");

        // Plan store keys in insertion order; each value is the plan entity field, e.g.
        // "planscheduleqty1" to "scheduleqty".
        planStoreFieldMap.put("planproductorg1", "productorg");
        planStoreFieldMap.put("planbillno1", "billno");
        planStoreFieldMap.put("planmateriel1", "materiel");
        planStoreFieldMap.put("planscheduleline1", "scheduleline");
        planStoreFieldMap.put("planscheduledate1", "scheduledate");
        planStoreFieldMap.put("planshitfclass1", "shitfclass");
        planStoreFieldMap.put("planstarttime1", "starttime");
        planStoreFieldMap.put("planendtime1", "endtime");
        planStoreFieldMap.put("planscheduleqty1", "scheduleqty");
        planStoreFieldMap.put("planunit1", "unit");
        planStoreFieldMap.put("planschedulebaseqty1", "schedulebaseqty");
        planStoreFieldMap.put("planbaseunit1", "baseunit");
        planStoreFieldMap.put("planbiztype1", "biztype");
        planStoreFieldMap.put("planscheduleseq1", "scheduleseq");
        planStoreFieldMap.put("planmsg1", "msg");
        planStoreFieldMap.put("planremark1", "remark");
        planStoreFieldMap.put("sourceorderid1", "sourceorderid");
        planStoreFieldMap.put("sourceorderseq1", "sourceorderseq");
        planStoreFieldMap.put("sourceorderbillno1", "sourceorderbillno");
        planStoreFieldMap.put("sourceorderentryid1", "sourceorderentryid");
        planStoreFieldMap.put("plansourcebilltype1", "sourcebilltype");
        planStoreFieldMap.put("plansourcebillno1", "sourcebillno");
        planStoreFieldMap.put("plansourceseq1", "sourceseq");
        planStoreFieldMap.put("plandemandorg1", "demandorg");
        planStoreFieldMap.put("planorderqty1", "orderqty");
        planStoreFieldMap.put("plandemanddate1", "demanddate");
        planStoreFieldMap.put("planauxiliary1", "auxiliary");
        planStoreFieldMap.put("plantracknumber1", "tracknumber");
        planStoreFieldMap.put("plantargetbillno1", "targetbillno");
        planStoreFieldMap.put("plancalcno1", "calcno");
        planStoreFieldMap.put("plansourcebillid1", "sourcebillid");
        planStoreFieldMap.put("plansourcebillentryid1", "sourcebillentryid");
        planStoreFieldMap.put("planlocker1", "locker");
        planStoreFieldMap.put("planlocktime1", "locktime");
        planStoreFieldMap.put("planpusher1", "pusher");
        planStoreFieldMap.put("planpushtime1", "pushtime");
        planStoreFieldMap.put("plandataid1", "id");
        planStoreFieldMap.put("plandatasource1", "datasource");
        planStoreFieldMap.put("resource1", "resource");
    }

    /**
     * 轮询计算日志，直到状态不再是 A 或 B
     */
    protected String getLogStatus(long logId) {
        // Filters the calculation log by its primary key alone, so queryOne looks at a single
        // record.
        QFilter[] filters = new QFilter[] { new QFilter("id", "=", logId)
        };
        // Blocks the calling thread, polling once per second, and returns only after a status
        // other than A or B is read.
        for(;;) {
            try {
                DynamicObject logDyn = QueryServiceHelper.queryOne("pfcs_calculate_log", "calculatestatus", filters);
                // A missing record counts as still running, just like status A or B, so polling
                // goes on until a record with another status shows up.
                if(logDyn == null || StringUtils.equals(logDyn.getString("calculatestatus"), "A") || StringUtils.equals(logDyn.getString("calculatestatus"), "B")) {
                    // The one second sleep bounds polling to one query per second while the
                    // calculation is running.
                    Thread.sleep(1000);
                    continue;
                }
                // Returns the first finished status read, e.g. if reads give "A", then "B", then
                // "C", the call returns "C" after about two seconds.
                return logDyn.getString("calculatestatus");
            } catch (InterruptedException e) {
                // Interruption during the sleep ends the wait by rethrowing it unchecked to the
                // caller.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * These getters all pass the current view to ScheduleBenchHelper, so they reflect the values
     * set on the page that is open.
     */
    protected long getParamId() {
        return ScheduleBenchHelper.getParamId(this.getView());
    }

    protected long getOrgId() {
        return ScheduleBenchHelper.getOrgId(this.getView());
    }

    protected Date getStartDate() {
        return ScheduleBenchHelper.getStartDate(this.getView());
    }

    protected int getPlanDays() {
        return ScheduleBenchHelper.getPlanDays(this.getView());
    }

    protected long getPlanSchemeId() {
        return ScheduleBenchHelper.getPlanSchemeId(this.getView());
    }

    protected List<Long> getLineIds() {
        return ScheduleBenchHelper.getLineIds(this.getView());
    }

    /**
     * 得到排产基础参数
     */
    protected ScheduleBaseParamModel getScheduleBaseParamModel() {
        // Bundles the workbench's base scheduling parameters into one model, read through the
        // helper from the current view.
        return ScheduleBenchHelper.getScheduleBaseParamModel(this.getView());
    }

    protected String getUserOptIdStr() {
        return ScheduleBenchHelper.getUserOptIdStr(this.getView());
    }

    protected Long getUserOptId() {
        return ScheduleBenchHelper.getUserOptId(this.getView());
    }

    /**
     * Returns null rather than an empty map when the page cache has no "dateStrColumnMap" entry,
     * so callers must check for null.
     */
    protected Map<String, String> getDateStrColumnMap() {
        final String dateStrColumnMapStr = this.getPageCache().get("dateStrColumnMap");
        if (dateStrColumnMapStr == null) {
            return null;
        }
        // Deserializes a fresh map from JSON on every call; changes to it stay out of the cache
        // unless they are written back.
        final Map<String, String> dateStrColumnMap = (Map<String, String>)SerializationUtils.fromJsonString(dateStrColumnMapStr, (Class)Map.class);
        return dateStrColumnMap;
    }

    /**
     * Returns the order ids queued for deletion, read from JSON in the page cache.
     */
    protected List<Long> getDeleteOrderIds() {
        final String deleteIdStr = this.getPageCache().get("deleteOrderIds");
        List<Long> deleteIdList;
        // A blank or missing cache entry yields a new empty list, never null, so callers can test
        // size directly.
        if (StringUtils.isNotBlank(deleteIdStr)) {
            deleteIdList = (List<Long>)SerializationUtils.fromJsonString(deleteIdStr, (Class)List.class);
        }
        else {
            // Each call builds a new list, so callers that add ids must serialize it back under
            // KEY_DELETE_ORDER to keep them.
            deleteIdList = new ArrayList<Long>(10);
        }
        return deleteIdList;
    }

    /**
     * Drops the whole pending order deletion list; the next getDeleteOrderIds returns an empty
     * list.
     */
    protected void clearDeleteOrderIds() {
        this.getPageCache().remove("deleteOrderIds");
    }

    /**
     * Same contract as getDeleteOrderIds, for plan ids kept under KEY_DELETE_PLAN.
     */
    protected List<Long> getDeletePlanIds() {
        final String deleteIdStr = this.getPageCache().get("deletePlanIds");
        List<Long> deleteIdList;
        if (StringUtils.isNotBlank(deleteIdStr)) {
            deleteIdList = (List<Long>)SerializationUtils.fromJsonString(deleteIdStr, (Class)List.class);
        }
        else {
            deleteIdList = new ArrayList<Long>(10);
        }
        return deleteIdList;
    }

    /**
     * Drops the whole pending plan deletion list; the next getDeletePlanIds returns an empty list.
     */
    protected void clearDeletePlanIds() {
        this.getPageCache().remove("deletePlanIds");
    }

    /**
     * Builds Order objects for the rows selected in the order grid, in the sequence that the
     * priority model sorting gives.
     */
    protected List<Order> getSelectOrderList() {
        final EntryGrid orderEntry = (EntryGrid)this.getControl("orderentry");
        final int[] selectRows = orderEntry.getSelectRows();
        // With nothing selected the user gets a tip and the method returns an immutable empty
        // list, so callers must not add to it.
        if (selectRows.length == 0) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请先选择待排产订单。", "ScheduleBenchBaseFormPlugin_0", "mmc-pfcs-plugin", new Object[0]));
            return Collections.emptyList();
        }
        // Only the order ids are taken from the grid; every other Order value is re-read in the
        // sorting query below.
        final List<Object> orderIdList = new ArrayList<Object>(selectRows.length);
        for (final int selectRow : selectRows) {
            orderIdList.add(this.getModel().getValue("orderdataid", selectRow));
        }
        final List<Order> orderList = new ArrayList<Order>();
        // The priority model read from the view decides the order of the rows that
        // sortUnScheduledOrders returns.
        final long priorityModelId = ScheduleBenchHelper.getPriorityModelId(this.getView());
        // Returns rows per order entry, already sorted, which is why orderList keeps the dataset
        // sequence rather than the grid selection order.
        final DataSet dataSet = SchedulingUtils.sortUnScheduledOrders(orderIdList.toArray(), priorityModelId);
        // Holds the first failure so that an error from close is attached to it as suppressed
        // instead of replacing it.
        Throwable t = null;
        try {
            // One Order per dataset row; the entry-level fields read below override nothing from
            // createOrder.
            for (final Row row : dataSet) {
                final Order order = this.createOrder(row);
                // The appointed schedule date from the entry becomes the order's specified date,
                // and it may be null.
                order.setSpecifiedDate(row.getDate("entryentity.appointschedudate"));
                // The appointed line wins; the calculated line is used only when no line is
                // appointed, that is when the appointed id converts to 0.
                long specifiedLineId = ConvertUtils.toLong(row.get("entryentity.appointline_id"));
                // Example: appointline_id null and calcline_id 1001 give a specified line of 1001;
                // appointline_id 2002 gives 2002 whatever calcline is.
                if (specifiedLineId == 0L) {
                    specifiedLineId = ConvertUtils.toLong(row.get("entryentity.calcline_id"));
                }
                order.setSpecifiedLineId(specifiedLineId);
                // The unscheduled quantity is taken from the entry, not the order header.
                order.setUnscheduledQty(ConvertUtils.toBigDecimal(row.get("entryentity.unscheduledqty")));
                orderList.add(order);
            }
        }
        catch (Throwable t2) {
            // Records the failure for the finally block and rethrows it unchanged.
            t = t2;
            throw t2;
        }
        finally {
            // The dataset is always closed, whether the loop ends normally or by an exception.
            if (dataSet != null) {
                // When the body already failed, a failure in close is added as suppressed so the
                // original error is the one that leaves the method.
                if (t != null) {
                    try {
                        dataSet.close();
                    }
                    catch (Throwable t3) {
                        t.addSuppressed(t3);
                    }
                }
                else {
                    dataSet.close();
                }
            }
        }
        // Holds one Order per returned row, or none when the query gives no rows.
        return orderList;
    }
    
    /**
     * Maps one sorted dataset row onto a new Order, reading reference fields through their "_id"
     * columns.
     */
    private Order createOrder(final Row row) {
        final Order order = new Order();
        order.setId(row.getLong("id"));
        order.setEntryId(ConvertUtils.toLong(row.get("entryentity.id")));
        order.setBillNo(row.getString("billno"));
        // The source order sequence is set only when the entry seq is a Number, otherwise it stays
        // at the Order default.
        final Object seqObj = row.get("entryentity.seq");
        if (seqObj instanceof Number) {
            order.setSourceOrderSeq(((Number)seqObj).intValue());
        }
        order.setProductOrgId(row.getLong("productorg_id"));
        order.setDemandOrgId(row.getLong("demandorg_id"));
        order.setAuxiliary(row.getLong("auxiliary_id"));
        order.setConfigure(row.getLong("configure_id"));
        order.setTrackNumber(row.getLong("tracknumber_id"));
        order.setSourceBillNo(row.getString("sourcebillno"));
        order.setSourceBillId(row.getLong("sourcebillid"));
        order.setSourceSeq(row.getInteger("sourceseq"));
        order.setSourcebillEntryId(row.getLong("sourcebillentryid"));
        order.setMaterielId(row.getLong("materiel_id"));
        order.setBaseUnitId(row.getLong("baseunit_id"));
        order.setDemandDate(row.getDate("demanddate"));
        order.setScheduleStatus(row.getString("schedustatus"));
        // The data source string is converted to its enum through OrderDataSourceEnum.get.
        order.setDataSource(OrderDataSourceEnum.get(row.getString("datasource")));
        order.setSourceBillType(row.getString("sourcebilltype_id"));
        order.setOrderQty(row.getBigDecimal("orderqty"));
        order.setSourceUnitId(row.getLong("sourceunit_id"));
        order.setOrderBaseQty(row.getBigDecimal("orderbaseqty"));
        // Priority defaults to 0 when the row has no priority value, holds a non-number, or
        // reading it throws.
        int priority = 0;
        try {
            // Any exception from reading "priority" is swallowed, so a dataset without that column
            // still gives an order with priority 0.
            final Object priorityObj = row.get("priority");
            if (priorityObj instanceof Number) {
                priority = ((Number)priorityObj).intValue();
            }
        }
        catch (Exception ex) {}
        // Non-integer numbers are truncated by intValue, e.g. 2.9 becomes 2.
        order.setPriority(priority);
        return order;
    }
    
    /**
     * Reports unsaved changes by checking sources one at a time and stopping at the first one that
     * has any.
     */
    protected boolean dataIsModify() {
        DynamicObjectCollection orderEntityColl = this.getModel().getEntryEntity("orderentry");
        // Counts order rows flagged as added or modified; either flag alone marks a change.
        long count = orderEntityColl.stream().filter(x -> x.getBoolean("orderismodify") || x.getBoolean("orderisadd")).count();
        // Next, any queued order deletion in the page cache counts as a change.
        if (count == 0L) {
            List<Long> deleteOrderIds = this.getDeleteOrderIds();
            count = deleteOrderIds.size();
        }
        // Next, queued plan deletions count as a change.
        if (count == 0L) {
            List<Long> deleteOrderIds = this.getDeletePlanIds();
            count = deleteOrderIds.size();
        }
        // Next, shown plan rows flagged as added or modified.
        if (count == 0L) {
            DynamicObjectCollection planEntityColl = this.getModel().getEntryEntity("planentity");
            count = planEntityColl.stream().filter(x -> x.getBoolean("planismodify") || x.getBoolean("planisadd")).count();
        }
        // Last, plan store rows, whose flag fields carry the trailing "1".
        if (count == 0L) {
            DynamicObjectCollection planStoreEntityColl = this.getModel().getEntryEntity("planstoreentity");
            count = planStoreEntityColl.stream().filter(x -> x.getBoolean("planismodify1") || x.getBoolean("planisadd1")).count();
        }
        // False only when every source counted zero.
        if (count == 0L) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Strips the last character, e.g. "planmsg1" gives "planmsg"; it assumes a non-empty key that
     * ends in the store suffix.
     */
    protected String getShowFieldByStoreField(String fieldKey) {
        return fieldKey.substring(0, fieldKey.length() - 1);
    }

    /**
     * Inverse of getShowFieldByStoreField, e.g. "orderqty" gives "orderqty1".
     */
    protected String getStoreFieldByShowField(String fieldKey) {
        return fieldKey.concat("1");
    }
    
    /**
     * 更新展示分录数据
     * @param entryKey  展示的分录标识
     * @param storeEntryKey 存储的分录标识
     * @param storeOrderIdField 存储分录关联订单ID字段
     */
    protected void updateOrderOrPlanView(String entryKey, String storeEntryKey, String storeOrderIdField) {
        // The order grid selection decides which orders' rows are shown, whichever entry is being
        // rebuilt.
        EntryGrid entryGrid = (EntryGrid)this.getControl("orderentry");
        Set<Long> orderIdSet = new HashSet(10);
        for(int selectRow : entryGrid.getSelectRows()) {
            orderIdSet.add(((Long)this.getModel().getValue("orderdataid", selectRow)));
        }
        // With nothing selected, every order in the grid is used instead, so the whole entry is
        // rebuilt.
        if(CollectionUtils.isEmpty(orderIdSet)) {
            DynamicObjectCollection orderColl = this.getModel().getEntryEntity("orderentry");
            orderIdSet = orderColl.stream().map(x -> x.getLong("orderdataid")).collect(Collectors.toSet());
            // Adding 0 also keeps store rows whose order id field reads 0, which a selection never
            // does.
            orderIdSet.add(0L);
        }
        // The delete and the batch insert run between beginInit and endInit, as one bulk rebuild
        // of the model.
        this.getModel().beginInit();
        // The shown entry is cleared first, so after the call it holds only rows copied from the
        // store entry.
        this.getModel().deleteEntryData(entryKey);
        DynamicObjectCollection storeColl = this.getModel().getEntryEntity(storeEntryKey);
        Set<Long> finalOrderIdSet = orderIdSet;
        // Keeps store rows whose order id field is in the set, e.g. selected orders 11 and 12 keep
        // store rows whose field reads 11 or 12.
        List<DynamicObject> storeList = storeColl.stream().filter(x -> finalOrderIdSet.contains(x.getLong(storeOrderIdField))).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(storeList)) {
            // Column names come from the first kept row's type; all rows of one entry share that
            // type.
            DataEntityPropertyCollection properties = storeList.get(0).getDataEntityType().getProperties();
            // Every store property ending in "1" maps to a shown field of the same name minus "1",
            // so the shown entry must define each of them.
            List<String> fieldList = properties.stream().filter(x -> x.getName().endsWith("1")).map(x -> this.getShowFieldByStoreField(x.getName())).collect(Collectors.toList());
            // One column per mapped field; each data array below is filled in this same column
            // order.
            TableValueSetter tvs = new TableValueSetter(fieldList.toArray(new String[]{}));
            for(DynamicObject orderStoreDyn : storeList) {
                Object[] dataArr = new Object[fieldList.size()];
                for(int i = 0; i < fieldList.size(); i++) {
                    Object value = orderStoreDyn.get(this.getStoreFieldByShowField(fieldList.get(i)));
                    // Reference values are reduced to their primary keys before being written into
                    // the new rows.
                    if(value instanceof DynamicObject) {
                        value = ((DynamicObject)value).getPkValue();
                    }
                    dataArr[i] = value;
                }
                tvs.addRow(dataArr);
            }
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Creates all shown rows in one batch rather than one row at a time.
            model.batchCreateNewEntryRow(entryKey, tvs);
        }
        // Ends init mode before filtering, so the filter runs on the rebuilt rows.
        this.getModel().endInit();
        // Reapplies the entry's current query filter so the rebuilt rows follow the same filtering
        // as before.
        filterGridData(entryKey);
        this.getView().updateView(entryKey);
    }

    /**
     * 根据查询条件对分录内容进行过滤
     */
    protected void filterGridData(String entryKey) {
        // Reads the entry's current query parameters and applies them to that same entry, then
        // refreshes it.
        EntryQueryParam param = this.getModel().getEntryQueryParam(entryKey);
        this.getModel().filterEntry(entryKey, param);
        this.getView().updateView(entryKey);
    }
    
    
    /**
     * 根据分录索引，设置分支信息是否可编辑
     * @param orderIndex 订单分录索引
     */
    public void changeOrderEntryEnableByOrderIndex(int orderIndex) {
        // Reads the row's add and modify flags and passes them on; the flags may be null.
        Boolean isAdd = (Boolean)this.getModel().getValue("orderisadd", orderIndex);
        Boolean isModify = (Boolean)this.getModel().getValue("orderismodify", orderIndex);
        changeOrderEntryEnable(isAdd, isModify);
    }

    /**
     * Enables the "newbranchentry" control for every row not flagged as added, and for added rows
     * only once they are also modified.
     */
    public void changeOrderEntryEnable(Boolean isAdd, Boolean isModify) {
        // A missing add flag counts as added and a missing modify flag as unmodified, so with both
        // flags null the control is disabled.
        isAdd = (null==isAdd) ? true : isAdd;
        isModify = (null==isModify) ? false : isModify;
        // Truth table: (false, any) enables; (true, true) enables; (true, false) disables.
        boolean enable = false;
        if( !isAdd) {
            enable = true;
        }else {
            enable = isModify;
        }
        // The result sets the enabled state of "newbranchentry" only; other controls keep their
        // state.
        this.getView().setEnable(enable, new String[]{"newbranchentry"});
    }
    
    /**
     * 同步字段值
     * @param setValEntryKey 设置值的分录标识
     * @param getValEntryKey 获取值的分录标识
     * @param idFieldKeyForGet 获取值的ID字段名称
     * @param valFilter 过滤条件
     */
    protected void syncEntryVal(String setValEntryKey, String getValEntryKey, String idFieldKeyForGet, Predicate<DynamicObject> valFilter) {
        // 设置分录、获取分录、获取分录ID字段值
        DynamicObjectCollection setEntry = this.getModel().getEntryEntity(setValEntryKey);
        // The source entry, whose filtered rows are keyed by their id field to find the matching
        // target rows.
        DynamicObjectCollection getEntry = this.getModel().getEntryEntity(getValEntryKey);
        // Ids among the filtered source rows must be unique, because Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        Map<Long, DynamicObject> valMap = getEntry.stream().filter(valFilter).collect(Collectors.toMap(row -> row.getLong(idFieldKeyForGet), row -> row));
        // Nothing to copy when no source row passes the filter, so the target entry and view are
        // left as they are.
        if(valMap.size() == 0) {
            return;
        }
        // The target row's id lives in the same field name plus "1", e.g. "plandataid" in the
        // source is matched against "plandataid1".
        String idFieldKeyForSet = this.getStoreFieldByShowField(idFieldKeyForGet);

        // 获取分录、设置分录动态实体类型
        DynamicObjectType getEntryDynamicObjectType = getEntry.getDynamicObjectType();
        // Both types are needed because fields are paired by name and by property type.
        DynamicObjectType setEntryDynamicObjectType = setEntry.getDynamicObjectType();

        // 获取名称与类型一致的字段
        List<String> setFieldKeys = this.getSetFieldKeys(setEntryDynamicObjectType, getEntryDynamicObjectType);
        // 设置值
        FormDataModel model = (FormDataModel)this.getModel();
        // All value sets and the batch insert run between beginInit and endInit, as one bulk
        // update of the model.
        model.beginInit();
        // First pass: update target rows whose id has a source row, in place and keeping their
        // index.
        for (int i = 0; i < setEntry.size(); i++) {
            long id = setEntry.get(i).getLong(idFieldKeyForSet);
            // Target rows whose id has no source row are left unchanged and never deleted.
            if(valMap.containsKey(id)) {
                DynamicObject valDyn = valMap.get(id);
                for (String setFieldKey : setFieldKeys) {
                    String getFieldKey = this.getShowFieldByStoreField(setFieldKey);
                    // Each target field takes the source field of the same name without the "1",
                    // e.g. "planmsg1" takes "planmsg".
                    model.setValue(setFieldKey, valDyn.get(getFieldKey), i);
                }
                // Removing matched ids leaves only source rows that have no target row yet, which
                // the second pass appends.
                valMap.remove(id);
            }
        }
        // Second pass: leftover source rows become new target rows; with no paired fields nothing
        // is appended.
        if(setFieldKeys.size() > 0 && valMap.size() > 0) {
            TableValueSetter tableValueSetter = new TableValueSetter(setFieldKeys.toArray(new String[0]));
            for (DynamicObject valDyn : valMap.values()) {
                Object[] dataArr = new Object[setFieldKeys.size()];
                int i = 0;
                for (String setFieldKey : setFieldKeys) {
                    String getFieldKey = this.getShowFieldByStoreField(setFieldKey);
                    DynamicProperty property = getEntryDynamicObjectType.getProperty(getFieldKey);
                    // Reference properties are read through their "_id" value, so the new row gets
                    // the key rather than the object.
                    if(property.getPropertyType().equals(DynamicObject.class)) {
                        getFieldKey += "_id";
                    }
                    dataArr[i++] = valDyn.get(getFieldKey);
                }
                tableValueSetter.addRow(dataArr);
            }
            // Creates all leftover rows in one batch, in the order of the map's values.
            model.batchCreateNewEntryRow(setValEntryKey, tableValueSetter);
        }
        // Ends init mode and refreshes the target entry so the grid shows both updated and
        // appended rows.
        model.endInit();
        this.getView().updateView(setValEntryKey);
    }

    /**
     * Pairs each source property with a target property named with a trailing "1" and of the same
     * property type; others are skipped.
     */
    private List<String> getSetFieldKeys(DynamicObjectType setEntryDynamicObjectType, DynamicObjectType getEntryDynamicObjectType) {
        DataEntityPropertyCollection getValProperties = getEntryDynamicObjectType.getProperties();
        List<String> setFieldKeys = new ArrayList<>(10);
        for (IDataEntityProperty getValProperty : getValProperties) {
            String getFieldKey = getValProperty.getName();
            String setFieldKey = this.getStoreFieldByShowField(getFieldKey);
            DynamicProperty setValproperty = setEntryDynamicObjectType.getProperty(setFieldKey);
            // A missing target property or a type mismatch drops the field, e.g. "planmsg" pairs
            // with "planmsg1" only if both have the same type.
            if(setValproperty != null && setValproperty.getPropertyType().equals(getValProperty.getPropertyType())) {
                setFieldKeys.add(setFieldKey);
            }
        }
        return setFieldKeys;
    }

    /**
     * Returns the tab key last stored in the page cache, or null when none is stored.
     */
    protected String getCurrTab() {
        return this.getPageCache().get("currenttab");
    }
    

    /**
     * Linear scan of the order grid by "orderdataid", returning the first matching row index.
     */
    protected int getOrderIndexByOrderId(long orderId) {
        int rowCount = this.getModel().getEntryRowCount("orderentry");
        for (int i = 0; i < rowCount; i++) {
            if (((Long)this.getModel().getValue("orderdataid", i)).longValue() == orderId) {
                return i;
            }
        }
        // -1 means no row holds that order id, e.g. looking up id 42 in a grid that lacks it.
        return -1;
    }
}
