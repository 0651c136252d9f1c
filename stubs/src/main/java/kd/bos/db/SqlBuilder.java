// Stand-in for the platform's SQL builder: the statement text and its parameters, in order.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** " field in (?, ?, ...)" with the values as parameters. */
    public SqlBuilder appendIn(String field, Collection<?> values) {
        sql.append(field).append(" in (").append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(")");
        params.addAll(values);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
