// Stand-in for the platform's code rules: an entity's rule is a stored bos_coderule row (entity,
// prefix), else the metadata's "codeRule" prefix; its numbers are the prefix and a running six-digit
// count, a number a stored record has skipped. No rule gives no number.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Metadata;
import standin.Store;

public class CodeRuleServiceHelper {
    /** per store: the numbers each entity's rule gave */
    private static final Map<Store, Map<String, Integer>> COUNTS = new WeakHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String[] numbers = getBatchNumber(entityNumber, dataEntity, orgId, 1);
        return numbers == null ? null : numbers[0];
    }

    public static String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return getNumber(entityNumber, dataEntity, orgId);
    }

    public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "prefix", new QFilter[]{new QFilter("entity", "=", entityNumber)});
        Metadata meta = Metadata.of(entityNumber);
        String prefix = rule != null ? rule.getString("prefix") : meta == null ? null : meta.codeRule;
        if (prefix == null) {
            return null;
        }
        Set<String> used = new HashSet<>();
        QueryServiceHelper.query(entityNumber, "billno", null).forEach(row -> used.add(row.getString("billno")));
        Map<String, Integer> counts = COUNTS.computeIfAbsent(Store.get(), k -> new HashMap<>());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            do {
                numbers[i] = prefix + String.format("%06d", counts.merge(entityNumber, 1, Integer::sum));
            } while (used.contains(numbers[i]));
        }
        return numbers;
    }
}
