// Stand-in for the platform's entity type: the fields of an entity or of one of its entries. An open
// type (query results, entities without metadata) takes any field it is given.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectType {
    private final String name;
    private final boolean open;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
        add(new DynamicProperty("id", open ? "any" : "long", null));
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }

    public DynamicProperty property(String key) {
        return props.get(key);
    }

    public Map<String, DynamicProperty> properties() {
        return props;
    }

    public void add(DynamicProperty p) {
        p.ordinal(props.containsKey(p.getName()) ? props.get(p.getName()).getOrdinal() : props.size());
        p.parent(this);
        props.put(p.getName(), p);
    }

    public void addEntry(String key, DynamicObjectType itemType) {
        DynamicProperty p = new EntryProp(key);
        p.itemType(itemType);
        add(p);
    }

    /**
     * The entry whose rows hold the field (a sub-entry of an entry's rows too), or null when the
     * header holds it or nothing does.
     */
    public String entryOf(String field) {
        if (has(field)) {
            return null;
        }
        for (DynamicProperty p : props.values()) {
            if ("entry".equals(p.kind()) && p.itemType().has(field)) {
                return p.getName();
            }
            String inner = "entry".equals(p.kind()) ? p.itemType().entryOf(field) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Whether this type holds the field itself, or the field is the _id companion of a reference. */
    public boolean has(String field) {
        return props.containsKey(field) || idOf(field) != null;
    }

    /** The reference whose id the field "<key>_id" stands for, or null. */
    public DynamicProperty idOf(String field) {
        DynamicProperty base = field.endsWith("_id") ? props.get(field.substring(0, field.length() - 3)) : null;
        return base != null && base.isRef() ? base : null;
    }

    public DynamicProperty getProperty(String key) {
        return props.get(key);
    }

    /** An entry of this type or of one of its entries' rows, or null. */
    public DynamicProperty entryProperty(String entry) {
        String holder = entryOf(entry);
        return holder == null ? property(entry) : entryProperty(holder).itemType().property(entry);
    }

    /** The alias of the entity's table: its name. */
    public String getAlias() {
        return name;
    }
}
