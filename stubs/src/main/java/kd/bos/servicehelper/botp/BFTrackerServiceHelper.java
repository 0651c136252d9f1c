// Stand-in for the platform's document links: the orders (pom_mftorder, prop_mftorder) a drop made from
// source records, found by the source's bill number on their lines (treeentryentity.sourcebillnumber).
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] ids) {
        List<String> billNos = QueryServiceHelper.query(entityNumber, "billno", new QFilter[]{new QFilter("id", "in", ids)})
                .stream().map(r -> r.getString("billno")).collect(Collectors.toList());
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (String target : new String[]{"pom_mftorder", "prop_mftorder"}) {
            for (DynamicObject order : QueryServiceHelper.query(target, "id", new QFilter[]{new QFilter("treeentryentity.sourcebillnumber", "in", billNos)})) {
                targets.computeIfAbsent(target, k -> new HashSet<>()).add(order.getLong("id"));
            }
        }
        return targets;
    }
}
