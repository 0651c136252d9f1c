/*
 * Where a schedule plan came from, each constant carrying the code of the plan's datasource combo:
 * A for a plan the scheduling calculation made, B for one a user set by hand on the schedule table,
 * C for one set by hand on the adjust page for an order, D for one set there without an order. Plans
 * A and C are written back to orders.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产计划数据来源
 * </p>
 */
public enum SchedulePlanDataSourceEnum {

    /**
     * 运算生成
     */
    CAL("A"),

    /**
     * 手工调整（有订单）
     */
    ADJUST_HAVE_ORDER("C"),

    /**
     * 手工调整（无订单）
     */
    ADJUST_NO_ORDER("D"),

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
