/*
 * The load of one line, day and shift: the load rate in percent and the remaining capacity in
 * hours.
 */
package kd.mmc.pfcs.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class ManualSchedulPlanCalResultModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private final BigDecimal loadRate;
    private final BigDecimal remainCapacity;

    public ManualSchedulPlanCalResultModel(BigDecimal loadRate, BigDecimal remainCapacity) {
        this.loadRate = loadRate;
        this.remainCapacity = remainCapacity;
    }

    public BigDecimal getLoadRate() {
        return loadRate;
    }

    public BigDecimal getRemainCapacity() {
        return remainCapacity;
    }
}
