// Stand-in for the platform's data set: query rows in memory, read once (a copy reads them again);
// grouped with sums and minimums, and left-joined to another data set.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DataSet implements Iterable<Row> {
    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    public void close() {
    }

    /** The rows not read yet, to be read again. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** The column names, in the order of the select list. */
    public RowMeta getRowMeta() {
        List<String> names = new ArrayList<>();
        if (rows instanceof DynamicObjectCollection) {
            columns(((DynamicObjectCollection) rows).getDynamicObjectType(), names);
        }
        if (!rows.isEmpty()) {
            columns(rows.get(0).getDataEntityType(), names);
        }
        return new RowMeta(names.toArray(new String[0]));
    }

    private static void columns(DynamicObjectType type, List<String> names) {
        for (DynamicProperty p : type.properties().values()) {
            if (!names.contains(p.getName())) {
                names.add(p.getName());
            }
        }
    }

    /** The rows not read yet, in groups of equal values of the fields. */
    public GroupbyDataSet groupBy(String[] groupFields) {
        return new GroupbyDataSet(rows.subList(next, rows.size()), groupFields);
    }

    /** The rows not read yet, each with the matching rows of the other data set (or none). */
    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(rows.subList(next, rows.size()), right.rows.subList(right.next, right.rows.size()));
    }

    List<DynamicObject> rows() {
        return rows;
    }
}
