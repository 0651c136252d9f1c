/*
 * The scheduling run of the workbench. It writes a calculation log (pfcs_calculate_log: B running,
 * C done, D failed) and puts each order's unscheduled quantity, in the order given, on its
 * specified line, or else on the workbench lines whose audited, enabled rule holds its material,
 * shift by shift over the plan days from its specified date: a shift takes at most its free time
 * divided by the material's beat time on the line (no beat time, the whole rest), its time already
 * taken by stored plans and by this run left out. Each way of placing gives a solution
 * (pfcs_schedule_solution, calnum = log id) scored by the evaluation criteria, weighted by the
 * parameter's analysis proportions. The priority strategy places once in the given order; the
 * heuristic strategies also by demand date and onto the least loaded line, so up to three
 * solutions. Nothing placed fails the run.
 */
package kd.mmc.pfcs.service.scheduling.task.start;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ObjectiveEvaluatorEnum;
import kd.mmc.pfcs.common.enums.ScheduleCalculationStrategyEnum;
import kd.mmc.pfcs.common.enums.schedule.WorkHourUnitEnum;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionShift;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;

/**
 * Instances carry the run's inputs in fields, so the three setters must be called before start.
 * start, place and score all read baseParamModel, and without it start fails at the code-rule
 * call, before any log is saved.
 */
public class SchedulingByWorkbenchStarter {
    /**
     * Id of the pfcs_prodschedulplandef record. start loads its analysis weights and strategy from
     * it, and it is written on the log and on every solution.
     */
    private long paramId;
    /**
     * Supplies the org, plan scheme, start date, number of plan days and workbench line ids used
     * by every step.
     */
    private ScheduleBaseParamModel baseParamModel;
    /**
     * Orders in their given order, which is the placing order of the first solution. score also
     * sums their unscheduled quantity as the demand to fulfil. An empty list places nothing, so
     * the run ends as D.
     */
    private List<Order> orders = new ArrayList<>();

    public void setParamId(long paramId) {
        this.paramId = paramId;
    }

    public void setBaseParamModel(ScheduleBaseParamModel baseParamModel) {
        this.baseParamModel = baseParamModel;
    }

