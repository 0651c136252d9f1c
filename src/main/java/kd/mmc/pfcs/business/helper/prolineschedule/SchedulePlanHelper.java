/*
 * Helpers of the schedule plans (pfcs_schedulplan_s): the order entity a plan is dropped into, the
 * compute parameter of the scheduling workspace, the app parameters that check a plan's date
 * and quantity, and a material's quantity in another of its units. The workspace's tabs check an
 * operation's permission item here, ask whether a tab holds unsaved rows, and drop the calendar days
 * and rule copies kept for a compute parameter. The manual scheduling calendar takes from here its
 * lines' days and shifts, its columns, the cells of the temp record's plans and the load of each
 * line, day and shift: the time its plans take of the shift, in percent, and the hours left.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pfcs.common.enums.ManualDetailStatusEnum;
import kd.mmc.pfcs.common.enums.ScheduleDateValidateTypeEnum;
import kd.mmc.pfcs.common.enums.schedule.WorkHourUnitEnum;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.common.model.FillDimensionModel;
import kd.mmc.pfcs.common.model.ManualDateModel;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.common.model.ManualScheduleShowParamModel;
import kd.mmc.pfcs.common.model.ManualShiftModel;
import kd.mmc.pfcs.common.model.ManualWorkCalendarModel;

/**
 * Stateless static helpers for the scheduling workspace; apart from the constant app id, every
 * value is read from or written to the database, the page or the app parameters on each call, so
 * nothing is cached between calls.
 */
public class SchedulePlanHelper {

    /**
     * App number under which getScheduleDateValidateType, both getAllowScheduleQtyOverLimit
     * overloads and getShowNoSourceOrder read their app parameters.
     */
    private static final String APP_ID = "pfcs";

    /**
     * 投放目标单据：组织的投放设置，未设置时为生产工单
     */
    public static String getDropEntity(Long orgId) {
        // At most one drop setting row is read for the org, and only its target entity field.
        DynamicObject dropSetting = QueryServiceHelper.queryOne("pfcs_dropsetting", "targetentity",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // Both a missing setting row and a setting with a blank target entity fall through to the
        // production order entity on the next line.
        String entity = dropSetting == null ? null : dropSetting.getString("targetentity");
        return StringUtils.isBlank(entity) ? "pom_mftorder" : entity;
    }

    /**
     * 排产工作台的运算参数id：工作台页面缓存的computparamid，没有时为页面参数paramIdStr，都没有时为0
     */
    public static long getWordSpaceParamId(IFormView view) {
        // The parent view is the workbench; a dialog opened without a parent skips the page cache
        // and goes straight to the show parameter.
        IFormView parent = view.getParentView();
        String paramId = parent == null ? null : parent.getPageCache().get("computparamid");
        // The parent's cached id wins over the show parameter: with a cached "" and paramIdStr
        // "123" the result is 123, while with a cached "456" paramIdStr is never read.
        if (StringUtils.isBlank(paramId)) {
            paramId = (String) view.getFormShowParameter().getCustomParam("paramIdStr");
        }
        // A non-numeric id makes Long.parseLong throw NumberFormatException; only a blank or
        // missing one becomes 0.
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
        // The org comes from the current request context, so the answer follows the org the user
        // is logged into, not the org of the plan being checked.
        Object type = SystemParamServiceHelper.getAppParameter(APP_ID, RequestContext.get().getOrgId(), "scheduledatevalidatetype");
        // The stored value is passed on through toString(), so callers compare it with the
        // ScheduleDateValidateTypeEnum values.
        return type == null ? ScheduleDateValidateTypeEnum.NONE.getValue() : type.toString();
    }

    /**
     * 排产数量是否允许超过订单数量（应用参数），未设置时不允许
     */
    public static boolean getAllowScheduleQtyOverLimit() {
        Object allow = SystemParamServiceHelper.getAppParameter(APP_ID, RequestContext.get().getOrgId(), "allowscheduleqtyoverlimit");
        // Boolean.parseBoolean is true only for "true" in any letter case; "1", "yes" or a blank
        // value all give false.
        return allow != null && Boolean.parseBoolean(allow.toString());
    }

    /**
     * 日期的零点
     */
    public static Date getShortData(Date date) {
        return DateUtils.getShortDate(date);
    }

    /**
     * 组织的排产数量是否允许超过订单数量（应用参数），未设置时不允许
     */
    public static boolean getAllowScheduleQtyOverLimit(long orgId) {
        // Same rule as the overload above, but for the org passed in instead of the request
        // context's org.
        Object allow = SystemParamServiceHelper.getAppParameter(APP_ID, orgId, "allowscheduleqtyoverlimit");
        return allow != null && Boolean.parseBoolean(allow.toString());
    }

    /**
     * 物料数量从源单位换算为目标单位：计量单位换算（bd_multimeasureunit）的分子/分母，单位相同或未设置换算时按1
     */
    public static BigDecimal getDesQtyConv(long materialId, long srcUnitId, BigDecimal qty, DynamicObject destUnit) {
        // A null qty is returned as null, and no unit lookup is done when the target unit is
        // missing or already equals the source unit.
        if (qty == null || destUnit == null || destUnit.getLong("id") == srcUnitId) {
            return qty;
        }
        // Result is qty × rate(source) ÷ rate(target), kept to 10 decimals and stripped of
        // trailing zeros: with rates 12 and 1, qty 2 becomes 24; with rates 1 and 12, qty 24
        // becomes 2.
        return qty.multiply(getUnitRate(materialId, srcUnitId)).divide(getUnitRate(materialId, destUnit.getLong("id")), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }

    private static BigDecimal getUnitRate(long materialId, long unitId) {
        DynamicObject conv = QueryServiceHelper.queryOne("bd_multimeasureunit", "numerator,denominator",
                new QFilter[]{new QFilter("materialid", "=", materialId), new QFilter("measureunitid", "=", unitId)});
        // A material with no conversion row for the unit, or a row missing either part, counts as
        // rate 1, so conversion between two such units leaves the qty unchanged.
        if (conv == null || conv.get("numerator") == null || conv.get("denominator") == null) {
            return BigDecimal.ONE;
        }
        // A zero denominator makes BigDecimal.divide throw ArithmeticException; the rate itself is
        // rounded to 10 decimals HALF_UP before it is used in getDesQtyConv.
        return conv.getBigDecimal("numerator").divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP);
    }

    /**
     * 运算参数（生产组织、排产天数、排产开始日期），不存在时为null
     */
    public static DynamicObject queryComputeParam(long paramId) {
        // Field list shared by callers that only need the org, the plan day count and the start
        // date of the parameter.
        return queryComputeParam(paramId, "id,produceorg.id,plandays,proplandate");
    }

    /**
     * 操作权限校验：有权限或操作无需校验时为空，否则为无权限提示
     */
    public static String checkPremission(String opKey, String entityNumber, String appId) {
        // permission[0] is the permission item id passed to the permission service and
        // permission[1] the message shown when it is denied.
        String[] permission = getPermissionItem(opKey);
        // Operations without a mapped permission item are always allowed and return an empty
        // message.
        if (permission == null) {
            return "";
        }
        // The check uses the current user, and the caller's app id and entity number, so the same
        // operation key may be judged against different forms.
        boolean hasPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId, entityNumber, permission[0]);
        return hasPermission ? "" : permission[1];
    }

