/*
 * The criteria a scheduling solution is scored by, each constant carrying its key in the score
 * detail and the analysis item of the plan definition whose proportion weights it.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产方案评价指标
 * </p>
 */
public enum ObjectiveEvaluatorEnum {

    /**
     * 准时交付率：需求日期前排产的数量占比
     */
    ON_TIME("ontimerate", "1"),

    /**
     * 产能负荷均衡：各产线负荷的差距越小越好
     */
    LOAD_BALANCE("loadbalance", "2"),

    /**
     * 换线次数：同一产线同一天物料切换越少越好
     */
    CHANGE_LINE("changeline", "3"),

    /**
     * 订单满足率：已排数量占待排数量比例
     */
    FULFIL("fulfilrate", "4"),

    /**
     * 提前完工：越早排产越好
     */
    EARLINESS("earliness", "5"),

    /**
     * 订单拆分：订单拆分的班次越少越好
     */
    UNSPLIT("unsplit", "6");

    private final String key;
    private final String analysisItem;

    ObjectiveEvaluatorEnum(String key, String analysisItem) {
        this.key = key;
        this.analysisItem = analysisItem;
    }

    public String getKey() {
        return key;
    }

    public String getAnalysisItem() {
        return analysisItem;
    }
}
