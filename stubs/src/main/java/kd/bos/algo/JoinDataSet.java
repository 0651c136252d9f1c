// Stand-in for the platform's left join of two data sets: every left row, with each right row whose
// join field holds the same value (or with empty right columns when none does).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class JoinDataSet {
    private final List<DynamicObject> left;
    private final List<DynamicObject> right;
    private String leftField;
    private String rightField;
    private String[] leftColumns;
    private String[] rightColumns;

    JoinDataSet(List<DynamicObject> left, List<DynamicObject> right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.leftField = leftField;
        this.rightField = rightField;
        return this;
    }

    public JoinDataSet select(String[] leftColumns, String[] rightColumns) {
        this.leftColumns = leftColumns;
        this.rightColumns = rightColumns;
        return this;
    }

    public DataSet finish() {
        DynamicObjectType type = new DynamicObjectType("join", true);
        type.properties().remove("id");
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject l : left) {
            List<DynamicObject> matches = new ArrayList<>();
            right.stream().filter(r -> Objects.equals(String.valueOf(l.get(leftField)), String.valueOf(r.get(rightField)))).forEach(matches::add);
            if (matches.isEmpty()) {
                matches.add(null);
            }
            for (DynamicObject r : matches) {
                DynamicObject row = new DynamicObject(type);
                for (String column : leftColumns) {
                    row.set(column, l.get(column));
                }
                for (String column : rightColumns) {
                    row.set(column, r == null ? null : r.get(column));
                }
                result.add(row);
            }
        }
        return new DataSet(result);
    }
}
