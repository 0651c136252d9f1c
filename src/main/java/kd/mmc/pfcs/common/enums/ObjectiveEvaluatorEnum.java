/*
 * The criteria a scheduling solution is scored by, each constant carrying its key in the score
 * detail, the analysis item of the plan definition whose proportion weights it, and the name shown
 * for it.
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
    ON_TIME("ontimerate", "1", new EnumDisplayName("准时交付率", "ObjectiveEvaluatorEnum_0", "mmc-pfcs-common")),

    /**
     * 产能负荷均衡：各产线负荷的差距越小越好
     */
    LOAD_BALANCE("loadbalance", "2", new EnumDisplayName("产能负荷均衡", "ObjectiveEvaluatorEnum_1", "mmc-pfcs-common")),

    /**
     * 换线次数：同一产线同一天物料切换越少越好
     */
    CHANGE_LINE("changeline", "3", new EnumDisplayName("换线次数", "ObjectiveEvaluatorEnum_2", "mmc-pfcs-common")),

    /**
     * 订单满足率：已排数量占待排数量比例
     */
    FULFIL("fulfilrate", "4", new EnumDisplayName("订单满足率", "ObjectiveEvaluatorEnum_3", "mmc-pfcs-common")),

    /**
     * 提前完工：越早排产越好
     */
    EARLINESS("earliness", "5", new EnumDisplayName("提前完工", "ObjectiveEvaluatorEnum_4", "mmc-pfcs-common")),

    /**
     * 订单拆分：订单拆分的班次越少越好
     */
    UNSPLIT("unsplit", "6", new EnumDisplayName("订单拆分", "ObjectiveEvaluatorEnum_5", "mmc-pfcs-common"));

    private final String key;
    private final String analysisItem;
    private final EnumDisplayName name;

    ObjectiveEvaluatorEnum(String key, String analysisItem, EnumDisplayName name) {
        this.key = key;
        this.analysisItem = analysisItem;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getAnalysisItem() {
        return analysisItem;
    }

    public EnumDisplayName getName() {
        return name;
    }

    /**
     * 按评分项key取评价项，没有时为null
     */
    public static ObjectiveEvaluatorEnum getByKey(String key) {
        for (ObjectiveEvaluatorEnum evaluator : values()) {
            if (evaluator.key.equals(key)) {
                return evaluator;
            }
        }
        return null;
    }
}
