// Stand-in for the platform's event after an operation ran: the operation and its result.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

public class AfterDoOperationEventArgs {
    private final String operateKey;
    private final OperationResult operationResult;
    private FormOperate source;

    public AfterDoOperationEventArgs(String operateKey, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public AfterDoOperationEventArgs(FormOperate source, OperationResult operationResult) {
        this(source.getOperateKey(), operationResult);
        this.source = source;
    }

    public FormOperate getSource() {
        return source;
    }
}
