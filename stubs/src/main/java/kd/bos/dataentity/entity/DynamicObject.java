// Stand-in for the platform's data object: the values of one record or entry row, converted to the
// kind of their field. A reference holds the referenced object and answers its id under "<key>_id";
// a dotted name walks through references and entries.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import standin.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType("", true));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.properties().values()) {
            if ("refs".equals(p.kind())) {
                values.put(p.getName(), new MulBasedataDynamicObjectCollection(p.itemType()));
            } else if ("entry".equals(p.kind())) {
                values.put(p.getName(), new DynamicObjectCollection(p.itemType()));
            } else {
                values.put(p.getName(), p.defaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /**
     * Reads the field named id, whereas the platform's data object takes its primary key from
     * whichever field its entity type declares as the primary key.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        DynamicProperty p = type.property(name);
        if (p != null) {
            return values.get(name);
        }
        DynamicProperty base = type.idOf(name);
        if (base != null) {
            DynamicObject ref = (DynamicObject) values.get(base.getName());
            return ref == null ? 0L : ref.getPkValue();
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.property(name.substring(0, dot)) != null) {
            Object head = values.get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                head = rows.isEmpty() ? null : rows.get(0);
            }
            return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
        }
        if (type.isOpen()) {
            return null;
        }
        throw new IllegalArgumentException(type.getName() + " has no field " + name);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.property(name);
        if (p == null && type.idOf(name) != null) {
            set(type.idOf(name).getName(), value);
            return;
        }
        if (p == null) {
            if (!type.isOpen()) {
                throw new IllegalArgumentException(type.getName() + " has no field " + name);
            }
            p = new DynamicProperty(name, "any", null);
            type.add(p);
        }
        switch (p.kind()) {
            case "ref":
                values.put(name, reference(p.target(), value));
                break;
            case "itemclass":
                values.put(name, reference(getString(p.target()), value));
                break;
            case "refs":
                values.put(name, value == null || value instanceof Object[] ? references(p, (Object[]) value) : value);
                break;
            case "entry":
                values.put(name, value == null ? new DynamicObjectCollection(p.itemType()) : value);
                break;
            default:
                values.put(name, p.convert(value));
        }
    }

    /** A multi-basedata value of the ids given (none: empty). */
    private static DynamicObjectCollection references(DynamicProperty p, Object[] ids) {
        DynamicObjectCollection refs = new MulBasedataDynamicObjectCollection(p.itemType());
        for (Object id : ids == null ? new Object[0] : ids) {
            refs.addNew().set("fbasedataid", reference(p.target(), id));
        }
        return refs;
    }

    private static DynamicObject reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        Object id = Store.pk(value);
        return id == null || entity == null ? null : Store.get().reference(entity, id);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString()).longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equals(v.toString()));
    }

    public ILocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    public boolean containsProperty(String name) {
        return type.property(name) != null;
    }
}
