// Stand-in for the platform's code rules: the next number of an entity, its rule's prefix (the
// metadata's "codeRule") and a six-digit sequence; the rule's last sequence is kept in the store
// ("bos_coderule") and a number a stored record has is skipped.
package kd.bos.servicehelper.coderule;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Metadata;
import standin.Store;

public class CodeRuleServiceHelper {

    public static String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Metadata meta = Metadata.of(entityNumber);
        String prefix = meta == null || meta.codeRule == null ? entityNumber.toUpperCase() : meta.codeRule;
        Set<String> used = new HashSet<>();
        QueryServiceHelper.query(entityNumber, "billno", null).forEach(row -> used.add(row.getString("billno")));
        Map<String, Object> rule = Store.get().rows("bos_coderule").computeIfAbsent(entityNumber, k -> new LinkedHashMap<>(Map.of("id", k, "seq", 0L)));
        String number;
        do {
            rule.put("seq", (Long) rule.get("seq") + 1);
            number = String.format("%s%06d", prefix, rule.get("seq"));
        } while (used.contains(number));
        return number;
    }
}
