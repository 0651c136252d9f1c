/*
 * An unscheduled order as the scheduling run takes it: one entry row of a pfcs_unscheduledorders
 * record with its header, the quantity still to schedule, and the line and date appointed for it.
 */
package kd.mmc.pfcs.service.scheduling.model.order;

import java.math.BigDecimal;
import java.util.Date;

import kd.mmc.pfcs.common.enums.schedule.OrderDataSourceEnum;

/**
 * A plain holder of one order row's values, with no logic of its own. Setters store a value and
 * getters return the field as it is; nothing here checks, converts or derives a value.
 */
public class Order {
    /**
     * The id is boxed, so it reads null until set, while the primitive ids below read 0 when never
     * set.
     */
    private Long id;
    private long entryId;
    private String billNo;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    private int sourceOrderSeq;
    private long productOrgId;
    private long demandOrgId;
    private long auxiliary;
    private long configure;
    private long trackNumber;
    private String sourceBillNo;
    private long sourceBillId;
    /**
     * Boxed like id, so an unset value is null rather than 0.
     */
    private Integer sourceSeq;
    private long sourcebillEntryId;
    private long materielId;
    private long baseUnitId;
    /**
     * The getter hands back this same Date object, so changing the returned date changes the order
     * too.
     */
    private Date demandDate;
    private String scheduleStatus;
    /**
     * Held as the enum type, not as the raw text of the record.
     */
    private OrderDataSourceEnum dataSource;
    private String sourceBillType;
    /**
     * orderQty and orderBaseQty are stored next to sourceUnitId and baseUnitId, but this class
     * keeps them apart and derives none of them from another.
     */
    private BigDecimal orderQty;
    private long sourceUnitId;
    private BigDecimal orderBaseQty;
    /**
     * A primitive int, so an order that never gets a priority reads 0.
     */
    private int priority;
    /**
     * Like demandDate, an unset value is null, and the getter returns the stored object itself.
     */
    private Date specifiedDate;
    /**
     * Reads 0 when never set.
     */
    private long specifiedLineId;
    /**
     * Null until set, like every BigDecimal field here, so callers doing arithmetic on it need a
     * value set first.
     */
    private BigDecimal unscheduledQty;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setSourceOrderSeq(int sourceOrderSeq) {
        this.sourceOrderSeq = sourceOrderSeq;
    }

    public void setProductOrgId(long productOrgId) {
        this.productOrgId = productOrgId;
    }

    public void setDemandOrgId(long demandOrgId) {
        this.demandOrgId = demandOrgId;
    }

    public void setAuxiliary(long auxiliary) {
        this.auxiliary = auxiliary;
    }

    public void setConfigure(long configure) {
        this.configure = configure;
    }

    public void setTrackNumber(long trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public void setSourceSeq(Integer sourceSeq) {
        this.sourceSeq = sourceSeq;
    }

    public void setSourcebillEntryId(long sourcebillEntryId) {
        this.sourcebillEntryId = sourcebillEntryId;
    }

    public long getMaterielId() {
        return materielId;
    }

    public void setMaterielId(long materielId) {
        this.materielId = materielId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public Date getDemandDate() {
        return demandDate;
    }

    public void setDemandDate(Date demandDate) {
        this.demandDate = demandDate;
    }

    public void setScheduleStatus(String scheduleStatus) {
        this.scheduleStatus = scheduleStatus;
    }

    public void setDataSource(OrderDataSourceEnum dataSource) {
        this.dataSource = dataSource;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public BigDecimal getOrderQty() {
        return orderQty;
    }

    public void setOrderQty(BigDecimal orderQty) {
        this.orderQty = orderQty;
    }

    public void setSourceUnitId(long sourceUnitId) {
        this.sourceUnitId = sourceUnitId;
    }

    public void setOrderBaseQty(BigDecimal orderBaseQty) {
        this.orderBaseQty = orderBaseQty;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Date getSpecifiedDate() {
        return specifiedDate;
    }

    public void setSpecifiedDate(Date specifiedDate) {
        this.specifiedDate = specifiedDate;
    }

    public long getSpecifiedLineId() {
        return specifiedLineId;
    }

    public void setSpecifiedLineId(long specifiedLineId) {
        this.specifiedLineId = specifiedLineId;
    }

    /**
     * Returns null when no value was set.
     */
    public BigDecimal getUnscheduledQty() {
        return unscheduledQty;
    }

    public void setUnscheduledQty(BigDecimal unscheduledQty) {
        this.unscheduledQty = unscheduledQty;
    }
}
