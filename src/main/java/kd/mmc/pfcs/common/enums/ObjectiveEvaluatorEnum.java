/*
 * The objectives a schedule version is scored on. Each constant carries the key its score has in a
 * version's score detail and the name shown for it.
 */
package kd.mmc.pfcs.common.enums;

/**
 * <p>
 *  排产目标评价项
 * </p>
 */
public enum ObjectiveEvaluatorEnum {

    /**
     * 交期达成
     */
    DELIVERY("delivery", new MultiLangEnumBridge("交期达成", "ObjectiveEvaluatorEnum_0", "mmc-pfcs-common")),

    /**
     * 换线次数
     */
    CHANGEOVER("changeover", new MultiLangEnumBridge("换线次数", "ObjectiveEvaluatorEnum_1", "mmc-pfcs-common")),

    /**
     * 产线负荷均衡
     */
    LOADBALANCE("loadbalance", new MultiLangEnumBridge("产线负荷均衡", "ObjectiveEvaluatorEnum_2", "mmc-pfcs-common"));

    private final String key;
    private final MultiLangEnumBridge name;

    ObjectiveEvaluatorEnum(String key, MultiLangEnumBridge name) {
        this.key = key;
        this.name = name;
    }

    public MultiLangEnumBridge getName() {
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
