/*
 * The units of a beat or production time, each constant carrying the code of the unit combo and
 * the seconds one unit holds, so that times in different units compare: A hour, B minute, C second.
 */
package kd.mmc.pfcs.common.enums.schedule;

import java.math.BigDecimal;

/**
 * <p>
 *  工时单位
 * </p>
 */
public enum WorkHourUnitEnum {

    /**
     * 时
     */
    HOUR("A", new BigDecimal(3600)),

    /**
     * 分
     */
    MINUTE("B", new BigDecimal(60)),

    /**
     * 秒
     */
    SECOND("C", BigDecimal.ONE);

    private final String value;

    private final BigDecimal time;

    WorkHourUnitEnum(String value, BigDecimal time) {
        this.value = value;
        this.time = time;
    }

    /**
     * 单位的秒数
     */
    public BigDecimal getTime()
    {
        return time;
    }

    /**
     * 根据编码获取工时单位，未知编码为null
     */
    public static WorkHourUnitEnum get(String value) {
        for (WorkHourUnitEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
