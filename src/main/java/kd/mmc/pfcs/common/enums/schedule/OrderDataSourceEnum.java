/*
 * Where an unscheduled order came from, each constant carrying the code of the order's datasource
 * combo: B for an order added by hand on the workbench (A is an order the calculation fetched).
 */
package kd.mmc.pfcs.common.enums.schedule;

/**
 * <p>
 *  待排产订单数据来源
 * </p>
 */
public enum OrderDataSourceEnum {

    /**
     * 手工新增
     */
    ADD("B");

    private final String value;

    OrderDataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * 根据编码获取数据来源，未知编码为null
     */
    public static OrderDataSourceEnum get(String value) {
        for (OrderDataSourceEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
