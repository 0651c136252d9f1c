/*
 * Scope in which a material mutex applies, each constant carrying a one-letter code: A for the
 * same shift and B for the same day.
 */
package kd.mmc.pfcs.controller.model.rule;

/**
 * <p>
 *  物料互斥关系生效范围
 * </p>
 *
 *
 */
public enum ConstraintRangEnum {

    /**
     * 不能安排在同一个班次
     */
    SAMESHIFT("A"),

    /**
     * 不能安排在同一天
     */
    SAMEDAY("B");

    private final String value;

    ConstraintRangEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
