/*
 * The capacity of a schedule workbench: for each of its lines and each of its plan days, the
 * shifts the line works. A line works the shifts of the class system its audited, enabled rule
 * names, except on the rest days of its work centre's calendar; the workbench's capacity
 * adjustment (pfcs_schedule_capaadjust of its parameter) may make a day of a line a rest day or a
 * workday, on the rule's class system or another one.
 */
package kd.mmc.pfcs.service.scheduling.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionShift;
import kd.mmc.pfcs.common.util.DateUtils;

/**
 * Builds capacity from lookups only; each call runs its queries again and keeps no state between
 * calls.
 */
public class CapacityAdjustService {

    /**
     * 工作台各产线在排产天数内每天的班次（按产能调整）
     */
    public ProductionCapacityRule getCapacityAdjustDealClass(ScheduleBaseParamModel paramModel) {
        // Without a start date the result has no days at all, and no query runs.
        List<ProductionCalendar> calendars = new ArrayList<>();
        if (paramModel.getStartDate() == null) {
            return new ProductionCapacityRule(calendars);
        }
        // Days are matched as yyyy-MM-dd text, so the time of day on any date is ignored; the
        // formatter is local to the call.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Map<String, DynamicObject> adjustDays = new HashMap<>(16);
        // Rows come flat, one per calendar entry. Each is keyed by the line id, an underscore and
        // the day text; if two entries share a line and a day, the later row wins.
        for (DynamicObject adjust : QueryServiceHelper.query("pfcs_schedule_capaadjust",
                "calendarentity.calendarproductline,calendarentity.calendardate,calendarentity.isworkday,calendarentity.classsystem",
                new QFilter[]{new QFilter("paramid", "=", paramModel.getParamId())})) {
            Date date = adjust.getDate("calendarentity.calendardate");
            if (date != null) {
                adjustDays.put(adjust.getLong("calendarentity.calendarproductline") + "_" + day.format(date), adjust);
            }
        }
        Date startDate = SchedulePlanHelper.getShortData(paramModel.getStartDate());
        for (Long lineId : paramModel.getLineIds()) {
            // Rest days and the rule's shifts are looked up once per line and reused for all of
            // that line's days.
            Set<String> restDays = getRestDays(lineId);
            List<ProductionShift> ruleShifts = getShifts(getRuleClassSystem(paramModel.getOrgId(), lineId));
            // A planDays of 0 or less gives the line no days.
            for (int i = 0; i < paramModel.getPlanDays(); i++) {
                Date date = DateUtils.addDay(startDate, i);
                DynamicObject adjust = adjustDays.get(lineId + "_" + day.format(date));
                List<ProductionShift> shifts;
                // Without an adjustment, a rest day of the calendar has no shifts and any other
                // day has the rule's shifts.
                if (adjust == null) {
                    shifts = restDays.contains(day.format(date)) ? Collections.emptyList() : ruleShifts;
                } else if (!adjust.getBoolean("calendarentity.isworkday")) {
                    shifts = Collections.emptyList();
                } else {
                    long classSystemId = adjust.getLong("calendarentity.classsystem");
                    shifts = classSystemId == 0L ? ruleShifts : getShifts(classSystemId);
                }
                // Every line gets one entry per day, with an empty list for idle days, ordered by
                // line and then by day.
                calendars.add(new ProductionCalendar(lineId, date, shifts));
            }
        }
        return new ProductionCapacityRule(calendars);
    }

    /**
     * 产线工作中心日历的休息日
     */
    private Set<String> getRestDays(long lineId) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Set<String> restDays = new HashSet<>();
        DynamicObject line = QueryServiceHelper.queryOne("mpdm_workcentre", "calendar", new QFilter[]{new QFilter("id", "=", lineId)});
        // A line that is missing, or one with no calendar, has no rest days.
        if (line == null || line.getLong("calendar") == 0L) {
            return restDays;
        }
        for (DynamicObject rest : QueryServiceHelper.query("mpdm_calendar", "restentry.restdate",
                new QFilter[]{new QFilter("id", "=", line.getLong("calendar"))})) {
            if (rest.getDate("restentry.restdate") != null) {
                restDays.add(day.format(rest.getDate("restentry.restdate")));
            }
        }
        return restDays;
    }

    /**
     * 产线已审核可用的产线规则的班制
     */
    private long getRuleClassSystem(long orgId, long lineId) {
        // Only an audited (status C) and enabled rule of the org for that line counts. With none,
        // the class system is 0, which gives no shifts unless an adjustment names one.
        DynamicObject rule = QueryServiceHelper.queryOne("pfcs_prolineruledef", "shiftwork", new QFilter[]{
                new QFilter("createorg", "=", orgId), new QFilter("prolinenum", "=", lineId),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
        return rule == null ? 0L : rule.getLong("shiftwork");
    }

    /**
     * 班制的班次
     */
    private List<ProductionShift> getShifts(long classSystemId) {
        List<ProductionShift> shifts = new ArrayList<>();
        // An id of 0 gives an empty list without running a query.
        if (classSystemId == 0L) {
            return shifts;
        }
        for (DynamicObject shift : QueryServiceHelper.query("mpdm_classsystem",
                "entryentity.workshift,entryentity.workstarttime,entryentity.workendtime,entryentity.iscrossday",
                new QFilter[]{new QFilter("id", "=", classSystemId)})) {
            // Rows whose shift id is 0 are skipped.
            if (shift.getLong("entryentity.workshift") != 0L) {
                // Start and end times are read as integers and passed on with the cross-day flag.
                shifts.add(new ProductionShift(shift.getLong("entryentity.workshift"), shift.getInt("entryentity.workstarttime"),
                        shift.getInt("entryentity.workendtime"), shift.getBoolean("entryentity.iscrossday")));
            }
        }
        return shifts;
    }
}
