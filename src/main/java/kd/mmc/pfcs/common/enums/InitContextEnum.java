/*
 * The kinds of production-scheduling initialization records (pfcs_initdata.inittype). Each carries
 * the name the record shows; a record's type is found by that name or by the constant's own name.
 */
package kd.mmc.pfcs.common.enums;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * <p>
 *  初始化类型
 * </p>
 */
public enum InitContextEnum {

    /**
     * 求解方案
     */
    AlgoModule("求解方案"),

    /**
     * 资源模块
     */
    ResModule("资源模块"),

    /**
     * 计划与配置
     */
    PlanConfigModule("计划与配置");

    private final String name;

    InitContextEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * 按初始化类型名称取类型，没有时为null
     */
    public static InitContextEnum fromName(ILocaleString name) {
        String value = name == null ? null : name.getLocaleValue();
        for (InitContextEnum type : values()) {
            if (type.name.equals(value) || type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
