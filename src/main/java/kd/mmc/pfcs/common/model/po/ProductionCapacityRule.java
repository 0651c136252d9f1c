/*
 * The capacity of a workbench: the calendar days, with their shifts, of its production lines over
 * its plan days.
 */
package kd.mmc.pfcs.common.model.po;

import java.util.List;

public class ProductionCapacityRule {
    private final List<ProductionCalendar> calendarList;

    public ProductionCapacityRule(List<ProductionCalendar> calendarList) {
        this.calendarList = calendarList;
    }

    public List<ProductionCalendar> getCalendarList() {
        return calendarList;
    }
}
