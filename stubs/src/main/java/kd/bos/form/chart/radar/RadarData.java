// Stand-in for the platform's radar chart data: one named shape, a value per indicator.
package kd.bos.form.chart.radar;

import java.util.Arrays;

public class RadarData {
    private String name;
    private Number[] value;

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Number[] value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(value);
    }
}
