// Stand-in for the planning app's conversion rule helper: the stored conversion rules
// (botp_convertrule: source, target, name, and the plan order type a rule is for, blank for any).
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BOTPHelper {

    public static List<ConvertRuleElement> getRules(String sourceEntity, String targetEntity) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (DynamicObject rule : QueryServiceHelper.query("botp_convertrule", "id,name",
                new QFilter[]{new QFilter("source", "=", sourceEntity), new QFilter("target", "=", targetEntity)})) {
            rules.add(new ConvertRuleElement(rule.getString("id"), new LocaleString(rule.getString("name"))));
        }
        return rules;
    }

    /** The rules that are for any order type or for this one. */
    public static List<ConvertRuleElement> excludeConvertRuleByOrdertype(List<ConvertRuleElement> rules, String orderType) {
        return rules.stream().filter(rule -> {
            DynamicObject stored = QueryServiceHelper.queryOne("botp_convertrule", "ordertype", new QFilter[]{new QFilter("id", "=", rule.getId())});
            String type = stored.getString("ordertype");
            return type == null || type.isEmpty() || type.equals(orderType);
        }).collect(Collectors.toList());
    }
}
