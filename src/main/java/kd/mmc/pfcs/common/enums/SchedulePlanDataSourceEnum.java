/*
 * Where a schedule plan came from, each constant carrying the code of the plan's datasource combo:
 * A for a plan the scheduling calculation made, B for one a user set by hand on the schedule table.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产计划数据来源
 * </p>
 */
public enum SchedulePlanDataSourceEnum {

    /**
     * 手工新增
     */
    SYSTEM("B");

    private final String value;

    SchedulePlanDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
