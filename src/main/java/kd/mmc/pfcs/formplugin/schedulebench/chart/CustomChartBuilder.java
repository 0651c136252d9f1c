/*
 * Draws the load chart on a custom chart control: the data's keys as the categories of the x
 * axis, and the load rate (percent) of each as a bar series; a key without a result stays blank.
 */
package kd.mmc.pfcs.formplugin.schedulebench.chart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.CustomChart;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;

public class CustomChartBuilder extends AbstractChartBuilder {

    private final CustomChart chart;

    public CustomChartBuilder(CustomChart chart, Map<String, ManualSchedulPlanCalResultModel> data, String type) {
        super(data, type);
        this.chart = chart;
    }

    @Override
    public void build() {
        List<String> categories = new ArrayList<>(data.keySet());
        List<Object> loadRates = new ArrayList<>(categories.size());
        for (ManualSchedulPlanCalResultModel result : data.values()) {
            loadRates.add(result == null ? "" : result.getLoadRate());
        }
        Map<String, Object> xAxis = new LinkedHashMap<>(4);
        xAxis.put("type", "category");
        xAxis.put("data", categories);
        Map<String, Object> yAxis = new LinkedHashMap<>(4);
        yAxis.put("type", "value");
        yAxis.put("name", "%");
        Map<String, Object> series = new LinkedHashMap<>(4);
        series.put("name", ResManager.loadKDString("负荷率", "CustomChartBuilder_0", "mmc-pfcs-formplugin"));
        series.put("type", "bar");
        series.put("data", loadRates);
        Map<String, Object> option = new LinkedHashMap<>(4);
        option.put("xAxis", xAxis);
        option.put("yAxis", yAxis);
        option.put("series", Collections.singletonList(series));
        chart.setOption(option);
    }
}
