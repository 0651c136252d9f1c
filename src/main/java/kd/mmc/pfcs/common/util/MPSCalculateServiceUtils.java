/*
 * Starts a master-production-plan calculation and returns its log (pfcs_caculate_log). The plan
 * scheme of the request is locked for editing while it runs (the request's scheme entity, else the
 * production schedule plan scheme); the caller releases the lock. The request's run mode is the form
 * of the calculation:
 * - pfcs_getunschedudata: each released plan order of the org not fetched yet becomes an unscheduled
 *   order (datasource A), its quantity assigned to one entry; the org's unscheduled orders not added
 *   by hand (datasource B) are marked with the log id (ctxid).
 * - pfcs_unschedubranch: of each chosen unscheduled order, the quantity no entry with a line holds
 *   goes to one entry without a line, which gets the line of the org's audited, enabled
 *   production-line rule of its material with the first priority.
 * - pfcs_scheduleplan_product: each chosen entry with a line and a quantity left becomes a schedule
 *   plan numbered with the log id, on its appointed date or the first working day of the plan days,
 *   in that day's shift times; the quantity is then scheduled and not yet locked.
 * - pfcs_materplan_schedule: the org's master plan details are made again from its demands.
 * The log ends "A" when all went through, else "B" with what failed.
 */
package kd.mmc.pfcs.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;

/**
 * <p>
 *  主生产计划运算服务
 * </p>
 */
public class MPSCalculateServiceUtils {

    private static final String CACULATE_LOG = "pfcs_caculate_log";
    private static final String PROD_SCHEDUL_PLAN_DEF = "pfcs_prodschedulplandef";
    private static final String UNSCHEDULED_ORDERS = "pfcs_unscheduledorders";
    private static final String PLAN_ORDER = "mrp_planorder";
    private static final String SCHEDULE_PLAN = "pfcs_schedulplan_s";
    private static final String MASTER_PLAN_DETAIL = "pfcs_masterplandetail";
    private static final String DEMAND_MODEL = "pfcs_mp_demand_model";
    private static final String ENTRY = "entryentity";
    /**
     * Rows of this entity are keyed by paramid and by billno written as "<lineId>_<yyyy-MM-dd>",
     * and firstWorkDay and shiftTimes both build that key.
     */
    private static final String CAPACITY_CALENDAR = "pfcs_prodctcalandcapacity";
    /**
     * 运算状态：完成、失败、运算中
     */
    private static final String STATUS_DONE = "A";
    private static final String STATUS_FAILED = "B";
    /**
     * The log holds this status only between the first and the last save in start.
     */
    private static final String STATUS_RUNNING = "C";

    /**
     * 发起组织全部数据的运算，返回运算日志id
     */
    public static Long start(MpsPlanCalculationRequest request, String ids) {
        // With paramId empty, schedule gets param id 0, and with entryIds empty it takes every
        // entry.
        return start(request, ids, "", "");
    }

