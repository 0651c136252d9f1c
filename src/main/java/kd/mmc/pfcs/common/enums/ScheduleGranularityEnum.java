/*
 * The granularity a plan definition schedules in, each constant carrying the code of its
 * granularity combo (A shift, B batch, C day).
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产颗粒度
 * </p>
 */
public enum ScheduleGranularityEnum {

    /**
     * 批次
     */
    BAT("B"),

    /**
     * 班次
     */
    CLASS("A");

    private final String value;

    ScheduleGranularityEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
