// Stand-in for the platform's entry grid metadata: its columns and column groups; the client gets
// them as "columns".
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<EntryGrid> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private boolean showSeq;
    private int orderAndFilter;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setShowSeq(boolean showSeq) {
        this.showSeq = showSeq;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    /**
     * showSeq and orderAndFilter are not put in the map, unlike the platform, whose grid metadata
     * sends them to the client.
     */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        items.forEach(item -> columns.add(item.createColumn()));
        Map<String, Object> control = new HashMap<>();
        control.put("key", getKey());
        control.put("columns", columns);
        return control;
    }

    @Override
    public EntryGrid buildRuntimeControl() {
        EntryGrid grid = new EntryGrid();
        grid.setKey(getKey());
        items.forEach(item -> grid.getItems().add(item.buildRuntimeControl()));
        return grid;
    }
}
