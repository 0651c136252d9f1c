/*
 * Backs a comparison page for up to three schedule plan versions. It reads the "scoredetail" list
 * passed by the opening form: one map per version, holding its plan id, an overall rating and
 * per-criterion scores. Each version's plan bill is embedded in its own panel, and unused tabs,
 * percentage columns and radio options are hidden. The criterion keys drive three things in one
 * shared order: the radar axes, the analysis entry rows and the criteria summary text. On the "ok"
 * operation, the plan id of the version chosen in "radioval" is returned to the parent and the
 * page closes.
 */
package kd.mmc.pfcs.formplugin.schedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.chart.radar.RadarAxis;
import kd.bos.form.chart.radar.RadarChart;
import kd.bos.form.chart.radar.RadarData;
import kd.bos.form.chart.radar.RadarIndicator;
import kd.bos.form.chart.radar.RadarSeries;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.pfcs.common.enums.ObjectiveEvaluatorEnum;

/**
 * 排产计划版本对比分析页面
 */
public class ScheduleComparativeAnalysisFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object scoreDetail = formShowParameter.getCustomParam("scoredetail");
        // Version i (0-based) is bound to flexpanelap_(i+1) and to the controls suffixed i+1, so
        // only three versions have a panel and controls to show.
        if (scoreDetail != null) {//按ID展示计划单据
            List<String> flexKeyList = new ArrayList<>(5);
            flexKeyList.add("flexpanelap_1");
            flexKeyList.add("flexpanelap_2");
            flexKeyList.add("flexpanelap_3");
            List<Map<String, Object>> scoreDetailList = (List<Map<String, Object>>) scoreDetail;
            // Starts as every per-version control key; keys for versions that are present are
            // removed below, and whatever is left gets hidden. For example, with two versions only
            // tabpageap_3, proportion_3 and radio_3 remain.
            List<String> unShowKey = this.getUnShowKey();

            for (int i = 0; i < scoreDetailList.size(); i++) {
                Map<String, Object> detailMap = scoreDetailList.get(i);
                this.showPlanDataByID(detailMap.get("plandataid"), flexKeyList.get(i));
                unShowKey.remove("tabpageap_" + (i + 1));
                unShowKey.remove("proportion_" + (i + 1));//百分比统计项
                unShowKey.remove("radio_" + (i + 1));
            }

            // The union of keys across versions keeps first-seen order, so a criterion found in
            // only one version still gets an axis and a row. The same set is iterated by the
            // chart, the entry and the text, so positions line up.
            Set<String> keySet = new LinkedHashSet<>(8);
            for (Map<String, Object> map : scoreDetailList) {
                keySet.addAll(map.keySet());
            }
            // These two keys are not criteria; the overall rating gets its own final entry row
            // instead.
            keySet.remove("overallrating");
            keySet.remove("plandataid");

            this.showRadarChart(scoreDetailList, keySet);
            this.getModel().setValue("itemtext", this.getItemText(keySet));
            this.getModel().setValue("resulttext", ResManager.loadKDString("版本一综合评分最高，推荐使用版本一作为排产计划最终结果", "ScheduleComparativeAnalysisFormPlugin_4", "mmc-pfcs-plugin"));

            //把不需要展示的计划单据组件给隐藏掉
            this.getView().setVisible(false, unShowKey.toArray(new String[0]));
        }
    }

    private List<String> getUnShowKey() {
        List<String> list = new ArrayList<>(10);
        list.add("tabpageap_1");
        list.add("tabpageap_2");
        list.add("tabpageap_3");
        list.add("proportion_1");
        list.add("proportion_2");
        list.add("proportion_3");
        list.add("radio_1");
        list.add("radio_2");
        list.add("radio_3");

        return list;
    }

    /**
     * Builds the "itemtext" value by joining each criterion's localized evaluator name with a
     * full-width semicolon, in keySet order. Every key must resolve through
     * ObjectiveEvaluatorEnum.getByKey.
     */
    private String getItemText(Set<String> keySet) {
        StringJoiner joiner = new StringJoiner("；");
        for (String key : keySet) {
            ObjectiveEvaluatorEnum evaluatorEnum = ObjectiveEvaluatorEnum.getByKey(key);
            joiner.add(evaluatorEnum.getName().loadKDString().toString());
        }

        return joiner.toString();
    }

    private void showRadarChart(List<Map<String, Object>> scoreDetailList, Set<String> keySet) {
        RadarChart chart = this.getControl("radarchartap");
        // The indicators must be added before the series, because each value array is matched to
        // the indicators by position.
        this.createChart(chart, keySet);
        List<Number[]> radarData = this.fillEntryAndCreateRadarData(keySet, scoreDetailList);
        // An empty list means there were no criteria, so no series is added; the entry was also
        // left untouched.
        if (radarData.size() == 0) {
            return;
        }
        List<String> titles = new ArrayList<>(3);
        titles.add(ResManager.loadKDString("版本一", "ScheduleComparativeAnalysisFormPlugin_1", "mmc-pfcs-plugin"));
        titles.add(ResManager.loadKDString("版本二", "ScheduleComparativeAnalysisFormPlugin_2", "mmc-pfcs-plugin"));
        titles.add(ResManager.loadKDString("版本三", "ScheduleComparativeAnalysisFormPlugin_3", "mmc-pfcs-plugin"));
        RadarSeries radarSeries = new RadarSeries();
        // Version i is labelled with the i-th fixed title and its i-th value array; arrays beyond
        // the number of versions are never read.
        for (int i = 0; i < scoreDetailList.size(); i++) {
            RadarData radarVal = new RadarData();
            radarVal.setName(titles.get(i));
            radarVal.setValue(radarData.get(i));
            radarSeries.addData(radarVal);
        }
        Map<String, Object> tooltip = new HashMap<>();
        tooltip.put("trigger", "item");
        radarSeries.setPropValue("tooltip", tooltip);
        chart.addRadarSeries(radarSeries);
        chart.refresh();
        chart.setShowTooltip(true);
        chart.setLegendAlign(XAlign.left, YAlign.bottom);
        this.getView().updateView("radarchartap");
    }

    //填充分录及生成雷达图结果
    private List<Number[]> fillEntryAndCreateRadarData(Set<String> keySet, List<Map<String, Object>> scoreDetailList) {
        // Returns one Number[] per version slot, with each array indexed like keySet, and fills
        // the analysis entry along the way. With no criteria it returns an empty list and creates
        // no rows.
        List<Number[]> radarDataList = new ArrayList<>(3);
        if (keySet.size() == 0) {
            return radarDataList;
        }

        // Creates one row per criterion plus a final row for the overall rating; for example, four
        // criteria give rows index[0]..index[3] and the overall rating in index[4].
        int[] index = this.getModel().batchCreateNewEntryRow("entryentity", keySet.size() + 1);
        int i = 0; //分录记录index
        // Three arrays are always created, one per possible version, so fillData can write at j-1
        // for up to three versions.
        radarDataList.add(new Number[keySet.size()]);
        radarDataList.add(new Number[keySet.size()]);
        radarDataList.add(new Number[keySet.size()]);

        for (String key : keySet) {
            ObjectiveEvaluatorEnum evaluatorEnum = ObjectiveEvaluatorEnum.getByKey(key);
            this.getModel().setValue("analysisitem", evaluatorEnum.getName().loadKDString().toString(), index[i]);
            this.fillData(scoreDetailList, key, index[i], radarDataList, i);
            i++;
        }
        String msgVal = ResManager.loadKDString("综合评分", "ScheduleComparativeAnalysisFormPlugin_0", "mmc-pfcs-plugin");
        // After the loop, i equals keySet.size(), so this is the extra last row. Passing -1 tells
        // fillData not to touch the radar arrays.
        this.getModel().setValue("analysisitem", msgVal, index[i]);
        this.fillData(scoreDetailList, "overallrating", index[i], radarDataList, -1);

        return radarDataList;
    }

    //填充分录分值
    private void fillData(List<Map<String, Object>> scoreDetailList, String key, int index, List<Number[]> radarDataList, int i) {
        // j is the 1-based version number. It picks both the proportion_j column of the row and
        // the radar array at j-1.
        int j = 1;
        for (Map<String, Object> scoreDetail : scoreDetailList) {
            // A key missing from a version counts as zero. The value goes through toString so any
            // numeric type the map holds can be read.
            BigDecimal detailVal = new BigDecimal(scoreDetail.getOrDefault(key, BigDecimal.ZERO).toString());
            BigDecimal val = BigDecimal.ZERO;

            // Criterion scores are scaled by 100 and rounded half-up to one decimal: 0.8537
            // becomes 85.37, then 85.4. This matches the indicator maximum of 100.
            if (i >= 0) { //忽略综合评分，雷达图不包含综合评分
                detailVal = detailVal.multiply(BigDecimal.valueOf(100));
                val = detailVal.setScale(1, RoundingMode.HALF_UP);
                radarDataList.get(j - 1)[i] = val;
            } else {
                // The overall rating is rounded but not scaled: 87.456 becomes 87.5.
                val = detailVal.setScale(1, RoundingMode.HALF_UP);
            }
            this.getModel().setValue("proportion_" + j, val, index);
            j++;
        }
    }

    //创建雷达图
    private void createChart(RadarChart chart, Set<String> keySet) {
        RadarAxis radarAxis = new RadarAxis();
        List<RadarIndicator> indicators = new ArrayList<>(10);
        for (String key : keySet) {
            ObjectiveEvaluatorEnum evaluatorEnum = ObjectiveEvaluatorEnum.getByKey(key);
            // Every axis shares a fixed maximum of 100, which matches the scaled criterion scores.
            indicators.add(new RadarIndicator(evaluatorEnum.getName().loadKDString().toString(), 100));
        }
        radarAxis.setIndicator(indicators);
        chart.addRadarAxis(radarAxis);
    }

    //按ID展示计划单据
    private void showPlanDataByID(Object customParam, String planFlexKey) {
        // Opens the plan bill read-only inside the given panel. A null id leaves the panel empty.
        if (customParam != null) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("pfcs_solutionvision");
            //以查看状态打开
            billShowParameter.setStatus(OperationStatus.VIEW);
            //设置打开类型
            billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            //设置目标容器
            billShowParameter.getOpenStyle().setTargetKey(planFlexKey);
            //设置主键
            billShowParameter.setPkId(customParam);
            this.getView().showForm(billShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // "radioval" holds the 1-based version number as a string. For example, "2" selects the
        // second map and returns its plandataid to the parent.
        if (StringUtils.equals(operateKey, "ok")) {
            String value = (String) this.getModel().getValue("radioval");
            Object scoreDetail = this.getView().getFormShowParameter().getCustomParam("scoredetail");
            if (scoreDetail != null) {
                List<Map<String, Object>> scoreDetailList = (List<Map<String, Object>>) scoreDetail;
                Map<String, Object> detailMap = scoreDetailList.get(Integer.parseInt(value) - 1);
                this.getView().returnDataToParent(detailMap.get("plandataid"));
            }
            // The page is closed even when no score detail was passed, in which case nothing is
            // returned.
            this.getView().close();
        }
    }
}
