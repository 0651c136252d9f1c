/*
 * Handles operations on the solution-pool list. When openradar succeeds, it opens the
 * pfcs_radar_map form as a modal. The form receives, as the solutionids custom parameter, the
 * primary keys of the solutions that the operation handled successfully.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 方案池插件类
 */
public class ScheduleSolutionListPlugin extends AbstractListPlugin {
    @Override public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals(operateKey, "test")) {

        }
    }

    @Override public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The radar form is only opened when the operation reports success, and it is passed only
        // the ids that succeeded.
        if (StringUtils.equals(args.getOperateKey(), "openradar") && args.getOperationResult().isSuccess()) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("pfcs_radar_map");
            parameter.getOpenStyle().setPlaceholder(false);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("solutionids", args.getOperationResult().getSuccessPkIds());
            this.getView().showForm(parameter);
        }
    }
}
