/*
 * What singles out a manual scheduling temp row: its merge key and plan, line, shift, day (yy/M/d)
 * and sequence.
 */
package kd.mmc.pfcs.common.model;

/**
 * Equals and hashCode are inherited from Object, so two instances with the same fields are still
 * different keys in a map or set; comparing rows means checking each field in turn.
 */
public class ManualUniqueJudgeModel {
    private String mergeKey;
    private long planId;
    /**
     * Boxed and nullable, unlike planId, which reads 0 when unset.
     */
    private Long scheduleLineId;
    private Long shiftClassId;
    /**
     * The day is held as text, so matches hold only when both sides use the same yy/M/d form.
     */
    private String scheduleDateStr;
    /**
     * A primitive int, so it reads 0 until set.
     */
    private int scheduleSeq;

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public Long getScheduleLineId() {
        return scheduleLineId;
    }

    public void setScheduleLineId(Long scheduleLineId) {
        this.scheduleLineId = scheduleLineId;
    }

    public Long getShiftClassId() {
        return shiftClassId;
    }

    public void setShiftClassId(Long shiftClassId) {
        this.shiftClassId = shiftClassId;
    }

    public String getScheduleDateStr() {
        return scheduleDateStr;
    }

    public void setScheduleDateStr(String scheduleDateStr) {
        this.scheduleDateStr = scheduleDateStr;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }
}
