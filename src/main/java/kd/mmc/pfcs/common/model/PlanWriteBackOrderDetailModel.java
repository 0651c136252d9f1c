/*
 * One order a write-back visited: its bill number and its pushed quantity before and after.
 */
package kd.mmc.pfcs.common.model;

import java.math.BigDecimal;

public class PlanWriteBackOrderDetailModel {
    private final String orderBillNo;
    private final BigDecimal beforePushQty;
    private final BigDecimal afterPushQty;

    public PlanWriteBackOrderDetailModel(String orderBillNo, BigDecimal beforePushQty, BigDecimal afterPushQty) {
        this.orderBillNo = orderBillNo;
        this.beforePushQty = beforePushQty;
        this.afterPushQty = afterPushQty;
    }
}
