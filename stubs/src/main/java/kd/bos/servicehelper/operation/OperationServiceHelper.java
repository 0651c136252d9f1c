// Stand-in for the platform's operation service: an entity's operation (its metadata names its kind
// and plugins) runs on records; the plugins first (an error one adds fails the operation), then a save
// stores them and a delete removes them.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import standin.Metadata;
import standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = Store.get().load(entityNumber, pk);
            if (record != null) {
                records.add(record);
            }
        }
        return executeOperate(operationKey, entityNumber, records.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        return executeOperate(operationKey, entityNumber, dataEntities, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        Metadata meta = Metadata.of(entityNumber);
        String type = meta == null ? null : meta.operationType(operationKey);
        if (type == null) {
            result.setSuccess(false);
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(entityNumber + " has no operation " + operationKey));
            return result;
        }
        for (String name : meta.operationPlugins(operationKey)) {
            try {
                AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setOption(option);
                plugin.setOperationResult(result);
                // This stub calls only beginOperationTransaction on each plugin; the platform's
                // operation also raises the plugin's other events, such as onAddValidators and
                // afterExecuteOperationTransaction.
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("operation plugin " + name + " can't be made", e);
            }
        }
        if (!result.getAllErrorOrValidateInfo().isEmpty()) {
            result.setSuccess(false);
        }
        List<Object> ids = new ArrayList<>();
        if ("save".equals(type)) {
            SaveServiceHelper.save(dataEntities);
        }
        for (DynamicObject record : dataEntities) {
            ids.add(record.getPkValue());
        }
        if ("delete".equals(type) && !ids.isEmpty()) {
            DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "in", ids)});
        }
        result.getSuccessPkIds().addAll(ids);
        return result;
    }
}
