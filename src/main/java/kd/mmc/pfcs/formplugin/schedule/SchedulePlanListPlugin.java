/*
 * Handles the drop and drop-settings actions on the scheduling plan list. Before "drop" runs, it
 * cancels the operation if no rows are selected. After a successful "drop", it collects the
 * succeeded plan ids, reads the production org of one matching plan to pick the drop entity, and
 * passes the work to a ProPlanDropFormPlugin bound to this list's view. A successful "dropset"
 * opens a modal settings form, passing it the entity and org. The "fetchsamplecallback" close
 * event goes to a new ProPlanDropFormPlugin bound to the same view, so the drop flow can finish
 * there.
 */
package kd.mmc.pfcs.formplugin.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.formplugin.proplan.ProPlanDropFormPlugin;

/**
 * 排产方案列表
 */
public class SchedulePlanListPlugin extends AbstractListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // Cancelling at this point stops the drop before it runs whenever nothing is selected in
        // billlistap; other operation keys pass through untouched.
        if (StringUtils.equals(op.getOperateKey(), "drop")) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection rows = list.getSelectedRows();
            if (rows == null || rows.size() == 0) {
                getView().showTipNotification(
                    ResManager.loadKDString("请选择数据进行投放。", "SchedulePlanListPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Failed drops and drops with no success results skip the whole hand-off.
        if (StringUtils.equals(args.getOperateKey(), "drop") && args.getOperationResult().isSuccess()) {
            OperationResult operationResult = args.getOperationResult();

            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // Each success pk is cast to Long, so the list keeps the same order and size as
            // getSuccessPkIds.
            List<Long> planIdList = new ArrayList<>(successPkIds.size());
            for (Object successPkId : successPkIds) {
                planIdList.add((Long) successPkId);
            }
            if (CollectionUtils.isEmpty(planIdList)) {
                return;
            }
            // Only one plan row is read, and that row's productorg decides the drop entity for
            // every id in planIdList.
            DynamicObject planDyn = QueryServiceHelper.queryOne("pfcs_schedulplan_s", "productorg",
                new QFilter[] {new QFilter("id", "in", planIdList)});
            String entity = SchedulePlanHelper.getDropEntity(planDyn.getLong("productorg"));
            // The new instance is given this view so that its drop works against the current list
            // page. The plugin name is passed along with the entity and ids.
            ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
            dropFormPlugin.setView(this.getView());
            dropFormPlugin.drop(entity, planIdList, getPluginName());
        } else if (StringUtils.equals(args.getOperateKey(), "dropset") && args.getOperationResult().isSuccess()) {
            showDropSetForm();
        }
    }

    private void showDropSetForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pfcs_dropsetting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 参数
        Map<String, Object> params = new HashMap<>(2);
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        // The first selected main org wins; with no selection, the org of the current request is
        // used instead.
        Long orgId = 0l;
        if (CollectionUtils.isNotEmpty(selectedMainOrgIds)) {
            orgId = selectedMainOrgIds.get(0);
        } else {
            orgId = RequestContext.get().getOrgId();
        }

        String entity = SchedulePlanHelper.getDropEntity(orgId);
        params.put("entity", entity);
        // The org is passed to the settings form as a decimal string, for example 1001L becomes
        // "1001".
        params.put("org", Long.toString(orgId));
        fsp.setCustomParams(params);
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        // Close events with any other action id are ignored here.
        if (StringUtils.equals(actionId, "fetchsamplecallback")) {
            ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
            dropFormPlugin.setView(this.getView());
            dropFormPlugin.closedCallBack(e);
        }
    }
}
