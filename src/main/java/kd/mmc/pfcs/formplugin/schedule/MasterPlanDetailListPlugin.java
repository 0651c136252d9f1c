/*
 * Runs a master plan calculation for the current organization after the getdata operation
 * finishes. getData finds the organization's default scheme, builds a request from the
 * organization and the pfcs_materplan_schedule form config, starts the calculation and opens the
 * returned log modally. Closing the log form triggers closedCallBack, which refreshes the list.
 * The edit mutex on the scheme is released in a finally block whether or not the start call
 * succeeds.
 */
package kd.mmc.pfcs.formplugin.schedule;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pfcs.common.util.MPSCalculateServiceUtils;
import kd.mmc.pfcs.common.util.MpsPlanCalculationRequest;

/**
 * 主生产计划明细单的监听列表插件。
 */
public class MasterPlanDetailListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // This runs after the operation has executed, so the calculation starts only for a getdata
        // operation that was not cancelled.
        if ("getdata".equals(operateKey)) {
            this.getData();
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // "refresh" is the action id given to the log form's CloseCallBack in showLogForm.
        if ("refresh".equals(actionId)) {
            ((IListView) this.getView()).refresh();
        }

    }

    private void getData() {
        Long orgId = RequestContext.get().getOrgId();
        long planSchemeId = this.getDefaultPlanSchemeId(orgId);
        // 0 is what getDefaultPlanSchemeId returns when no scheme matches; in that case nothing is
        // started and no mutex is released.
        if (planSchemeId == 0L) {
            this.getView().showTipNotification("The current organization has not configured a default scheme.");
            return;
        }

        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
        MpsPlanCalculationRequest calculationRequest = this.buildCalculationRequest(org, planSchemeId);

        try {
            Long logId = MPSCalculateServiceUtils.start(calculationRequest, "");
            this.showLogForm(logId);
        } finally {
            // The mutex is keyed by the scheme id, the entity name carried in the request
            // ("pfcs_pocscheduleplandef") and the "edit" action.
            MutexFactory.createDataMutex().release(String.valueOf(planSchemeId),
                    calculationRequest.getPlanSchemeEntity(),
                    "edit");
        }

    }

    private long getDefaultPlanSchemeId(Long orgId) {
        // The scheme must be visible to the organization under the base data filter, have status
        // "C", have enable "1" and be the default; only its id is loaded.
        QFilter[] filters = new QFilter[]{BaseDataServiceHelper.getBaseDataFilter("pfcs_pocscheduleplandef", orgId),
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1"),
                new QFilter("isdefaultsche", "=", "1")};
        DynamicObject planSchemeId =
                BusinessDataServiceHelper.loadSingleFromCache("pfcs_pocscheduleplandef", "id", filters);
        // If no scheme matches, 0L is returned, which getData treats as "not configured".
        return planSchemeId == null ? 0L : (Long)planSchemeId.getPkValue();
    }

    private void showLogForm(Long logId) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(logId);
        billShowParameter.setFormId("pfcs_caculate_log");
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh"));
        this.getView().showForm(billShowParameter);
    }

    private MpsPlanCalculationRequest buildCalculationRequest(DynamicObject productionOrg, long planSchemeId) {
        // The run mode id and run mode name both come from this form's config and are sent with
        // the request.
        FormConfig formConfig = FormMetadataCache.getFormConfig("pfcs_materplan_schedule");
        // The request carries the organization's primary key and name, the scheme id, the scheme
        // entity name and an empty latest log number.
        return (new MpsPlanCalculationRequest.CalculationRequestBuilder()).orgId((Long)productionOrg.getPkValue())
                .orgName(productionOrg.getString("name"))
                .planSchemeId(planSchemeId)
                .runMode(formConfig.getEntityTypeId())
                .planSchemeEntity("pfcs_pocscheduleplandef")
                .runModeName(formConfig.getCaption().toString())
                .latestCalculateLogNumber("")
                .build();
    }
}
