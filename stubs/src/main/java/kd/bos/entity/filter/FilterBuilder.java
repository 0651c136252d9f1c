// Stand-in for the platform's filter builder: a filter grid's condition as a query filter on an
// entity. A row is "fieldName compare values", rows joined with "and"; the compare codes the
// stand-in knows: 106 (not one of the values), anything else (one of the values).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter filter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter() {
        filter = null;
        for (Map<String, Object> row : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            Object value = row.get("value");
            for (Object item : value instanceof List ? (List<?>) value : List.of(value)) {
                values.add(item instanceof Map ? ((Map<?, ?>) item).get("value") : item);
            }
            QFilter f = new QFilter((String) row.get("fieldName"), "106".equals(row.get("compareType")) ? "not in" : "in", values);
            filter = filter == null ? f : filter.and(f);
        }
    }

    public QFilter getQFilter() {
        return filter;
    }
}
