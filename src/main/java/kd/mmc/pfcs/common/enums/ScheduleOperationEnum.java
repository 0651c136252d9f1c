/*
 * The operations the schedule table hands to the workbench through the app cache, each constant
 * carrying the op key it is written under: its own name in lower case.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产表操作类型
 * </p>
 */
public enum ScheduleOperationEnum {

    /**
     * 新增计划
     */
    ADD("add"),

    /**
     * 修改计划
     */
    UPDATE("update"),

    /**
     * 删除计划
     */
    DELETE("delete"),

    /**
     * 锁定计划
     */
    LOCK("lock"),

    /**
     * 解锁计划
     */
    UNLOCK("unlock"),

    /**
     * 投放计划
     */
    DROP("drop"),

    /**
     * 反投放计划
     */
    CANCELDROP("canceldrop");

    private final String value;

    ScheduleOperationEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
