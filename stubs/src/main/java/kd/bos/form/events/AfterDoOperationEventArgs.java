// Stand-in for the platform's event after an operation ran.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs {
    private final String operateKey;
    private final OperationResult operationResult;
    private Object source;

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

    public AfterDoOperationEventArgs(Object source, String operateKey, OperationResult operationResult) {
        this(operateKey, operationResult);
        this.source = source;
    }

    /** The operation that ran. */
    public Object getSource() {
        return source;
    }
}
