/*
 * Shows a production-load chart in a child form opened from a schedule bench view. The form reads
 * the parent page id, a value, a chart type, a start date and a day count in two ways: from the
 * show parameters when it is created, and from operation variables when the "updatechart"
 * operation runs. Both paths feed updateChart. updateChart gets capacity results for the parent
 * view from ScheduleBenchViewService, re-keys them by line name or by day, builds the chart with
 * CustomChartBuilder and sets a title. The chart's page id is cached in the parent view.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.formplugin.schedulebench.chart.AbstractChartBuilder;
import kd.mmc.pfcs.formplugin.schedulebench.chart.CustomChartBuilder;

public class ProductionLoadFormPlugin extends AbstractFormPlugin {

    /**
     * 自定义图表Key
     */
    private static final  String CHART_KEY = "customchartap";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String viewpageid = (String)formShowParameter.getCustomParam("viewpageid");
        String longval = (String)formShowParameter.getCustomParam("longval");
        String type = (String)formShowParameter.getCustomParam("type");
        String startDateLong = (String)formShowParameter.getCustomParam("startdate");
        String daynum = (String)formShowParameter.getCustomParam("daynum");

        this.updateChart(viewpageid, longval, type, startDateLong, daynum);
        // Storing this page id in the parent's page cache under chart_view_pageid lets the parent
        // view look up this chart page later.
        this.getView().getParentView().getPageCache().put("chart_view_pageid", this.getView().getPageId());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        OperateOption option = operate.getOption();

        // Other operations are ignored. The same five values as on creation are read here from the
        // option variables, each defaulting to null.
        if (StringUtils.equals("updatechart", args.getOperateKey())) {
            String viewpageid = option.getVariableValue("viewpageid",null);
            String longval = option.getVariableValue("longval", null);
            String type = option.getVariableValue("type",null);
            String startDateLong = option.getVariableValue("startdate",null);
            String daynum = option.getVariableValue("daynum",null);

            this.updateChart(viewpageid, longval, type, startDateLong, daynum);
        }
    }

    /**
     * 更新图表
     * @param viewpageid 父单据页面id
     * @param longval 类型值
     * @param type 类型（"date,line"）
     * @param startDateLong 开始日期
     * @param daynum 天数
     */
    private void updateChart(String viewpageid, String longval, String type, String startDateLong, String daynum){
        //判断传入参数是否完整合法
        if (StringUtils.isBlank(viewpageid) || StringUtils.isBlank(longval)) {
            // A missing page id or value returns early and leaves the current chart untouched; it
            // is not cleared.
            return;
        }
        if (StringUtils.isBlank(type)) {
            // A blank type falls back to the line chart.
            type = "line";
        }
        CustomChart chart = this.getControl(ProductionLoadFormPlugin.CHART_KEY);
        // 计算
        Map<String, ManualSchedulPlanCalResultModel> chartData = this.getChartData(viewpageid, longval, type);
        // getChartData returns null for any type other than date or line, so such types also reach
        // this branch and clear the chart.
        if (chartData == null || chartData.size() <= 0) {
            // 清空图表
            chart.clearData();
            this.getView().updateView(ProductionLoadFormPlugin.CHART_KEY);
            return;
        }
        // 数据处理
        Map<String, ManualSchedulPlanCalResultModel> data = handlerChartData(chartData, type, startDateLong, daynum);
        // 构造图表
        AbstractChartBuilder chartBuilder =  new CustomChartBuilder(chart, data, type);
        chartBuilder.build();
        // 标题处理
        String title = "";
        if(StringUtils.equals("date",type)){
            String msg = ResManager.loadKDString("日期：%s", "ProductionLoadFormPlugin_0", "mmc-pfcs-plugin", new Object[0]);
            // For a date chart longval holds epoch milliseconds, shown as yyyy-MM-dd. For a line
            // chart it is the work centre id whose number and name form the title.
            Date date = new Date(Long.parseLong(longval));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            title = String.format(msg,sdf.format(date));
        }else if(StringUtils.equals("line",type)){
            String msg = ResManager.loadKDString("产线编码：%s  产线名称：%s", "ProductionLoadFormPlugin_1", "mmc-pfcs-plugin", new Object[0]);
            DynamicObject line = QueryServiceHelper.queryOne("mpdm_workcentre", "id,number,name",
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(longval))});
            title = String.format(msg,line.getString("number"),line.getString("name"));
        }
        chart.setName(new LocaleString(title));
        this.getView().updateView(ProductionLoadFormPlugin.CHART_KEY);
    }

    /**
     * 数据处理
     * @param chartData
     * @param type
     * @param startDateLong
     * @param daynum
     */
    private Map<String, ManualSchedulPlanCalResultModel>  handlerChartData(Map<String, ManualSchedulPlanCalResultModel> chartData, String type, String startDateLong, String daynum){
        // 参数确认  取 0：日期维  1：产线维度
        int index = 0;
        if("line".equals(type)){
           index = 1;
        }
        // 将map<String, ManualSchedulPlanCalResultModel> 转换为 map<日期|产线,ManualSchedulPlanCalResultModel>
        int i = index;
        // Keys hold two underscore-separated parts. A date chart keeps the first part, which
        // HandlerChartDateByLine parses as a line id. A line chart keeps the second part, which
        // the loop below matches against yyyy-MM-dd day keys. toMap throws if two keys share the
        // kept part.
        Map<String, ManualSchedulPlanCalResultModel> map = chartData.entrySet().stream().collect(Collectors.toMap(entry -> {
            return entry.getKey().split("_")[i];
        }, entry -> {
            return entry.getValue();
        }));

        // 产线维度聚合 直接返回
        if(0 == index){
            return HandlerChartDateByLine(map);
        }
        // 日期维度聚合，根据开始日期和天数生成数据，最多60天
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // startDateLong and daynum are used only on this path, for line charts, and must be
        // numeric strings here.
        Date startDate = new Date(Long.parseLong(startDateLong));
        Map<String, ManualSchedulPlanCalResultModel> result = new LinkedHashMap<>(8);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // 日期从startDate起  day天
        int dayNums = Integer.parseInt(daynum);
        // Every day gets an entry in calendar order, with a null value where no result exists. For
        // example, daynum 3 gives three consecutive days, while daynum 90 stops after 60 entries.
        for(int j=0; j<dayNums && result.size()<60; j++){
            String key = sdf.format(calendar.getTime());
            result.put(key, map.getOrDefault(key, null));
            // 日期+1天
            calendar.add(Calendar.DATE, 1);
        }
        return result;
    }

    /**
     * Replaces each line id key with the work centre name, using one batched query for all ids
     * instead of one query per entry.
     */
    private Map<String, ManualSchedulPlanCalResultModel>  HandlerChartDateByLine(Map<String, ManualSchedulPlanCalResultModel> chartData){
        List<Long> lineIDS = chartData.keySet().stream().map(key -> {
            return Long.parseLong(key);
        }).collect(Collectors.toList());
        // 根据id查询产线信息
        DynamicObjectCollection lines = QueryServiceHelper.query("mpdm_workcentre", "id,number,name",
                new QFilter[]{new QFilter("id", "in", lineIDS)});
        //构造产线类型map
        Map<Long, DynamicObject> lineMap = lines.stream().collect(Collectors.toMap(line -> {
            return line.getLong("id");
        }, line -> {
            return line;
        }));
        //刷选出产线名称和对应的计算数据
        Map<String, ManualSchedulPlanCalResultModel> result = new LinkedHashMap<>(8);
        Iterator<Map.Entry<String, ManualSchedulPlanCalResultModel>> iterator = chartData.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ManualSchedulPlanCalResultModel> next = iterator.next();
            // The keys have already been reduced to one part, so this split returns the whole id
            // string.
            String lineIDStr = next.getKey().split("_")[0];
            DynamicObject line = lineMap.get(Long.parseLong(lineIDStr));
            // Lines that share a name collapse into one entry, and the later one is kept. Entry
            // order follows iteration over chartData, a map built by toMap with no defined order.
            result.put(line.getString("name"), next.getValue());
        }
        return result;
    }

    /**
     * 根据类型参数调用计算器组件进行计算。
     * 1.若 type==line 则进行日期维度计算,即计算所有日期下此产线的负载
     * 2.若 type==date 则进行产线维度计算,即计算此日期下所有产线的负载
     */
    private Map<String, ManualSchedulPlanCalResultModel> getChartData(String viewpageid, String longval, String type){
        // The parent view is found by its page id and handed to the service as the context of the
        // calculation.
        IFormView view = this.getView().getView(viewpageid);
        List<Long> lineIDS = new ArrayList<>(1);
        List<Date> dates = new ArrayList<>(1);
        if("line".equals(type)){
            // 更新全部日期下此产线的负载
            lineIDS.add(Long.valueOf(longval));
        }else if("date".equals(type)){
            // 更新此日期下全部产线的负载
            dates.add(new Date(Long.parseLong(longval)));
        }else{
            return null;
        }
        ScheduleBenchViewService scheduleBenchViewService = new ScheduleBenchViewService();
        // Result keys combine a line id and a day string, which handlerChartData splits apart. The
        // two trailing arguments are passed as null.
        return scheduleBenchViewService.getCapacityResult(view, lineIDS, dates, null, null);
    }
}
