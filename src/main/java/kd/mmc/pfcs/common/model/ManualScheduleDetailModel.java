/*
 * One plan in a cell of the manual scheduling calendar, kept as JSON in the cell's store column: the
 * plan and its temp row's state (planId 0 while unsaved), its order merge key, sequence, quantity and
 * times, its business state (A unlocked, B locked, C dropped) and what the cell shows of it.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

/**
 * A plain mutable bean with a setter for every field, which lets it be filled field by field when
 * read back from the cell's JSON.
 */
public class ManualScheduleDetailModel {
    private String mergeKey;
    /**
     * As a primitive long, this reads 0 until set, which is the unsaved state.
     */
    private long planId;
    private int scheduleSeq;
    private BigDecimal scheduleQty;
    private String status;
    private String bizType;
    private Date beginDate;
    private Date endDate;
    private String remark;
    private String customValue;
    private String materialName;
    private String unitName;
    /**
     * An int that reads 0 until set, so getDealScheduleQty rounds to whole units unless a
     * precision is given.
     */
    private int precision;
    /**
     * May stay null; getDealScheduleQty then falls back to HALF_UP.
     */
    private RoundingMode roundingMode;

    /**
     * 按单位精度及舍入方式处理后的排产数量
     */
    public BigDecimal getDealScheduleQty() {
        // A null quantity counts as zero, so an empty cell shows 0 at the given scale instead of
        // throwing.
        BigDecimal qty = scheduleQty == null ? BigDecimal.ZERO : scheduleQty;
        // setScale rounds to the unit's precision. For example, 12.345 with precision 2 and no
        // rounding mode gives 12.35 (HALF_UP), and with precision 0 it gives 12. A negative
        // precision rounds to tens and beyond, and RoundingMode.UNNECESSARY throws
        // ArithmeticException when digits would be lost.
        return qty.setScale(precision, roundingMode == null ? RoundingMode.HALF_UP : roundingMode);
    }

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

    public int getScheduleSeq() {
        return scheduleSeq;
    }

    public void setScheduleSeq(int scheduleSeq) {
        this.scheduleSeq = scheduleSeq;
    }

    /**
     * Returns the raw stored value, which may be null and is not rounded; use getDealScheduleQty
     * for the rounded value.
     */
    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }
}
