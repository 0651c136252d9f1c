/*
 * The context of one schedule workbench: its parameter record, production org, plan scheme, the
 * window of plan days from the start date and the production lines.
 */
package kd.mmc.pfcs.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ScheduleBaseParamModel {
    private long paramId;
    private long orgId;
    private long planSchemeId;
    private Date startDate;
    private int planDays;
    private List<Long> lineIds = new ArrayList<>();

    public long getParamId() {
        return paramId;
    }

    public void setParamId(long paramId) {
        this.paramId = paramId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPlanSchemeId() {
        return planSchemeId;
    }

    public void setPlanSchemeId(long planSchemeId) {
        this.planSchemeId = planSchemeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getPlanDays() {
        return planDays;
    }

    public void setPlanDays(int planDays) {
        this.planDays = planDays;
    }

    public List<Long> getLineIds() {
        return lineIds;
    }

    public void setLineIds(List<Long> lineIds) {
        this.lineIds = lineIds;
    }
}
