/*
 * Runs a kitting analysis over the schedule plan rows selected in this form, and opens the
 * settings, progress and calculation log forms around it. The page cache holds the shared state
 * under the keys "kitorg" (production org id) and "kittinganalysiscon" (analysis condition id). It
 * is filled by the settings form and its close callback, or by checkHasKitTpl during
 * beforeDoOperation. The "kittinganalysis" operation needs an order of calls: beforeDoOperation
 * checks the license and the condition and fills the cache. On success, afterDoOperation validates
 * the selected rows, finds or generates the plan-pro record, assembles parameters from the
 * condition and calls the remote startCPSUpdate service. The returned log id opens a progress
 * form, and closing it reports the calculation status through writeBackData.
 */
package kd.mmc.pfcs.formplugin.proplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.kitting.util.GenDynamicObjectForKiting;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 齐套运算 FormPlugin。
 * 处理齐套运算时的参数设置与菜单控制。
 */
public class ProPlanKitAnalyFormShowPlugin extends AbstractFormPlugin {
    /**
     * Shared logger that records the calculation result map and the parameters sent to the remote
     * service.
     */
    private static Log logger = LogFactory.getLog(ProPlanKitAnalyFormShowPlugin.class);

    /**
     * 操作之前事件
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source may be null, so opKey falls back to "" and then matches neither operation
        // key.
        FormOperate op = (FormOperate) args.getSource();
        String opKey = op != null ? op.getOperateKey() : "";
        if ("kittinganalysis".equals(opKey)) {
            // Both checks always run, even when the license check fails, so checkHasKitTpl still
            // fills the cache and may show its own error as well.
            boolean hasLisense = checkCPSLisense();
            boolean hasKitTpl = checkHasKitTpl();
            if (!hasLisense || !hasKitTpl) {
                // Cancelling stops the operation, so the kitting branch in afterDoOperation never
                // starts a calculation without a license and a valid condition.
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作之后事件
     *
     * @param args 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // Each branch acts only when the operation result reports success.
        if ("proplankitanalyset".equals(opKey) && args.getOperationResult().isSuccess()) {
            showKitSetForm();
        } else if ("kittinganalysis".equals(opKey) && args.getOperationResult().isSuccess()) {
            // Null or empty means no row was selected or a selected row had a zero quantity;
            // getProPlanPriority has already shown the error, so this only returns.
            DynamicObjectCollection proPlanPriority = getProPlanPriority();
            if (proPlanPriority == null || proPlanPriority.size() == 0) {
                return;
            }
            // The entity key is passed to the service as the source bill type, and it is the same
            // value matched against the demand source rows in getKittingCaculateLogId.
            String entity = "pfcs_schedulplan_s";
            Long logId = getKittingCaculateLogId(proPlanPriority, entity);
            // getKittingCaculateLogId returns 0 when no plan-pro record is found or the remote
            // call throws, so no progress form opens in those cases.
            if (logId != null && logId != 0) {
                showKitAnalyForm(logId);
            }
        }
    }

    /**
     * 呼出齐套分析条件设置界面
     */
    private void showKitSetForm() {
        // Opens the condition settings form as a modal; its "kitAnalySet" close callback stores
        // the user's choice back into the page cache.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pfcs_proplankitset");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(2);
        //获取排产计划-向导中录入的生产组织
        DynamicObject dynamicObject = getParamSetDym();
        // orgId stays 0 when the user has no parameter set record; the queries below then run with
        // org 0, and "kitorg" is not cached.
        long orgId = 0;
        if (dynamicObject != null) {
            orgId = dynamicObject.getLong("produceorg_id");
            getPageCache().put("kitorg", String.valueOf(orgId));
        }
        // An org-specific setting takes precedence, but the condition it references must still
        // match status "C" and enable "1"; otherwise an error is shown and the form does not open.
        DynamicObject kitSet = QueryServiceHelper.queryOne("pfcs_proplankitset", "kittinganalysiscon_id",
                new QFilter[]{new QFilter("org_id", QCP.equals, orgId)});
        if (kitSet != null) {
            Object kittinganalysiscon_id = kitSet.get("kittinganalysiscon_id");
            QFilter qFilter1 = new QFilter("id", QCP.equals, kittinganalysiscon_id);
            qFilter1.and("status", QCP.equals, "C");
            qFilter1.and("enable", QCP.equals, "1");
            DynamicObject kitDym = QueryServiceHelper.queryOne("mpdm_kittinganalysiscon", "id", new QFilter[]{qFilter1});
            if (kitDym == null) {
                String resMsg = ResManager.loadKDString("齐套分析条件数据有误，请重新设置。",
                        "ProPlanKitAnalyFormShowPlugin_9", "mmc-pfcs-formplugin");
                getView().showErrorNotification(resMsg);
                return;
            }
            // The id is passed to the form as a string and also cached, so checkHasKitTpl can
            // reuse it without another lookup.
            params.put("kittinganalysiscon", String.valueOf(kitSet.get("kittinganalysiscon_id")));
            getPageCache().put("kittinganalysiscon", String.valueOf(kitSet.get("kittinganalysiscon_id")));
        } else {
            // Fallback: the default condition of the org that passes the same status and enable
            // filters, newest by audittime first; when none exists the form opens without a preset
            // condition.
            QFilter qFilter1 = new QFilter("org_id", QCP.equals, orgId);
            qFilter1.and("isdefault", QCP.equals, "1");
            qFilter1.and("status", QCP.equals, "C");
            qFilter1.and("enable", QCP.equals, "1");
            DynamicObjectCollection kitDym = QueryServiceHelper.query("mpdm_kittinganalysiscon", "id", new QFilter[]{qFilter1}, "audittime desc");
            if (kitDym != null && kitDym.size() > 0) {
                params.put("kittinganalysiscon", String.valueOf(kitDym.get(0).get("id")));
                getPageCache().put("kittinganalysiscon", String.valueOf(kitDym.get(0).get("id")));
            }
        }
        // org is always passed, and it is 0 when no production org is known.
        params.put("org", orgId);
        fsp.setCustomParams(params);
        fsp.setCloseCallBack(new CloseCallBack(this, "kitAnalySet"));
        getView().showForm(fsp);
    }

