// Stand-in for the platform's radar chart indicator: an axis's name and its largest value.
package kd.bos.form.chart.radar;

public class RadarIndicator {
    private final String name;
    private final Number max;

    public RadarIndicator(String name, Number max) {
        this.name = name;
        this.max = max;
    }

    @Override
    public String toString() {
        return name + " 0-" + max;
    }
}
