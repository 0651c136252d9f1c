/*
 * Helpers of the schedule plans (pfcs_schedulplan_s): the order entity a plan is dropped into, the
 * compute parameter of the scheduling workspace, the app parameters that check a plan's date
 * and quantity, and a material's quantity in another of its units.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.pfcs.common.enums.ScheduleDateValidateTypeEnum;

public class SchedulePlanHelper {

    private static final String APP_ID = "pfcs";

    /**
     * 投放目标单据：组织的投放设置，未设置时为生产工单
     */
    public static String getDropEntity(Long orgId) {
        DynamicObject dropSetting = QueryServiceHelper.queryOne("pfcs_dropsetting", "targetentity",
                new QFilter[]{new QFilter("org", "=", orgId)});
        String entity = dropSetting == null ? null : dropSetting.getString("targetentity");
        return StringUtils.isBlank(entity) ? "pom_mftorder" : entity;
    }

    /**
     * 排产工作台的运算参数id：工作台页面缓存的computparamid，没有时为页面参数paramIdStr，都没有时为0
     */
    public static long getWordSpaceParamId(IFormView view) {
        IFormView parent = view.getParentView();
        String paramId = parent == null ? null : parent.getPageCache().get("computparamid");
        if (StringUtils.isBlank(paramId)) {
            paramId = (String) view.getFormShowParameter().getCustomParam("paramIdStr");
        }
        return StringUtils.isBlank(paramId) ? 0L : Long.parseLong(paramId);
    }

    /**
     * 运算参数（pfcs_proplanparamset），不存在时为null
     */
    public static DynamicObject queryComputeParam(long paramId, String selectFields) {
        return QueryServiceHelper.queryOne("pfcs_proplanparamset", selectFields, new QFilter[]{new QFilter("id", "=", paramId)});
    }

    /**
     * 排产日期校验方式（应用参数），未设置时不校验
     */
    public static String getScheduleDateValidateType() {
        Object type = SystemParamServiceHelper.getAppParameter(APP_ID, RequestContext.get().getOrgId(), "scheduledatevalidatetype");
        return type == null ? ScheduleDateValidateTypeEnum.NONE.getValue() : type.toString();
    }

    /**
     * 排产数量是否允许超过订单数量（应用参数），未设置时不允许
     */
    public static boolean getAllowScheduleQtyOverLimit() {
        Object allow = SystemParamServiceHelper.getAppParameter(APP_ID, RequestContext.get().getOrgId(), "allowscheduleqtyoverlimit");
        return allow != null && Boolean.parseBoolean(allow.toString());
    }

    /**
     * 日期的零点
     */
    public static Date getShortData(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 组织的排产数量是否允许超过订单数量（应用参数），未设置时不允许
     */
    public static boolean getAllowScheduleQtyOverLimit(long orgId) {
        Object allow = SystemParamServiceHelper.getAppParameter(APP_ID, orgId, "allowscheduleqtyoverlimit");
        return allow != null && Boolean.parseBoolean(allow.toString());
    }

    /**
     * 物料数量从源单位换算为目标单位：计量单位换算（bd_multimeasureunit）的分子/分母，单位相同或未设置换算时按1
     */
    public static BigDecimal getDesQtyConv(long materialId, long srcUnitId, BigDecimal qty, DynamicObject destUnit) {
        if (qty == null || destUnit == null || destUnit.getLong("id") == srcUnitId) {
            return qty;
        }
        return qty.multiply(getUnitRate(materialId, srcUnitId)).divide(getUnitRate(materialId, destUnit.getLong("id")), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }

    private static BigDecimal getUnitRate(long materialId, long unitId) {
        DynamicObject conv = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                new QFilter[]{new QFilter("materialid", "=", materialId), new QFilter("measureunitid", "=", unitId)});
        if (conv == null || conv.get("numerator") == null || conv.get("denominator") == null) {
            return BigDecimal.ONE;
        }
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }
}
