/*
 * A group of schedule plans written back to their unscheduled orders together: the plans' bill
 * numbers, their line and summed schedule quantity, the orders they came from, and what the
 * write-back did to each order.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PlanWriteBackOrderModel {
    private BigDecimal scheduleQty = BigDecimal.ZERO;
    private final List<String> planNoList = new ArrayList<>();
    private long scheduleLineId;
    private final Set<Long> orderIds = new LinkedHashSet<>();
    private final List<PlanWriteBackOrderDetailModel> orderDetailList = new ArrayList<>();

    public BigDecimal getScheduleQty() {
        return scheduleQty;
    }

    public void setScheduleQty(BigDecimal scheduleQty) {
        this.scheduleQty = scheduleQty;
    }

    public List<String> getPlanNoList() {
        return planNoList;
    }

    public long getScheduleLineId() {
        return scheduleLineId;
    }

    public void setScheduleLineId(long scheduleLineId) {
        this.scheduleLineId = scheduleLineId;
    }

    public Set<Long> getOrderIds() {
        return orderIds;
    }

    public List<PlanWriteBackOrderDetailModel> getOrderDetailList() {
        return orderDetailList;
    }
}
