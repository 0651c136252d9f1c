/*
 * Edits and stores a filter on the pfcs_schedulplan_s entity. beforeBindData points the
 * filtergridap grid at that entity. afterBindData rebuilds a FilterCondition from the JSON in the
 * filtersave_tag field and loads it into the grid. On save, the grid's current condition is
 * written back to filtersave_tag as JSON. After a successful save from a pfcs_scheduleplanhandler
 * parent, that parent shows a success notice and this view closes.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * @Description 排产方案过滤设置
 */
public class PlanFilterSetFormPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        // The entity must be set before binding so the grid offers that entity's fields; this step
        // is skipped when the form has no such control.
        FilterGrid filter = this.getView().getControl("filtergridap");
        if (filter != null) {
            filter.setEntityNumber("pfcs_schedulplan_s");
        }
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        String filtersave_tag = (String) this.getModel().getValue("filtersave_tag");
        FilterCondition filterCondition = null;
        // A null or empty tag leaves filterCondition null, so the grid keeps its default empty
        // state.
        if (StringUtils.isNotEmpty(filtersave_tag)) {
            filterCondition = SerializationUtils.fromJsonString(filtersave_tag, FilterCondition.class);
        }
        FilterGrid filter = this.getView().getControl("filtergridap");
        if (filter != null && filterCondition != null) {
            filter.SetValue(filterCondition);
            filter.getFilterGridState();
        }
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Serializing in beforeDoOperation puts the JSON into the model before the save runs, so
        // the stored record holds the grid's current condition; a null condition leaves the old
        // value untouched.
        if ("save".equals(operateKey)) {
            FilterCondition filter = this.getFilter();
            serializationFilter(filter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            IFormView parentView = this.getView().getParentView();
            // Only this parent form gets the notice and the auto-close; with any other parent or
            // none, the view stays open after saving.
            if (parentView != null && "pfcs_scheduleplanhandler".equals(parentView.getFormShowParameter().getFormId())) {
                parentView.showSuccessNotification(ResManager.loadKDString("过滤条件保存成功。", "PlanFilterSetFormPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
                // sendFormAction sends the parent's pending actions, including the notification,
                // back with this response before the view closes.
                this.getView().sendFormAction(parentView);
                this.getView().close();
            }
        }
    }

    /**
     * @Description 序列化过滤器
     * @param filter 过滤条件
     */
    private void serializationFilter(FilterCondition filter) {
        if (filter != null) {
            String filterJson = SerializationUtils.toJsonString(filter);
            this.getModel().setValue("filtersave_tag", filterJson);
        }
    }

    /**
     * @Description 获取排产方案的过滤器
     * @return 过滤条件，无过滤控件时为null
     */
    private FilterCondition getFilter() {
        FilterGrid filter = this.getView().getControl("filtergridap");
        if (filter != null) {
            FilterGrid.FilterGridState filterGridState = filter.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            return filterCondition;
        }
        return null;
    }
}
