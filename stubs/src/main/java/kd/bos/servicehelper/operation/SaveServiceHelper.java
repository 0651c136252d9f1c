// Stand-in for the platform's save service: writes records to the stand-in store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import standin.Host;
import standin.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        update(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[]{dataEntity});
    }

    public static void update(DynamicObject[] dataEntities) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : dataEntities) {
            ids.add(Store.get().save(o));
        }
        if (dataEntities.length > 0) {
            Host.print("[saved] " + dataEntities[0].getDataEntityType().getName() + " " + ids);
        }
    }

    /**
     * The entity's save operation on the records: when a record misses a must-input field nothing is
     * saved and the result says which; a bill without a number gets one from its code rule.
     */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : dataEntities) {
            for (DynamicProperty p : o.getDataEntityType().properties().values()) {
                if (p.isMustInput() && StringUtils.isBlank(o.get(p.getName()))) {
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(String.format("请填写“%s”。", p.getName())));
                }
            }
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        for (DynamicObject o : dataEntities) {
            if (o.containsProperty("billno") && StringUtils.isBlank(o.getString("billno"))) {
                o.set("billno", CodeRuleServiceHelper.getNumber(entityNumber, o, null));
            }
        }
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }
}
