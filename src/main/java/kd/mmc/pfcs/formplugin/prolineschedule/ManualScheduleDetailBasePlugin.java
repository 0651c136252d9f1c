/*
 * Serves as the shared base for the manual scheduling detail forms. It reads the custom parameters
 * that the opener places on the form show parameter: the open type, the open node id, a JSON list
 * of work calendars and a param id. It also splits cell field names on "_" to recover the line id
 * or date, and the shift id. Extension points go through a freshly built PluginProxy around
 * ScheduleWorkbenchServiceImpl. The open type decides how ids are read, both in the field decoding
 * and in the capacity load-rate query.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.FillDimensionModel;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.common.model.ManualScheduleShowParamModel;
import kd.mmc.pfcs.common.model.ManualShiftModel;
import kd.mmc.pfcs.common.model.ManualWorkCalendarModel;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchService;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchServiceImpl;

public class ManualScheduleDetailBasePlugin extends AbstractFormPlugin {

    protected static String STORE_END_FLAG = "_store";
    protected static String SHOW_END_FLAG = "_show";
    protected static String LOADRATE_FLAG = "_loadrate";
    protected static String REMAININGCAPACITY_FLAG = "_remaincap";
    
    protected static final String KEY_ENTRYENTITY = "entryentity";
    
    /**
     * Extension key passed to every PluginProxy.create call below, so all the workbench hooks
     * share one extension point.
     */
    private static final String PFCS_SCHEDULEWORKBENCH_EXT = "PFCS_SCHEDULEWORKBENCH_EXT";

    /**
     * Finds the shift model for the production line, date and shift encoded in the given field name.
     */
    protected ManualShiftModel getShiftModelOfLine(String fieldName) {
        // Returns null when the show parameter carries no serialized calendar list, and then no
        // shift can be matched.
        List<ManualWorkCalendarModel> calendarModelList = getManualWorkCalendarModel(this.getView().getFormShowParameter());
        if (CollectionUtils.isEmpty(calendarModelList)) {
            return null;
        }
        // All three ids come from the same field name and open type. When opened by line, the date
        // is field part 0 and the line is the open node; otherwise the line is part 0 and the date
        // is the open node. Either way the shift is part 1.
        String dateStr = getScheduleDateStr(this.getView().getFormShowParameter(), fieldName);
        long classId = getClassId(this.getView().getFormShowParameter(), fieldName);
        long productLineId = getProductLineId(this.getView().getFormShowParameter(), fieldName);
        // The date text is parsed with the "yy/M/d" pattern and compared by exact millisecond
        // value. A calendar entry matches only if its stored date equals the parsed instant
        // exactly.
        Date date = ManualScheduleHelper.parseDate(dateStr, "yy/M/d");
        for (ManualWorkCalendarModel calendarModel : calendarModelList) {
            // The first calendar entry with the same line and date whose shift list has the shift
            // id wins. If none matches, the method falls through to null.
            if (calendarModel.getProLineId() == productLineId && date.getTime() == calendarModel.getDate()) {
                for (ManualShiftModel shiftModel : calendarModel.getShiftModels()) {
                    if (shiftModel.getShiftId() == classId) {
                        return shiftModel;
                    }
                }
            }
        }
        return null;
    }

    protected String validatepropertyChanged(IFormView view, PropertyChangedArgs e) {
        // The lambda cannot assign a local variable, so the service result is carried out through
        // this reference. If the proxy never invokes the lambda, the reference stays empty and the
        // method returns null.
        AtomicReference<String> reference = new AtomicReference<>();
        // A new proxy and a new default service instance are built on every call; nothing is
        // cached between calls.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        pluginProxy.callReplaceIfPresent(service -> {
            String msg = service.validatepropertyChanged(view, e);
            reference.set(msg);
            return reference.get();
        });
        return reference.get();
    }

    protected String getSelectMergeKey(IFormView view) {
        AtomicReference<String> reference = new AtomicReference<>();
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        pluginProxy.callReplaceIfPresent(service -> {
            String mergeKey = service.getSelectMergeKey(view);
            reference.set(mergeKey);
            return reference.get();
        });
        return reference.get();
    }

    protected DynamicObject getOrderDyn(IFormView view, String mergeKey) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<DynamicObject> reference = new AtomicReference<>();
        // Same capture pattern as the validation hook: the returned order is whatever the service
        // call yields, or null if the lambda is not invoked.
        pluginProxy.callReplaceIfPresent(service -> {
            DynamicObject orderDyn = service.getOrderDyn(view, mergeKey);
            reference.set(orderDyn);
            return reference.get();
        });
        return reference.get();
    }

    protected DynamicObject getOrderMaterial(IFormView view, DynamicObject orderDyn) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<DynamicObject> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(service -> {
            DynamicObject orderMaterial = service.getOrderMaterial(view, orderDyn);
            reference.set(orderMaterial);
            return reference.get();
        });
        return reference.get();
    }

    protected void setTempPlanMatInfo(IFormView view, DynamicObject orderDyn, DynamicObject tempEntryDyn) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        // The hook has nothing to return, so the lambda returns null only to satisfy the function
        // shape. The service is expected to fill tempEntryDyn in place.
        pluginProxy.callReplaceIfPresent(service -> {
            service.setTempPlanMatInfo(view, orderDyn, tempEntryDyn);
            return null;
        });
    }

    protected void setDetailModelMatInfo(IFormView view, DynamicObject orderDyn,ManualScheduleDetailModel detailModel) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        // Like the temp-entry hook, this works by side effect: the service fills the material
        // fields on detailModel directly.
        pluginProxy.callReplaceIfPresent(service -> {
            service.setDetailModelMatInfo(view, orderDyn,detailModel);
            return null;
        });
    }

    protected Map<String,Object> getScheduleInfo(IFormView view,PropertyChangedArgs args) {
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<Map<String,Object>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(service -> {
            reference.set(  service.getScheduleInfo(view,args));
            return reference.get();
        });
        return reference.get();
    }

    protected String getOpenType() {
        return getOpenType(this.getView().getFormShowParameter());
    }

    protected String getOpenType(FormShowParameter showParameter) {
        // The custom param is cast to String, so a parameter of any other type fails with
        // ClassCastException.
        return (String) showParameter.getCustomParam("openType");
    }

    protected String getGranularity(FormShowParameter showParameter) {
        return (String) showParameter.getCustomParam("granularity");
    }

    protected Long getParamId(FormShowParameter showParameter) {
        String paramIdStr = (String) showParameter.getCustomParam("paramIdStr");
        // Long.parseLong throws NumberFormatException when the parameter is missing or not
        // numeric, so the opener must always supply it.
        return Long.parseLong(paramIdStr);
    }

    protected List<ManualWorkCalendarModel> getManualWorkCalendarModel(FormShowParameter showParameter) {
        String paramString = (String) showParameter.getCustomParam("ManualWorkCalendarModel");
        if (paramString == null) {
            return null;
        }
        // Absent parameter yields null rather than an empty list, so callers must null-check.
        return SerializationUtils.fromJsonStringToList(paramString, ManualWorkCalendarModel.class);
    }

    /**
     * Opened by line: the line id is the open node; otherwise it is the first part of the field name.
     */
    protected Long getProductLineId(FormShowParameter showParameter, String field) {
        String openType = getOpenType(showParameter);
        if (StringUtils.equals("line", openType)) {
            String productLineIdStr = (String) showParameter.getCustomParam("openNodeId");
            // Opened by line, the field argument is never read, which is why callers may pass null
            // in this case.
            return Long.parseLong(productLineIdStr);
        }
        String[] fieldStrs = field.split("_");
        return Long.parseLong(fieldStrs[0]);
    }

    /**
     * Opened by line: the date is the first part of the field name; otherwise it is the open node.
     */
    protected Date getScheduleDate(FormShowParameter showParameter, String field) {
        String openType = getOpenType(showParameter);
        if (StringUtils.equals("line", openType)) {
            String[] fieldStrs = field.split("_");
            // Opened by line, the date text is the part before the first "_", and the open node id
            // is ignored.
            return ManualScheduleHelper.parseDate(fieldStrs[0]);
        }
        String dateStr = (String) showParameter.getCustomParam("openNodeId");
        return ManualScheduleHelper.parseDate(dateStr);
    }

    protected String getScheduleDateStr(FormShowParameter showParameter, String field) {
        String openType = getOpenType(showParameter);
        if (StringUtils.equals("line", openType)) {
            String[] fieldStrs = field.split("_");
            // Returns the raw date text without parsing, so it keeps whatever format the field key
            // was built with.
            return fieldStrs[0];
        }
        return (String) showParameter.getCustomParam("openNodeId");
    }

    /**
     * The shift id is the second part of the field name.
     */
    protected Long getClassId(FormShowParameter showParameter, String field) {
        // Part 1 is used in both open modes; a field without "_" throws
        // ArrayIndexOutOfBoundsException.
        String[] fieldStrs = field.split("_");
        return Long.parseLong(fieldStrs[1]);
    }

    protected List<FillDimensionModel> getFillDimensionList(FormShowParameter showParameter) {
        List<ManualWorkCalendarModel> manualWorkCalendarModel = getManualWorkCalendarModel(showParameter);
        String openType = getOpenType(showParameter);
        if (StringUtils.equals(openType, "line")) {
            // A null field works here because the line branch of getProductLineId reads only the
            // open node id.
            Long productLineId = getProductLineId(showParameter, null);
            return SchedulePlanHelper.getFillDimensionList(productLineId, new ManualScheduleShowParamModel(showParameter), manualWorkCalendarModel);
        } else {
            // The date branch of getScheduleDate likewise reads only the open node id, so the null
            // field is never split.
            Date scheduleDate = getScheduleDate(showParameter, null);
            return SchedulePlanHelper.getFillDimensionListByDate(scheduleDate,
                    new ManualScheduleShowParamModel(showParameter), manualWorkCalendarModel);
        }
    }

    protected Map<String, ManualSchedulPlanCalResultModel> getPageCapacityLoadRate(FormShowParameter showParameter, List<FillDimensionModel> dimensionList, ManualScheduleShowParamModel paramModel) {
        List<Date> planDateList = new ArrayList<>(16);
        Set<Long> productLineIdList = new HashSet<>(16);
        if (StringUtils.equals(getOpenType(showParameter), "line")) {
            Long productLineId = getProductLineId(showParameter, null);
            productLineIdList.add(productLineId);
            // Dimension entries whose form id has no "_" and is not "plandate" are treated as
            // column keys. Opened by line, these are date texts; they are first gathered into a
            // set, so repeated dates appear once in the list.
            planDateList.addAll(dimensionList.stream().filter(x -> !x.getFormId().contains("_") && !"plandate".equals(x.getFormId())).map(x -> ManualScheduleHelper.parseDate(x.getFormId())).collect(Collectors.toSet()));
        } else {
            Date scheduleDate = getScheduleDate(showParameter, null);
            planDateList.add(scheduleDate);
            // Opened by date, those same column keys are parsed as line ids, and the set built
            // here replaces the empty one above.
            productLineIdList = dimensionList.stream().filter(x -> !x.getFormId().contains("_") && !"plandate".equals(x.getFormId())).map(x -> Long.parseLong(x.getFormId())).collect(Collectors.toSet());
        }
        // The shift ids come from the full dimension list, so the query covers every line, date
        // and shift combination present on the page.
        Set<Long> shiftIdList = SchedulePlanHelper.getShiftIdList(dimensionList);

        List<ManualWorkCalendarModel> manualWorkCalendarModel = getManualWorkCalendarModel(showParameter);
        Map<String, ManualSchedulPlanCalResultModel> capacityLoadRate = SchedulePlanHelper.getCapacityLoadRate(productLineIdList, shiftIdList, planDateList, null, paramModel, manualWorkCalendarModel);
        return capacityLoadRate;
    }

    protected Map<String, BigDecimal> getCountColorSetting() {
        HashMap<String, BigDecimal> colorMap = new HashMap<>(2);
        // A null filter reads an unfiltered row set; only the single row queryOne returns is used,
        // taking its two entry fields through their aliases.
        DynamicObject countColorSetting = QueryServiceHelper.queryOne("pfcs_countcolorsetting", "entryentity.forewarnbetween forewarnbetween,entryentity.forewarnto forewarnto", null);
        // With no setting row, the map comes back empty rather than null.
        if (null == countColorSetting) {
            return colorMap;
        }
        BigDecimal forewarnbetween = countColorSetting.getBigDecimal("forewarnbetween");
        BigDecimal forewarnto = countColorSetting.getBigDecimal("forewarnto");
        // A null threshold is left out of the map, so callers must test for each key before using
        // it.
        if (null != forewarnbetween) {
            colorMap.put("forewarnbetween", forewarnbetween);
        }
        if (null != forewarnto) {
            colorMap.put("forewarnto", forewarnto);
        }
        return colorMap;
    }

    /**
     * Disables the cells stored in the calendar's serialized disable info, keyed by row index.
     */
    protected void dealUnEnablePlan(DynamicObject calendarDyn) {
        String disableInfoStr = calendarDyn.getString("disableinfo");
        // The disable info is a Base64-serialized map from entry row index to the field keys to
        // lock in that row. The unchecked cast assumes exactly that shape.
        Map<Integer, List<String>> disableMap = (Map<Integer, List<String>>) SerializationUtils.deSerializeFromBase64(disableInfoStr);
        for (Map.Entry<Integer, List<String>> disableEntry : disableMap.entrySet()) {
            // Each row's listed fields are disabled together. Rows not in the map keep their
            // current enable state.
            this.getView().setEnable(Boolean.FALSE, disableEntry.getKey(), disableEntry.getValue().toArray(new String[0]));
        }
    }
}
