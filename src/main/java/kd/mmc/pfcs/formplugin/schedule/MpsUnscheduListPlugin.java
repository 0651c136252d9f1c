/*
 * Starts three server-side calculations from the unscheduled-order list: fetching data (getdata),
 * line splitting (branch) and scheduling (schedelerplan). Each path reads the compute parameter
 * tied to the current view and takes the scheme id (proplansch) and production organization from
 * it. It then builds a request whose run mode comes from a dedicated form config and starts it
 * through MPSCalculateServiceUtils, releasing the scheme's edit mutex in finally. Branch and
 * schedule pass the selected row ids, then poll the returned log id and show a success or failure
 * notice. All of this runs in beforeDoOperation, before the operation itself executes.
 */
package kd.mmc.pfcs.formplugin.schedule;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.consts.MpsPlanErrors;
import kd.mmc.pfcs.common.util.MPSCalculateServiceUtils;
import kd.mmc.pfcs.common.util.MPSScheduleUtils;
import kd.mmc.pfcs.common.util.MpsPlanCalculationRequest;

public class MpsUnscheduListPlugin extends AbstractListPlugin {
    private static Log log = LogFactory.getLog(MpsUnscheduListPlugin.class);

    private static final String BILLLISTAP = "billlistap";
    private static final String PFCS_UNSCHEDULEDORDERS = "pfcs_unscheduledorders";
    private static final String PFCS = "pfcs";
    private static final String TOOLBARAP = "toolbarap";
    private static final String GETDATA = "getdata";
    private static final String SCHEDELERPLAN = "schedelerplan";
    private static final String SETPLANGRAM = "setplangram";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item clicks on the toolbarap toolbar.
        addItemClickListeners(TOOLBARAP);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (GETDATA.equals(operateKey)) {
            // The log id returned for getdata is discarded, so no success or failure notice is
            // shown for it.
            getModelData();
        } else if ("branch".equals(operateKey)) {
            Long modelData = branch();
            // The log id returned by branch is polled for its status; only "A" is reported as
            // success, and any other value shows the failure tip that points to the calculation
            // log.
            String statuc = MPSScheduleUtils.pollingStatus(modelData);
            if (!"A".equals(statuc)) {
                this.getView().showTipNotification(ResManager.loadKDString("分线失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_10", "mmc-pfcs-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("分线成功。", "UnScheduleOrderFormPlugin_11", "mmc-pfcs-formplugin"));
            }
        } else if (SCHEDELERPLAN.equals(operateKey)) {
            Long calno = calPlan();
            // The scheduling result is handled the same way as branch: "A" means success and
            // anything else shows the failure tip.
            String statuc = MPSScheduleUtils.pollingStatus(calno);
            if (!"A".equals(statuc)) {
                this.getView().showTipNotification(ResManager.loadKDString("排产失败，详情请查看运算日志。", "UnScheduleOrderFormPlugin_16", "mmc-pfcs-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("排产成功。", "UnScheduleOrderFormPlugin_17", "mmc-pfcs-formplugin"));
            }

        }
    }

    /**
     * 对选中的数据发起分线运算
     */
    private Long branch() {
        // The view's workspace parameter id is used both to look up the compute parameter and, as
        // a string, as an argument to start.
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject proPlanSchDef = SchedulePlanHelper.queryComputeParam(paramId,
                "id,produceorg,proplansch,proplandate");
        // A missing compute parameter throws before the try block, so no mutex release is
        // attempted in that case.
        if (proPlanSchDef == null) {
            throw new KDBizException(MpsPlanErrors.noPlanScheme(), new Object[0]);
        }
        long proplansch = proPlanSchDef.getLong("proplansch");
        // The finally block releases the mutex on every exit, including the early return of 0 and
        // any exception from start.
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig("pfcs_unschedubranch");
            // Without the form config there is no run mode, so 0 is returned instead of a log id.
            if (formConfig == null) {
                return 0L;
            }

            long produceorg = proPlanSchDef.getLong("produceorg");
            DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
            if (productionOrg == null) {
                throw new KDBizException(MpsPlanErrors.noOrg(), new Object[0]);
            }
            // Comma-joined primary keys of the selected rows restrict the split to those orders.
            String ids = getselectedDataids();
            MpsPlanCalculationRequest calculationRequest = this.buildCalculationRequest(formConfig, productionOrg, proplansch);
            // Arguments passed in order: the request, the selected ids, the parameter id and an
            // empty string; the returned value is the log id that gets polled.
            Long logId = MPSCalculateServiceUtils.start(calculationRequest, ids, Long.toString(paramId), "");
            return logId;
        } finally {
            this.releaseMutex(String.valueOf(proplansch));
        }
    }

    /**
     * 调用是接口重新排产
     */
    private Long calPlan() {
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject proPlanSchDef = SchedulePlanHelper.queryComputeParam(paramId, "id,produceorg,proplansch,proplandate");
        if (proPlanSchDef == null) {
            throw new KDBizException(MpsPlanErrors.noPlanScheme(), new Object[0]);
        }
        long proplansch = proPlanSchDef.getLong("proplansch");
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig("pfcs_scheduleplan_product");
            if (formConfig == null) {
                return 0L;
            }

            long produceorg = proPlanSchDef.getLong("produceorg");
            DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
            if (productionOrg == null) {
                // Unlike branch and getModelData, a missing organization here returns 0 instead of
                // throwing.
                return 0L;
            }

            String ids = getselectedDataids();
            MpsPlanCalculationRequest calculationRequest = this.buildCalculationRequest(formConfig, productionOrg, proplansch);
            Long logId = MPSCalculateServiceUtils.start(calculationRequest, ids, Long.toString(paramId), "");
            return logId;
        } finally {
            this.releaseMutex(String.valueOf(proplansch));
        }
    }

    private Long getModelData() {
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject proPlanSchDef = SchedulePlanHelper.queryComputeParam(paramId, "id,number,produceorg,proplansch,proplandate");
        if (proPlanSchDef == null) {
            throw new KDBizException(MpsPlanErrors.noPlanScheme(), new Object[0]);
        }
        long proplansch = proPlanSchDef.getLong("proplansch");
        try {
            FormConfig formConfig = FormMetadataCache.getFormConfig("pfcs_getunschedudata");
            if (formConfig == null) {
                return 0L;
            }
            long produceorg = proPlanSchDef.getLong("produceorg");
            DynamicObject productionOrg = BusinessDataServiceHelper.loadSingle(produceorg, "bos_org");
            if (productionOrg == null) {
                throw new KDBizException(MpsPlanErrors.noOrg(), new Object[0]);
            }
                MpsPlanCalculationRequest calculationRequest = this.buildCalculationRequest(formConfig, productionOrg, proplansch);
                // An empty ids string is passed, so the data fetch does not depend on the row
                // selection.
                Long logId = MPSCalculateServiceUtils.start(calculationRequest, "", Long.toString(paramId), "");
                return logId;
        } finally {
            this.releaseMutex(String.valueOf(proplansch));
        }
    }

    /**
     * 获取选择的分录ids
     */
    private String getselectedDataids() {
        StringBuilder stringBuilder = new StringBuilder();
        ListSelectedRowCollection selects = this.getSelectedRows();
        // Builds a comma-joined key list; for example, keys 101 and 102 give "101,102," and the
        // last comma is removed below.
        if (!selects.isEmpty()) {
            Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
            for (Object object : entryPrimaryKeyValues) {
                stringBuilder.append(object).append(",");
            }
        }
        // With no selection the result is the empty string, because there is no trailing comma to
        // strip.
        if (stringBuilder.length() == 0) {
            return "";
        }
        return stringBuilder.substring(0, stringBuilder.length() - 1);
    }


    private void releaseMutex(String planSchemeId) {
        // Releases the "edit" lock keyed by the scheme id on entity pfcs_prodschedulplandef, the
        // same release that every calculation path calls from its finally block.
        MutexFactory.createDataMutex().release(planSchemeId, "pfcs_prodschedulplandef", "edit");
    }

    private MpsPlanCalculationRequest buildCalculationRequest(FormConfig formConfig, DynamicObject productionOrg,
                                                              long planSchemeId) {
        // Unlike MasterPlanDetailListPlugin, this request does not set planSchemeEntity; the other
        // fields are filled the same way.
        return (new MpsPlanCalculationRequest.CalculationRequestBuilder()).orgId((Long) productionOrg.getPkValue())
                .orgName(productionOrg.getString("name"))
                .planSchemeId(planSchemeId)
                .runMode(formConfig.getEntityTypeId())
                .runModeName(formConfig.getCaption().toString())
                .latestCalculateLogNumber("")
                .build();
    }
}
