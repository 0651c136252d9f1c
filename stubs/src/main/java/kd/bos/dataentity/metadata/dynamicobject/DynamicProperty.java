// Stand-in for the platform's field definition: a field's name and kind as the metadata gives them,
// and the conversion of a value to that kind.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {
    private String name;
    /** text, integer, long, decimal, boolean, date, datetime, combo, ref, refs, itemclass, entry, any */
    private final String kind;
    /** the referenced entity of ref/refs, the type field of itemclass */
    private final String target;
    private DynamicObjectType itemType;
    private int ordinal;
    private DynamicObjectType parent;
    private boolean mustInput;
    private Object defaultValue;

    public DynamicProperty(String name, String kind, String target) {
        this.name = name;
        this.kind = kind;
        this.target = target;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void ordinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String kind() {
        return kind;
    }

    public String target() {
        return target;
    }

    public DynamicObjectType itemType() {
        return itemType;
    }

    public void itemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isRef() {
        return "ref".equals(kind) || "itemclass".equals(kind);
    }

    /** The value a new row holds in this field. */
    public Object defaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        }
        switch (kind) {
            case "integer": return 0;
            case "long": return 0L;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }

    /** Converts a plain value (not a reference) to this field's kind, as the platform does on set. */
    public Object convert(Object v) {
        if (v == null || "any".equals(kind)) {
            return v;
        }
        switch (kind) {
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : (int) toDecimal(v).longValue();
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : toDecimal(v).longValue();
            case "decimal":
                return toDecimal(v);
            case "boolean":
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
            case "datetime":
                return toDate(v);
            default:
                return v.toString();
        }
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    private static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim().replace('T', ' ');
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** The entity or entry type that holds this field. */
    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void parent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void mustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The metadata's default value of the field. */
    public void defaultValue(Object value) {
        defaultValue = convert(value);
    }

    /** The class of the values the field holds: a reference holds a data object. */
    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "ref":
            case "itemclass":
                return DynamicObject.class;
            case "refs":
            case "entry":
                return DynamicObjectCollection.class;
            case "integer":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return Date.class;
            default:
                return String.class;
        }
    }

    /** A field a plugin adds at run time is named after it is made. */
    public void setName(String name) {
        this.name = name;
    }

    /** A copy of the definition, for another type. */
    public DynamicProperty copy() {
        try {
            return (DynamicProperty) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
