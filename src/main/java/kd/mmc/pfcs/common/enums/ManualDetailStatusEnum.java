/*
 * The state of a manual scheduling temp row (pfcs_scheduleplan_manual.entryentity.rowstatus) against
 * its plan, each constant carrying the code of the rowstatus combo: a row not yet saved to a plan is
 * added, changed or removed; a blank status is a row saved as it stands.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  手工排产明细行状态
 * </p>
 */
public enum ManualDetailStatusEnum {

    /**
     * 新增
     */
    INSERT("A"),

    /**
     * 修改
     */
    UPDATE("B"),

    /**
     * 删除
     */
    DELETE("C");

    private final String value;

    ManualDetailStatusEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
