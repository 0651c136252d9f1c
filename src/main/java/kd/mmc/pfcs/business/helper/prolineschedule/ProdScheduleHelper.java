/*
 * Helpers shared by the production-line scheduling forms. getUnitQFilter narrows a unit lookup to
 * the units a material may be counted in: its base unit and its conversion units.
 */
package kd.mmc.pfcs.business.helper.prolineschedule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ProdScheduleHelper {

    /**
     * 物料的基本单位及有效转换单位过滤条件; an unknown material leaves no unit.
     */
    public static QFilter getUnitQFilter(Long materialId) {
        DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,baseunit", new QFilter[]{new QFilter("id", "=", materialId)});
        long baseUnitId = material == null ? 0L : material.getLong("baseunit");
        List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId, "1", Boolean.FALSE);
        return new QFilter("id", "in", unitIds);
    }
}
