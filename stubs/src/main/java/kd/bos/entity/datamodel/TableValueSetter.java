// Stand-in for the platform's bulk row values: field names and, per row, their values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final String[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public String[] fields() {
        return fields;
    }

    public List<Object[]> rows() {
        return rows;
    }
}
