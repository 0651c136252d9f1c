/*
 * Cell model of one plan in the schedule table: its day, shift and place among the shift's cells,
 * the plan's id, number, quantity, status, material, resource, unit and time range, its order,
 * and whether its line has no capacity for it.
 */
package kd.mmc.pfcs.controller.model.headdto;

import java.io.Serializable;

/**
 * <p>
 * 排产表计划单元格的模型
 * </p>
 *
 *
 */
public class ScheduleCellDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String date;
    private String shiftId;
    private int shiftIndex;
    private String planId;
    private String billNo;
    private String qty;
    private int count;
    private String status;
    private String materialId;
    private String materialName;
    private String resourceId;
    private String resourceName;
    private String unitName;
    private String timeRange;
    private String orderId;
    private boolean noCapacity;

    public ScheduleCellDTO(String date, String shiftId, int shiftIndex, String planId, String billNo, String qty, int count,
                           String status, String materialId, String materialName, String resourceId, String resourceName,
                           String unitName, String timeRange, String orderId, boolean noCapacity) {
        this.date = date;
        this.shiftId = shiftId;
        this.shiftIndex = shiftIndex;
        this.planId = planId;
        this.billNo = billNo;
        this.qty = qty;
        this.count = count;
        this.status = status;
        this.materialId = materialId;
        this.materialName = materialName;
        this.resourceId = resourceId;
        this.resourceName = resourceName;
        this.unitName = unitName;
        this.timeRange = timeRange;
        this.orderId = orderId;
        this.noCapacity = noCapacity;
    }

    public void setNoCapacity(boolean noCapacity) {
        this.noCapacity = noCapacity;
    }
}