    /**
     * Returns the parameter set record created by the current user with the latest modifytime, or
     * null when the user has none; only id and produceorg_id are fetched.
     */
    private DynamicObject getParamSetDym() {
        RequestContext context = RequestContext.get();
        long currUserId = context.getCurrUserId();
        QFilter qFilter = new QFilter("creator_id", QCP.equals, currUserId);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("pfcs_proplanparamset", "id,produceorg_id",
                new QFilter[]{qFilter}, "modifytime desc");
        DynamicObject dynamicObject = null;
        if (dynamicObjectCollection.size() > 0) {
            dynamicObject = dynamicObjectCollection.get(0);
        }
        return dynamicObject;
    }

    /**
     * 呼出齐套分析表单-向导界面
     */
    private void showKitAnalyForm(Long logId) {
        // Opens mpdm_kittinganalyz with the log id as a custom parameter; its "progressbarap"
        // close callback passes the result map to writeBackData.
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mpdm_kittinganalyz");
        para.put("opKey", "opKey");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCustomParam("logId", logId);
        CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
        // Disables the deleterow and analysiscondition controls once the calculation form opens;
        // no method in this class enables them again.
        getView().setEnable(false, "deleterow", "analysiscondition");
    }

    /**
     * 关闭窗口后回调
     *
     * @param e 关闭回调事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A non-Map return value leaves the cache untouched; String.valueOf stores the text "null"
        // for a missing org, which getPlanproDynamicObject treats as unset.
        if (StringUtils.equals(actionId, "kitAnalySet")) {
            if (returnData instanceof Map) {
                Map col = (Map) returnData;
                Object org = col.get("org");
                Object kittinganalysiscon = col.get("kittinganalysiscon");
                getPageCache().put("kitorg", String.valueOf(org));
                getPageCache().put("kittinganalysiscon", String.valueOf(kittinganalysiscon));
            }
        } else if (StringUtils.equals(actionId, "progressbarap")) {
            if (returnData != null) {
                // The returned map is expected to carry "calculatestatus" and "number", which
                // writeBackData reads.
                Map<String, Object> calRes = (Map<String, Object>) returnData;
                writeBackData(calRes);
            }
        }
    }

    /**
     * 齐套计算后处理结果回写
     *
     * @param calRes 返回参数
     */
    private void writeBackData(Map<String, Object> calRes) {
        logger.info("calRes:" + calRes.toString());
        // Concatenating with "" turns a missing status into the text "null", which matches no
        // branch below, so no notification is shown.
        String caculateLogStatus = calRes.get("calculatestatus") + "";
        String caculNum = calRes.get("number") + "";
        // The calculation log is looked up by its number to get the id needed to open it in the
        // failure and termination branches.
        Long logId = BusinessDataServiceHelper.loadSingle("mrp_caculate_log", new QFilter("number", QCP.equals, calRes.get("number")).toArray()).getLong("id");
        // Status A only shows a success notice; B and C show an error and also open the
        // calculation log so the user can inspect it.
        if ("A".equalsIgnoreCase(caculateLogStatus)) {
            getView().showSuccessNotification(ResManager.loadKDString("计算完成，本次计划运算号：{0}。",
                    "ProPlanKitAnalyFormShowPlugin_1", "mmc-pfcs-formplugin", caculNum));
        } else if ("B".equalsIgnoreCase(caculateLogStatus)) {
            getView().showErrorNotification(ResManager.loadKDString("计算失败，请前往运算日志检查失败原因，本次计划运算号：{0}。",
                    "ProPlanKitAnalyFormShowPlugin_2", "mmc-pfcs-formplugin", caculNum));
            openOtherView("mrp_caculate_log", logId);
        } else if ("C".equalsIgnoreCase(caculateLogStatus)) {
            getView().showErrorNotification(ResManager.loadKDString("计算已被手工终止，本次计划运算号：{0}。",
                    "ProPlanKitAnalyFormShowPlugin_3", "mmc-pfcs-formplugin", caculNum));
            openOtherView("mrp_caculate_log", logId);
        }
    }

