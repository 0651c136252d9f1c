// Stand-in for the platform's radar chart axis: its indicators.
package kd.bos.form.chart.radar;

import java.util.ArrayList;
import java.util.List;

public class RadarAxis {
    private List<RadarIndicator> indicators = new ArrayList<>();

    public void setIndicator(List<RadarIndicator> indicators) {
        this.indicators = indicators;
    }

    @Override
    public String toString() {
        return indicators.toString();
    }
}
