/*
 * One operation of the schedule table on a plan, as it passes between the table and the workbench
 * (through the app cache as JSON): the op key, the plan's order, line, shift, resource, date,
 * quantity and sequence.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Implements Cloneable so that clone() below can call Object.clone. That copy is shallow: the copy
 * shares the same Date, BigDecimal and String objects, and Date can change, so setting the time on
 * the shared Date object shows through both copies.
 */
public class ScheduleTableInteractModel implements Cloneable {
    private String opKey;
    /**
     * Starts as 0 rather than null, so getOrderId returns 0 until it is set. setOrderId can still
     * store null.
     */
    private Long orderId = 0L;
    private long lineId;
    private long planId;
    private BigDecimal scheduleQty;
    private Date date;
    private long classId;
    private long resourceId;
    private int scheduleSeq;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public long getLineId() {
        return lineId;
    }

    public void setLineId(long lineId) {
        this.lineId = lineId;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public long getClassId() {
        return classId;
    }

    public void setClassId(long classId) {
        this.classId = classId;
    }

    public long getResourceId() {
        return resourceId;
    }

    public void setResourceId(long resourceId) {
        this.resourceId = resourceId;
    }

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    /**
     * 复制当前模型
     */
    @Override
    public ScheduleTableInteractModel clone() {
        try {
            // Object.clone copies the runtime class. Cloning a ScheduleTableInteractModelEXT
            // therefore returns an EXT that also carries its extra fields, and no override is
            // needed there.
            return (ScheduleTableInteractModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that are not Cloneable, and this class and
            // its subclasses are Cloneable. Wrapping it in an unchecked exception spares callers a
            // try block.
            throw new IllegalStateException(e);
        }
    }
}
