// Stand-in for the platform's filter builder: a filter condition's rows (field, compare, value) as a
// query filter, the rows and-ed; no rows give no filter.
package kd.bos.entity.filter;

import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (Map<String, Object> row : condition.getFilterRow()) {
            Object cp = row.get("compareType");
            QFilter f = new QFilter((String) row.get("fieldName"), cp == null ? "=" : cp.toString(), row.get("value"));
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
