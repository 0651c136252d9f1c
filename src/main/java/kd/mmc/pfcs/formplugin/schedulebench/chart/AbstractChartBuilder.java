/*
 * Builds a load chart of the schedule workbench from its load results, one category per key of
 * the data in the order given (a day, or a line name). The subclass draws on its kind of chart
 * control; the title is the caller's.
 */
package kd.mmc.pfcs.formplugin.schedulebench.chart;

import java.util.Map;

import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;

public abstract class AbstractChartBuilder {

    protected final Map<String, ManualSchedulPlanCalResultModel> data;

    /**
     * line: the categories are days; date: they are lines
     */
    protected final String type;

    protected AbstractChartBuilder(Map<String, ManualSchedulPlanCalResultModel> data, String type) {
        this.data = data;
        this.type = type;
    }

    /**
     * 构造图表
     */
    public abstract void build();
}