    /**
     * The list is kept as passed; start sorts only a copy for the demand-date pass.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }

    /**
     * 启动排产运算，返回运算日志id
     */
    public long start() {
        // The log is saved as running before any placing, because each solution stores the log's
        // id as its calnum.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pfcs_calculate_log");
        // The org id, as text, is passed to the code rule. A null number falls back to the default
        // bill number.
        String number = CodeRuleServiceHelper.getNumber("pfcs_calculate_log", log, Long.toString(baseParamModel.getOrgId()));
        log.set("number", number == null ? ScheduleBenchHelper.getDefaultBillNo() : number);
        log.set("org", baseParamModel.getOrgId());
        log.set("planscheme", baseParamModel.getPlanSchemeId());
        log.set("paramid", paramId);
        log.set("calculatestatus", "B");
        SaveServiceHelper.save(new DynamicObject[]{log});
        try {
            DynamicObject param = BusinessDataServiceHelper.loadSingle(paramId, "pfcs_prodschedulplandef");
            Map<String, BigDecimal> weights = new HashMap<>(8);
            // Weights are keyed by analysis item, and a repeated item keeps its last row's
            // proportion. A criterion whose item has no row weighs zero in saveSolution.
            param.getDynamicObjectCollection("analysisentry").forEach(row -> weights.put(row.getString("analysisitem"), row.getBigDecimal("proportion")));
            // Sorted copy with null demand dates last; the sort is stable, so equal dates keep the
            // given order.
            List<Order> byDemandDate = orders.stream()
                    .sorted(Comparator.comparing(Order::getDemandDate, Comparator.nullsLast(Comparator.<Date>naturalOrder())))
                    .collect(Collectors.toList());
            // The given-order pass runs whatever the strategy.
            boolean placed = saveSolution(log, place(orders, false), weights);
            // Any calcstrategy other than the priority value, null included, adds the demand-date
            // and least-loaded passes. The non-short-circuit |= makes each pass place and save its
            // own solution even after an earlier one succeeded.
            if (!ScheduleCalculationStrategyEnum.PRIORITY_CALCULATION.getValue().equals(param.getString("calcstrategy"))) {
                placed |= saveSolution(log, place(byDemandDate, false), weights);
                placed |= saveSolution(log, place(orders, true), weights);
            }
            // C when at least one pass saved a solution. Otherwise D, with a message that the
            // selected orders have no line or capacity to be scheduled on.
            log.set("calculatestatus", placed ? "C" : "D");
            log.set("message", placed ? null
                    : ResManager.loadKDString("所选订单没有可排产的产线或产能。", "SchedulingByWorkbenchStarter_0", "mmc-pfcs-business"));
        } catch (RuntimeException e) {
            log.set("calculatestatus", "D");
            // String.valueOf stores the text "null" when the exception has no message.
            log.set("message", String.valueOf(e.getMessage()));
        }
        // Saved after the catch, so both outcomes are written. Only a throwable that is not a
        // RuntimeException leaves the log at B.
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    /**
     * 按顺序把订单的待排产数量排到产线班次上，leastLoaded时先排负荷最小的产线
     */
    private List<Placement> place(List<Order> orderList, boolean leastLoaded) {
        // Calendar shifts keyed by line id and day millis. A day is found later only when its
        // date's millis equal those of the start date plus whole days.
        Map<String, List<ProductionShift>> calendar = new HashMap<>(16);
        for (ProductionCalendar day : new CapacityAdjustService().getCapacityAdjustDealClass(baseParamModel).getCalendarList()) {
            calendar.put(day.getCalendarproductline() + "_" + day.getDate().getTime(), day.getShiftList());
        }
        // The calendar and the taken seconds are rebuilt from stored data on every call, so the
        // three passes never see each other's placements. Within a pass, taken grows with each
        // placement, so later orders see the time taken by earlier ones.
        Map<String, Long> taken = getTakenSeconds();
        List<Placement> placements = new ArrayList<>();
        Date startDate = SchedulePlanHelper.getShortData(baseParamModel.getStartDate());
        for (Order order : orderList) {
            // A null quantity counts as zero, which skips the order's day loop.
            BigDecimal remain = order.getUnscheduledQty() == null ? BigDecimal.ZERO : order.getUnscheduledQty();
            Map<Long, BigDecimal> beats = getBeatSeconds(order);
            List<Long> lines = new ArrayList<>(beats.keySet());
            if (leastLoaded) {
                lines.sort(Comparator.comparing(lineId -> taken.entrySet().stream().filter(e -> e.getKey().startsWith(lineId + "_"))
                        .mapToLong(Map.Entry::getValue).sum()));
            }
            // Each day is filled across all lines before the next day, so an order takes the
            // earliest free shift on any line, with lines tried in list order.
            for (int i = 0; i < baseParamModel.getPlanDays() && remain.signum() > 0; i++) {
                Date date = DateUtils.addDay(startDate, i);
                // Days before the order's specified date are skipped, so a specified date after
                // the last plan day leaves the order unplaced.
                if (order.getSpecifiedDate() != null && date.before(SchedulePlanHelper.getShortData(order.getSpecifiedDate()))) {
                    continue;
                }
                for (Long lineId : lines) {
                    // A line with no calendar entry for the day offers no shifts.
                    for (ProductionShift shift : calendar.getOrDefault(lineId + "_" + date.getTime(), new ArrayList<>())) {
                        // This ends only the current line's shifts; each remaining line then stops
                        // at its first shift.
                        if (remain.signum() <= 0) {
                            break;
                        }
                        String key = lineId + "_" + date.getTime() + "_" + shift.getShiftWork();
                        long used = taken.getOrDefault(key, 0L);
                        // Shift times are seconds from the day's start, and a shift crossing
                        // midnight gets a day added. For example, 22:00 to 06:00 gives 21600 −
                        // 79200 + 86400 = 28800 seconds. Time already used is subtracted, so a
                        // full shift gives zero or less.
                        long free = shift.getWorkEndTime() - shift.getWorkStartTime() + (shift.getCross() ? 86400L : 0L) - used;
                        BigDecimal beat = beats.get(lineId);
                        // With a beat, the quantity is the free seconds divided by the beat,
                        // rounded down and capped by the remainder: free 28800, beat 120 and
                        // remain 300 give 240. A zero beat lets one shift take the whole
                        // remainder. A negative free time yields a negative quantity, which is
                        // skipped just below.
                        BigDecimal qty = beat.signum() == 0 ? remain
                                : remain.min(BigDecimal.valueOf(free).divide(beat, 0, RoundingMode.DOWN));
                        if (free <= 0 || qty.signum() <= 0) {
                            continue;
                        }
                        // A zero beat books the shift's whole free time. Otherwise the booking is
                        // qty times beat, truncated to whole seconds.
                        long seconds = beat.signum() == 0 ? free : qty.multiply(beat).longValue();
                        // Placements within a shift are packed one after another, starting after
                        // the time already taken.
                        Date begin = DateUtils.addSecond(date, (int) (shift.getWorkStartTime() + used));
                        placements.add(new Placement(order, lineId, date, shift.getShiftWork(), begin, DateUtils.addSecond(begin, (int) seconds), qty));
                        // Recording the seconds makes the next placement in this shift start after
                        // this one and lowers its free time.
                        taken.put(key, used + seconds);
                        remain = remain.subtract(qty);
                    }
                }
            }
        }
        return placements;
    }

    /**
     * 已保存的排产计划在各产线、日期、班次占用的时长（秒）
     */
    private Map<String, Long> getTakenSeconds() {
        // The key is line id, truncated schedule date millis and shift id. It must match the key
        // built in place, so the stored plans' shift ids must be the calendar's shift ids.
        Map<String, Long> taken = new HashMap<>(16);
        Date startDate = SchedulePlanHelper.getShortData(baseParamModel.getStartDate());
        // Only the org's plans on workbench lines, dated from the start date up to the day before
        // start date plus plan days, are counted.
        for (DynamicObject plan : QueryServiceHelper.query("pfcs_schedulplan_s", "scheduleline,scheduledate,shitfclass,starttime,endtime",
                new QFilter[]{new QFilter("productorg", "=", baseParamModel.getOrgId()), new QFilter("scheduleline", "in", baseParamModel.getLineIds()),
                        new QFilter("scheduledate", ">=", startDate),
                        new QFilter("scheduledate", "<", DateUtils.addDay(startDate, baseParamModel.getPlanDays()))})) {
            // Plans without a start or end time take no time.
            if (plan.getDate("starttime") != null && plan.getDate("endtime") != null) {
                String key = plan.getLong("scheduleline") + "_" + SchedulePlanHelper.getShortData(plan.getDate("scheduledate")).getTime() + "_"
                        + plan.getLong("shitfclass");
                // Several plans in one shift add up; each duration is in whole seconds, truncated.
                taken.merge(key, (plan.getDate("endtime").getTime() - plan.getDate("starttime").getTime()) / 1000, Long::sum);
            }
        }
        return taken;
    }

    /**
     * 订单可排的产线及物料在产线的节拍（秒）：指定产线，或工作台中规则含该物料的产线
     */
    private Map<Long, BigDecimal> getBeatSeconds(Order order) {
        // A linked map keeps the lines in the order of lineIds, which is the order place tries
        // them in.
        Map<Long, BigDecimal> beats = new LinkedHashMap<>();
        // A specified line id of zero means none, so every workbench line becomes a candidate.
        List<Long> lineIds = order.getSpecifiedLineId() != 0L ? List.of(order.getSpecifiedLineId()) : baseParamModel.getLineIds();
        // Only audited, enabled rules of the org, on the candidate lines, with a product row
        // holding the order's material.
        QFilter filter = new QFilter("createorg", "=", baseParamModel.getOrgId()).and("status", "=", "C").and("enable", "=", "1")
                .and("prolinenum", "in", lineIds).and("m_entryentity.pronum", "=", order.getMaterielId());
        Map<Long, BigDecimal> ruleBeats = new HashMap<>(8);
        for (DynamicObject rule : QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum,m_entryentity.beattime,m_entryentity.timeunit",
                new QFilter[]{filter})) {
            String unit = rule.getString("m_entryentity.timeunit");
            WorkHourUnitEnum workHourUnit = WorkHourUnitEnum.get(unit);
            // The beat is converted to seconds by the unit's factor, and an unknown unit keeps the
            // beat as given. Example: beat 2 with a unit factor of 60 gives 120.
            BigDecimal seconds = workHourUnit == null ? BigDecimal.ONE : workHourUnit.getTime();
            // putIfAbsent keeps the first row returned for a line, so a line with several matching
            // rows uses one beat.
            ruleBeats.putIfAbsent(rule.getLong("prolinenum"), rule.getBigDecimal("m_entryentity.beattime").multiply(seconds));
        }
        // Candidates are walked in their own order, not the query's.
        for (Long lineId : lineIds) {
            if (ruleBeats.containsKey(lineId)) {
                beats.put(lineId, ruleBeats.get(lineId));
            } else if (order.getSpecifiedLineId() != 0L) {
                beats.put(lineId, BigDecimal.ZERO);
            }
        }
        return beats;
    }