    /**
     * 操作对应的权限项及无权限提示，无需校验的操作为null
     */
    private static String[] getPermissionItem(String opKey) {
        // A null opKey makes the String switch throw NullPointerException; every other unknown key
        // reaches default and returns null.
        switch (opKey) {
            case "getorder":
                return new String[]{"5H7P7FAUD7T8", ResManager.loadKDString("当前账号无\"更新待排订单\"权限，请联系管理处理。", "SchedulePlanHelper_0", "mmc-pfcs-business")};
            case "producted":
                return new String[]{"5H7P=C8UI6AD", ResManager.loadKDString("当前账号无\"排产\"权限，请联系管理处理。", "SchedulePlanHelper_1", "mmc-pfcs-business")};
            case "addentryrow":
                return new String[]{"5H7R2R5E7MWY", ResManager.loadKDString("当前账号无\"新增\"权限，请联系管理处理。", "SchedulePlanHelper_2", "mmc-pfcs-business")};
            case "deleterow":
                return new String[]{"5H7R6R4OSHKI", ResManager.loadKDString("当前账号无\"删除\"权限，请联系管理处理。", "SchedulePlanHelper_3", "mmc-pfcs-business")};
            case "lock":
                return new String[]{"5H7PCTICTV+G", ResManager.loadKDString("当前账号无\"锁定\"权限，请联系管理处理。", "SchedulePlanHelper_4", "mmc-pfcs-business")};
            case "unlock":
                return new String[]{"5H7PFB/9S/+L", ResManager.loadKDString("当前账号无\"解锁\"权限，请联系管理处理。", "SchedulePlanHelper_5", "mmc-pfcs-business")};
            case "drop":
                return new String[]{"5H7PI+H8484M", ResManager.loadKDString("当前账号无\"投放\"权限，请联系管理处理。", "SchedulePlanHelper_6", "mmc-pfcs-business")};
            case "canceldrop":
                return new String[]{"5H7PLAF7F4JZ", ResManager.loadKDString("当前账号无\"反投放\"权限，请联系管理处理。", "SchedulePlanHelper_7", "mmc-pfcs-business")};
            case "clearline":
                return new String[]{"5H7PNIIXXJ37", ResManager.loadKDString("当前账号无\"清空生产线\"权限，请联系管理处理。", "SchedulePlanHelper_8", "mmc-pfcs-business")};
            // Both save keys share one permission item and one message.
            case "save":
            case "tosave":
                return new String[]{"5H7P5=7KDPDE", ResManager.loadKDString("当前账号无\"保存\"权限，请联系管理处理。", "SchedulePlanHelper_9", "mmc-pfcs-business")};
            default:
                return null;
        }
    }

