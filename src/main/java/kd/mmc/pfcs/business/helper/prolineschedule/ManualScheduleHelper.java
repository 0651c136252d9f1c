/*
 * Helpers of manual scheduling. filterSchedulePlanByDataSource keeps the plans that came from an
 * unscheduled order, the ones whose quantities are written back to it; updateMergeKeyByFilter gives
 * plans the merge key of their merge dimensions' values. The adjust page's temp record
 * (pfcs_scheduleplan_manual, one per compute parameter) holds copies of the window's plans, its rows
 * mapped to the plans' fields; a row with a status is an edit not yet saved to its plan. Days are
 * written as yy/M/d; getScheduleDateList gives the days of a compute parameter's scheduling window.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.enums.ManualDetailStatusEnum;
import kd.mmc.pfcs.common.model.ManualDateModel;
import kd.mmc.pfcs.common.util.DateUtils;

public class ManualScheduleHelper {

    /**
     * 有来源订单的排产计划
     */
    public static DynamicObject[] filterSchedulePlanByDataSource(DynamicObject[] plans, boolean fromWorkBench) {
        // Keeps only plans whose sourceorderid is non-zero, in their input order, and returns them
        // in a new array, so the caller's array is left as it was.
        return Arrays.stream(plans).filter(plan -> plan.getLong("sourceorderid") != 0).toArray(DynamicObject[]::new);
    }

    /**
     * 按默认合并维度重算排产计划的合并号并保存：各维度非空的值依次加下划线
     */
    public static void updateMergeKeyByFilter(QFilter filter, String entityNumber) {
        // Uses the plan dimensions materiel and unit, not the order's dimensions from
        // getMergeDimension, which use sourceunit in place of unit.
        updateMergeKeyByFilter(filter, entityNumber, PLAN_MERGE_DIMENSION);
    }

    /**
     * 排产计划的默认合并维度：订单合并维度（物料、单位）在计划上的字段
     */
    private static final List<String> PLAN_MERGE_DIMENSION = Arrays.asList("materiel", "unit");

    /**
     * Two-digit year with unpadded month and day. parseDate and formatDate share this pattern, so
     * text made by formatDate parses back to the same day.
     */
    private static final String DATE_PATTERN = "yy/M/d";

    /**
     * 按yy/M/d解析日期
     */
    public static Date parseDate(String dateStr) {
        return parseDate(dateStr, DATE_PATTERN);
    }

    /**
     * 按格式解析日期
     */
    public static Date parseDate(String dateStr, String pattern) {
        try {
            // A new SimpleDateFormat is built on each call because the class is not thread-safe,
            // and one shared instance could be corrupted by concurrent callers. The formatter is
            // lenient and parse(String) reads only a leading date, so out-of-range parts roll over
            // and trailing text is ignored rather than rejected.
            return new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            // The checked ParseException becomes an unchecked IllegalArgumentException whose
            // message is the rejected text, with the original exception kept as the cause.
            throw new IllegalArgumentException(dateStr, e);
        }
    }

    /**
     * 日期格式化为yy/M/d
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * 运算参数排产窗口（计划日期起至加排产天数止）的每一天：日期文本（yy/M/d）及带星期的文本
     */
    public static List<ManualDateModel> getScheduleDateList(long paramId, Boolean flag) {
        // Initial capacity only; the list grows to plandays + 1 entries.
        List<ManualDateModel> dates = new ArrayList<>(16);
        DynamicObject param = SchedulePlanHelper.queryComputeParam(paramId, "proplandate,plandays");
        if (param == null || param.getDate("proplandate") == null) {
            // An unknown compute parameter, or one without a plan date, gives an empty list rather
            // than null.
            return dates;
        }
        // Locale.CHINA fixes the weekday name in the second text, whatever the server locale is.
        SimpleDateFormat week = new SimpleDateFormat("yy/M/d EEEE", Locale.CHINA);
        Date date = SchedulePlanHelper.getShortData(param.getDate("proplandate"));
        // The bound is inclusive, so plandays 0 gives one day and plandays 6 gives seven
        // consecutive days, each one day after the last.
        for (int i = 0; i <= param.getInt("plandays"); i++) {
            dates.add(new ManualDateModel(formatDate(date), week.format(date)));
            date = DateUtils.addDay(date, 1);
        }
        return dates;
    }

    /**
     * 运算参数的手工排产暂存单id，没有时为0
     */
    public static long getTempDataId(long paramId) {
        DynamicObject temp = QueryServiceHelper.queryOne("pfcs_scheduleplan_manual", "id", new QFilter[]{new QFilter("paramid", "=", paramId)});
        // A missing temp record yields 0, which callers can test instead of checking for null.
        return temp == null ? 0L : temp.getLong("id");
    }

    /**
     * 工作台运算参数下未保存（行状态非空）的暂存明细
     */
    public static QFilter getTempDataFilter(IFormView view) {
        // The parameter comes from the workbench view, so only the temp record of the compute
        // parameter open in that view matches.
        QFilter filter = new QFilter("paramid", "=", SchedulePlanHelper.getWordSpaceParamId(view));
        // The three statuses are the edit statuses of a temp row; a row with any other status is
        // already in step with its plan.
        filter.and(new QFilter("entryentity.rowstatus", "in", Arrays.asList(ManualDetailStatusEnum.INSERT.getValue(),
                ManualDetailStatusEnum.UPDATE.getValue(), ManualDetailStatusEnum.DELETE.getValue())));
        return filter;
    }

    /**
     * 排产计划与暂存明细共有的字段及其明细表字段，haveentry时字段带分录前缀
     */
    public static Map<String, String> getFieldToTableMap(String type) {
        Map<String, String> fieldMap = new HashMap<>(32);
        for (String field : PLAN_TEMP_FIELDS) {
            // Each key is mapped to its column name, for example "materiel" to "fmateriel", or
            // "entryentity.materiel" to "fmateriel" with haveentry. Any other type yields the bare
            // field names, and the map always has one entry per shared field.
            fieldMap.put("haveentry".equals(type) ? "entryentity." + field : field, "f" + field);
        }
        return fieldMap;
    }

    /**
     * 暂存明细写入排产计划的字段，顺序同排序后的明细字段（不含计划id），其后为新计划id及编号
     */
    public static List<String> getSchedulePlanField() {
        List<String> fields = new ArrayList<>(32);
        // The map is a HashMap with no stable order, so the keys are sorted to give callers a
        // fixed, alphabetical column order. planid is dropped and the entry prefix stripped, so
        // "entryentity.remark" becomes "remark".
        getFieldToTableMap("haveentry").keySet().stream().sorted().filter(field -> !"entryentity.planid".equals(field))
                .forEach(field -> fields.add(field.substring("entryentity.".length())));
        // id and billno are appended after the sorted fields, so callers that line up values by
        // position must put them last.
        fields.add("id");
        fields.add("billno");
        return fields;
    }

    /**
     * 按大小拆分列表
     */
    public static <T> List<List<T>> partitionList(List<T> list, int size) {
        // size must be positive: 0 makes the integer division throw ArithmeticException. For 5
        // items and size 2 the result is three lists of sizes 2, 2 and 1; an empty list gives no
        // parts.
        List<List<T>> parts = new ArrayList<>(list.size() / size + 1);
        for (int i = 0; i < list.size(); i += size) {
            // Each part is copied into its own ArrayList, so later changes to the source list do
            // not show through a subList view.
            parts.add(new ArrayList<>(list.subList(i, Math.min(i + size, list.size()))));
        }
        return parts;
    }

    /**
     * 待排产订单的合并维度：物料、单位
     */
    public static List<String> getMergeDimension() {
        // Returns a fresh copy, so a caller may add to or remove from it without changing the
        // shared constant.
        return new ArrayList<>(ORDER_MERGE_DIMENSION);
    }

    /**
     * 合并维度及其在待排产订单上的属性
     */
    public static Map<String, IDataEntityProperty> getMergeDimensionMap() {
        MainEntityType orderType = MetadataServiceHelper.getDataEntityType("pfcs_unscheduledorders");
        // LinkedHashMap keeps the dimensions in getMergeDimension order for callers that build
        // keys from them.
        Map<String, IDataEntityProperty> dimensionMap = new LinkedHashMap<>(8);
        for (String dimension : getMergeDimension()) {
            dimensionMap.put(dimension, orderType.findProperty(dimension));
        }
        return dimensionMap;
    }

    /**
     * 实体分录的字段标识
     */
    public static List<String> getEntryFieldKeyList(String entityNumber, String entryKey) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
        // entryKey must name an entity of the type. The field keys of that entry come back in the
        // metadata's own order.
        return new ArrayList<>(type.getAllEntities().get(entryKey).getFields().keySet());
    }

    /**
     * 运算参数的生产组织id
     */
    public static String getOrgId(Long paramId) {
        DynamicObject param = SchedulePlanHelper.queryComputeParam(paramId, "produceorg");
        // Returns null when the compute parameter is missing; otherwise it returns the org id as
        // decimal text, which callers such as judgeOverOrderQty parse back with Long.parseLong.
        return param == null ? null : String.valueOf(param.getLong("produceorg"));
    }

    /**
     * 工作台运算参数的生产组织id
     */
    public static String getOrgId(IFormView view) {
        return getOrgId(SchedulePlanHelper.getWordSpaceParamId(view));
    }

    /**
     * 物料在该生产线、班次（0为不分班次）、日期已有未删除的暂存计划时的提示，否则为空
     */
    public static String judgePlanDuplicate(Long paramId, Long materialId, Long lineId, Long classId, Date scheduleDate) {
        if (materialId == null || materialId == 0L) {
            // With no material chosen there is nothing to compare, so no conflict is reported.
            return "";
        }
        QFilter filter = new QFilter("paramid", "=", paramId);
        filter.and(new QFilter("entryentity.materiel", "=", materialId));
        filter.and(new QFilter("entryentity.scheduleline", "=", lineId));
        filter.and(new QFilter("entryentity.scheduledate", "=", scheduleDate));
        // Rows already marked for deletion do not count as existing plans, so a deleted plan's
        // slot can be filled again.
        filter.and(new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.DELETE.getValue()));
        // A null or zero shift adds no shift condition, so a plan in any shift on that line and
        // day counts as a duplicate.
        if (classId != null && classId != 0L) {
            filter.and(new QFilter("entryentity.shitfclass", "=", classId));
        }
        if (!QueryServiceHelper.exists("pfcs_scheduleplan_manual", new QFilter[]{filter})) {
            return "";
        }
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "number");
        // The message shows the material's number, or the raw id when the material cannot be
        // loaded.
        return String.format(ResManager.loadKDString("物料%s在该生产线、班次、日期已有排产计划，不能重复排产。", "ManualScheduleHelper_0",
                "mmc-pfcs-business"), material == null ? materialId : material.getString("number"));
    }

    /**
     * 按合并维度重算实体数据的合并号并保存：各维度非空的值依次加下划线
     */
    public static void updateMergeKeyByFilter(QFilter filter, String entityNumber, List<String> mergeDimension) {
        // Only id, mergekey and the dimension fields are loaded, because only mergekey is changed
        // before saving.
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(entityNumber, "id,mergekey," + String.join(",", mergeDimension), new QFilter[]{filter});
        for (DynamicObject dataEntity : dataEntities) {
            StringBuilder mergeKey = new StringBuilder();
            for (String dimension : mergeDimension) {
                String value = dataEntity.getString(dimension);
                // Blank values are skipped without a placeholder, so dimension values A and B give
                // "A_B_", and A with a blank second value gives "A_". The trailing underscore is
                // always kept.
                if (StringUtils.isNotBlank(value)) {
                    mergeKey.append(value).append("_");
                }
            }
            dataEntity.set("mergekey", mergeKey.toString());
        }
        // Saving is skipped when the filter matched nothing.
        if (dataEntities.length > 0) {
            SaveServiceHelper.save(dataEntities);
        }
    }

    /**
     * 待排产订单的合并维度
     */
    private static final List<String> ORDER_MERGE_DIMENSION = Arrays.asList("materiel", "sourceunit");

    /**
     * 排产计划与手工排产暂存明细共有的字段
     */
    private static final List<String> PLAN_TEMP_FIELDS = Arrays.asList("productorg", "materiel", "unit", "baseunit", "scheduleline",
            "shitfclass", "scheduledate", "starttime", "endtime", "scheduleqty", "schedulebaseqty", "scheduleseq", "mergekey", "remark",
            "datasource", "biztype", "sourceorderid", "sourceorderentryid", "planid");
}
