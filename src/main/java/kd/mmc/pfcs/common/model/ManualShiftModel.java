/*
 * A shift of a line's work day: the shift, its name, and its start and end in seconds after
 * midnight (an end before the start runs into the next day).
 */
package kd.mmc.pfcs.common.model;

public class ManualShiftModel {
    private long shiftId;
    private String shiftName;
    private long beginTime;
    private long endTime;

    public long getShiftId() {
        return shiftId;
    }

    public void setShiftId(long shiftId) {
        this.shiftId = shiftId;
    }

    public String getShiftName() {
        return shiftName;
    }

    public void setShiftName(String shiftName) {
        this.shiftName = shiftName;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
