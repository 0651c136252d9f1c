// Stand-in for the platform's radar chart control: its axes and series, printed when it is refreshed;
// its tooltip and legend settings kept on the view so that the host shows them.
package kd.bos.form.chart.radar;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import standin.Host;

public class RadarChart extends Control {
    private final List<RadarAxis> axes = new ArrayList<>();
    private final List<RadarSeries> series = new ArrayList<>();

    public RadarChart(String key, IFormView view) {
        super(key, view);
    }

    public void addRadarAxis(RadarAxis axis) {
        axes.add(axis);
    }

    public void addRadarSeries(RadarSeries radarSeries) {
        series.add(radarSeries);
    }

    public void refresh() {
        Host.print("[chart] " + getKey() + " axes " + axes + " series " + series);
    }

    public void setShowTooltip(boolean show) {
        ((FormView) getView()).controlState(getKey()).put("tooltip", show);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        ((FormView) getView()).controlState(getKey()).put("legend", x + " " + y);
    }
}
