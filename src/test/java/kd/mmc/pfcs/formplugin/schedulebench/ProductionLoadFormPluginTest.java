package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;

class ProductionLoadFormPluginTest {

    @Test
    void switchviewShowsTheFocusedLinesLoadPerPlanDayAndANodeClickRedrawsIt() {
        Host host = new Host();
        host.run("data src/test/resources/dialogs.json");
        host.run("open pfcs_schedulebench_main paramId=950 userOptId=5");
        host.run("op switchview");
        // The chart page is stored under chart_view_pageid and also under the focused line's key
        // 71.
        String chartPage = host.view().getPageCache().get("chart_view_pageid");
        assertEquals(chartPage, host.view().getPageCache().get("71"));
        // The series holds the load rate per day: 4 of 18 hours gives 22.22 and 5 of 18 gives
        // 27.78, while the rest day holds an empty string.
        Map<String, Object> chart = host.view(chartPage).controlState("customchartap");
        // L1: 18 working hours a day; 4 h planned on the 14th, 5 h on the 15th; the 16th is a rest day
        assertEquals("产线编码：L1  产线名称：装配线A {\"xAxis\":{\"type\":\"category\",\"data\":[\"2026-12-14\",\"2026-12-15\",\"2026-12-16\"]},"
                + "\"yAxis\":{\"type\":\"value\",\"name\":\"%\"},\"series\":[{\"name\":\"负荷率\",\"type\":\"bar\",\"data\":[22.22,27.78,\"\"]}]}",
                chart.get("name") + " " + JSON.toJSONString(chart.get("option")));
        host.run("node treeviewap 72");
        assertEquals("产线编码：L2  产线名称：装配线B [0.00,0.00,0.00]", chart.get("name") + " "
                + JSON.toJSONString(chart.get("option")).replaceAll(".*\"data\":(\\[[^]]*\\])}]}", "$1"));
        host.run("op switchview");
        assertEquals("pfcs_schedule_table", host.view(host.view().getPageCache().get("72")).getFormShowParameter().getFormId());
    }
}
