// Stand-in for the platform's entry type: the row type of an entry, which a plugin may give fields.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType extends EntityType {

    public EntryType(String name, boolean open) {
        super(name, open);
    }

    public void addProperty(DynamicProperty property) {
        add(property);
    }
}