    /**
     * 删除运算参数的生产线产能日历
     */
    public static void deleteCaldenrData(boolean isParamChange, long paramId) {
        // Every capacity calendar row stored for the parameter is deleted, whatever isParamChange
        // is.
        DeleteServiceHelper.delete("pfcs_prodctcalandcapacity", new QFilter[]{new QFilter("paramid", "=", paramId)});
    }

    /**
     * 删除运算参数已不存在的生产线规则副本
     */
    public static void deleteRuleData() {
        // No filter and limit -1 fetch the ids of every compute parameter, so the delete below
        // keeps only rule copies that still belong to an existing parameter.
        List<Object> paramIds = QueryServiceHelper.queryPrimaryKeys("pfcs_proplanparamset", null, null, -1);
        DeleteServiceHelper.delete("pfcs_prolineruleset", new QFilter[]{new QFilter("paramid", "not in", paramIds)});
    }

    /**
     * 工作台页签是否有未保存的修改：运算参数看是否修改标识，其余页签看表格行的修改标识
     */
    public static boolean checkUnSaveData(IFormView view, String pageKey) {
        // Each workspace tab has its own dirty check; a null pageKey throws NullPointerException
        // and an unknown key is treated as clean.
        switch (pageKey) {
            case "page1":
                // The parameter tab keeps one header flag rather than per-row flags.
                return view.getModel().getDataEntity().getBoolean("ischange");
            case "page2":
            case "page3":
                // These two tabs read the per-row flag named "ismodif", while page4 and page5 read
                // "ismodify".
                return checkEntryUnSaveData(view.getModel(), "entryentity", "ismodif");
            case "page4":
                return checkEntryUnSaveData(view.getModel(), "orderentry", "ismodify");
            case "page5":
                return checkEntryUnSaveData(view.getModel(), "entryentity", "ismodify");
            case "adjustpage":
                // The manual adjustment tab counts as dirty whenever a temp record matching
                // ManualScheduleHelper's filter for this view exists in the database, not by
                // looking at the rows on the page.
                return QueryServiceHelper.exists("pfcs_scheduleplan_manual", new QFilter[]{ManualScheduleHelper.getTempDataFilter(view)});
            default:
                return false;
        }
    }

    /**
     * 表格是否有修改标识为真的行
     */
    public static boolean checkEntryUnSaveData(IDataModel model, String entryKey, String flagField) {
        // An empty grid gives false; the first row with the flag set stops the scan.
        return model.getEntryEntity(entryKey).stream().anyMatch(row -> row.getBoolean(flagField));
    }

    /**
     * 排产计划操作参数：是否回写订单、运算参数id、订单上下文id、是否来自工作台
     */
    public static OperateOption getScheduleOp(String writeBack, String paramId, String ctxId, String fromWorkBench) {
        // All four values are set as strings, and each call builds a new option, so options are
        // not shared between operations.
        OperateOption option = OperateOption.create();
        option.setVariableValue("writeBack", writeBack);
        option.setVariableValue("paramId", paramId);
        option.setVariableValue("ctxId", ctxId);
        option.setVariableValue("fromWorkBench", fromWorkBench);
        return option;
    }

    /**
     * 操作结果的错误信息，每条一行
     */
    public static String getErrDetail(OperationResult result) {
        // An empty result gives an empty string; messages keep the order of
        // getAllErrorOrValidateInfo and are separated by CRLF.
        StringJoiner detail = new StringJoiner("\r\n");
        result.getAllErrorOrValidateInfo().forEach(info -> detail.add(info.getMessage()));
        return detail.toString();
    }

    /**
     * 排产计划的扩展字段（实体字段与表格字段的对应），没有扩展时为空
     */
    public static Map<String, String> getExtFieldsForSchedulePlan() {
        // A new empty map is returned on each call, so callers may add to it without touching
        // other callers.
        return new HashMap<>(0);
    }

    /**
     * 是否显示非原单的待排产订单（应用参数），未设置时不显示
     */
    public static boolean getShowNoSourceOrder() {
        // Read from the current request context's org; only a stored "true" in any letter case
        // turns it on.
        Object show = SystemParamServiceHelper.getAppParameter(APP_ID, RequestContext.get().getOrgId(), "shownosourceorder");
        return show != null && Boolean.parseBoolean(show.toString());
    }

    /**
     * 选中行是否有修改未保存的
     */
    public static boolean checkCollectionModify(DynamicObjectCollection rows, int[] selectRows) {
        // Each index must lie within rows or get throws; an empty selection gives false.
        return Arrays.stream(selectRows).anyMatch(i -> rows.get(i).getBoolean("ismodify"));
    }

