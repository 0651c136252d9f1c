// Stand-in for the platform's grid column group metadata: a header over its columns and groups, with
// its background colour.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldGroupAp extends ControlAp<Container> {
    private final List<ControlAp<?>> items = new ArrayList<>();
    private String tableHeaderCellBackColor;

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void setTableHeaderCellBackColor(String tableHeaderCellBackColor) {
        this.tableHeaderCellBackColor = tableHeaderCellBackColor;
    }

    @Override
    public Container buildRuntimeControl() {
        Container group = new Container();
        group.setKey(getKey());
        items.forEach(item -> group.getItems().add(item.buildRuntimeControl()));
        return group;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> column = super.createColumn();
        if (tableHeaderCellBackColor != null) {
            column.put("backColor", tableHeaderCellBackColor);
        }
        List<Map<String, Object>> children = new ArrayList<>();
        items.forEach(item -> children.add(item.createColumn()));
        column.put("items", children);
        return column;
    }
}