    /**
     * 发起运算，返回运算日志id
     *
     * @param ids      待排产订单id，逗号分隔，为空时为组织全部
     * @param paramId  运算参数id
     * @param entryIds 待排产订单分录id，逗号分隔，为空时为全部分录
     */
    public static Long start(MpsPlanCalculationRequest request, String ids, String paramId, String entryIds) {
        // A blank scheme entity falls back to the production schedule plan scheme.
        String schemeEntity = StringUtils.isBlank(request.getPlanSchemeEntity()) ? PROD_SCHEDUL_PLAN_DEF : request.getPlanSchemeEntity();
        // When the lock is held elsewhere, require returns false. The exception is then thrown
        // before any log is saved, so a refused start leaves no log record.
        if (!MutexFactory.createDataMutex().require(String.valueOf(request.getPlanSchemeId()), schemeEntity, "edit")) {
            throw new KDBizException(MpsPlanErrors.schemeLocked());
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(CACULATE_LOG);
        log.set("org", request.getOrgId());
        log.set("runmode", request.getRunMode());
        log.set("calculatestatus", STATUS_RUNNING);
        // The log is saved first so that its id exists; run stamps that id into ctxid or calcno.
        SaveServiceHelper.save(new DynamicObject[]{log});
        long logId = log.getLong("id");
        String error;
        try {
            // Both id lists are parsed inside the try, so a bad id (NumberFormatException) is
            // caught below and ends the log as "B".
            error = run(request, toIds(ids), paramId, toIds(entryIds), logId);
        } catch (RuntimeException e) {
            // Some exceptions carry no message; toString then still gives at least the exception
            // class name for the log.
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        // A null error is the only success signal. Both a message returned by run and a caught
        // exception end the log as "B".
        log.set("calculatestatus", error == null ? STATUS_DONE : STATUS_FAILED);
        log.set("message", error == null ? ResManager.loadKDString("{0}完成。", "MPSCalculateServiceUtils_0", "mmc-pfcs-common",
                request.getRunModeName()) : error);
        SaveServiceHelper.save(new DynamicObject[]{log});
        // The id is returned whether the run passed or failed, so callers read the outcome from
        // the log's calculatestatus and message.
        return logId;
    }

    /**
     * 按运行模式运算，返回失败信息，成功时为null
     */
    private static String run(MpsPlanCalculationRequest request, Set<Long> ids, String paramId, Set<Long> entryIds, long logId) {
        // A switch on a null String throws NullPointerException, so a null run mode reaches the
        // catch in start and fails the log.
        switch (request.getRunMode()) {
            case "pfcs_getunschedudata":
                getUnscheduData(request.getOrgId(), logId);
                return null;
            case "pfcs_unschedubranch":
                return branch(request.getOrgId(), ids, logId);
            case "pfcs_scheduleplan_product":
                // A blank paramId becomes 0, and firstWorkDay and shiftTimes then query a
                // parameter record with id 0.
                return schedule(request.getOrgId(), ids, StringUtils.isBlank(paramId) ? 0L : Long.parseLong(paramId), entryIds, logId);
            case "pfcs_materplan_schedule":
                masterPlan(request.getOrgId(), logId);
                return null;
            default:
                // An unknown mode is returned as a failure message and is not thrown, so the log
                // ends "B" naming the mode.
                return ResManager.loadKDString("不支持的运行模式：", "MPSCalculateServiceUtils_1", "mmc-pfcs-common") + request.getRunMode();
        }
    }

    /**
     * 获取待排产数据：组织未获取的计划订单生成待排产订单（运算生成），组织非手工新增的待排产订单记录本次运算
     */
    private static void getUnscheduData(Long orgId, long logId) {
        // The fetched set covers unscheduled orders from plan orders in every org, so a plan order
        // already fetched anywhere is not fetched again.
        Set<Long> fetched = new HashSet<>();
        for (DynamicObject order : QueryServiceHelper.query(UNSCHEDULED_ORDERS, "sourcebillid",
                new QFilter[]{new QFilter("sourcebilltype", "=", PLAN_ORDER)})) {
            fetched.add(order.getLong("sourcebillid"));
        }
        // The array is copied into an ArrayList because the list made by Arrays.asList has a fixed
        // size, and the add below would throw. The org's existing orders, other than datasource B,
        // are loaded so that they also get this run's ctxid.
        List<DynamicObject> orders = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(UNSCHEDULED_ORDERS, "id,ctxid",
                new QFilter[]{new QFilter("productorg", "=", orgId), new QFilter("datasource", "!=", "B")})));
        // Plan orders of the org whose billstatus is neither "A" nor "B" are taken.
        for (DynamicObject planOrder : BusinessDataServiceHelper.load(PLAN_ORDER, "id,billno,material,orderqty,demanddate",
                new QFilter[]{new QFilter("proorpurorg", "=", orgId), new QFilter("billstatus", "not in", Arrays.asList("A", "B"))})) {
            // This skip keeps a repeated run from creating a second unscheduled order for the same
            // plan order.
            if (fetched.contains(planOrder.getLong("id"))) {
                continue;
            }
            DynamicObject order = BusinessDataServiceHelper.newDynamicObject(UNSCHEDULED_ORDERS);
            order.set("billno", planOrder.getString("billno"));
            order.set("productorg", orgId);
            order.set("materiel", planOrder.getDynamicObject("material"));
            order.set("orderqty", planOrder.getBigDecimal("orderqty"));
            order.set("demanddate", planOrder.getDate("demanddate"));
            order.set("schedustatus", "D");
            order.set("datasource", "A");
            order.set("sourcebilltype", PLAN_ORDER);
            order.set("sourcebillno", planOrder.getString("billno"));
            order.set("sourcebillid", planOrder.getLong("id"));
            DynamicObject entry = order.getDynamicObjectCollection(ENTRY).addNew();
            // The single new entry holds the whole order quantity, both as assigned and as
            // unscheduled.
            entry.set("assaginedqty", planOrder.getBigDecimal("orderqty"));
            entry.set("unscheduledqty", planOrder.getBigDecimal("orderqty"));
            orders.add(order);
        }
        // Old and new orders get the same ctxid, and all of them are saved in one call.
        orders.forEach(order -> order.set("ctxid", logId));
        if (!orders.isEmpty()) {
            SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 分线：分录取物料所在产线规则中优先级最高的产线，没有产线规则的分录记录异常
     */
    private static String branch(Long orgId, Set<Long> ids, long logId) {
        Map<Long, Long> materialLines = new HashMap<>();
        Map<Long, Integer> materialPrios = new HashMap<>();
        QFilter[] ruleFilters = {BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", orgId), new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1"), new QFilter("m_entryentity.protype", "=", "bd_material")};
        // The query returns one row per rule entry, so a rule lists its line once for each
        // material in it.
        for (DynamicObject rule : QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum,m_entryentity.pronum,m_entryentity.prolineprio", ruleFilters)) {
            long material = rule.getLong("m_entryentity.pronum");
            int prio = rule.getInt("m_entryentity.prolineprio");
            if (!materialPrios.containsKey(material) || prio < materialPrios.get(material)) {
                materialPrios.put(material, prio);
                materialLines.put(material, rule.getLong("prolinenum"));
            }
        }
        List<String> failed = new ArrayList<>();
        DynamicObject[] orders = loadOrders(orgId, ids);
        for (DynamicObject order : orders) {
            DynamicObject entry = remainderEntry(order);
            // An order with no quantity left is skipped with no error, but it is still saved
            // below.
            if (entry == null) {
                continue;
            }
            Long line = materialLines.get(order.getLong("materiel_id"));
            // The entry from remainderEntry has no appointline or calcline, so a null line leaves
            // calcline empty and only sets the exception.
            entry.set("calcline", line);
            entry.set("calcno", String.valueOf(logId));
            // A successful branch clears any exception left on this entry by an earlier run.
            entry.set("exception", line == null ? ResManager.loadKDString("物料没有可用的产线规则。", "MPSCalculateServiceUtils_2", "mmc-pfcs-common") : null);
            if (line == null) {
                failed.add(order.getString("billno"));
            }
        }
        if (orders.length > 0) {
            // Every loaded order is saved, including those whose entries were trimmed or replaced
            // by remainderEntry.
            SaveServiceHelper.save(orders);
        }
        return failed.isEmpty() ? null : ResManager.loadKDString("以下待排产订单分线失败：", "MPSCalculateServiceUtils_3", "mmc-pfcs-common") + String.join("、", failed);
    }

    /**
     * 订单中有产线的分录未占用的数量放入一个无产线的分录（没有时新增，多余的删除）；没有剩余数量时为null
     */
    private static DynamicObject remainderEntry(DynamicObject order) {
        DynamicObjectCollection entries = order.getDynamicObjectCollection(ENTRY);
        // For example, take an order quantity of 100 with entries of 30 (appointed line), 50
        // (calculated line), 10 (no line) and 5 (no line). The remainder is 20; the 5 entry is
        // kept and set to 20, and the 10 entry is removed.
        BigDecimal remainder = order.getBigDecimal("orderqty");
        List<DynamicObject> lineLess = new ArrayList<>();
        for (DynamicObject entry : entries) {
            if (entry.getDynamicObject("appointline") != null || entry.getDynamicObject("calcline") != null) {
                remainder = remainder.subtract(entry.getBigDecimal("assaginedqty"));
            } else {
                lineLess.add(entry);
            }
        }
        // When the remainder is zero or less, the entries without a line are left as they are.
        if (remainder.signum() <= 0) {
            return null;
        }
        // The last entry without a line is reused. Only when there is none is a new entry added.
        // Every other entry without a line is removed on the next line.
        DynamicObject entry = lineLess.isEmpty() ? entries.addNew() : lineLess.remove(lineLess.size() - 1);
        entries.removeAll(lineLess);
        // Both quantities are overwritten, not added to, so the entry keeps no earlier unscheduled
        // amount.
        entry.set("assaginedqty", remainder);
        entry.set("unscheduledqty", remainder);
        return entry;
    }

    /**
     * 排产：有产线且有未排产数量的分录生成排产计划，排产日期为指定排产日期或排产期间的第一个工作日，
     * 时间为当天的班次；数量转为已排未锁数量。未分线的分录排产失败
     */
    private static String schedule(Long orgId, Set<Long> ids, long paramId, Set<Long> entryIds, long logId) {
        List<DynamicObject> plans = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        DynamicObject[] orders = loadOrders(orgId, ids);
        for (DynamicObject order : orders) {
            for (DynamicObject entry : order.getDynamicObjectCollection(ENTRY)) {
                BigDecimal qty = entry.getBigDecimal("unscheduledqty");
                // && binds tighter than ||. The entry is skipped when a list of entry ids is given
                // that lacks it, or when its unscheduled quantity is zero or less.
                if (!entryIds.isEmpty() && !entryIds.contains(entry.getLong("id")) || qty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // An appointed line wins over the calculated one.
                DynamicObject line = entry.getDynamicObject("appointline") != null ? entry.getDynamicObject("appointline") : entry.getDynamicObject("calcline");
                if (line == null) {
                    // An order is listed once however many of its entries lack a line. Its other
                    // entries still get plans.
                    if (!failed.contains(order.getString("billno"))) {
                        failed.add(order.getString("billno"));
                    }
                    continue;
                }
                DynamicObject plan = BusinessDataServiceHelper.newDynamicObject(SCHEDULE_PLAN);
                plan.set("billno", CodeRuleServiceHelper.readNumber(SCHEDULE_PLAN, plan, String.valueOf(orgId)));
                plan.set("productorg", orgId);
                plan.set("materiel", order.getDynamicObject("materiel"));
                plan.set("unit", order.get("materiel.baseunit"));
                plan.set("scheduleline", line);
                // An appointed date wins. When firstWorkDay finds no working day, the date is null
                // and shiftTimes gives null start and end times.
                Date date = entry.getDate("appointschedudate") != null ? entry.getDate("appointschedudate") : firstWorkDay(line.getLong("id"), paramId);
                plan.set("scheduledate", date);
                Date[] times = shiftTimes(line.getLong("id"), date, paramId);
                plan.set("starttime", times[0]);
                plan.set("endtime", times[1]);
                plan.set("demanddate", order.getDate("demanddate"));
                plan.set("orderqty", order.getBigDecimal("orderqty"));
                // The scheduled quantity and the base quantity are both set to the same
                // unscheduled quantity.
                plan.set("scheduleqty", qty);
                plan.set("schedulebaseqty", qty);
                plan.set("biztype", "A");
                plan.set("datasource", "A");
                plan.set("sourcebilltype", order.getDynamicObject("sourcebilltype"));
                plan.set("sourcebillid", order.getLong("sourcebillid"));
                plan.set("sourcebillno", order.getString("sourcebillno"));
                plan.set("sourceorderid", order.getLong("id"));
                plan.set("sourceorderentryid", entry.getLong("id"));
                plan.set("sourceorderbillno", order.getString("billno"));
                plan.set("mergekey", order.getString("mergekey"));
                plan.set("calcno", String.valueOf(logId));
                plan.set("paramid", paramId);
                plans.add(plan);
                // The whole unscheduled quantity moves to scheduled but unlocked. For example, 40
                // unscheduled with 10 unlocked becomes 0 and 50.
                entry.set("unscheduledqty", BigDecimal.ZERO);
                entry.set("scheduledunlockqty", entry.getBigDecimal("scheduledunlockqty").add(qty));
            }
        }
        // Orders are saved only when at least one plan was made. Otherwise no entry was changed.
        if (!plans.isEmpty()) {
            SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(orders);
        }
        return failed.isEmpty() ? null : ResManager.loadKDString("以下待排产订单未分线，无法排产：", "MPSCalculateServiceUtils_4", "mmc-pfcs-common") + String.join("、", failed);
    }

    /**
     * 主生产计划：组织的主生产计划明细按其需求重新生成
     */
    private static void masterPlan(Long orgId, long logId) {
        // Every detail of the org is deleted regardless of calcno, so afterwards the org holds
        // only the details made here from its demands.
        DeleteServiceHelper.delete(MASTER_PLAN_DETAIL, new QFilter[]{new QFilter("org", "=", orgId)});
        List<DynamicObject> details = new ArrayList<>();
        for (DynamicObject demand : BusinessDataServiceHelper.load(DEMAND_MODEL, "id,org,materiel,qty,date", new QFilter[]{new QFilter("org", "=", orgId)})) {
            DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(MASTER_PLAN_DETAIL);
            detail.set("org", orgId);
            detail.set("materiel", demand.getDynamicObject("materiel"));
            detail.set("qty", demand.getBigDecimal("qty"));
            detail.set("date", demand.getDate("date"));
            detail.set("calcno", String.valueOf(logId));
            details.add(detail);
        }
        if (!details.isEmpty()) {
            SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 组织的待排产订单，指定id时为其中这些
     */
    private static DynamicObject[] loadOrders(Long orgId, Set<Long> ids) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("productorg", "=", orgId));
        // An empty id set adds no id filter, so every order of the org is loaded.
        if (!ids.isEmpty()) {
            filters.add(new QFilter("id", "in", ids));
        }
        // Only the listed properties are loaded, so any field that branch, schedule or
        // remainderEntry reads must be in this list.
        return BusinessDataServiceHelper.load(UNSCHEDULED_ORDERS, "id,billno,productorg,materiel,orderqty,demanddate,sourcebilltype,"
                + "sourcebillid,sourcebillno,mergekey,entryentity.assaginedqty,entryentity.unscheduledqty,entryentity.scheduledunlockqty,"
                + "entryentity.appointline,entryentity.calcline,entryentity.appointschedudate", filters.toArray(new QFilter[0]));
    }

    private static Set<Long> toIds(String ids) {
        Set<Long> set = new HashSet<>();
        if (StringUtils.isNotBlank(ids)) {
            // Each piece is trimmed before parsing. An empty piece, as in "1,,2", makes parseLong
            // throw, and that fails the run in start.
            for (String id : ids.split(",")) {
                set.add(Long.parseLong(id.trim()));
            }
        }
        return set;
    }

    /**
     * 运算参数排产期间内产线的第一个工作日：运算参数有生产线产能日历时按其工作日，否则按产线的生产日历；没有时为null
     */
    private static Date firstWorkDay(long lineId, long paramId) {
        // Without a parameter record or a plan start date, no day is searched and null is
        // returned.
        DynamicObject param = QueryServiceHelper.queryOne("pfcs_proplanparamset", "proplandate,plandays", new QFilter[]{new QFilter("id", "=", paramId)});
        if (param == null || param.getDate("proplandate") == null) {
            return null;
        }
        // This check is made once for the parameter. If the parameter has any capacity calendar
        // rows, only those rows count, and a line/day with no row is not a working day.
        boolean hasCalendar = QueryServiceHelper.exists(CAPACITY_CALENDAR, new QFilter[]{new QFilter("paramid", "=", paramId)});
        Calendar day = Calendar.getInstance();
        day.setTime(param.getDate("proplandate"));
        // At least one day is checked even when plandays is 0 or negative. For example, plandays 3
        // checks the start date and the two days after it.
        for (int i = 0; i < Math.max(param.getInt("plandays"), 1); i++) {
            Date date = day.getTime();
            boolean workDay = hasCalendar ? QueryServiceHelper.exists(CAPACITY_CALENDAR, new QFilter[]{new QFilter("paramid", "=", paramId),
                    new QFilter("billno", "=", lineId + "_" + new SimpleDateFormat("yyyy-MM-dd").format(date)), new QFilter("isworkday", "=", true)})
                    : Arrays.asList("1", "2").contains(DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService", "getWorkDateType",
                    new Object[]{lineId, "C", "A", null, date}));
            if (workDay) {
                return date;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return null;
    }

    /**
     * 当天班次的开始、结束时间：运算参数的生产线产能日历有当天时按其班次，否则按产线最新审核的产线规则的班制
     */
    private static Date[] shiftTimes(long lineId, Date date, long paramId) {
        // A null date gives two null times, so the plan's start and end stay empty.
        if (date == null) {
            return new Date[2];
        }
        DynamicObjectCollection shifts = QueryServiceHelper.query(CAPACITY_CALENDAR, "entryentity.workstarttime start,entryentity.workendtime end,entryentity.iscross cross",
                new QFilter[]{new QFilter("paramid", "=", paramId), new QFilter("billno", "=", lineId + "_" + new SimpleDateFormat("yyyy-MM-dd").format(date))});
        // The production-line rule is used when the calendar has no row for this line and day, or
        // when its first shift has no start.
        if (shifts.isEmpty() || shifts.get(0).get("start") == null) {
            DynamicObjectCollection rules = QueryServiceHelper.query("pfcs_prolineruledef", "shiftwork", new QFilter[]{new QFilter("prolinenum", "=", lineId),
                    new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")}, "auditortime desc");
            DynamicObject rule = rules.isEmpty() ? null : rules.get(0);
            // Without a rule, shifts keeps the empty or start-less calendar result, and the check
            // below returns two nulls.
            shifts = rule == null ? shifts : QueryServiceHelper.query("mpdm_classsystem", "entryentity.workstarttime start,entryentity.workendtime end,entryentity.iscrossday cross",
                    new QFilter[]{new QFilter("id", "=", rule.getLong("shiftwork"))});
        }
        if (shifts.isEmpty() || shifts.get(0).get("start") == null) {
            return new Date[2];
        }
        DynamicObject last = shifts.get(shifts.size() - 1);
        // The start comes from the first row and the end from the last row, in the order the query
        // returns them; they are not sorted here. A shift that crosses the day adds 86400 seconds.
        // For example, shifts 28800–61200 and 72000–21600 with cross give 28800 to 108000, which
        // is 06:00 on the next day.
        long end = last.getLong("end") + (last.getBoolean("cross") ? 86400L : 0L);
        // The seconds are added to the date exactly as given. If an appointed date is not at
        // midnight, both times move by the same offset.
        return new Date[]{new Date(date.getTime() + shifts.get(0).getLong("start") * 1000L), new Date(date.getTime() + end * 1000L)};
    }
}
