// Stand-in for the platform's grouping of a data set: one row per group with the group fields, the
// sums (null when all values are) and the minimums asked for.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class GroupbyDataSet {
    private final List<DynamicObject> rows;
    private final String[] groupFields;
    /** per result column: "sum" or "min", then the field */
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(List<DynamicObject> rows, String[] groupFields) {
        this.rows = rows;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        aggregates.add(new String[]{"sum", field});
        return this;
    }

    public GroupbyDataSet min(String field) {
        aggregates.add(new String[]{"min", field});
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet finish() {
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            List<Object> key = new ArrayList<>();
            Arrays.stream(groupFields).forEach(f -> key.add(row.get(f)));
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        DynamicObjectType type = new DynamicObjectType("groupby", true);
        type.properties().remove("id");
        List<DynamicObject> result = new ArrayList<>();
        for (Map.Entry<List<Object>, List<DynamicObject>> group : groups.entrySet()) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < groupFields.length; i++) {
                row.set(groupFields[i], group.getKey().get(i));
            }
            for (String[] aggregate : aggregates) {
                Object value = null;
                for (DynamicObject member : group.getValue()) {
                    Object v = member.get(aggregate[1]);
                    if (v == null) {
                        continue;
                    }
                    if ("sum".equals(aggregate[0])) {
                        value = value == null ? new BigDecimal(v.toString()) : ((BigDecimal) value).add(new BigDecimal(v.toString()));
                    } else if (value == null || ((Comparable) v).compareTo(value) < 0) {
                        value = v;
                    }
                }
                row.set(aggregate[1], value);
            }
            result.add(row);
        }
        return new DataSet(result);
    }
}
