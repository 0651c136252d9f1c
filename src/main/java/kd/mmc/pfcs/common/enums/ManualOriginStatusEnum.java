/*
 * Where an unscheduled order (pfcs_unscheduledorders) comes from, each constant carrying the code its
 * "datasource" field stores: an order added by hand has no source bill.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  待排产订单来源
 * </p>
 */
public enum ManualOriginStatusEnum {

    /**
     * 非原单（手工新增，无来源单据）
     */
    NONSOURCE("B");

    private final String value;

    ManualOriginStatusEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
