/*
 * One day of a production line's calendar for manual scheduling: the line, the day (epoch
 * milliseconds at 00:00), whether it is a working day, and its shifts.
 */
package kd.mmc.pfcs.common.model;

import java.util.ArrayList;
import java.util.List;

public class ManualWorkCalendarModel {
    private long proLineId;
    private Long date;
    private Boolean workDay;
    private List<ManualShiftModel> shiftModels = new ArrayList<>();

    public long getProLineId() {
        return proLineId;
    }

    public void setProLineId(long proLineId) {
        this.proLineId = proLineId;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Boolean getWorkDay() {
        return workDay;
    }

    public void setWorkDay(Boolean workDay) {
        this.workDay = workDay;
    }

    public List<ManualShiftModel> getShiftModels() {
        return shiftModels;
    }

    public void setShiftModels(List<ManualShiftModel> shiftModels) {
        this.shiftModels = shiftModels;
    }
}
