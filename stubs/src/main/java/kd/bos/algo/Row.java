// Stand-in for the platform's data set row: the values of one query row by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public Long getLong(String field) {
        return get(field) == null ? null : values.getLong(field);
    }

    public Integer getInteger(String field) {
        return get(field) == null ? null : values.getInt(field);
    }

    public String getString(String field) {
        return values.getString(field);
    }

    public Date getDate(String field) {
        return values.getDate(field);
    }

    public BigDecimal getBigDecimal(String field) {
        return get(field) == null ? null : values.getBigDecimal(field);
    }
}