    /**
     * 保存排产方案及其评分，没有排产结果时不保存
     */
    private boolean saveSolution(DynamicObject log, List<Placement> placements, Map<String, BigDecimal> weights) {
        // An empty pass saves nothing, and its false leaves the run's status to the other passes.
        if (placements.isEmpty()) {
            return false;
        }
        DynamicObject solution = BusinessDataServiceHelper.newDynamicObject("pfcs_schedule_solution");
        solution.set("calnum", log.getLong("id"));
        solution.set("org", baseParamModel.getOrgId());
        solution.set("paramid", paramId);
        for (Placement placement : placements) {
            // Each placement gets one entry row, so an order split across shifts gets several
            // rows.
            DynamicObject row = solution.getDynamicObjectCollection("entryentity").addNew();
            row.set("orderid", placement.order.getId());
            row.set("orderentryid", placement.order.getEntryId());
            row.set("line", placement.lineId);
            row.set("scheduledate", placement.date);
            row.set("shift", placement.shiftId);
            row.set("starttime", placement.begin);
            row.set("endtime", placement.end);
            row.set("qty", placement.qty);
        }
        BigDecimal overall = BigDecimal.ZERO;
        for (Map.Entry<ObjectiveEvaluatorEnum, BigDecimal> score : score(placements).entrySet()) {
            DynamicObject row = solution.getDynamicObjectCollection("scoreentity").addNew();
            row.set("criterion", score.getKey().getKey());
            row.set("score", score.getValue());
            // The overall rating is the weighted sum of the scores. For example, ON_TIME 0.8 at
            // weight 0.5 plus FULFIL 1 at weight 0.5, with the others unweighted, gives 0.9.
            overall = overall.add(score.getValue().multiply(weights.getOrDefault(score.getKey().getAnalysisItem(), BigDecimal.ZERO)));
        }
        // Rounded half up to two decimals only after summing.
        solution.set("overallrating", overall.setScale(2, RoundingMode.HALF_UP));
        SaveServiceHelper.save(new DynamicObject[]{solution});
        return true;
    }

