/*
 * The capacity adjustment of a schedule workbench: one pfcs_schedule_capaadjust record per
 * parameter record, made when the workbench first asks for it, and kept on the workbench's org,
 * lines and plan days.
 */
package kd.mmc.pfcs.controller;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.common.model.ScheduleBaseParamModel;
import kd.mmc.pfcs.common.util.DateUtils;

public class CapacityAdjustController {

    /**
     * 排产参数的产能调整id，没有时新建
     */
    public long getCapacityAdjustId(ScheduleBaseParamModel paramModel) {
        // There is at most one adjustment looked up per parameter record, found by its paramid.
        DynamicObject adjust = getCapacityAdjust(paramModel.getParamId());
        // A record is created only here. updateCapacityAdjust never creates one.
        if (adjust == null) {
            adjust = BusinessDataServiceHelper.newDynamicObject("pfcs_schedule_capaadjust");
            adjust.set("paramid", paramModel.getParamId());
            setParamContent(adjust, paramModel);
            SaveServiceHelper.save(new DynamicObject[]{adjust});
        }
        return adjust.getLong("id");
    }

    /**
     * 排产参数调整后，产能调整按新的组织、产线、日期更新
     */
    public void updateCapacityAdjust(ScheduleBaseParamModel paramModel) {
        DynamicObject adjust = getCapacityAdjust(paramModel.getParamId());
        // When no adjustment exists for the parameter yet, nothing is changed or saved.
        if (adjust != null) {
            setParamContent(adjust, paramModel);
            SaveServiceHelper.save(new DynamicObject[]{adjust});
        }
    }

    private DynamicObject getCapacityAdjust(long paramId) {
        return BusinessDataServiceHelper.loadSingle("pfcs_schedule_capaadjust", new QFilter[]{new QFilter("paramid", "=", paramId)});
    }

    private void setParamContent(DynamicObject adjust, ScheduleBaseParamModel paramModel) {
        adjust.set("org", paramModel.getOrgId());
        DynamicObjectCollection lines = adjust.getDynamicObjectCollection("productline");
        // The line entries are cleared and rebuilt from the model, so lines removed from the
        // parameters disappear. Each line id becomes one row holding it in fbasedataid.
        lines.clear();
        paramModel.getLineIds().forEach(lineId -> lines.addNew().set("fbasedataid", lineId));
        adjust.set("startdate", paramModel.getStartDate());
        // The end date is offset by planDays - 1 so that the start day counts as one of the plan
        // days. A null start date leaves the end date null too.
        adjust.set("enddate", paramModel.getStartDate() == null ? null : DateUtils.addDay(paramModel.getStartDate(), paramModel.getPlanDays() - 1));
    }
}
