// Stand-in for the MRP calculation app's context of one calculation: the org, the plan scheme
// (entity, id, number, name), the business plan, the log entity and the log's number.
package kd.mpscmm.msplan.calculation.service;

/**
 * Holds one calculation's settings, filled through the nested Builder, whose build returns the one
 * instance it holds, so builder calls after build still change it; the log number alone is set
 * directly.
 */
public class CalculationContext {
    private long orgId;
    private String planSchemeEntity;
    private String planSchemeNumber;
    private long planSchemeId;
    private String planSchemeName;
    private long bizSchemeId;
    private String logEntity;
    private String logNumber;

    public long getOrgId() {
        return orgId;
    }

    public String getPlanSchemeNumber() {
        return planSchemeNumber;
    }

    public long getPlanSchemeId() {
        return planSchemeId;
    }

    public String getLogEntity() {
        return logEntity;
    }

    public String getLogNumber() {
        return logNumber;
    }

    public void setLogNumber(String logNumber) {
        this.logNumber = logNumber;
    }

    public static class Builder {
        private final CalculationContext context = new CalculationContext();

        public Builder orgId(long orgId) {
            context.orgId = orgId;
            return this;
        }

        public Builder planSchemeEntity(String planSchemeEntity) {
            context.planSchemeEntity = planSchemeEntity;
            return this;
        }

        public Builder planSchemeNumber(String planSchemeNumber) {
            context.planSchemeNumber = planSchemeNumber;
            return this;
        }

        public Builder planSchemeId(long planSchemeId) {
            context.planSchemeId = planSchemeId;
            return this;
        }

        public Builder planSchemeName(String planSchemeName) {
            context.planSchemeName = planSchemeName;
            return this;
        }

        public Builder bizSchemeId(long bizSchemeId) {
            context.bizSchemeId = bizSchemeId;
            return this;
        }

        public Builder logEntity(String logEntity) {
            context.logEntity = logEntity;
            return this;
        }

        public CalculationContext build() {
            return context;
        }
    }
}
