/*
 * Helpers of manual scheduling. filterSchedulePlanByDataSource keeps the plans that came from an
 * unscheduled order, the ones whose quantities are written back to it; updateMergeKeyByFilter gives
 * plans the merge key of their merge dimensions' values; getScheduleDateList gives the days of a
 * compute parameter's scheduling window.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
     * 按默认合并维度重算排产计划的合并号并保存：各维度非空的值依次加下划线
     */
    public static void updateMergeKeyByFilter(QFilter filter, String entityNumber) {
        DynamicObject[] plans = BusinessDataServiceHelper.load(entityNumber, "id,mergekey," + String.join(",", PLAN_MERGE_DIMENSION), new QFilter[]{filter});
        for (DynamicObject plan : plans) {
            StringBuilder mergeKey = new StringBuilder();
            for (String dimension : PLAN_MERGE_DIMENSION) {
                String value = plan.getString(dimension);
                if (StringUtils.isNotBlank(value)) {
                    mergeKey.append(value).append("_");
                }
            }
            plan.set("mergekey", mergeKey.toString());
        }
        if (plans.length > 0) {
            SaveServiceHelper.save(plans);
        }
    }

    /**
     * 排产计划的默认合并维度：订单合并维度（物料、单位）在计划上的字段
     */
    private static final List<String> PLAN_MERGE_DIMENSION = Arrays.asList("materiel", "unit");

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
