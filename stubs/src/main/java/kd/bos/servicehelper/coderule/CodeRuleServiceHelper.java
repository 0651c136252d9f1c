// Stand-in for the platform's code rules: an entity's rule is a stored bos_coderule row (entity,
// prefix); its numbers are the prefix and a running five-digit count. No rule gives no number.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

public class CodeRuleServiceHelper {
    /** per store: the numbers each entity's rule gave */
    private static final Map<Store, Map<String, Integer>> COUNTS = new WeakHashMap<>();

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        String[] numbers = getBatchNumber(entityNumber, dataEntity, orgId, 1);
        return numbers == null ? null : numbers[0];
    }

    public static synchronized String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        DynamicObject rule = QueryServiceHelper.queryOne("bos_coderule", "prefix", new QFilter[]{new QFilter("entity", "=", entityNumber)});
        if (rule == null) {
            return null;
        }
        Map<String, Integer> counts = COUNTS.computeIfAbsent(Store.get(), k -> new HashMap<>());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            int next = counts.merge(entityNumber, 1, Integer::sum);
            numbers[i] = rule.getString("prefix") + String.format("%05d", next);
        }
        return numbers;
    }
}
