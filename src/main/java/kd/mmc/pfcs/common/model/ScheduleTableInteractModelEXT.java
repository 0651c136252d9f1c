/*
 * A schedule table operation with what the table knows beyond the plan's keys: explicit start and
 * end times, the org, material and units of a plan without an order, and the plan's status and
 * bill number.
 */
package kd.mmc.pfcs.common.model;

import java.util.Date;

public class ScheduleTableInteractModelEXT extends ScheduleTableInteractModel {
    private Date planstarttime;
    private Date planendtime;
    private long orgId;
    private long materialId;
    private long unitId;
    private long baseUnitId;
    private String status;
    private String billNo;

    public Date getPlanstarttime() {
        return planstarttime;
    }

    public void setPlanstarttime(Date planstarttime) {
        this.planstarttime = planstarttime;
    }

    public Date getPlanendtime() {
        return planendtime;
    }

    public void setPlanendtime(Date planendtime) {
        this.planendtime = planendtime;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
