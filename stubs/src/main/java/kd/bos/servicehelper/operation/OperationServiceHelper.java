// Stand-in for the platform's operation service: "save" stores the records and reports their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("the stand-in runs no operation " + operationKey);
            return result;
        }
        for (DynamicObject o : dataEntities) {
            result.getSuccessPkIds().add(Store.get().save(o));
        }
        return result;
    }
}
