// Stand-in for the platform's entry field: the rows of an entry, of its row type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name) {
        super(name, "entry", null);
    }
}
