// Stand-in for the platform's base-data service: a material's units from the stored data; the base
// data an org may use is the data it created.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** The base data of an org: the records whose creating org it is. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filter, getBaseDataFilter(entityName, orgId)});
    }

    /** The base unit, then the units of the material's conversions (bd_multimeasureunit rows). */
    public static List<Long> getAssistMUListResult(Object materialId, Object baseUnitId, String convertType, Boolean flag) {
        List<Long> units = new ArrayList<>();
        if (baseUnitId != null && ((Number) baseUnitId).longValue() != 0) {
            units.add(((Number) baseUnitId).longValue());
        }
        for (DynamicObject conv : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid",
                new QFilter[]{new QFilter("materialid", "=", materialId)})) {
            long unit = conv.getLong("measureunitid");
            if (!units.contains(unit)) {
                units.add(unit);
            }
        }
        return units;
    }
}
