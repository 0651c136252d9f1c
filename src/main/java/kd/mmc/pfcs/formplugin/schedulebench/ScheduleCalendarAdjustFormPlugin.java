/*
 * Backs a calendar-adjust form whose parent rows (calendarentity) each own child shift rows
 * (classentity). Editing a child row's start or end time recomputes that row's hours and the
 * parent's total. Choosing a class system rebuilds the child rows from its stored shifts. Clearing
 * isworkday deletes the child rows. All three paths run from propertyChanged and write back
 * through the shared form model.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScheduleCalendarAdjustFormPlugin extends AbstractFormPlugin {
    private static final String parentEntryKey = "calendarentity";
    private static final String childEntryKey = "classentity";

    @Override public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        // Only the first change in the set is handled, so its row index is the row that every
        // branch works on.
        final ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "workstarttime":
            case "workendtime":
                computeWorkHour(changeData.getRowIndex());
                computeTotalNum();
                break;
            case "classsystem":
                handlerShiftClassEntry(changeData.getRowIndex(), changeData.getNewValue());
                // Re-selecting the parent row after rebuilding its child rows keeps that row
                // current, which the child grid needs in order to show the new rows.
                EntryGrid eg = this.getControl(parentEntryKey);
                if (eg != null) {
                    eg.selectRows(changeData.getRowIndex());
                }
                break;
            case "isworkday":
                clearChildEntry(changeData.getNewValue());
                break;
        }
    }

    private void computeWorkHour(final int rowIndex) {
        Object value1 = getModel().getValue("workstarttime", rowIndex);
        Object value2 = getModel().getValue("workendtime", rowIndex);
        // Both values are read as text so that a -1 in either field can skip the calculation
        // before any BigDecimal is built.
        String workstarttime = value1.toString();
        String workendtime = value2.toString();
        if ("-1".equals(workendtime) || "-1".equals(workstarttime)) {
            return;
        }
        BigDecimal startTime = new BigDecimal(workstarttime);
        BigDecimal endTime = new BigDecimal(workendtime);
        BigDecimal workTime;
        BigDecimal help = new BigDecimal(3600);
        // Times are treated as seconds and divided by 3600, cut down to two decimals. When the end
        // is not after the start, a day (86400) is added. For example, start 79200 and end 21600
        // give 108000 − 79200 = 28800, which is 8.00 hours, and iscross is set to true. An equal
        // start and end is counted as a full 24 hours.
        if (startTime.compareTo(endTime) < 0) {
            workTime = endTime.subtract(startTime).divide(help, 2, BigDecimal.ROUND_DOWN);
            getModel().setValue("iscross", false, rowIndex);
        } else {
            workTime = (endTime.add(new BigDecimal(86400))).subtract(startTime).divide(help, 2, BigDecimal.ROUND_DOWN);
            getModel().setValue("iscross", true, rowIndex);
        }
        getModel().setValue("timenum", workTime, rowIndex);
    }

    private void computeTotalNum() {
        BigDecimal sum = new BigDecimal(0);
        // Adds up timenum over the child rows and writes the total to workhour on whichever parent
        // row is current, not on a row passed in.
        for (int i = 0; i < getModel().getEntryRowCount(childEntryKey); i++) {
            sum = sum.add((BigDecimal)getModel().getValue("timenum", i));
        }
        getModel().setValue("workhour", sum, getModel().getEntryCurrentRowIndex(parentEntryKey));
    }

    /** select class system and build child entry values */
    private void handlerShiftClassEntry(final int rowIndex, final Object newValue) {
        DynamicObject entity = getModel().getEntryRowEntity(parentEntryKey, rowIndex);
        DynamicObjectCollection subEntry = entity.getDynamicObjectCollection(childEntryKey);
        // beginInit/endInit wrap the rebuild so that filling the child rows does not set off the
        // property-change handlers for each value.
        getModel().beginInit();
        // Any earlier child rows are always dropped. A null class system leaves the parent with no
        // shifts and an unchanged workhour.
        subEntry.clear();
        if (newValue != null) {
            addSubEntryRow(subEntry, newValue, rowIndex);
        }
        getModel().endInit();
        // must invoke this lines, otherwise child entry modify is invalid.
        this.getView().updateView(parentEntryKey, rowIndex);
    }

    private void addSubEntryRow(final DynamicObjectCollection subEntry, final Object newValue, final int rowIndex) {
        // One query returns one record per shift entry of the chosen class system. The shift ids
        // are then loaded in a single batch and mapped by id, so each new child row can hold the
        // full shift object rather than a bare id.
        QFilter filter = new QFilter("id", "=", ((DynamicObject)newValue).getLong("id"));
        BigDecimal sum = new BigDecimal(0);
        DynamicObjectCollection mpdm_classsystem = QueryServiceHelper.query("mpdm_classsystem",
            "entryentity.workshift.id,entryentity.workstarttime,entryentity.workendtime,entryentity.worktime,entryentity.iscrossday",
            new QFilter[] {filter});
        Set<Long> ids = new HashSet<>(8);
        mpdm_classsystem.forEach(t -> ids.add(t.getLong("entryentity.workshift.id")));
        DynamicObject[] load = BusinessDataServiceHelper.load("mpdm_workshifts", "id,name,number",
            new QFilter[] {new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> map = new HashMap<>(8);
        for (DynamicObject obj : load) {
            map.put(obj.getLong("id"), obj);
        }
        for (DynamicObject obj : mpdm_classsystem) {
            DynamicObject row = subEntry.addNew();
            row.set("shiftwork", map.get(obj.get("entryentity.workshift.id")));
            row.set("workstarttime", obj.get("entryentity.workstarttime"));
            row.set("workendtime", obj.get("entryentity.workendtime"));
            row.set("timenum", obj.get("entryentity.worktime"));
            // The class system's stored worktime is copied and summed as it is, without
            // recomputing it from the start and end times. The sum becomes the parent row's
            // workhour.
            sum = sum.add(obj.getBigDecimal("entryentity.worktime"));
            row.set("iscross", obj.get("entryentity.iscrossday"));
        }
        getModel().setValue("workhour", sum, rowIndex);
    }

    /* clear sub entry if isworkday is false. */
    private void clearChildEntry(final Object newValue) {
        Boolean isworkday = (Boolean)newValue;
        // Only a false value clears anything. Setting the flag to true leaves the child rows as
        // they are.
        if (!isworkday) {
            getModel().deleteEntryData(childEntryKey);
        }
    }
}
