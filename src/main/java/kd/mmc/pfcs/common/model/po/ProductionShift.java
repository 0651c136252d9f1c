/*
 * One shift of a production calendar day: the shift, its start and end as seconds of the day, and
 * whether it ends on the next day.
 */
package kd.mmc.pfcs.common.model.po;

public class ProductionShift {
    private final Long shiftWork;
    private final int workStartTime;
    private final int workEndTime;
    private final boolean cross;

    public ProductionShift(Long shiftWork, int workStartTime, int workEndTime, boolean cross) {
        this.shiftWork = shiftWork;
        this.workStartTime = workStartTime;
        this.workEndTime = workEndTime;
        this.cross = cross;
    }

    public Long getShiftWork() {
        return shiftWork;
    }

    public int getWorkStartTime() {
        return workStartTime;
    }

    public int getWorkEndTime() {
        return workEndTime;
    }

    public boolean getCross() {
        return cross;
    }
}
