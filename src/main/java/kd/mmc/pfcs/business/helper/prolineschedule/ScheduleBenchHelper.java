/*
 * Helpers of the schedule workbench. getLineFilter picks the org's audited, enabled production-line
 * rules, narrowed to some lines and materials; the resource filter lists the kitting resources those
 * rules give a material on a line. The getters read the workbench's context from its view and its
 * parameter record; the bench rows are copied to the order and plan entities by field maps; a
 * scheduling solution is scored, offered for comparison and saved as schedule plans.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.enums.schedule.WorkHourUnitEnum;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionShift;

public class ScheduleBenchHelper {

    /**
     * 组织已审核可用的产线规则，产线、物料列表不为空时按其过滤（null视为空）
     */
    public static QFilter getLineFilter(Long orgId, List<Long> lineIds, List<Long> materialIds) {
        // Null or empty line and material lists leave those conditions off, so only org, status
        // and enable narrow the rules.
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        if (lineIds != null && !lineIds.isEmpty()) {
            filter.and("prolinenum", "in", lineIds);
        }
        if (materialIds != null && !materialIds.isEmpty()) {
            filter.and("m_entryentity.pronum", "in", materialIds);
        }
        return filter;
    }

    /**
     * 排产计划资源F7：产线规则中该物料在该产线上的齐套资源；参数为空或为0时不按其过滤
     */
    public static QFilter getSchedulePlanResoucerceF7QFilterByMaterialID(Long materialId, Long orgId, Long lineId) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        if (orgId != null && orgId != 0) {
            filter.and("createorg", "=", orgId);
        }
        if (lineId != null && lineId != 0) {
            filter.and("prolinenum", "=", lineId);
        }
        if (materialId != null && materialId != 0) {
            filter.and("m_entryentity.pronum", "=", materialId);
        }
        // The query returns one row per material entry of each matching rule, so the same resource
        // can appear on several rows.
        DynamicObjectCollection rules = QueryServiceHelper.query("pfcs_prolineruledef", "m_entryentity.kitresource", new QFilter[]{filter});
        // Zero ids, which are entries with no resource, are dropped, and the Set removes
        // duplicates across rules and entries.
        Set<Long> resourceIds = rules.stream().map(r -> r.getLong("m_entryentity.kitresource"))
                .filter(id -> id != 0).collect(Collectors.toSet());
        return new QFilter("id", "in", resourceIds);
    }

    /**
     * 排产参数id：工作台的自定义参数paramId，没有时为0
     */
    public static long getParamId(IFormView view) {
        String paramId = (String) view.getFormShowParameter().getCustomParam("paramId");
        // A blank parameter gives 0. Non-numeric text fails with NumberFormatException.
        return StringUtils.isBlank(paramId) ? 0L : Long.parseLong(paramId);
    }

    /**
     * 工作台的生产组织
     */
    public static long getOrgId(IFormView view) {
        return (Long) view.getModel().getValue("productorgshow_id");
    }

    /**
     * 工作台的排产开始日期
     */
    public static Date getStartDate(IFormView view) {
        return (Date) view.getModel().getValue("startdate");
    }

    /**
     * 工作台的排产天数
     */
    public static int getPlanDays(IFormView view) {
        Object planDays = view.getModel().getValue("plandays");
        // Casting through Number accepts whichever numeric type the model holds; an empty field
        // gives 0 days.
        return planDays == null ? 0 : ((Number) planDays).intValue();
    }

    /**
     * 工作台的排产计划方案，没有时为0
     */
    public static long getPlanSchemeId(IFormView view) {
        return (Long) view.getModel().getValue("planscheme_id");
    }

    /**
     * 工作台的生产线
     */
    public static List<Long> getLineIds(IFormView view) {
        DynamicObjectCollection lines = (DynamicObjectCollection) view.getModel().getValue("productline");
        List<Long> lineIds = new ArrayList<>();
        if (lines != null) {
            // The lines field holds multi-select base data rows, and each row's fbasedataid_id is
            // the line id.
            lines.forEach(line -> lineIds.add(line.getLong("fbasedataid_id")));
        }
        return lineIds;
    }

    /**
     * 工作台的排产基础参数
     */
    public static ScheduleBaseParamModel getScheduleBaseParamModel(IFormView view) {
        // Each getter reads the view again, so the model is a snapshot of the workbench at the
        // time of the call.
        ScheduleBaseParamModel model = new ScheduleBaseParamModel();
        model.setParamId(getParamId(view));
        model.setOrgId(getOrgId(view));
        model.setPlanSchemeId(getPlanSchemeId(view));
        model.setStartDate(getStartDate(view));
        model.setPlanDays(getPlanDays(view));
        model.setLineIds(getLineIds(view));
        return model;
    }

    /**
     * 用户操作id：页面缓存userOptIdStr，没有时取自定义参数userOptId
     */
    public static String getUserOptIdStr(IFormView view) {
        String userOptId = view.getPageCache().get("userOptIdStr");
        // A value in the page cache takes precedence over the value the form was opened with.
        return StringUtils.isNotBlank(userOptId) ? userOptId : (String) view.getFormShowParameter().getCustomParam("userOptId");
    }

    /**
     * 用户操作id，没有时为0
     */
    public static Long getUserOptId(IFormView view) {
        String userOptId = getUserOptIdStr(view);
        // A blank id gives 0. Text that is not a number fails with NumberFormatException.
        return StringUtils.isBlank(userOptId) ? 0L : Long.valueOf(userOptId);
    }

    /**
     * 排产参数的需求优先级模型，没有时为0
     */
    public static long getPriorityModelId(IFormView view) {
        // Each call queries the parameter record again; getGranularity does the same for its own
        // field.
        DynamicObject param = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "requirepriomodel",
                new QFilter[]{new QFilter("id", "=", getParamId(view))});
        return param == null ? 0L : param.getLong("requirepriomodel");
    }

    /**
     * 排产参数的排产颗粒度
     */
    public static String getGranularity(IFormView view) {
        DynamicObject param = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "granularity",
                new QFilter[]{new QFilter("id", "=", getParamId(view))});
        return param == null ? null : param.getString("granularity");
    }

    /**
     * 编码规则取不到编号时的默认编号：当前时间
     */
    public static String getDefaultBillNo() {
        // Millisecond precision: two calls in the same millisecond return the same text, which is
        // why saveSchedulePlanBySolution appends a row index to it.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
    }

    /**
     * 按字段映射把工作台行的值写到实体，字段转换为空时用映射的实体字段
     */
    public static void setDynValByBenchData(DynamicObject target, DynamicObject benchRow, Map<String, String> fieldMap,
                                            Function<String, String> fieldKeyTransfer) {
        for (Map.Entry<String, String> field : fieldMap.entrySet()) {
            // The map's keys are bench fields and its values are entity fields. The transfer, when
            // given, rewrites the entity field name before the value is set.
            String key = fieldKeyTransfer == null ? field.getValue() : fieldKeyTransfer.apply(field.getValue());
            target.set(key, benchRow.get(field.getKey()));
        }
    }

    /**
     * 由工作台行新建实体，主键为工作台行的数据id
     */
    public static List<DynamicObject> createStoreDynByBenchData(MainEntityType type, List<DynamicObject> benchRows,
                                                                Map<String, String> fieldMap, Function<String, String> fieldKeyTransfer) {
        List<DynamicObject> dyns = new ArrayList<>(benchRows.size());
        for (DynamicObject benchRow : benchRows) {
            // Each bench row yields a new, unsaved object of the type, in the same order as the
            // rows.
            DynamicObject dyn = new DynamicObject(type);
            setDynValByBenchData(dyn, benchRow, fieldMap, fieldKeyTransfer);
            dyns.add(dyn);
        }
        return dyns;
    }

    /**
     * 重算分录待排产数量：分配数量-已排未锁数量-锁定数量-投放数量
     */
    public static void recalcEntryUnscheduledQty(DynamicObject entryRow, DynamicObject sourceRow) {
        // For example, assigned 100, scheduled-unlocked 30, locked 20 and pushed 10 leave 40
        // unscheduled. The result can be negative when the other quantities exceed the assigned
        // quantity.
        entryRow.set("unscheduledqty", entryRow.getBigDecimal("assaginedqty").subtract(entryRow.getBigDecimal("scheduledunlockqty"))
                .subtract(entryRow.getBigDecimal("locknum")).subtract(entryRow.getBigDecimal("pushnum")));
    }

    /**
     * 重算存储分录待排产数量（字段名带1）
     */
    public static void recalcEntryUnscheduledQty1(DynamicObject entryRow, DynamicObject sourceRow) {
        // Same formula as recalcEntryUnscheduledQty, applied to the fields whose names end in 1.
        entryRow.set("unscheduledqty1", entryRow.getBigDecimal("assaginedqty1").subtract(entryRow.getBigDecimal("scheduledunlockqty1"))
                .subtract(entryRow.getBigDecimal("locknum1")).subtract(entryRow.getBigDecimal("pushnum1")));
    }

    /**
     * 排产方案保存为排产计划，不带工作台参数
     */
    public static OperationResult saveSchedulePlanBySolution(long solutionId, long orgId) {
        // Plans saved this way have paramid 0.
        return saveSchedulePlanBySolution(solutionId, orgId, 0L, 0L);
    }

    /**
     * 排产方案每行保存为一个未锁定的排产计划，数量从订单分录的待排产数量转为已排未锁数量
     */
    public static OperationResult saveSchedulePlanBySolution(long solutionId, long orgId, long paramId, long userOptId) {
        OperationResult result = new OperationResult();
        DynamicObject solution = BusinessDataServiceHelper.loadSingle(solutionId, "pfcs_schedule_solution");
        // A missing solution returns a failure result, and nothing is loaded or saved.
        if (solution == null) {
            result.setSuccess(false);
            result.setMessage(ResManager.loadKDString("排产方案不存在。", "ScheduleBenchHelper_0", "mmc-pfcs-business"));
            return result;
        }
        DynamicObjectCollection rows = solution.getDynamicObjectCollection("entryentity");
        // One number per solution row is requested up front, before any row is checked, so rows
        // skipped later leave numbers unused.
        String[] billNos = CodeRuleServiceHelper.getBatchNumber("pfcs_schedulplan_s",
                BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s"), Long.toString(orgId), rows.size());
        Map<Long, DynamicObject> orders = new LinkedHashMap<>();
        List<DynamicObject> plans = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // computeIfAbsent loads each order once and reuses it, so every row against the same
            // order changes the same instance. Two rows of 30 and 20 against an entry with 100
            // unscheduled leave 50 unscheduled and add 50 to scheduled-unlocked. A null load is
            // not stored in the map, so the next row for that id tries the load again.
            DynamicObject order = orders.computeIfAbsent(row.getLong("orderid"),
                    orderId -> BusinessDataServiceHelper.loadSingle(orderId, "pfcs_unscheduledorders"));
            if (order == null) {
                // Rows whose order cannot be loaded produce no plan and do not consume a batch
                // number index.
                continue;
            }
            BigDecimal qty = row.getBigDecimal("qty");
            DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s");
            int index = plans.size();
            // The index counts only plans built so far. When the code rule returns too few numbers
            // or none, the plan gets a timestamp with a suffix such as "_3", so plans built in the
            // same millisecond stay distinct.
            plan.set("billno", billNos != null && billNos.length > index ? billNos[index] : getDefaultBillNo() + "_" + (index + 1));
            plan.set("productorg", orgId);
            for (String field : new String[]{"materiel", "baseunit", "sourcebilltype", "sourcebillno", "sourcebillid", "sourceseq",
                    "sourcebillentryid", "orderqty", "demanddate", "demandorg", "auxiliary", "tracknumber"}) {
                plan.set(field, order.get(field));
            }
            // The plan's unit is the order's source unit, and the base quantity is converted from
            // that unit.
            plan.set("unit", order.get("sourceunit"));
            plan.set("scheduleline", row.get("line"));
            plan.set("scheduledate", row.get("scheduledate"));
            plan.set("shitfclass", row.get("shift"));
            plan.set("starttime", row.get("starttime"));
            plan.set("endtime", row.get("endtime"));
            plan.set("scheduleqty", qty);
            // Converts the row quantity from the order's source unit to its base unit for the same
            // material.
            plan.set("schedulebaseqty", SchedulePlanHelper.getDesQtyConv(order.getLong("materiel_id"), order.getLong("sourceunit_id"), qty,
                    order.getDynamicObject("baseunit")));
            plan.set("biztype", "A");
            plan.set("datasource", "A");
            plan.set("calcno", solution.getString("calnum"));
            plan.set("paramid", paramId);
            plan.set("sourceorderid", order.getLong("id"));
            plan.set("sourceorderbillno", order.getString("billno"));
            plan.set("sourceorderentryid", row.getLong("orderentryid"));
            // Only the entry whose id equals the row's orderentryid is updated; if none matches,
            // the plan gets no source sequence and the entries keep their quantities.
            for (DynamicObject entry : order.getDynamicObjectCollection("entryentity")) {
                if (entry.getLong("id") == row.getLong("orderentryid")) {
                    plan.set("sourceorderseq", entry.get("seq"));
                    entry.set("unscheduledqty", entry.getBigDecimal("unscheduledqty").subtract(qty));
                    entry.set("scheduledunlockqty", entry.getBigDecimal("scheduledunlockqty").add(qty));
                }
            }
            // The order header's unscheduled total is reduced by every row quantity, in step with
            // the entry changes above.
            order.set("orderunscheduledqty", order.getBigDecimal("orderunscheduledqty").subtract(qty));
            plans.add(plan);
        }
        // Plans and orders are saved in one new transaction. A KDBizException marks it for
        // rollback, so neither the plans nor the order quantity changes are kept, and the result
        // carries the message.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(orders.values().stream().filter(order -> order != null).toArray(DynamicObject[]::new));
            } catch (KDBizException e) {
                txHandle.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
        }
        // Only reached when both saves succeed; the result then lists the primary keys of the
        // saved plans.
        plans.forEach(plan -> result.getSuccessPkIds().add(plan.getPkValue()));
        return result;
    }

    /**
     * 运算的各排产方案评分，综合评分从高到低
     */
    public static List<Map<String, BigDecimal>> getScoreDetail(long orgId, long logId) {
        // The solutions of one calculation are those whose calnum equals logId, limited to the
        // org.
        DynamicObject[] solutions = BusinessDataServiceHelper.load("pfcs_schedule_solution", "id,overallrating,scoreentity",
                new QFilter[]{new QFilter("calnum", "=", logId), new QFilter("org", "=", orgId)});
        List<Map<String, BigDecimal>> scoreDetail = new ArrayList<>(solutions.length);
        // Sorted by overall rating, highest first.
        Arrays.stream(solutions).sorted(Comparator.comparing((DynamicObject solution) -> solution.getBigDecimal("overallrating")).reversed())
                .forEach(solution -> {
                    Map<String, BigDecimal> scores = new LinkedHashMap<>();
                    // The id is stored as a BigDecimal so that it fits the map's value type next
                    // to the scores.
                    scores.put("plandataid", BigDecimal.valueOf(solution.getLong("id")));
                    scores.put("overallrating", solution.getBigDecimal("overallrating"));
                    for (DynamicObject score : solution.getDynamicObjectCollection("scoreentity")) {
                        // Each score row adds one entry keyed by its criterion; a repeated
                        // criterion keeps the last score.
                        scores.put(score.getString("criterion"), score.getBigDecimal("score"));
                    }
                    scoreDetail.add(scores);
                });
        return scoreDetail;
    }

    /**
     * 排产方案对比分析界面参数：评分最高的三个方案
     */
    public static FormShowParameter getComparativeAnalysisFormParamater(long orgId, long logId) {
        List<Map<String, BigDecimal>> scoreDetail = getScoreDetail(orgId, logId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pfcs_comparativeanalysis");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Takes at most the first three entries, which are the highest rated because
        // getScoreDetail sorts them. The entries are copied into a new ArrayList so the parameter
        // holds its own list rather than a subList view.
        parameter.setCustomParam("scoredetail", new ArrayList<>(scoreDetail.subList(0, Math.min(3, scoreDetail.size()))));
        return parameter;
    }

    /**
     * 操作结果的错误信息，没有时为空串
     */
    public static String getDetailErrorMsgFormOpResult(OperationResult result) {
        // Returns text only for a failed result that has a message.
        return result == null || result.isSuccess() || result.getMessage() == null ? "" : result.getMessage();
    }

    /**
     * 产线各日期、班次的负荷率（%）和剩余产能（小时）：计划占用的时长/班次时长；颗粒度为空时按有班次的日期合计（键为产线_日期）
     */
    public static Map<String, ManualSchedulPlanCalResultModel> getCapacityRate(List<DynamicObject> plans, ProductionCapacityRule rule,
                                                                               long lineId, String granularity) {
        // Both calendar days and plan dates are compared as yyyy-MM-dd text, so the time of day in
        // a plan date is ignored.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, ManualSchedulPlanCalResultModel> rates = new HashMap<>();
        for (ProductionCalendar calendar : rule.getCalendarList()) {
            // Calendars of other lines are skipped, so only the requested line gets rates.
            if (calendar.getCalendarproductline() != lineId) {
                continue;
            }
            String date = day.format(calendar.getDate());
            long daySeconds = 0L;
            long dayUsedSeconds = 0L;
            for (ProductionShift shift : calendar.getShiftList()) {
                // A shift that crosses midnight gets a day of seconds added, so an end earlier
                // than the start still gives a positive length.
                long shiftSeconds = shift.getWorkEndTime() - shift.getWorkStartTime() + (shift.getCross() ? 86400L : 0L);
                // A plan is counted only when its line, shift and day match and it has both a
                // start and an end. Its use is end minus start, from milliseconds to seconds, and
                // the uses are summed.
                long usedSeconds = plans.stream().filter(plan -> plan.getLong("planscheduleline1_id") == lineId
                        && plan.getLong("planshitfclass1_id") == shift.getShiftWork()
                        && plan.getDate("planscheduledate1") != null && date.equals(day.format(plan.getDate("planscheduledate1")))
                        && plan.getDate("planstarttime1") != null && plan.getDate("planendtime1") != null)
                        .mapToLong(plan -> (plan.getDate("planendtime1").getTime() - plan.getDate("planstarttime1").getTime()) / 1000).sum();
                // The load rate is used time × 100 / shift time, to two places, rounded half up:
                // 16200 used seconds in a 32400-second shift give 50.00. A shift of zero or
                // negative length gives 0 instead of dividing by zero.
                BigDecimal loadRate = shiftSeconds <= 0 ? BigDecimal.ZERO
                        : BigDecimal.valueOf(usedSeconds * 100).divide(BigDecimal.valueOf(shiftSeconds), 2, RoundingMode.HALF_UP);
                // The remainder is the unused seconds divided by WorkHourUnitEnum.HOUR's time
                // value. It goes negative when plans overrun the shift.
                BigDecimal remain = BigDecimal.valueOf(shiftSeconds - usedSeconds).divide(WorkHourUnitEnum.HOUR.getTime(), 2, RoundingMode.HALF_UP);
                // With a granularity, the key is line_day_shift and one entry is written per
                // shift.
                if (granularity != null) {
                    rates.put(lineId + "_" + date + "_" + shift.getShiftWork(), new ManualSchedulPlanCalResultModel(loadRate, remain));
                }
                daySeconds += shiftSeconds;
                dayUsedSeconds += usedSeconds;
            }
            // Without a granularity, the shift totals of the day form one entry keyed line_day.
            // Days without shifts get no entry, rather than a zero rate.
            if (granularity == null && !calendar.getShiftList().isEmpty()) {
                BigDecimal loadRate = daySeconds <= 0 ? BigDecimal.ZERO
                        : BigDecimal.valueOf(dayUsedSeconds * 100).divide(BigDecimal.valueOf(daySeconds), 2, RoundingMode.HALF_UP);
                BigDecimal remain = BigDecimal.valueOf(daySeconds - dayUsedSeconds).divide(WorkHourUnitEnum.HOUR.getTime(), 2, RoundingMode.HALF_UP);
                rates.put(lineId + "_" + date, new ManualSchedulPlanCalResultModel(loadRate, remain));
            }
        }
        return rates;
    }
}
