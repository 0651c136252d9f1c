// Stand-in for the platform's row collection: the rows of an entry, of a multi-basedata field or of a
// query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    /** The rows of a type, held by a parent record (or none). */
    public DynamicObjectCollection(DynamicObjectType rowType, Object parent) {
        this(rowType);
    }

    /** Appends a new row with the default values of its fields. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }
}
