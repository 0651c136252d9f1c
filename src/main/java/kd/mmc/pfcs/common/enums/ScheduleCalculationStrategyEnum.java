/*
 * How the scheduling run of the workbench picks its result, each constant carrying the code of the
 * plan definition's calcstrategy: 1 saves the one priority solution, 2 saves the best scored of
 * the heuristic solutions, 3 lets the user pick one of them in the comparison form.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产运算策略
 * </p>
 */
public enum ScheduleCalculationStrategyEnum {

    /**
     * 优先级计算
     */
    PRIORITY_CALCULATION("1"),

    /**
     * 启发式算法，自动选择最优方案
     */
    HEURISTIC_ALGORITHM_AUTO("2"),

    /**
     * 启发式算法，手工选择方案
     */
    HEURISTIC_ALGORITHM_SELECT("3");

    private final String value;

    ScheduleCalculationStrategyEnum(String value) {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
