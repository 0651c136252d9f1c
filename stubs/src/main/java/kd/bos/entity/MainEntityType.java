// Stand-in for the platform's main entity type: the type of a whole record, its entries and the
// fields of them all.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType implements Cloneable {

    public MainEntityType(String name, boolean open) {
        super(name, open);
    }

    /** The record's own type and the types of its entries, by key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (DynamicProperty p : properties().values()) {
            if ("entry".equals(p.kind())) {
                all.put(p.getName(), (EntityType) p.itemType());
            }
        }
        return all;
    }

    /** A field of the header or of an entry, or null. */
    public DynamicProperty findProperty(String name) {
        String entry = entryOf(name);
        return entry == null ? property(name) : property(entry).itemType().property(name);
    }

    /** A copy of the type, its entries' row types copied too, that a plugin may give more fields. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName(), isOpen());
        copyFields(this, copy);
        return copy;
    }

    private static void copyFields(DynamicObjectType from, DynamicObjectType to) {
        for (DynamicProperty p : from.properties().values()) {
            if ("entry".equals(p.kind())) {
                EntryType rows = new EntryType(p.itemType().getName(), p.itemType().isOpen());
                copyFields(p.itemType(), rows);
                to.addEntry(p.getName(), rows);
            } else {
                to.add(p.copy());
            }
        }
    }
}
