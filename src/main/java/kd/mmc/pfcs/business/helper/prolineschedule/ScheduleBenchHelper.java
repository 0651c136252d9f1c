/*
 * Helpers of the schedule workbench. getLineFilter picks the org's audited, enabled production-line
 * rules, narrowed to some lines and materials; the resource filter lists the kitting resources those
 * rules give a material on a line.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ScheduleBenchHelper {

    /**
     * 组织已审核可用的产线规则，产线、物料列表不为空时按其过滤
     */
    public static QFilter getLineFilter(Long orgId, List<Long> lineIds, List<Long> materialIds) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        if (!lineIds.isEmpty()) {
            filter.and("prolinenum", "in", lineIds);
        }
        if (!materialIds.isEmpty()) {
            filter.and("m_entryentity.pronum", "in", materialIds);
        }
        return filter;
    }

    /**
     * 排产计划资源F7：产线规则中该物料在该产线上的齐套资源；参数为空时不按其过滤
     */
    public static QFilter getSchedulePlanResoucerceF7QFilterByMaterialID(Long materialId, Long orgId, Long lineId) {
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        if (orgId != null) {
            filter.and("createorg", "=", orgId);
        }
        if (lineId != null) {
            filter.and("prolinenum", "=", lineId);
        }
        if (materialId != null) {
            filter.and("m_entryentity.pronum", "=", materialId);
        }
        DynamicObjectCollection rules = QueryServiceHelper.query("pfcs_prolineruledef", "m_entryentity.kitresource", new QFilter[]{filter});
        Set<Long> resourceIds = rules.stream().map(r -> r.getLong("m_entryentity.kitresource"))
                .filter(id -> id != 0).collect(Collectors.toSet());
        return new QFilter("id", "in", resourceIds);
    }
}
