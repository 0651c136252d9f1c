// Stand-in for the platform's form view, as plugins see it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    void updateView(String key);

    void updateView(String key, int row);

    void setEnable(Boolean enable, int row, String... keys);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showForm(FormShowParameter parameter);

    IFormView getParentView();

    IFormView getView(String pageId);

    void returnDataToParent(Object data);

    void close();

    void showMessage(String msg, String detail, MessageTypes type);

    void showSuccessNotification(String msg);

    void setVisible(Boolean visible, String... keys);

    void updateControlMetadata(String key, Map<String, Object> config);

    String getPageId();

    void setEnable(Boolean enable, String... keys);

    void showOperationResult(OperationResult result);

    void sendFormAction(IFormView view);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options);

    void updateView();

    void showMessage(String msg);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                     Map<Integer, String> btnNameMaps, String customVaule);

    Control getRootControl();
}
