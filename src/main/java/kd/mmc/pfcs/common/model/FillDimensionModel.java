/*
 * A column dimension of the manual scheduling grids: its key (a day, a line, or a key with "_" for a
 * store column), its caption, the field kind it is shown with, and for a calendar column whether it
 * is a day column and the line's calendar of that day.
 */
package kd.mmc.pfcs.common.model;

import kd.bos.metadata.entity.Field;

public class FillDimensionModel {
    private final String formId;
    private final String name;
    private final Field<?> field;
    private boolean isWeekColumn;
    private ManualWorkCalendarModel manualWorkCalendarModel;

    public FillDimensionModel(String formId, String name, Field<?> field) {
        this.formId = formId;
        this.name = name;
        this.field = field;
    }

    public String getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }

    public Field<?> getField() {
        return field;
    }

    public boolean getIsWeekColumn() {
        return isWeekColumn;
    }

    public void setIsWeekColumn(boolean isWeekColumn) {
        this.isWeekColumn = isWeekColumn;
    }

    public ManualWorkCalendarModel getManualWorkCalendarModel() {
        return manualWorkCalendarModel;
    }

    public void setManualWorkCalendarModel(ManualWorkCalendarModel manualWorkCalendarModel) {
        this.manualWorkCalendarModel = manualWorkCalendarModel;
    }
}