    /**
     * 排产方案各评价指标的得分（0-1）
     */
    private Map<ObjectiveEvaluatorEnum, BigDecimal> score(List<Placement> placements) {
        BigDecimal placedQty = placements.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
        // A placement is on time if its date is not after the demand date, compared at the
        // placement day's start; an order without a demand date is always on time.
        BigDecimal onTimeQty = placements.stream().filter(p -> p.order.getDemandDate() == null || !p.date.after(p.order.getDemandDate()))
                .map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Demand covers every order in the field, placed or not, leaving out null and non-positive
        // quantities.
        BigDecimal requiredQty = orders.stream().map(Order::getUnscheduledQty).filter(Objects::nonNull).filter(q -> q.signum() > 0)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<Long, Long> lineLoads = new HashMap<>(8);
        // Every workbench line starts at zero, so an idle line makes the minimum load zero.
        baseParamModel.getLineIds().forEach(lineId -> lineLoads.put(lineId, 0L));
        placements.forEach(p -> lineLoads.merge(p.lineId, (p.end.getTime() - p.begin.getTime()) / 1000, Long::sum));
        long maxLoad = lineLoads.values().stream().mapToLong(Long::longValue).max().orElse(0L);
        long minLoad = lineLoads.values().stream().mapToLong(Long::longValue).min().orElse(0L);
        int changes = 0;
        // Material changes are counted per line and day, with placements in begin order. Each
        // neighbouring pair with different materials counts once.
        Map<String, List<Placement>> lineDays = placements.stream().collect(Collectors.groupingBy(p -> p.lineId + "_" + p.date.getTime()));
        for (List<Placement> day : lineDays.values()) {
            day.sort(Comparator.comparing(p -> p.begin));
            for (int i = 1; i < day.size(); i++) {
                changes += day.get(i).order.getMaterielId() != day.get(i - 1).order.getMaterielId() ? 1 : 0;
            }
        }
        Date startDate = SchedulePlanHelper.getShortData(baseParamModel.getStartDate());
        // Each placement's quantity is weighted by its whole days after the start date.
        BigDecimal dayQty = placements.stream().map(p -> p.qty.multiply(BigDecimal.valueOf((p.date.getTime() - startDate.getTime()) / 86400000L)))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        long placedOrders = placements.stream().map(p -> p.order.getEntryId()).distinct().count();
        Map<ObjectiveEvaluatorEnum, BigDecimal> scores = new LinkedHashMap<>();
        scores.put(ObjectiveEvaluatorEnum.ON_TIME, ratio(onTimeQty, placedQty));
        // Load balance is 1 − (max − min) / max, so loads of 28800 and 14400 give 0.5 and no load
        // at all gives 1.
        scores.put(ObjectiveEvaluatorEnum.LOAD_BALANCE, maxLoad == 0L ? BigDecimal.ONE
                : BigDecimal.ONE.subtract(ratio(BigDecimal.valueOf(maxLoad - minLoad), BigDecimal.valueOf(maxLoad))));
        // Three changes give 0.25; none gives 1.
        scores.put(ObjectiveEvaluatorEnum.CHANGE_LINE, ratio(BigDecimal.ONE, BigDecimal.valueOf(1L + changes)));
        scores.put(ObjectiveEvaluatorEnum.FULFIL, ratio(placedQty, requiredQty));
        // Earliness is 1 − (mean day offset) / plan days. Example: 100 on day 0 and 100 on day 2
        // over 4 plan days give 1 − 1/4 = 0.75. The inner ratio is rounded to four decimals first.
        scores.put(ObjectiveEvaluatorEnum.EARLINESS, BigDecimal.ONE.subtract(ratio(ratio(dayQty, placedQty), BigDecimal.valueOf(baseParamModel.getPlanDays()))));
        // Two orders spread over five placements give 0.4; each order in a single placement gives
        // 1.
        scores.put(ObjectiveEvaluatorEnum.UNSPLIT, ratio(BigDecimal.valueOf(placedOrders), BigDecimal.valueOf(placements.size())));
        return scores;
    }

    /**
     * Four decimals, half up. A zero whole gives zero instead of a division error, so a score with
     * an empty denominator counts as zero.
     */
    private static BigDecimal ratio(BigDecimal part, BigDecimal whole) {
        return whole.signum() == 0 ? BigDecimal.ZERO : part.divide(whole, 4, RoundingMode.HALF_UP);
    }

    /**
     * 一个订单在一个产线班次上的排产结果
     */
    private static class Placement {
        /**
         * Fields never change after place builds them. end minus begin is the booked seconds,
         * which score sums as line load.
         */
        private final Order order;
        private final long lineId;
        private final Date date;
        /**
         * Holds the shift's getShiftWork value, the same id used in the taken-time keys.
         */
        private final Long shiftId;
        private final Date begin;
        private final Date end;
        private final BigDecimal qty;

        Placement(Order order, long lineId, Date date, Long shiftId, Date begin, Date end, BigDecimal qty) {
            this.order = order;
            this.lineId = lineId;
            this.date = date;
            this.shiftId = shiftId;
            this.begin = begin;
            this.end = end;
            this.qty = qty;
        }
    }
}
