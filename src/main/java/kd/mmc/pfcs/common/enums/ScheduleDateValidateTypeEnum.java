/*
 * How the schedule date of a plan is checked, each constant carrying the code the app parameter
 * stores: A forces a date from today on, B leaves it unchecked.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产日期校验方式
 * </p>
 */
public enum ScheduleDateValidateTypeEnum {

    /**
     * 强制校验，排产日期不能早于当天
     */
    FORCE("A"),

    /**
     * 不校验
     */
    NONE("B");

    private final String value;

    ScheduleDateValidateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
