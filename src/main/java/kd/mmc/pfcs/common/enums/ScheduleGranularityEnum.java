/*
 * The granularity a plan scheme schedules at, each constant carrying the code the scheme's and the
 * compute parameter's "granularity" field stores; by batch there is no manual adjustment by shift.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产粒度
 * </p>
 */
public enum ScheduleGranularityEnum {

    /**
     * 按批次排产
     */
    BAT("C");

    private final String value;

    ScheduleGranularityEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
