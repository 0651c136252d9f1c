/*
 * The canceldrop operation of schedule plans (pfcs_schedulplan_s), and the undrop of one plan that
 * the operation and the workbench's undrop task share: a dropped (C) plan's target order is deleted,
 * the plan is locked (B) again without a target, and its quantity moves from dropped back to locked
 * on its order's entry. A plan that is not dropped fails with its message in the operation result.
 */
package kd.mmc.pfcs.opplugin.prolineschedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pfcs.service.scheduling.task.progress.SchedulePlanDropTask;

/**
 * 排产计划反投放操作插件
 */
public class SchedulePlanCancelDropOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject plan : e.getDataEntities()) {
            String msg = cancelDrop(plan.getPkValue(), "pom_mftorder");
            if (StringUtils.isNotBlank(msg)) {
                getOperationResult().getAllErrorOrValidateInfo().add(new OperateErrorInfo(msg));
            }
        }
    }

    /**
     * 反投放一个排产计划：删除目标订单（计划未记录目标单据时为传入的单据），计划恢复为已锁定且没有目标，
     * 来源订单分录的数量从已投放转回锁定；返回失败提示，成功时为空
     */
    public static String cancelDrop(Object planId, String targetEntity) {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "pfcs_schedulplan_s");
        if (plan == null || !"C".equals(plan.getString("biztype"))) {
            return ResManager.loadKDString("排产计划（编号：{0}）反投放失败，提示：当前单据状态不等于“已投放”。", "SchedulePlanCancelDropOpPlugin_0",
                    "mmc-pfcs-opplugin", plan == null ? planId : plan.getString("billno"));
        }
        String entity = StringUtils.isBlank(plan.getString("targetbillentity")) ? targetEntity : plan.getString("targetbillentity");
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "=", plan.getLong("targetbillid"))});
        plan.set("biztype", "B");
        plan.set("targetbillid", 0L);
        plan.set("targetbillno", null);
        plan.set("pusher", null);
        plan.set("pushqty", null);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        SchedulePlanDropTask.moveOrderQty(plan, "pushnum", "locknum");
        return "";
    }
}
