/*
 * Plain holder for one selectable scheduling task: a production order with its material, unit,
 * precision, route tree key and order status, all kept as strings. It has an empty constructor for
 * filling through setters and a full constructor.
 */
package kd.mmc.pfcs.controller.model.selectmes;

/**
 * <p>
 * 选择排产任务集合DTO
 * </p>
 *
 *
 */
public class SelectMesDTO {

    /**
     * orderid-生产订单id
     */
    private String orderId;
    /**
     * matId-物料id
     */
    private String mId;

    /**
     * mname-物料名称
     */
    private String mName;

    /**
     * unitId-计量单位id
     */
    private String unitId;

    /**
     * unit-计量单位名称
     */
    private String unit;

    /**
     * 物料id-工艺路线key集合-如果是服装,是physicstempkey
     */
    private String treeId;

    /**
     * orderstatus-生产订单状态
     */
    private String orderStatus;

    /**
     * 精度
     */
    private String precision;

    /**
     * Leaves every field null until the setters are called.
     */
    public SelectMesDTO() {
    }

    /**
     * The parameter order differs from the field order: precision comes sixth and treeId seventh,
     * before orderStatus, so callers must follow this order rather than the field layout.
     */
    public SelectMesDTO(String orderId, String mId, String mName, String unitId, String unit,
            String precision, String treeId, String orderStatus) {
        this.orderId = orderId;
        this.mId = mId;
        this.mName = mName;
        this.unit = unit;
        this.treeId = treeId;
        this.unitId = unitId;
        this.orderStatus = orderStatus;
        this.precision = precision;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getMName() {
        return mName;
    }

    /**
     * This setter is named setMatName, not setMName, so callers that set the material name must
     * use this name.
     */
    public void setMatName(String mName) {
        this.mName = mName;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getMId() {
        return mId;
    }

    public void setMId(String mId) {
        this.mId = mId;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTreeId() {
        return treeId;
    }

    public void setTreeId(String treeId) {
        this.treeId = treeId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }
}
