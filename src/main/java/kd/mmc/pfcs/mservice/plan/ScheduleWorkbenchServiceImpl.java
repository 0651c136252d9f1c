/*
 * The default manual scheduling extension: no extra columns, filters or header groups; a cell's new
 * plan is for the row selected on the adjust page (the calendar's grandparent), with that row's
 * material, unit and merge key; a typed quantity is the cell's trimmed text.
 */
package kd.mmc.pfcs.mservice.plan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;

public class ScheduleWorkbenchServiceImpl implements ScheduleWorkbenchService {

    /**
     * Key of the order grid. It is used both on the view passed to updateScheduleQty and on the
     * adjust page reached through getSelectRow.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    @Override
    public List<String> getOrderDetailExtFields() {
        // Returns an empty, modifiable list, so callers add nothing.
        return new ArrayList<>(0);
    }

    @Override
    public void updateScheduleQty(IFormView view, Map<String, String> variables) {
        // "subtract" is added, not subtracted, so a negative value lowers the quantities. A
        // missing value makes the BigDecimal constructor throw.
        BigDecimal subtract = new BigDecimal(variables.get("subtract"));
        String date = variables.get("date");
        DynamicObjectCollection rows = view.getModel().getEntryEntity(KEY_ENTRYENTITY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // Only the first row with the given merge key is changed; the break below ends the
            // loop after it.
            if (!StringUtils.equals(row.getString("mergekey"), variables.get("mergekey"))) {
                continue;
            }
            // The date column is updated only when the row has a property of that name. The
            // released quantity is updated in either case.
            if (row.getDataEntityType().getProperty(date) != null) {
                view.getModel().setValue(date, row.getBigDecimal(date).add(subtract), i);
                view.updateView(date, i);
            }
            view.getModel().setValue("schduleqty", row.getBigDecimal("schduleqty").add(subtract), i);
            view.updateView("schduleqty", i);
            break;
        }
    }

    @Override
    public void setDataEntity(DynamicObjectCollection entryRows) {
    }

    @Override
    public List<QFilter> setOrderQfilter(IFormView view) {
        return new ArrayList<>(0);
    }

    @Override
    public List<EntryFieldGroupAp> addNonWorkingDayGroups(String key) {
        return new ArrayList<>(0);
    }

    @Override
    public List<EntryFieldGroupAp> addHandleWeekDimension(String key) {
        return new ArrayList<>(0);
    }

    @Override
    public List<EntryFieldGroupAp> addHandleNormalDimension() {
        return new ArrayList<>(0);
    }

    @Override
    public String validatepropertyChanged(IFormView view, PropertyChangedArgs e) {
        // An empty string means the check passed; otherwise the localized message is returned for
        // display.
        if (getSelectRow(view) == null) {
            return ResManager.loadKDString("请先在排程表格中选择需要排产的订单行。", "ScheduleWorkbenchServiceImpl_0", "mmc-pfcs-mservice");
        }
        return "";
    }

    @Override
    public String getSelectMergeKey(IFormView view) {
        DynamicObject row = getSelectRow(view);
        // Returns null when nothing is selected on the adjust page.
        return row == null ? null : row.getString("mergekey");
    }

    /**
     * 排程表格（日历的上上级页面）选中的行
     */
    private DynamicObject getSelectRow(IFormView view) {
        // The calendar's parent's parent is the adjust page that holds the order grid. Only the
        // first selected row is used, even when several are selected.
        IFormView adjustView = view.getParentView().getParentView();
        int[] selectRows = ((EntryGrid) adjustView.getControl(KEY_ENTRYENTITY)).getSelectRows();
        return selectRows.length == 0 ? null : adjustView.getModel().getEntryRowEntity(KEY_ENTRYENTITY, selectRows[0]);
    }

    @Override
    public DynamicObject getOrderDyn(IFormView view, String mergeKey) {
        IFormView adjustView = view.getParentView().getParentView();
        // Returns the first row with that merge key, or null when no row matches.
        return adjustView.getModel().getEntryEntity(KEY_ENTRYENTITY).stream()
                .filter(row -> StringUtils.equals(row.getString("mergekey"), mergeKey)).findFirst().orElse(null);
    }

    @Override
    public DynamicObject getOrderMaterial(IFormView view, DynamicObject orderDyn) {
        // A null order row gives a null material instead of an exception.
        return orderDyn == null ? null : orderDyn.getDynamicObject("materiel");
    }

    @Override
    public void setTempPlanMatInfo(IFormView view, DynamicObject orderDyn, DynamicObject tempEntryDyn) {
        // The custom parameter "paramIdStr" must hold a number. Long.parseLong throws
        // NumberFormatException when it is missing or not numeric.
        String paramIdStr = (String) view.getFormShowParameter().getCustomParam("paramIdStr");
        tempEntryDyn.set("productorg", ManualScheduleHelper.getOrgId(Long.parseLong(paramIdStr)));
        tempEntryDyn.set("datasource", SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue());
        // Unlike setDetailModelMatInfo, this method needs a non-null order row; the unit comes
        // from the row's source unit.
        tempEntryDyn.set("materiel", orderDyn.getDynamicObject("materiel"));
        tempEntryDyn.set("unit", orderDyn.getDynamicObject("sourceunit"));
    }

    @Override
    public void setDetailModelMatInfo(IFormView view, DynamicObject orderDyn, ManualScheduleDetailModel detailModel) {
        DynamicObject material = orderDyn == null ? null : orderDyn.getDynamicObject("materiel");
        DynamicObject unit = orderDyn == null ? null : orderDyn.getDynamicObject("sourceunit");
        detailModel.setMaterialName(material == null ? null : material.getString("name"));
        // Without a unit, the name, precision and rounding mode are left as they were, while the
        // material name is still set, possibly to null.
        if (unit != null) {
            detailModel.setUnitName(unit.getString("name"));
            detailModel.setPrecision(unit.getInt("precision"));
            detailModel.setRoundingMode(SchedulePlanHelper.getRoundingModeByType(unit.getString("precisionaccount")));
        }
    }

    @Override
    public Map<String, Object> getScheduleInfo(IFormView view, PropertyChangedArgs args) {
        Map<String, Object> info = new HashMap<>(4);
        // Only the first entry of the change set is read.
        Object newValue = args.getChangeSet()[0].getNewValue();
        String text = newValue == null ? "" : newValue.toString().trim();
        // For example, " 12.5 " becomes 12.5 and blank text becomes null. Text that is not a
        // number makes the BigDecimal constructor throw NumberFormatException.
        info.put("scheduleQty", text.isEmpty() ? null : new BigDecimal(text));
        // This implementation sets remark and customValue to null.
        info.put("remark", null);
        info.put("customValue", null);
        return info;
    }
}