    /**
     * Opens the given bill read-only in a new main tab.
     */
    private void openOtherView(String formId, Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }

    /**
     * 校验CPS的功能许可
     */
    private boolean checkCPSLisense() {
        // Checks the license for the named perform group; isCheck shows an error and returns false
        // when the license is missing.
        LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("PRO_MMC_MRPAP");
        return isCheck(checkResult);
    }

    private boolean isCheck(LicenseCheckResult checkResult) {
        if (!checkResult.getHasLicense()) {
            String resMsg = ResManager.loadKDString("当前用户未购买“高级计划”特性。",
                    "ProPlanKitAnalyFormShowPlugin_4", "mmc-pfcs-formplugin");
            getView().showErrorNotification(resMsg);
            return false;
        }
        return true;
    }

    /**
     * 校验齐套设置表单
     */
    private boolean checkHasKitTpl() {
        // The condition id comes from the settings form, from showKitSetForm, or from an earlier
        // run of this check.
        String kittinganalysiscon = getPageCache().get("kittinganalysiscon");
        //是否已设置齐套分析条件
        if (StringUtils.isEmpty(kittinganalysiscon)) {
            //获取排产计划-向导中录入的生产组织
            DynamicObject dynamicObject = getParamSetDym();
            // Uses the same lookup order as showKitSetForm: the org-specific setting first, then
            // the newest default condition of the org.
            long orgId = 0;
            if (dynamicObject != null) {
                orgId = dynamicObject.getLong("produceorg_id");
            }
            DynamicObject kitSet = QueryServiceHelper.queryOne("pfcs_proplankitset", "kittinganalysiscon_id",
                    new QFilter[]{new QFilter("org_id", QCP.equals, orgId)});
            if (kitSet != null) {
                // In this branch the referenced condition must still match status "C" and enable
                // "1" before it is cached, as in showKitSetForm.
                QFilter qFilter1 = new QFilter("id", QCP.equals, kitSet.get("kittinganalysiscon_id"));
                qFilter1.and("status", QCP.equals, "C");
                qFilter1.and("enable", QCP.equals, "1");
                if (QueryServiceHelper.queryOne("mpdm_kittinganalysiscon", "id", new QFilter[]{qFilter1}) == null) {
                    String resMsg = ResManager.loadKDString("齐套分析条件数据有误，请重新设置。",
                            "ProPlanKitAnalyFormShowPlugin_9", "mmc-pfcs-formplugin");
                    getView().showErrorNotification(resMsg);
                    return false;
                }
                getPageCache().put("kittinganalysiscon", String.valueOf(kitSet.get("kittinganalysiscon_id")));
                // "kitorg" is cached as well, because getPlanproDynamicObject rejects the run
                // without it.
                getPageCache().put("kitorg", String.valueOf(orgId));
            } else {
                QFilter qFilter1 = new QFilter("org_id", QCP.equals, orgId);
                qFilter1.and("isdefault", QCP.equals, "1");
                qFilter1.and("status", QCP.equals, "C");
                qFilter1.and("enable", QCP.equals, "1");
                DynamicObjectCollection kitDym = QueryServiceHelper.query("mpdm_kittinganalysiscon", "id", new QFilter[]{qFilter1}, "audittime desc");
                if (kitDym != null && kitDym.size() > 0) {
                    getPageCache().put("kittinganalysiscon", String.valueOf(kitDym.get(0).get("id")));
                    getPageCache().put("kitorg", String.valueOf(orgId));
                } else {
                    String resMsg = ResManager.loadKDString("未设置齐套分析条件模板。",
                            "ProPlanKitAnalyFormShowPlugin_5", "mmc-pfcs-formplugin");
                    getView().showErrorNotification(resMsg);
                    return false;
                }
            }
        } else {
            // A cached id must still refer to a condition with status "C" and enable "1";
            // Long.parseLong requires the cached text to be numeric.
            QFilter qFilter = new QFilter("status", QCP.equals, "C");
            qFilter.and("enable", QCP.equals, "1");
            qFilter.and("id", QCP.equals, Long.parseLong(kittinganalysiscon));
            DynamicObject kittingAnalysisConDym = QueryServiceHelper.queryOne("mpdm_kittinganalysiscon", "id", new QFilter[]{qFilter});
            if (kittingAnalysisConDym == null) {
                String resMsg = ResManager.loadKDString("齐套分析条件数据有误，请重新设置。",
                        "ProPlanKitAnalyFormShowPlugin_9", "mmc-pfcs-formplugin");
                getView().showErrorNotification(resMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 获取选中的排产计划信息
     */
    private DynamicObjectCollection getProPlanPriority() {
        // Selected row indexes of the entryentity grid; the calculation needs at least one.
        int[] rows = getRows();
        if (rows == null || rows.length == 0) {
            String resMsg = ResManager.loadKDString("请选择需要参与齐套运算的数据。",
                    "ProPlanKitAnalyFormShowPlugin_8", "mmc-pfcs-formplugin");
            getView().showErrorNotification(resMsg);
            return null;
        }
        List<String> billnos = new ArrayList<>(rows.length);
        List<String> errBillNos = new ArrayList<>(rows.length);
        // Every selected bill number is collected, and rows whose scheduleqty is null or exactly
        // zero are gathered so all of them are reported in one message. For example, bills P1 with
        // 5 and P2 with 0 produce an error naming P2 and a null result.
        for (int rowKey : rows) {
            DynamicObject entryentity = getModel().getEntryRowEntity("entryentity", rowKey);
            String billno = entryentity.getString("billno");
            BigDecimal qty = entryentity.getBigDecimal("scheduleqty");
            if (qty == null || qty.compareTo(BigDecimal.ZERO) == 0) {
                errBillNos.add(billno);
            }
            billnos.add(billno);
        }
        if (errBillNos.size() > 0) {
            // Bill numbers are joined with a full-width semicolon into the message placeholder.
            String err = String.join("；", errBillNos);
            String resMsg = ResManager.loadKDString("排产计划（编号：{0}）排产数量需大于0，无法参与齐套运算。",
                    "ProPlanKitAnalyFormShowPlugin_10", "mmc-pfcs-formplugin", err);
            getView().showErrorNotification(resMsg);
            return null;
        }
        // The plans are reloaded by bill number and sorted by schedule date, then start time, then
        // creation time; this order becomes the priority sequence built in getIdsList.
        QFilter qFilter = new QFilter("billno", QCP.in, billnos);
        return QueryServiceHelper.query("pfcs_schedulplan_s", "id,scheduledate,starttime,createtime",
                new QFilter[]{qFilter}, "scheduledate asc,starttime asc,createtime asc");
    }

    private int[] getRows() {
        // Requires the entryentity grid; when it or its state is missing, requireNonNull throws a
        // NullPointerException.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        return Objects.requireNonNull(entryGS).getSelectedRows();
    }

    /**
     * 齐套计算
     *
     * @param priority 选中的计划信息
     * @param entity   单据标识
     * @return 返回齐套计算日志id
     */
    private Long getKittingCaculateLogId(DynamicObjectCollection priority, String entity) {
        // The condition id was cached by checkHasKitTpl in beforeDoOperation; the full condition,
        // including its entries, is loaded because getUpdateParamsMap reads its collections.
        String kittingAnalysisCon = getPageCache().get("kittinganalysiscon");
        DynamicObject kittingAnalysisConDym = BusinessDataServiceHelper.loadSingle(kittingAnalysisCon, "mpdm_kittinganalysiscon");
        // 0 is returned on every early exit or failure, and afterDoOperation treats it as "no
        // log".
        Long logId = 0L;
        //齐套信息查询
        DynamicObject planproDynamicObject = getPlanproDynamicObject();
        if (planproDynamicObject == null) {
            return logId;
        }
        //更新运算参与状态
        DynamicObjectCollection demandEntry = planproDynamicObject.getDynamicObjectCollection("entryentity");
        boolean isSave = false;
        // Only demand source rows for the schedule plan entity are switched to participating; the
        // record is saved only if at least one flag actually changed.
        for (DynamicObject col : demandEntry) {
            String entryNum = col.getString("entrydemandsrc_id");
            if (StringUtils.equals(entryNum, "pfcs_schedulplan_s")) {
                boolean isJoinCacaul = col.getBoolean("entryismrpoperat");
                //未参与运算的排产计划来源改为参与运算
                if (!isJoinCacaul) {
                    col.set("entryismrpoperat", true);
                    isSave = true;
                }
            }
        }
        if (isSave) {
            SaveServiceHelper.save(new DynamicObject[]{planproDynamicObject});
        }
        // genOrgEntryentityMapList later reloads the plan-pro record by this id to read its org
        // entries.
        Long planproId = planproDynamicObject.getLong("id");
        //idEntryidValues集合
        List<Long[]> ids = getIdsList(priority);
        //齐套数据组装
        Map<String, Object> updateParamsMap = getUpdateParamsMap(kittingAnalysisConDym, planproId);
        logger.info("pcys:   planproId:{},idEntryidValues:{},updateParamsMap:{}", planproId, ids, updateParamsMap);
        // Calls the remote startCPSUpdate service with the plan-pro id, the entity key, the id
        // triples, the parameter map and false. Any exception is shown as an error and logId stays
        // 0.
        try {
            logId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPSUpdate",
                    new Object[]{planproId, entity, ids, updateParamsMap, false});
        } catch (Exception e) {
            String msg = ResManager.loadKDString("齐套计算失败：{0}", "ProPlanKitAnalyFormShowPlugin_6",
                    "mmc-pfcs-formplugin", e.getMessage());
            getView().showErrorNotification(msg);
        }
        return logId;
    }

    /**
     * 查询齐套计划信息
     */
    private DynamicObject getPlanproDynamicObject() {
        // An empty value or the text "null", stored by closedCallBack for a missing org, both mean
        // no production org has been chosen.
        String kitorg = getPageCache().get("kitorg");
        if (StringUtils.isEmpty(kitorg) || StringUtils.equals(kitorg, "null")) {
            String resMsg = ResManager.loadKDString("请先在向导界面设置生产组织。",
                    "ProPlanKitAnalyFormShowPlugin_0", "mmc-pfcs-formplugin");
            getView().showErrorNotification(resMsg);
            return null;
        }
        Long orgId = Long.parseLong(kitorg);
        // 0 is cached when the user's parameter set had no production org.
        if (orgId == 0) {
            String resMsg = ResManager.loadKDString("请先录入生产组织。",
                    "ProPlanKitAnalyFormShowPlugin_7", "mmc-pfcs-formplugin");
            getView().showErrorNotification(resMsg);
            return null;
        }
        // These filters select the org's plan-pro record with the fixed number, status "C",
        // enabled and mftorderdefault set. The same filters are reused for the delete below, so
        // every matching record is removed.
        List<QFilter> qfilters = new ArrayList<>(4);
        qfilters.add(new QFilter("createorg.id", QCP.equals, orgId));
        qfilters.add(new QFilter("number", QCP.equals, "YS_POM_QTFX-001"));
        qfilters.add(new QFilter("status", QCP.equals, "C"));
        qfilters.add(new QFilter("enable", QCP.equals, "1"));
        qfilters.add(new QFilter("mftorderdefault", QCP.equals, "1"));
        DynamicObject planproDynamicObject = BusinessDataServiceHelper.loadSingle("mrp_cps_planpro", qfilters.toArray(new QFilter[0]));
        // When no record exists, one is generated in memory for the org together with a stock
        // supply policy; getKittingCaculateLogId saves it only if it changes a participation flag.
        if (planproDynamicObject == null) {
            //备货供应政策
            DynamicObject stockSupplyPolicyDyn = GenDynamicObjectForKiting.genStockSupplyPolicyDyn(orgId);
            planproDynamicObject = GenDynamicObjectForKiting.genCpsPlanProDyn(orgId, stockSupplyPolicyDyn);
        } else {
            //验证齐套信息来源是否缺少“生产订单排产计划”，若缺少，删除用例数据，重新生成
            DynamicObjectCollection planEntry = planproDynamicObject.getDynamicObjectCollection("entryentity");
            // Collects the resource register number of every source entry; when the required
            // number is absent, the record is deleted and regenerated.
            List<String> numList = planEntry.stream().map(o -> o.getDynamicObject("resourceregister").getString("number"))
                    .collect(Collectors.toList());
            if (!numList.contains("QT-SJYPZ-REQ-PCJH")) {
                DeleteServiceHelper.delete("mrp_cps_planpro", qfilters.toArray(new QFilter[0]));
                DynamicObject stockSupplyPolicyDyn = GenDynamicObjectForKiting.genStockSupplyPolicyDyn(orgId);
                planproDynamicObject = GenDynamicObjectForKiting.genCpsPlanProDyn(orgId, stockSupplyPolicyDyn);
            }
        }
        return planproDynamicObject;
    }

    /**
     * CPS业务数据列表
     */
    private List<Long[]> getIdsList(DynamicObjectCollection dyncols) {
        //List<Long[]>集合，每个元素为Long[3]，下标0为单据id，
        //1为单据的分录行id，2为该单据分录在单据选中批中的业务执行顺序
        List<Long[]> idEntryidValues = new ArrayList<>(dyncols.size());
        // Each plan becomes a triple of bill id, entry id 0 and a 1-based priority in query order.
        // For example, three sorted plans give [id1,0,1], [id2,0,2] and [id3,0,3].
        int priority = 1;
        for (DynamicObject entryentity : dyncols) {
            idEntryidValues.add(new Long[]{entryentity.getLong("id"), 0L, Long.parseLong(priority + "")});
            priority++;
        }
        return idEntryidValues;
    }

    /**
     * Builds the update parameter map: scalar settings are copied from the condition under the
     * same key names, and the nested supply scope and org entry lists are built by helpers.
     */
    private Map<String, Object> getUpdateParamsMap(DynamicObject kittingAnalysisCon, Long planproId) {
        //齐套计算云更新参数列表
        Map<String, Object> updateParamsMap = new HashMap<>(10);
        updateParamsMap.put("cpstype", kittingAnalysisCon.getString("cpstype"));
        //齐套标准
        updateParamsMap.put("isyield", kittingAnalysisCon.getBoolean("isyield"));
        updateParamsMap.put("islossrate", kittingAnalysisCon.getBoolean("islossrate"));
        updateParamsMap.put("islet", kittingAnalysisCon.getBoolean("islet"));
        updateParamsMap.put("iskeypart", kittingAnalysisCon.getBoolean("iskeypart"));
        updateParamsMap.put("isreserve", kittingAnalysisCon.getBoolean("isreserve"));
        updateParamsMap.put("releasemode", kittingAnalysisCon.getString("releasemode"));
        //资源备货备货结果操作
        updateParamsMap.put("resultreserve", kittingAnalysisCon.getString("resultreserve"));
        updateParamsMap.put("scentryentity", genScentryentityMap(kittingAnalysisCon));
        updateParamsMap.put("orgentryentity", genOrgEntryentityMapList(kittingAnalysisCon, planproId));
        return updateParamsMap;
    }

    /**
     * scentryentity，供应范围分录
     *
     * @param kittinganalysisDyn 齐套动态对象
     * @return List<Map < String, Object>>
     */
    private List<Map<String, Object>> genScentryentityMap(DynamicObject kittinganalysisDyn) {
        List<Map<String, Object>> scentryentityMapList = new ArrayList<>();
        // Each supply scope entry becomes a map with its datasourceid under "resourceregisters"
        // and its kittingoperation flag under "entryisscmrpoperat".
        DynamicObjectCollection supplyscopeentries = kittinganalysisDyn.getDynamicObjectCollection("supplyscopeentry");
        for (DynamicObject supplyscopeentry : supplyscopeentries) {
            Map<String, Object> scentryentityMap = new HashMap<>(4);
            scentryentityMap.put("resourceregisters", supplyscopeentry.getLong("datasourceid"));
            scentryentityMap.put("entryisscmrpoperat", supplyscopeentry.getBoolean("kittingoperation"));
            scentryentityMapList.add(scentryentityMap);
        }
        return scentryentityMapList;
    }

    /**
     * orgentryentity 组织计算数据分录
     *
     * @param kittinganalysisDyn 齐套动态对象
     * @param planproId          齐套计划id
     * @return List<Map < String, Object>> orgentryentityMapList
     */
    private List<Map<String, Object>> genOrgEntryentityMapList(DynamicObject kittinganalysisDyn, Long planproId) {
        List<Map<String, Object>> orgEntryentityMapList = new ArrayList<>();
        // The plan-pro record is reloaded by id, so its org entries reflect any save made just
        // before.
        DynamicObject planproDynamicObject = BusinessDataServiceHelper.loadSingle(planproId, "mrp_cps_planpro");
        DynamicObjectCollection orgentryentities = planproDynamicObject.getDynamicObjectCollection("orgentryentity");
        // 计划组织分录的备货供货策略id和备货供应政策集合id与动态对象map
        Map<Long, DynamicObject> idAndInvstrategyMap = getIdAndInvstrategyMapList(orgentryentities);
        for (DynamicObject orgentryentity : orgentryentities) {
            Map<String, Object> orgEntryentityMap = new HashMap<>();
            orgEntryentityMap.put("id", orgentryentity.getLong("id"));
            // Org entries with no stock supply strategy (id 0) are skipped entirely, so the result
            // can have fewer maps than the record has org entries.
            Long entryinvstrategyId = orgentryentity.getLong("entryinvstrategy.id");
            if (entryinvstrategyId == 0) {
                continue;
            }
            orgEntryentityMap.put("entryinvstrategy",
                    getEntryInvstrategyMap(kittinganalysisDyn, idAndInvstrategyMap.get(entryinvstrategyId)));
            orgEntryentityMapList.add(orgEntryentityMap);
        }
        return orgEntryentityMapList;
    }

    /**
     * 计划组织分录的备货供货策略id和备货供应政策集合id与动态对象map
     *
     * @param orgentryentities 计划组织分录动态对象集合
     * @return Map<Long, DynamicObject>
     */
    private Map<Long, DynamicObject> getIdAndInvstrategyMapList(DynamicObjectCollection orgentryentities) {
        // The distinct strategy ids of all org entries are loaded in one loadFromCache call
        // instead of one load per entry.
        Map<Long, DynamicObject> idAndInvstrategyMap = new HashMap<>(16);
        Set<Long> invstrategyIds = new HashSet<>(orgentryentities.size());
        for (DynamicObject orgentryentity : orgentryentities) {
            invstrategyIds.add(orgentryentity.getLong("entryinvstrategy.id"));
        }
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("mrp_stocksupply_policy",
                new QFilter("id", QCP.in, invstrategyIds).toArray());
        for (Map.Entry<Object, DynamicObject> entry : map.entrySet()) {
            // Cache keys are Objects, so they are converted through toString to Long to match the
            // Long strategy ids used for the lookups.
            idAndInvstrategyMap.put(Long.parseLong(entry.getKey().toString()), entry.getValue());
        }
        return idAndInvstrategyMap;
    }

    /**
     * entryinvstrategy
     *
     * @param kittinganalysisDyn          齐套动态对象
     * @param entryinvstrategyDynamicObje entryinvstrategy
     * @return Map<String, Object>
     */
    private static Map<String, Object> getEntryInvstrategyMap(DynamicObject kittinganalysisDyn,
                                                              DynamicObject entryinvstrategyDynamicObje) {
        // The first two lists are filtered by the condition's selections against the strategy's
        // own entries; stocksetupentry is built from the condition alone.
        Map<String, Object> entryInvstrategyMap = new HashMap<>();
        entryInvstrategyMap.put("entryentity2", getEntryentity2MapList(kittinganalysisDyn, entryinvstrategyDynamicObje));
        entryInvstrategyMap.put("stockstypeentity", getStocksTypeEntityMapList(kittinganalysisDyn, entryinvstrategyDynamicObje));
        entryInvstrategyMap.put("stocksetupentry", getStockSetupEntryMapList(kittinganalysisDyn));
        return entryInvstrategyMap;
    }

    /**
     * entryentity2 库存状态
     *
     * @param kittinganalysisDyn          齐套动态对象
     * @param entryinvstrategyDynamicObje entryinvstrategy
     * @return List<Map < String, Object>>
     */
    private static List<Map<String, Object>> getEntryentity2MapList(DynamicObject kittinganalysisDyn,
                                                                    DynamicObject entryinvstrategyDynamicObje) {
        List<Map<String, Object>> entryentity2MapList = new ArrayList<>();
        // Only strategy entryentity2 rows whose stocktype1 id is among the condition's invstatus
        // selections are kept. For example, selections {10,20} and strategy rows 10 and 30 keep
        // only the row for 10.
        Set<Long> invStatusIds = new HashSet<>();
        DynamicObjectCollection invStatusCollections = kittinganalysisDyn.getDynamicObjectCollection("invstatus");
        for (DynamicObject invStatus : invStatusCollections) {
            invStatusIds.add(invStatus.getLong("fbasedataid_id"));
        }
        DynamicObjectCollection entryentity2Collection = entryinvstrategyDynamicObje.getDynamicObjectCollection("entryentity2");
        for (DynamicObject entryentity : entryentity2Collection) {
            Long invstatusId = entryentity.getLong("stocktype1.id");
            if (invStatusIds.contains(invstatusId)) {
                Map<String, Object> entryentity2Map = new HashMap<>();
                entryentity2Map.put("id", entryentity.getLong("id"));
                entryentity2Map.put("stocktype1", invstatusId);
                entryentity2MapList.add(entryentity2Map);
            }
        }
        return entryentity2MapList;
    }

    /**
     * stockstypeentity 库存类型
     *
     * @param kittinganalysisDyn          齐套动态对象
     * @param entryinvstrategyDynamicObje entryinvstrategy
     * @return List<Map < String, Object>>
     */
    private static List<Map<String, Object>> getStocksTypeEntityMapList(DynamicObject kittinganalysisDyn,
                                                                        DynamicObject entryinvstrategyDynamicObje) {
        List<Map<String, Object>> stocksTypeEntityMapList = new ArrayList<>();
        // Same filtering as the status list: stockstypeentity rows survive only if their stocktype
        // id appears in the condition's invtype selections.
        Set<Long> invTypeIds = new HashSet<>();
        DynamicObjectCollection invTypeCollections = kittinganalysisDyn.getDynamicObjectCollection("invtype");
        for (DynamicObject invType : invTypeCollections) {
            invTypeIds.add(invType.getLong("fbasedataid_id"));
        }
        DynamicObjectCollection stockstypeentityCollection = entryinvstrategyDynamicObje.getDynamicObjectCollection("stockstypeentity");
        for (DynamicObject stockstypeentity : stockstypeentityCollection) {
            Long invTypeId = stockstypeentity.getLong("stocktype.id");
            if (invTypeIds.contains(invTypeId)) {
                Map<String, Object> stocksTypeEntityMap = new HashMap<>();
                stocksTypeEntityMap.put("id", stockstypeentity.getLong("id"));
                stocksTypeEntityMap.put("stocktype", invTypeId);
                stocksTypeEntityMapList.add(stocksTypeEntityMap);
            }
        }
        return stocksTypeEntityMapList;
    }

    /**
     * stocksetupentry 库存设置
     *
     * @param kittinganalysisDyn 齐套动态对象
     * @return List<Map < String, Object>>
     */
    private static List<Map<String, Object>> getStockSetupEntryMapList(DynamicObject kittinganalysisDyn) {
        List<Map<String, Object>> stockSetupEntryMapList = new ArrayList<>();
        // Each inventory scope row is mapped to its inventory org, warehouse and location ids and
        // its priority, renamed to the stockorg, stocknumber, stockindex and supplypriority keys.
        DynamicObjectCollection invscopeentityCollection = kittinganalysisDyn.getDynamicObjectCollection("invscopeentity");
        for (DynamicObject invscopeentity : invscopeentityCollection) {
            Map<String, Object> stockSetupEntryMap = new HashMap<>();
            stockSetupEntryMap.put("stockorg", invscopeentity.getLong("inventoryorg.id"));
            stockSetupEntryMap.put("stocknumber", invscopeentity.getLong("warehouse.id"));
            stockSetupEntryMap.put("stockindex", invscopeentity.getLong("location.id"));
            stockSetupEntryMap.put("supplypriority", invscopeentity.getInt("priority"));
            stockSetupEntryMapList.add(stockSetupEntryMap);
        }
        return stockSetupEntryMapList;
    }

}
