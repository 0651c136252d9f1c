/*
 * What a master-production-plan calculation is started with: the org, the plan scheme (and its
 * entity, when it is not the production schedule plan scheme), the run mode (the form of the
 * calculation) and its name. Built with CalculationRequestBuilder.
 */
package kd.mmc.pfcs.common.util;

/**
 * <p>
 *  主生产计划运算请求
 * </p>
 */
public class MpsPlanCalculationRequest {

    private Long orgId;
    private String orgName;
    /**
     * This is a primitive, so an unset scheme id reads as 0, while an unset orgId reads as null.
     */
    private long planSchemeId;
    private String planSchemeEntity;
    /**
     * Passed through unchanged; the builder applies no check or default.
     */
    private String runMode;
    private String runModeName;
    private String latestCalculateLogNumber;

    public Long getOrgId() {
        return orgId;
    }

    public long getPlanSchemeId() {
        return planSchemeId;
    }

    public String getPlanSchemeEntity() {
        return planSchemeEntity;
    }

    public String getRunMode() {
        return runMode;
    }

    public String getRunModeName() {
        return runModeName;
    }

    public static class CalculationRequestBuilder {

        /**
         * The builder fills one request instance from the start. Each setter writes straight into
         * it and returns the builder so calls can be chained.
         */
        private final MpsPlanCalculationRequest request = new MpsPlanCalculationRequest();

        public CalculationRequestBuilder orgId(Long orgId) {
            request.orgId = orgId;
            return this;
        }

        public CalculationRequestBuilder orgName(String orgName) {
            request.orgName = orgName;
            return this;
        }

        public CalculationRequestBuilder planSchemeId(long planSchemeId) {
            request.planSchemeId = planSchemeId;
            return this;
        }

        public CalculationRequestBuilder planSchemeEntity(String planSchemeEntity) {
            request.planSchemeEntity = planSchemeEntity;
            return this;
        }

        public CalculationRequestBuilder runMode(String runMode) {
            request.runMode = runMode;
            return this;
        }

        public CalculationRequestBuilder runModeName(String runModeName) {
            request.runModeName = runModeName;
            return this;
        }

        public CalculationRequestBuilder latestCalculateLogNumber(String latestCalculateLogNumber) {
            request.latestCalculateLogNumber = latestCalculateLogNumber;
            return this;
        }

        /**
         * Returns that same instance, not a copy. Setters called after build() still change the
         * request already returned, and a second build() returns the same object, so use one
         * builder for one request.
         */
        public MpsPlanCalculationRequest build() {
            return request;
        }
    }
}
