// Stand-in for the platform's radar chart series: its data and display properties.
package kd.bos.form.chart.radar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

public class RadarSeries {
    private final List<RadarData> data = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void addData(RadarData radarData) {
        data.add(radarData);
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return data + (props.isEmpty() ? "" : " " + SerializationUtils.toJsonString(props));
    }
}
