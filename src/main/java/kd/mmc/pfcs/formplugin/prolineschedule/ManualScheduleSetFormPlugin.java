/*
 * Handles the dialog in which one manual schedule entry is entered or edited: material, quantity,
 * unit, start and end time, remark and an optional custom value. The "storeValue" custom param
 * selects the mode. When it is blank, the dialog creates a new entry for a product line, shift and
 * date, taking default times from the parent's ManualWorkCalendarModel list. When it is set, the
 * dialog loads an existing entry from pfcs_scheduleplan_manual by its unique key and locks the
 * material. F7 lookups limit the material and unit choices. On OK, the input is checked with a
 * helper and then returned to the parent as a map before the dialog closes.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.common.enums.ScheduleGranularityEnum;
import kd.mmc.pfcs.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.common.model.ManualShiftModel;
import kd.mmc.pfcs.common.model.ManualUniqueJudgeModel;
import kd.mmc.pfcs.common.model.ManualWorkCalendarModel;

public class ManualScheduleSetFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        // Both F7 fields share beforeF7Select, which tells them apart by property name.
        BasedataEdit matEdit = this.getControl("materiel");
        if (matEdit != null) {
            matEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit unitEdit = this.getControl("unit");
        if (unitEdit != null) {
            unitEdit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String storeValue = (String) this.getView().getFormShowParameter().getCustomParam("storeValue");
        // A blank storeValue means create mode; the block below only fills default start and end
        // times, and it always returns.
        if (!StringUtils.isNotBlank(storeValue)) {
            String productLineIdStr = (String) this.getView().getFormShowParameter().getCustomParam("productLineIdStr");
            if (StringUtils.isBlank(productLineIdStr)) {
                return;
            }
            long productLineId = Long.parseLong(productLineIdStr);
            String classIdStr = (String) this.getView().getFormShowParameter().getCustomParam("classIdStr");
            // A blank classIdStr means scheduling is not by shift, and it is compared as shift id
            // 0.
            long classId = StringUtils.isBlank(classIdStr) ? 0 : Long.parseLong(classIdStr);
            String scheduleDateStr = (String) this.getView().getFormShowParameter().getCustomParam("scheduleDateStr");
            Date date = ManualScheduleHelper.parseDate(scheduleDateStr);
            // The calendar models come from the parent view's own show parameter, so this dialog
            // relies on the parent having been opened with "ManualWorkCalendarModel".
            String paramString = (String) this.getView().getParentView().getFormShowParameter().getCustomParam("ManualWorkCalendarModel");
            List<ManualWorkCalendarModel> calendarModelList = SerializationUtils.fromJsonStringToList(paramString, ManualWorkCalendarModel.class);
            for (ManualWorkCalendarModel calendarModel : calendarModelList) {
                // A model matches only when its line id and its date, in epoch milliseconds, both
                // equal exactly the parsed scheduleDateStr; a date with a different time of day
                // does not match.
                if (calendarModel.getProLineId() == productLineId && date.getTime() == calendarModel.getDate().longValue()) {
                    for (ManualShiftModel shiftModel : calendarModel.getShiftModels()) {
                        if (shiftModel.getShiftId() == classId) {
                            this.getModel().setValue("starttime", shiftModel.getBeginTime());
                            this.getModel().setValue("endtime", shiftModel.getEndTime());
                            // The first matching shift wins and ends the method. If no line, date
                            // or shift matches, the time fields keep their defaults.
                            return;
                        }
                    }
                }
            }
            return;
        }
        String uniqueJudgeModelStr = (String) this.getView().getFormShowParameter().getCustomParam("ManualUniqueJudgeModelStr");
        ManualUniqueJudgeModel uniqueJudgeModel = SerializationUtils.fromJsonString(uniqueJudgeModelStr, ManualUniqueJudgeModel.class);
        String paramIdStr = (String) this.getView().getFormShowParameter().getCustomParam("paramIdStr");
        QFilter qFilter = new QFilter("paramid", "=", Long.parseLong(paramIdStr));
        qFilter.and(new QFilter("entryentity.scheduleline", "=", uniqueJudgeModel.getScheduleLineId()));
        // The edit-mode lookup key is paramid plus line, date, plan id, merge key and sequence.
        // The shift class is added only when the granularity is CLASS, so for other granularities
        // entries that differ only by shift class cannot be told apart.
        qFilter.and(new QFilter("entryentity.scheduledate", "=", ManualScheduleHelper.parseDate(uniqueJudgeModel.getScheduleDateStr())));
        qFilter.and(new QFilter("entryentity.planid", "=", uniqueJudgeModel.getPlanId()));
        qFilter.and(new QFilter("entryentity.mergekey", "=", uniqueJudgeModel.getMergeKey()));
        qFilter.and(new QFilter("entryentity.scheduleseq", "=", uniqueJudgeModel.getScheduleSeq()));
        if (StringUtils.equals(ScheduleGranularityEnum.CLASS.getValue(), (CharSequence) this.getView().getFormShowParameter().getCustomParam("granularity"))) {
            qFilter.and(new QFilter("entryentity.shitfclass", "=", uniqueJudgeModel.getShiftClassId()));
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pfcs_scheduleplan_manual",
                "entryentity.materiel materiel,entryentity.scheduleqty scheduleqty,entryentity.starttime starttime,entryentity.endtime endtime,entryentity.unit unit,entryentity.datasource datasource,entryentity.remark remark,entryentity.customvalue customvalue", new QFilter[]{qFilter});
        // If no entry matches, the form stays empty and editable, as in create mode.
        if (dynamicObject == null) {
            return;
        }
        this.getModel().setItemValueByID("materiel", dynamicObject.get("materiel"));
        this.getModel().setValue("scheduleqty", dynamicObject.get("scheduleqty"));
        this.getModel().setValue("unit", dynamicObject.get("unit"));
        // Stored start and end times are dates, but the form takes seconds since the start of the
        // day, so they are converted with getTimeValue.
        this.getModel().setValue("starttime", getTimeValue(dynamicObject.getDate("starttime")));
        this.getModel().setValue("endtime", getTimeValue(dynamicObject.getDate("endtime")));
        this.getModel().setValue("remark", dynamicObject.get("remark"));

        // The custom value is copied only when the form's data entity defines "customvalue";
        // without the check, setValue would target a missing field.
        DynamicProperty customvalue = this.getModel().getDataEntityType().getProperty("customvalue");
        if (null != customvalue) {
            this.getModel().setValue("customvalue", dynamicObject.get("customvalue"));
        }
        // Entries whose data source is CAL or ADJUST_HAVE_ORDER keep their unit fixed. The
        // material is always locked in edit mode because it is part of the entry's identity.
        if (StringUtils.equals(dynamicObject.getString("datasource"), SchedulePlanDataSourceEnum.CAL.getValue()) ||
                StringUtils.equals(dynamicObject.getString("datasource"), SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue())) {
            this.getView().setEnable(false, "unit");
        }
        this.getView().setEnable(false, "materiel");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both branches call Long.parseLong on paramIdStr, so the dialog must be opened with that
        // custom param.
        String paramIdStr = (String) this.getView().getFormShowParameter().getCustomParam("paramIdStr");
        if (StringUtils.equals(beforeF7SelectEvent.getProperty().getName(), "materiel")) {
            String productLineIdStr = (String) this.getView().getFormShowParameter().getCustomParam("productLineIdStr");
            // Without productLineIdStr, no filter is added and the material lookup is not
            // narrowed.
            if (StringUtils.isNotBlank(productLineIdStr)) {
                String orgIdStr = (String) this.getView().getFormShowParameter().getCustomParam("orgIdStr");
                // Allowed materials are the pronum values from the line's rule entries in
                // pfcs_prolineruledef, where the org comes from the "orgIdStr" param. The
                // bd_material filter below takes its org from paramIdStr instead, so both must
                // agree for materials to appear.
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", Long.parseLong(orgIdStr));
                QFilter lineFilter = new QFilter("prolinenum", "=", Long.parseLong(productLineIdStr));
                DynamicObjectCollection query = QueryServiceHelper.query("pfcs_prolineruledef", "m_entryentity.pronum pronum", new QFilter[]{orgFilter, lineFilter});
                // Collecting into a set drops materials that several rule entries list more than
                // once.
                Set<Long> matIdList = query.stream().map(x -> x.getLong("pronum")).collect(Collectors.toSet());
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", matIdList));
                // 只能选当前组织下物料
                String orgId = ManualScheduleHelper.getOrgId(Long.valueOf(Long.parseLong(paramIdStr)));
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", Long.parseLong(orgId));
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
            }
        } else {
            //只能选当前组织下的计量单位
            if (StringUtils.equals(beforeF7SelectEvent.getProperty().getName(), "unit")){
                String orgId = ManualScheduleHelper.getOrgId(Long.valueOf(Long.parseLong(paramIdStr)));
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_measureunits", Long.parseLong(orgId));
                beforeF7SelectEvent.getCustomQFilters().add(qFilter);
                // Once a material is chosen, units are further limited to ids returned for that
                // material and its base unit. Before a material is chosen, only the org filter
                // applies.
                DynamicObject matDyn = (DynamicObject) getModel().getValue("materiel");
                if(matDyn!=null){
                    long bid = matDyn.getLong("baseunit.id");
                    List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(matDyn.getLong("id"),
                            bid,
                            "1",false);
                    beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "in", fixconunitlist));
                }
            }

        }
    }

    /*方法注释：将日期的时间，转化为以秒为单位的时间*/
    public long getTimeValue(Date date) {
        // Returns the milliseconds between the date and its DateUtils.getShortDate value, divided
        // by 1000. For example, if the short date is that day's midnight, 08:30:15.500 gives
        // 30615500 ms, and integer division truncates that to 30615 seconds.
        Date shortDate = DateUtils.getShortDate(date);
        long seconds = (date.getTime() - shortDate.getTime()) / 1000;
        return seconds;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        // Clicks on any control other than OK are ignored here.
        if (StringUtils.equals(btn.getKey(), BTNOK)) {
            String storeValue = (String) this.getView().getFormShowParameter().getCustomParam("storeValue");
            // The quantity is read once before branching, because edit-mode validation and the
            // returned map both use it.
            BigDecimal scheduleQty = (BigDecimal) this.getModel().getValue("scheduleqty");
            if (StringUtils.isNotBlank(storeValue)) {
                ManualScheduleDetailModel detailModel = (ManualScheduleDetailModel) SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
                String paramIdStr = (String) this.getView().getFormShowParameter().getCustomParam("paramIdStr");
                // In edit mode, a non-blank message from judgeOverOrderQty rejects the save and
                // keeps the dialog open so the quantity can be corrected.
                String msg = PlanWriteBackOrderHelper.judgeOverOrderQty(detailModel, scheduleQty, Long.parseLong(paramIdStr));
                if (StringUtils.isNotBlank(msg)) {
                    this.getView().showTipNotification(msg);
                    return;
                }
            } else {
                String paramIdStr = (String) this.getView().getFormShowParameter().getCustomParam("paramIdStr");
                // In create mode, "materiel_id" is a boxed Long that stays null when no material
                // is picked, and it is passed to the duplicate check as is.
                Long materielId = (Long) this.getModel().getValue("materiel_id");
                String productLineIdStr = (String) this.getView().getFormShowParameter().getCustomParam("productLineIdStr");
                String classIdStr = (String) this.getView().getFormShowParameter().getCustomParam("classIdStr");
                String scheduleDateStr = (String) this.getView().getFormShowParameter().getCustomParam("scheduleDateStr");
                // 未按班次排产时没有班次，按0处理
                long classId = StringUtils.isBlank(classIdStr) ? 0L : Long.parseLong(classIdStr);
                // A duplicate is looked up by param, material, line, shift and date; any non-blank
                // message blocks the return.
                String duplicateInfo = ManualScheduleHelper.judgePlanDuplicate(Long.parseLong(paramIdStr), materielId, Long.parseLong(productLineIdStr),
                        classId, ManualScheduleHelper.parseDate(scheduleDateStr));
                if (StringUtils.isNotBlank(duplicateInfo)) {
                    this.getView().showTipNotification(duplicateInfo);
                    return;
                }
            }
            // The parent reads the values by these exact keys; "scheduleQty" and "customValue" use
            // camel case, unlike the field names.
            Map<String, Object> returnMap = new HashMap<>(8);
            returnMap.put("starttime", this.getModel().getValue("starttime"));
            returnMap.put("endtime", this.getModel().getValue("endtime"));
            returnMap.put("scheduleQty", scheduleQty);
            returnMap.put("remark", this.getModel().getValue("remark"));
            if (null != this.getModel().getDataEntityType().getProperty("customvalue")) {
                returnMap.put("customValue", this.getModel().getValue("customvalue"));
            }
            returnMap.put("materiel", this.getModel().getValue("materiel"));
            returnMap.put("unit", this.getModel().getValue("unit"));
            // The data is handed to the parent before close, so the parent's close callback can
            // read it.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }
    }
}
