/*
 * The display text of an enum constant, kept as a resource text that is looked up when it is shown.
 */
package kd.mmc.pfcs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>
 *  枚举多语言文本
 * </p>
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * 当前语言的文本
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
