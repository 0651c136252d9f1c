/*
 * Helpers of manual scheduling. filterSchedulePlanByDataSource keeps the plans that came from an
 * unscheduled order, the ones whose quantities are written back to it.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class ManualScheduleHelper {

    /**
     * 有来源订单的排产计划
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans, boolean fromWorkBench) {
        return Arrays.stream(plans).filter(plan -> plan.getLong("sourceorderid") != 0).toArray(DynamicObject[]::new);
    }
}