    /**
     * 校验分配数量：不能小于已排未锁、锁定、投放数量之和，同一订单的分配数量之和不能超过订单数量（参数允许超出时除外）；
     * 通过时为空并更新未排产数量，否则为提示
     */
    public static String judgeUnScheduledqty(DynamicObjectCollection rows, int rowIndex) {
        // Unscheduled = assigned − lock − scheduled-unlocked − pushed: assigned 100, lock 20,
        // scheduled-unlocked 30, pushed 10 gives 40.
        DynamicObject row = rows.get(rowIndex);
        BigDecimal unScheduledQty = PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "assaginedqty")
                .subtract(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "locknum"))
                .subtract(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "scheduledunlockqty"))
                .subtract(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "pushnum"));
        // With assigned 50 and the same other quantities the result is −10, so the row is rejected
        // and nothing on it changes.
        if (unScheduledQty.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("分配数量不能小于已排未锁数量+锁定数量+投放数量。", "SchedulePlanHelper_10", "mmc-pfcs-business");
        }
        long orderId = row.getLong("dataid");
        // The sum covers every row of the grid with the same order id, the checked row included:
        // two rows of 60 and 50 give 110.
        BigDecimal sum = rows.stream().filter(r -> r.getLong("dataid") == orderId)
                .map(r -> PlanWriteBackOrderHelper.getDynamicBigDecimalValue(r, "assaginedqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // With order qty 100 the sum of 110 fails here unless the current org's app parameter
        // allows scheduling over the order qty.
        if (PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "orderqty").compareTo(sum) < 0 && !getAllowScheduleQtyOverLimit()) {
            return ResManager.loadKDString("对应待排订单的分配数量总和不能超过订单数量。", "SchedulePlanHelper_11", "mmc-pfcs-business");
        }
        // The row is written only after both checks pass, so a rejected edit leaves the old
        // unscheduled qty in place.
        row.set("unscheduledqty", unScheduledQty);
        return "";
    }

    /**
     * 校验选中行与库中待排产订单分录是否一致，返回已删除或已变化行的单据编号；
     * 传入lineLess时（排产）未指定生产线的单据编号放入其中，为null时（分线）分配数量、生产线、指定排产日期有空的也不满足
     */
    public static String checkUnOrderExsit(DynamicObjectCollection rows, int[] selectRows, StringJoiner lineLess) {
        // Only the orders touched by the selection are queried, and each order's entries come back
        // as separate rows.
        Set<Long> orderIds = Arrays.stream(selectRows).mapToObj(i -> rows.get(i).getLong("dataid")).collect(Collectors.toSet());
        Map<String, DynamicObject> stored = new HashMap<>(16);
        for (DynamicObject entry : QueryServiceHelper.query("pfcs_unscheduledorders", "id," + String.join(",", ORDER_ENTRY_CHECK_FIELDS),
                new QFilter[]{new QFilter("id", "in", orderIds)})) {
            // Stored entries are keyed "orderId_entryId" so each grid row can find its own entry
            // by its dataid and entryid.
            stored.put(entry.getLong("id") + "_" + entry.getLong("entryentity.id"), entry);
        }
        // Linked sets drop repeated bill numbers from orders with several selected entries and
        // keep the order in which they were first met.
        Set<String> failed = new LinkedHashSet<>();
        Set<String> noLine = new LinkedHashSet<>();
        for (int i : selectRows) {
            DynamicObject row = rows.get(i);
            DynamicObject entry = stored.get(row.getLong("dataid") + "_" + row.getLong("entryid"));
            // A row has a line when either the appointed line or the computed line is set.
            boolean hasLine = row.getLong("appointline_id") != 0 || row.getLong("calcline_id") != 0;
            // A deleted entry or one whose stored quantities or lines differ from the grid marks
            // the bill as failed in both modes, before the line checks.
            if (entry == null || isEntryChanged(row, entry)) {
                failed.add(row.getString("billno"));
            } else if (lineLess != null && !hasLine) {
                noLine.add(row.getString("billno"));
            } else if (lineLess == null && (!hasLine || row.getDate("appointschedudate") == null
                    || PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, "assaginedqty").compareTo(BigDecimal.ZERO) <= 0)) {
                failed.add(row.getString("billno"));
            }
        }
        // Rows without a line are added to lineLess only after the loop, once each bill number
        // appears just once.
        if (lineLess != null) {
            noLine.forEach(lineLess::add);
        }
        // An empty string means every selected row matched the database.
        return String.join(",", failed);
    }

    /**
     * 待排产订单分录与表格行比对的字段
     */
    private static final List<String> ORDER_ENTRY_CHECK_FIELDS = Arrays.asList("entryentity.id", "entryentity.assaginedqty",
            "entryentity.unscheduledqty", "entryentity.scheduledunlockqty", "entryentity.locknum", "entryentity.pushnum",
            "entryentity.appointline", "entryentity.calcline");

    private static boolean isEntryChanged(DynamicObject row, DynamicObject entry) {
        // subList(1, …) skips entryentity.id, which is only used for the lookup key, and compares
        // the other seven fields.
        for (String field : ORDER_ENTRY_CHECK_FIELDS.subList(1, ORDER_ENTRY_CHECK_FIELDS.size())) {
            // Strips the "entryentity." prefix, so "entryentity.locknum" is read from the grid row
            // as "locknum".
            String name = field.substring("entryentity.".length());
            // The two line fields are compared by id: "entryentity.appointline" is checked against
            // the row's "appointline_id". Quantities use compareTo, so 1.0 and 1.00 count as
            // equal.
            boolean changed = field.endsWith("line") ? row.getLong(name + "_id") != entry.getLong(field)
                    : PlanWriteBackOrderHelper.getDynamicBigDecimalValue(row, name).compareTo(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entry, field)) != 0;
            if (changed) {
                return true;
            }
        }
        return false;
    }

    /**
     * 清空待排产订单分录的生产线并保存；有分录已部分排产（分配数量不等于未排产数量）的订单不清空。返回清空成功的订单id
     */
    public static Set<Long> clearLine(Map<Long, List<Long>> orderEntryIds) {
        Set<Long> cleared = new HashSet<>();
        List<DynamicObject> saveOrders = new ArrayList<>();
        // The whole bill is loaded, so saving it writes back every entry and not only the cleared
        // ones.
        for (DynamicObject order : BusinessDataServiceHelper.load(orderEntryIds.keySet().toArray(new Object[0]),
                MetadataServiceHelper.getDataEntityType("pfcs_unscheduledorders"))) {
            List<Long> entryIds = orderEntryIds.get(order.getLong("id"));
            // Only entries listed for this order are touched; the list holds boxed Longs, so
            // contains matches by value.
            List<DynamicObject> entries = order.getDynamicObjectCollection("entryentity").stream()
                    .filter(entry -> entryIds.contains(entry.getLong("id"))).collect(Collectors.toList());
            // An entry whose assigned qty differs from its unscheduled qty is partly scheduled:
            // assigned 100 with unscheduled 100 can be cleared, 100 with 60 cannot.
            boolean scheduled = entries.stream().anyMatch(entry -> PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entry, "assaginedqty")
                    .compareTo(PlanWriteBackOrderHelper.getDynamicBigDecimalValue(entry, "unscheduledqty")) != 0);
            // One partly scheduled entry keeps the whole order, and all its selected entries, out
            // of the save and out of the returned ids.
            if (scheduled) {
                continue;
            }
            for (DynamicObject entry : entries) {
                // Both lines and the manual-appointment flag are reset together, so the entry no
                // longer counts as having any line.
                entry.set("appointline", null);
                entry.set("calcline", null);
                entry.set("peopleappointline", false);
            }
            saveOrders.add(order);
            cleared.add(order.getLong("id"));
        }
        // All cleared orders are saved in one call; with nothing to clear no save is made.
        if (!saveOrders.isEmpty()) {
            SaveServiceHelper.save(saveOrders.toArray(new DynamicObject[0]));
        }
        return cleared;
    }

    /**
     * 组织可用的工作中心（生产线）
     */
    public static List<DynamicObject> getAllWorkCenterByOrgId(long orgId) {
        // Only enabled work centres within the org's base data range, sorted by number; the result
        // is copied into an ArrayList that callers may change.
        return new ArrayList<>(QueryServiceHelper.query("mpdm_workcentre", "id,number,name", new QFilter[]{
                BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", orgId), new QFilter("enable", "=", "1")}, "number"));
    }

    /**
     * 运算参数下各生产线每天的工作日历（生产线产能日历）：是否工作日及各班次起止秒数
     */
    public static List<ManualWorkCalendarModel> getWorkCalendatModelByOrgId(Long paramId) {
        List<ManualWorkCalendarModel> calendarModels = new ArrayList<>(16);
        // Only the line, date, workday flag and shift fields are loaded for the parameter's
        // calendar rows.
        DynamicObject[] calendars = BusinessDataServiceHelper.load("pfcs_prodctcalandcapacity",
                "prolinenum,date,isworkday,entryentity.shitfwork,entryentity.workstarttime,entryentity.workendtime",
                new QFilter[]{new QFilter("paramid", "=", paramId)});
        for (DynamicObject calendar : calendars) {
            ManualWorkCalendarModel calendarModel = new ManualWorkCalendarModel();
            calendarModel.setProLineId(calendar.getLong("prolinenum_id"));
            // The date is cut to midnight and kept as epoch milliseconds so findCalendar can match
            // it with == against midnight dates.
            calendarModel.setDate(getShortData(calendar.getDate("date")).getTime());
            calendarModel.setWorkDay(calendar.getBoolean("isworkday"));
            for (DynamicObject shift : calendar.getDynamicObjectCollection("entryentity")) {
                DynamicObject shiftWork = shift.getDynamicObject("shitfwork");
                // Shift entries without a shift are left out, so a day may end up with no shift
                // models.
                if (shiftWork == null) {
                    continue;
                }
                ManualShiftModel shiftModel = new ManualShiftModel();
                shiftModel.setShiftId(shiftWork.getLong("id"));
                shiftModel.setShiftName(shiftWork.getString("name"));
                // Start and end are kept as stored; getCapacityLoadRate treats their difference as
                // seconds.
                shiftModel.setBeginTime(shift.getLong("workstarttime"));
                shiftModel.setEndTime(shift.getLong("workendtime"));
                calendarModel.getShiftModels().add(shiftModel);
            }
            calendarModels.add(calendarModel);
        }
        return calendarModels;
    }

    /**
     * 按生产线打开的日历列：生产顺序列，排产窗口每天的班次列及其存储列
     */
    public static List<FillDimensionModel> getFillDimensionList(Long productLineId, ManualScheduleShowParamModel paramModel,
                                                                List<ManualWorkCalendarModel> calendars) {
        List<FillDimensionModel> dimensions = new ArrayList<>(16);
        // The line's name titles the first column; a line that no longer exists gives an empty
        // title.
        DynamicObject line = QueryServiceHelper.queryOne("mpdm_workcentre", "name", new QFilter[]{new QFilter("id", "=", productLineId)});
        dimensions.add(new FillDimensionModel("plandate", line == null ? "" : line.getString("name"), new TextField()));
        // Columns follow the dates that ManualScheduleHelper lists for the parameter, and each
        // date string is parsed back to a Date to find that line's calendar for the day.
        for (ManualDateModel dateModel : ManualScheduleHelper.getScheduleDateList(paramModel.getParamId(), Boolean.TRUE)) {
            addCalendarDimension(dimensions, dateModel.getDateStr(), dateModel.getDateOfWeekStr(),
                    findCalendar(calendars, productLineId, ManualScheduleHelper.parseDate(dateModel.getDateStr())));
        }
        return dimensions;
    }

    /**
     * 按日期打开的日历列：生产顺序列，组织每条生产线当天的班次列及其存储列
     */
    public static List<FillDimensionModel> getFillDimensionListByDate(Date scheduleDate, ManualScheduleShowParamModel paramModel,
                                                                      List<ManualWorkCalendarModel> calendars) {
        List<FillDimensionModel> dimensions = new ArrayList<>(16);
        // In this view the first column is titled with the formatted schedule date instead of a
        // line name.
        dimensions.add(new FillDimensionModel("plandate", ManualScheduleHelper.formatDate(scheduleDate), new TextField()));
        String orgId = ManualScheduleHelper.getOrgId(paramModel.getParamId());
        // getOrgId returns a string, which Long.parseLong turns into the org id; a non-numeric
        // value throws NumberFormatException.
        for (DynamicObject line : getAllWorkCenterByOrgId(Long.parseLong(orgId))) {
            // Each enabled line of the org gets a column pair keyed by its id; lines without a
            // calendar for the day get a null calendar.
            addCalendarDimension(dimensions, line.getString("id"), line.getString("name"), findCalendar(calendars, line.getLong("id"), scheduleDate));
        }
        return dimensions;
    }

    /**
     * Each key yields two columns: a text area that shows the cells and a "_store" text column,
     * both carrying the same calendar.
     */
    private static void addCalendarDimension(List<FillDimensionModel> dimensions, String key, String name, ManualWorkCalendarModel calendar) {
        FillDimensionModel showDimension = new FillDimensionModel(key, name, new TextAreaField());
        // Only the shown column is flagged as a week column; the store column is not.
        showDimension.setIsWeekColumn(true);
        showDimension.setManualWorkCalendarModel(calendar);
        dimensions.add(showDimension);
        FillDimensionModel storeDimension = new FillDimensionModel(key + "_store", name + "_store", new TextField());
        storeDimension.setManualWorkCalendarModel(calendar);
        dimensions.add(storeDimension);
    }

    private static ManualWorkCalendarModel findCalendar(List<ManualWorkCalendarModel> calendars, long productLineId, Date date) {
        // With no calendar list no column gets a calendar, and getCapacityLoadRate then skips
        // every line and day.
        if (calendars == null) {
            return null;
        }
        // The date must be exactly midnight to match the stored epoch value; the first match wins
        // if a line has two rows for one day.
        return calendars.stream().filter(c -> c.getProLineId() == productLineId && c.getDate() == date.getTime()).findFirst().orElse(null);
    }

    /**
     * 各列日历的班次id
     */
    public static Set<Long> getShiftIdList(List<FillDimensionModel> dimensions) {
        // A linked set keeps the first-seen order and merges the shifts that the show and store
        // columns share.
        Set<Long> shiftIds = new LinkedHashSet<>(8);
        for (FillDimensionModel dimension : dimensions) {
            if (dimension.getManualWorkCalendarModel() != null) {
                dimension.getManualWorkCalendarModel().getShiftModels().forEach(shift -> shiftIds.add(shift.getShiftId()));
            }
        }
        return shiftIds;
    }

    /**
     * 生产线、日期、班次的负荷率（%）和剩余产能（小时）：计划（未传时为手工排产暂存的计划）占用的时长/班次时长，
     * 键为生产线id_日期(yy/M/d)_班次id
     */
    public static Map<String, ManualSchedulPlanCalResultModel> getCapacityLoadRate(Set<Long> productLineIds, Set<Long> shiftIds, List<Date> dates,
                                                                                   List<DynamicObject> planList, ManualScheduleShowParamModel paramModel,
                                                                                   List<ManualWorkCalendarModel> calendars) {
        // A caller that already holds the plans passes them in; null loads the non-deleted plans
        // of the parameter's temp record.
        List<DynamicObject> plans = planList != null ? planList : getTempPlanList(paramModel.getParamId());
        HashMap<String, ManualSchedulPlanCalResultModel> rates = new HashMap<>(16);
        for (Long productLineId : productLineIds) {
            for (Date date : dates) {
                ManualWorkCalendarModel calendar = findCalendar(calendars, productLineId, date);
                // Missing calendars and non-workdays get no entry in the result, so callers must
                // handle absent keys.
                if (calendar == null || !Boolean.TRUE.equals(calendar.getWorkDay())) {
                    continue;
                }
                for (ManualShiftModel shift : calendar.getShiftModels()) {
                    // Shifts outside the requested ids are left out even when the calendar holds
                    // them.
                    if (!shiftIds.contains(shift.getShiftId())) {
                        continue;
                    }
                    // A shift that ends before it starts crosses midnight: 22:00 to 06:00 is 21600
                    // − 79200 + 86400 = 28800 seconds.
                    long shiftSeconds = shift.getEndTime() - shift.getBeginTime() + (shift.getEndTime() < shift.getBeginTime() ? 86400L : 0L);
                    // A plan counts only when its line, shift and midnight-cut schedule date match
                    // and both start and end times are set; its length in whole seconds is summed.
                    long usedSeconds = plans.stream().filter(plan -> plan.getLong("scheduleline_id") == productLineId
                            && plan.getLong("shitfclass_id") == shift.getShiftId() && plan.getDate("scheduledate") != null
                            && getShortData(plan.getDate("scheduledate")).getTime() == date.getTime()
                            && plan.getDate("starttime") != null && plan.getDate("endtime") != null)
                            .mapToLong(plan -> (plan.getDate("endtime").getTime() - plan.getDate("starttime").getTime()) / 1000).sum();
                    // Load = used × 100 ÷ shift length, 2 decimals: 14400 used of 28800 gives
                    // 50.00. A zero or negative shift length gives 0 instead of dividing by zero.
                    BigDecimal loadRate = shiftSeconds <= 0 ? BigDecimal.ZERO
                            : BigDecimal.valueOf(usedSeconds * 100).divide(BigDecimal.valueOf(shiftSeconds), 2, RoundingMode.HALF_UP);
                    // Remaining is the unused seconds divided by the HOUR value of
                    // WorkHourUnitEnum; it goes negative when plans take more time than the shift
                    // has.
                    BigDecimal remain = BigDecimal.valueOf(shiftSeconds - usedSeconds).divide(WorkHourUnitEnum.HOUR.getTime(), 2, RoundingMode.HALF_UP);
                    // The key is lineId_formattedDate_shiftId, with the date formatted by
                    // ManualScheduleHelper.formatDate, so readers must build keys the same way.
                    rates.put(productLineId + "_" + ManualScheduleHelper.formatDate(date) + "_" + shift.getShiftId(),
                            new ManualSchedulPlanCalResultModel(loadRate, remain));
                }
            }
        }
        return rates;
    }

    /**
     * 运算参数手工排产暂存中未删除的计划
     */
    private static List<DynamicObject> getTempPlanList(long paramId) {
        long tempDataId = ManualScheduleHelper.getTempDataId(paramId);
        // An id of 0 means the parameter has no temp record, and the load is skipped.
        DynamicObject tempData = tempDataId == 0 ? null : BusinessDataServiceHelper.loadSingle(tempDataId, "pfcs_scheduleplan_manual");
        List<DynamicObject> plans = new ArrayList<>(16);
        if (tempData != null) {
            // Rows whose status is the delete status stay in the record but are left out here, so
            // neither loads nor cells count them.
            tempData.getDynamicObjectCollection("entryentity").stream()
                    .filter(row -> !StringUtils.equals(row.getString("rowstatus"), ManualDetailStatusEnum.DELETE.getValue())).forEach(plans::add);
        }
        return plans;
    }

    /**
     * 手工排产日历的数据：每个生产顺序一行，单元格为暂存计划的显示文本及其明细（json），非未锁定的计划单元格记入不可编辑信息
     */
    public static DynamicObject initManualWorkCalendarDy(MainEntityType type, ManualScheduleShowParamModel paramModel,
                                                         List<ManualWorkCalendarModel> calendars) {
        DynamicObject calendarDy = new DynamicObject(type);
        EntryType entryType = (EntryType) type.getAllEntities().get("entryentity");
        DynamicObjectCollection rows = calendarDy.getDynamicObjectCollection("entryentity");
        HashMap<Integer, List<String>> disableMap = new HashMap<>(16);
        // Every non-deleted temp plan is looked at, but only those of the opened node are placed.
        for (DynamicObject plan : getTempPlanList(paramModel.getParamId())) {
            String dateStr = ManualScheduleHelper.formatDate(plan.getDate("scheduledate"));
            String lineId = plan.getString("scheduleline_id");
            // When opened by line the node is the line id and columns are dates; when opened by
            // date the node is the date string and columns are line ids.
            if (!StringUtils.equals(paramModel.getOpenNodeId(), paramModel.isLineOpenType() ? lineId : dateStr)) {
                continue;
            }
            // The cell key is column key plus shift id, with "_show" or "_store" added below, for
            // example "<lineId>_<shiftId>_show".
            String key = (paramModel.isLineOpenType() ? dateStr : lineId) + "_" + plan.getLong("shitfclass_id");
            int rowIndex = plan.getInt("scheduleseq") - 1;
            // Plans with no matching show field on the type, or with a sequence below 1, are
            // skipped.
            if (entryType.property(key + "_show") == null || rowIndex < 0) {
                continue;
            }
            // Rows are added until the plan's row exists, each titled with its 1-based number:
            // sequence 3 on an empty grid adds rows "1", "2" and "3".
            while (rows.size() <= rowIndex) {
                rows.addNew().set("plandate", String.valueOf(rows.size()));
            }
            ManualScheduleDetailModel detailModel = getDetailModel(plan);
            // A later plan for the same row and cell overwrites an earlier one in both fields.
            rows.get(rowIndex).set(key + "_store", SerializationUtils.toJsonString(detailModel));
            rows.get(rowIndex).set(key + "_show", getDetailModelShowValue(detailModel));
            // Cells whose business type is not "A" go into the per-row disable list; the map is
            // stored as Base64 under disableinfo.
            if (!StringUtils.equals(detailModel.getBizType(), "A")) {
                disableMap.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(key + "_show");
            }
        }
        calendarDy.set("disableinfo", SerializationUtils.serializeToBase64(disableMap));
        return calendarDy;
    }

    private static ManualScheduleDetailModel getDetailModel(DynamicObject plan) {
        ManualScheduleDetailModel detailModel = new ManualScheduleDetailModel();
        detailModel.setMergeKey(plan.getString("mergekey"));
        detailModel.setPlanId(plan.getLong("planid_id"));
        detailModel.setScheduleSeq(plan.getInt("scheduleseq"));
        detailModel.setScheduleQty(plan.getBigDecimal("scheduleqty"));
        detailModel.setStatus(plan.getString("rowstatus"));
        detailModel.setBizType(plan.getString("biztype"));
        detailModel.setBeginDate(plan.getDate("starttime"));
        detailModel.setEndDate(plan.getDate("endtime"));
        detailModel.setRemark(plan.getString("remark"));
        detailModel.setCustomValue(plan.getString("customvalue"));
        // A plan without a material gets a null name, which getDetailModelShowValue prints as an
        // empty first line.
        DynamicObject material = plan.getDynamicObject("materiel");
        detailModel.setMaterialName(material == null ? null : material.getString("name"));
        DynamicObject unit = plan.getDynamicObject("unit");
        // Without a unit the precision, rounding mode and unit name stay unset.
        if (unit != null) {
            detailModel.setUnitName(unit.getString("name"));
            detailModel.setPrecision(unit.getInt("precision"));
            // The unit's precision-account code is turned into a RoundingMode by
            // getRoundingModeByType.
            detailModel.setRoundingMode(getRoundingModeByType(unit.getString("precisionaccount")));
        }
        return detailModel;
    }

    /**
     * 日历单元格的显示文本：物料名称，数量及单位，锁定、投放状态，备注
     */
    public static String getDetailModelShowValue(ManualScheduleDetailModel detailModel) {
        // Lines are joined with "\n": material name, then the quantity from getDealScheduleQty
        // with the unit name, then a status line and the remark when present.
        StringBuilder show = new StringBuilder(detailModel.getMaterialName() == null ? "" : detailModel.getMaterialName());
        // toPlainString keeps the quantity out of exponent notation.
        show.append("\n").append(detailModel.getDealScheduleQty().toPlainString()).append(detailModel.getUnitName() == null ? "" : detailModel.getUnitName());
        // "B" plans show the locked text and "C" plans the dropped text; any other type adds no
        // status line.
        if (StringUtils.equals(detailModel.getBizType(), "B")) {
            show.append("\n").append(ResManager.loadKDString("已锁定", "SchedulePlanHelper_12", "mmc-pfcs-business"));
        } else if (StringUtils.equals(detailModel.getBizType(), "C")) {
            show.append("\n").append(ResManager.loadKDString("已投放", "SchedulePlanHelper_13", "mmc-pfcs-business"));
        }
        // A blank remark adds no line, so a cell may have only two lines.
        if (StringUtils.isNotBlank(detailModel.getRemark())) {
            show.append("\n").append(detailModel.getRemark());
        }
        return show.toString();
    }

    /**
     * 计量单位舍入方式：1四舍五入，2舍位，3进位
     */
    public static RoundingMode getRoundingModeByType(String precisionAccount) {
        // "2" rounds down and "3" rounds up; any other code, null included, rounds half up.
        if ("2".equals(precisionAccount)) {
            return RoundingMode.DOWN;
        }
        return "3".equals(precisionAccount) ? RoundingMode.UP : RoundingMode.HALF_UP;
    }
}
