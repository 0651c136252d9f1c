// Stand-in for the platform's operation result: whether it ran, the records it ran on and the errors
// of those it refused.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private final List<IOperateInfo> errors = new ArrayList<>();

    /** The errors of the records the operation refused. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The refused records' errors as the operation's validation found them. */
    public ValidateResultCollection getValidateResult() {
        ValidateResultCollection results = new ValidateResultCollection();
        ValidateResult result = new ValidateResult();
        errors.stream().filter(e -> e instanceof OperateErrorInfo).forEach(e -> result.getAllErrorInfo().add((OperateErrorInfo) e));
        if (!result.getAllErrorInfo().isEmpty()) {
            results.getValidateErrors().add(result);
        }
        return results;
    }
}
