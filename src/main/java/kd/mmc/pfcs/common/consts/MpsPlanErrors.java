/*
 * The errors a master-production-plan calculation is refused with.
 */
package kd.mmc.pfcs.common.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * <p>
 *  主生产计划运算错误
 * </p>
 */
public class MpsPlanErrors {

    /**
     * 未找到运算参数或计划方案
     */
    public static ErrorCode noPlanScheme() {
        // Each call builds a new ErrorCode whose code is the method's own name; its message is
        // loaded through ResManager by resource id MpsPlanErrors_0 in mmc-pfcs-common, with the
        // Chinese text passed as the default description.
        return new ErrorCode("noPlanScheme", ResManager.loadKDString("未找到运算参数或排产计划方案，请先设置运算参数。", "MpsPlanErrors_0", "mmc-pfcs-common"));
    }

    /**
     * 未找到生产组织
     */
    public static ErrorCode noOrg() {
        // Resource ids run MpsPlanErrors_0, _1 and _2 across the three methods, so a new error
        // needs a new id.
        return new ErrorCode("noOrg", ResManager.loadKDString("未找到运算参数的生产组织。", "MpsPlanErrors_1", "mmc-pfcs-common"));
    }

    /**
     * 计划方案正在运算
     */
    public static ErrorCode schemeLocked() {
        // A fresh ErrorCode is returned on each call, so callers never share one instance.
        return new ErrorCode("schemeLocked", ResManager.loadKDString("计划方案正在运算中，请稍后再试。", "MpsPlanErrors_2", "mmc-pfcs-common"));
    }
}
