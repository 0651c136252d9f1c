// Stand-in for the platform's combo field definition: its items in the metadata's order.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, Map<String, Object> items) {
        super(name, "combo", null);
        items.keySet().forEach(value -> comboItems.add(new ValueMapItem(value)));
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
