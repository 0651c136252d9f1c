/*
 * One day of a production line's calendar: the line, the day (midnight) and its shifts; a rest day
 * has none.
 */
package kd.mmc.pfcs.common.model.po;

import java.util.Date;
import java.util.List;

public class ProductionCalendar {
    private final Long calendarproductline;
    private final Date date;
    private final List<ProductionShift> shiftList;

    public ProductionCalendar(Long calendarproductline, Date date, List<ProductionShift> shiftList) {
        this.calendarproductline = calendarproductline;
        this.date = date;
        this.shiftList = shiftList;
    }

    public Long getCalendarproductline() {
        return calendarproductline;
    }

    public Date getDate() {
        return date;
    }

    public List<ProductionShift> getShiftList() {
        return shiftList;
    }
}
