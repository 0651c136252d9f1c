/*
 * Helpers of manual scheduling. filterSchedulePlanByDataSource keeps the plans that came from an
 * unscheduled order, the ones whose quantities are written back to it; getScheduleDateList gives
 * the days of a compute parameter's scheduling window.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.pfcs.common.model.ManualDateModel;
import kd.mmc.pfcs.common.util.DateUtils;

public class ManualScheduleHelper {

    /**
     * 有来源订单的排产计划
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans, boolean fromWorkBench) {
        return Arrays.stream(plans).filter(plan -> plan.getLong("sourceorderid") != 0).toArray(DynamicObject[]::new);
    }

    /**
     * 运算参数排产天数内的每一天：从计划日期起，日期文本（yy/M/d）及带星期的文本
     */
    public static List<ManualDateModel> getScheduleDateList(long paramId, Boolean flag) {
        List<ManualDateModel> dates = new ArrayList<>();
        DynamicObject param = SchedulePlanHelper.queryComputeParam(paramId, "proplandate,plandays");
        if (param == null || param.getDate("proplandate") == null) {
            return dates;
        }
        SimpleDateFormat day = new SimpleDateFormat("yy/M/d");
        SimpleDateFormat week = new SimpleDateFormat("yy/M/d EEEE", Locale.CHINA);
        Date date = DateUtils.getShortDate(param.getDate("proplandate"));
        for (int i = 0; i < param.getInt("plandays"); i++) {
            dates.add(new ManualDateModel(day.format(date), week.format(date)));
            date = DateUtils.addDay(date, 1);
        }
        return dates;
    }
}
