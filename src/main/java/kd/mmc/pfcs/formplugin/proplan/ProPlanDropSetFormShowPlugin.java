/*
 * Backs the drop-settings form for schedule plans by reacting to toolbar operations on the
 * "entryentity" grid. It drops or cancel-drops the selected plans, refreshes their push data,
 * traces upstream or downstream bills, and opens the settings dialog. The target entity for a drop
 * is kept in the page cache under "entity". It is set either by the settings dialog's close
 * callback or, on the first drop, by looking up the org's pfcs_dropsetting, with pom_mftorder as
 * the default. beforeDoOperation blocks drop, canceldrop and kittinganalysis while a selected row
 * is unsaved, and afterDoOperation runs a follow-up only when the form operation succeeded. Drop
 * and cancel-drop turn the selected bill numbers into pfcs_schedulplan_s ids, then run the server
 * operation with options built from the workspace param id and the parent view's ctxid.
 */
package kd.mmc.pfcs.formplugin.proplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;

/**
 * 描述：排产计划设置表单<br/>
 */
public class ProPlanDropSetFormShowPlugin extends AbstractFormPlugin {

    /** 生产工单应用编码 */
    private static final String pommftorderNumber = "pom_mftorder";
    /** 流程生产工单应用编码 */
    private static final String propmftorderNumber = "prop_mftorder";
    /** 操作前需要先保存的操作 */
    private static final String[] beforeOpKeyArray = {"drop", "canceldrop", "kittinganalysis"};

    /**
     * 弹出投放设置框
     *
     */
    private void showDropForm() {

        // The dialog opens modally, so its result only arrives later through closedCallBack under
        // action id "dropSetParams".
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pfcs_dropsetting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(2);

        // The org id is 0 when the workspace has no produceorg compute parameter, so the lookup
        // below then searches for org_id 0.
        long orgId = getOrgId();
        // Prefills the dialog with the org's saved target entity; when no setting row exists it
        // offers the pom_mftorder form instead.
        DynamicObject dropSet = QueryServiceHelper.queryOne("pfcs_dropsetting", "targetentity_id", new QFilter[]{new QFilter("org_id", "=", orgId)});
        if (dropSet != null) {
            params.put("entity", dropSet.get("targetentity_id"));
        } else {
            params.put("entity", pommftorderNumber);
        }

        params.put("org", orgId);
        fsp.setCustomParams(params);
        // This action id must match the one tested in closedCallBack, otherwise the chosen org and
        // entity are never cached.
        fsp.setCloseCallBack(new CloseCallBack(this, "dropSetParams"));
        this.getView().showForm(fsp);
    }

    /**
     * 获取生产组织
     */
    private Long getOrgId() {

        // Reads the produceorg field of the compute parameter tied to the current workspace. The
        // method is declared Long but never returns null, because it starts from the primitive
        // default 0.
        long paramId = SchedulePlanHelper.getWordSpaceParamId(getView());
        DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramId, "produceorg");
        long orgId = 0L;
        if (dynamicObject != null) {
            orgId = dynamicObject.getLong("produceorg");
        }
        return orgId;
    }

    /**
     * 表单关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Caches the dialog's org and entity as strings, so that getDropata uses this entity
        // instead of querying the saved setting. A return value that is not a Map leaves the cache
        // unchanged.
        if (StringUtils.equals(actionId, "dropSetParams")) {
            if (returnData instanceof Map) {
                Map paramMap = (Map)returnData;
                Object org = paramMap.get("org");
                Object entity = paramMap.get("entity");
                this.getPageCache().put("org", String.valueOf(org));
                this.getPageCache().put("entity", String.valueOf(entity));
            }
        } else if (StringUtils.equals(actionId, "fetchsamplecallback")) {
            ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
            dropFormPlugin.setView(this.getView());
            dropFormPlugin.closedCallBack(e);
            this.getView().invokeOperation("refreshentry");
        }
    }

    /**
     * 上查单据
     */
    private void trackUpBill() {

        //选择数据
        int[] rowKeys = getRows();
        // Traces upstream by matching each selected row's sourceorderbillno against billno in
        // pfcs_unscheduledorders. The rows are read by the indexes returned from getRows.
        List<String> billNums = new ArrayList<>(rowKeys.length);
        if (rowKeys.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "ProPlanDropSetFormShowPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
            return;
        } else {
            for (int rowKey : rowKeys) {
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
                String billNum = entryentity.getString("sourceorderbillno");
                billNums.add(billNum);
            }
            if (billNums.size() > 0) {
                // Only ids are fetched here; the list below is filtered by these ids, not by bill
                // number.
                DynamicObjectCollection unScheduledOrders = QueryServiceHelper.query("pfcs_unscheduledorders", "id", new QFilter[] { new QFilter("billno", "in", billNums)});
                if (unScheduledOrders == null || unScheduledOrders.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选择的数据无上游单据。", "ProPlanDropSetFormShowPlugin_25", "mmc-pfcs-formplugin", new Object[0]));
                    return;
                }
                // All matching unscheduled orders open together in one list in a new main tab,
                // captioned as the upstream lookup.
                List<Long> ids = unScheduledOrders.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setBillFormId("pfcs_unscheduledorders");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                QFilter qFilter = new QFilter("id", "in", ids);
                formShowParameter.getListFilterParameter().setFilter(qFilter);
                formShowParameter.setCaption(ResManager.loadKDString("排产计划上查待排产订单", "ProPlanDropSetFormShowPlugin_1", "mmc-pfcs-formplugin", new Object[0]));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * Traces downstream by splitting the selection into two groups. Rows whose source bill type is
     * mrp_planorder and whose sourcebillid is positive are traced from that planned order; all
     * other rows are traced from their own schedule plan, found by billno. Each group opens at
     * most one list tab per target form, so a mixed selection can open up to four tabs, and each
     * group without targets shows its own "no downstream bills" tip.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private void trackDownBill() {

        //选择数据
        int[] rowKeys = getRows();
        List<Long> sourceOrderIds = new ArrayList<>(rowKeys.length);
        List<String> planNums = new ArrayList<>(rowKeys.length);
        List<Long> sourcePlanIds = new ArrayList<>(rowKeys.length);
        if (rowKeys.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "ProPlanDropSetFormShowPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
            return;
        } else {
            for (int rowKey : rowKeys) {
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
                String billTypeNum = entryentity.getString("sourcebilltype.number");
                long sourceBillId = entryentity.getLong("sourcebillid");
                // For example, a row of type mrp_planorder whose sourcebillid is 0 falls into the
                // billno path and is traced as a schedule plan.
                if (StringUtils.equals("mrp_planorder", billTypeNum) && sourceBillId > 0L) {
                    sourceOrderIds.add(sourceBillId);
                } else {
                    planNums.add(entryentity.getString("billno"));
                }
            }
            //查询计划ID
            DynamicObjectCollection planIds = QueryServiceHelper.query("pfcs_schedulplan_s", "id", new QFilter[] { new QFilter("billno", "in", planNums)});
            // Billnos missing from pfcs_schedulplan_s add no id, so those rows take part in no
            // lookup.
            for (DynamicObject planId : planIds) {
                sourcePlanIds.add(planId.getLong("id"));
            }

            //上游单据为排产计划
            if (sourcePlanIds.size() > 0) {
                // findTargetBills maps each target form number to a set of ids. Missing keys
                // become empty sets, so the size checks below need no null test.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("pfcs_schedulplan_s", sourcePlanIds.toArray(new Long[]{}));
                HashSet<Long> pom_mftorder = targetBills.getOrDefault(pommftorderNumber, new HashSet<>());
                HashSet<Long> prop_mftorder = targetBills.getOrDefault(propmftorderNumber, new HashSet<>());

                if (pom_mftorder.size() > 0) {
                    showTrackForm(pommftorderNumber, pom_mftorder, ResManager.loadKDString("排产计划下查生产工单", "ProPlanDropSetFormShowPlugin_2", "mmc-pfcs-formplugin", new Object[0]));
                }
                if (prop_mftorder.size() > 0) {
                    showTrackForm(propmftorderNumber, prop_mftorder, ResManager.loadKDString("排产计划下查流程生产工单", "ProPlanDropSetFormShowPlugin_3", "mmc-pfcs-formplugin", new Object[0]));
                }
                if (pom_mftorder.size() == 0 && prop_mftorder.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选择的数据无下游单据。", "ProPlanDropSetFormShowPlugin_20", "mmc-pfcs-formplugin", new Object[0]));
                }
            }

            //上游单据为计划订单
            if (sourceOrderIds.size() > 0) {
                // Same lookup as above, starting from the planned-order ids, with captions naming
                // the planned order as the source.
                Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("mrp_planorder", sourceOrderIds.toArray(new Long[]{}));
                HashSet<Long> pom_mftorder = targetBills.getOrDefault(pommftorderNumber, new HashSet<>());
                HashSet<Long> prop_mftorder = targetBills.getOrDefault(propmftorderNumber, new HashSet<>());

                if (pom_mftorder.size() > 0) {
                    showTrackForm(pommftorderNumber, pom_mftorder, ResManager.loadKDString("计划订单下查生产工单", "ProPlanDropSetFormShowPlugin_4", "mmc-pfcs-formplugin", new Object[0]));
                }
                if (prop_mftorder.size() > 0) {
                    showTrackForm(propmftorderNumber, prop_mftorder, ResManager.loadKDString("计划订单下查流程生产工单", "ProPlanDropSetFormShowPlugin_5", "mmc-pfcs-formplugin", new Object[0]));
                }
                if (pom_mftorder.size() == 0 && prop_mftorder.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选择的数据无下游单据。", "ProPlanDropSetFormShowPlugin_20", "mmc-pfcs-formplugin", new Object[0]));
                }
            }

            // This tip shows only when neither group produced a source id, for example when every
            // selected billno is absent from pfcs_schedulplan_s and no row is a linked planned
            // order.
            if (sourcePlanIds.size() == 0 && sourceOrderIds.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("当前选择的数据无下游单据。", "ProPlanDropSetFormShowPlugin_20", "mmc-pfcs-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Opens the target list in a new main tab restricted to exactly the given primary keys, passed
     * as a link-query id collection rather than a filter.
     */
    private void showTrackForm(String formId, HashSet<Long> orderIds, String caption) {

        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
        for (Long orderId : orderIds) {
            linkQueryPkIds.add(new LinkQueryPkId(orderId));
        }
        formShowParameter.setCaption(caption);
        formShowParameter.setLinkQueryPkIdCollection(linkQueryPkIds);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base handler runs first, so this check can still cancel the operation afterwards.
        super.beforeDoOperation(args);

        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        // For the listed keys the operation is cancelled when any selected row is flagged ismodify
        // or has a blank billno. Later steps look plans up by billno in the database, so unsaved
        // edits would not be seen. The first such row stops the scan.
        if (Arrays.asList(beforeOpKeyArray).contains(key)) {
            int[] rowKeys = getRows();
            for (int rowKey : rowKeys) {
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
                if (entryentity != null) {

                    String billno = entryentity.getString("billno");
                    boolean ismodify = entryentity.getBoolean("ismodify");
                    if (ismodify || StringUtils.isBlank(billno)) {
                        String msg = ResManager.loadKDString("请先保存所选择的数据。", "ProPlanDropSetFormShowPlugin_29", "mmc-pfcs-formplugin", new Object[0]);
                        getView().showTipNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    /**
     * 操作后处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // The selection is read after the operation ran, so every follow-up works on the rows
        // selected now.
        int[] rowKeys = getRows();
        String[] opKeyArray = {"drop", "canceldrop"};
        // For drop and canceldrop, an empty selection only shows a tip and skips the follow-up;
        // the form operation itself has already run.
        if (rowKeys.length == 0 && Arrays.asList(opKeyArray).contains(key)) {
            String msg = ResManager.loadKDString("请选择需要执行的数据。","ProPlanDropSetFormShowPlugin_28",  "mmc-pfcs-formplugin", new Object[0]);
            getView().showTipNotification(msg);
            return;
        }
        // Each follow-up runs only on a non-null, successful result. The drop key is compared
        // case-insensitively and the others exactly.
        if (StringUtils.equalsIgnoreCase(key, "drop") && result != null && result.isSuccess()) {
            getDropata();
        } else if (StringUtils.equals(key, "trackdown") && result != null && result.isSuccess()) {
            trackDownBill();
        } else if (StringUtils.equals(key, "trackup") && result != null && result.isSuccess()) {
            trackUpBill();
        } else if (StringUtils.equals(key, "dropset") && result != null && result.isSuccess()) {
            showDropForm();
        } else if (StringUtils.equals(key, "refreshentry") && result != null && result.isSuccess()) {
            refreshEntry();
        } else if (StringUtils.equals(key, "canceldrop") && result != null && result.isSuccess()) {
            cancelDrop();
        }
    }

    /**
     * 投放
     */
    private void getDropata() {

        //设置实体
        String entity = this.getPageCache().get("entity");
        // Falls back the same way as showDropForm: first the org's saved setting, then
        // pom_mftorder. The choice is cached so later drops skip this query.
        if (StringUtils.isEmpty(entity)) {
            Long orgId = this.getOrgId();
            DynamicObject dropSet = QueryServiceHelper.queryOne("pfcs_dropsetting", "targetentity_id", new QFilter[]{new QFilter("org_id", "=", orgId)});
            if (dropSet != null) {
                entity = dropSet.getString("targetentity_id");
            } else {
                entity = pommftorderNumber;
            }
            this.getPageCache().put("entity", entity);
        }
        //选择数据
        List<String> billNos = new ArrayList<>();
        int[] rowKeys = getRows();
        for (int rowKey : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
            if (entryentity != null) {
                String billno = entryentity.getString("billno");
                billNos.add(billno);
            }
        }
        // Maps the selected rows back to schedule plan ids by billno. A row with a blank billno
        // matches nothing and is left out of planIdList.
        DynamicObjectCollection idCols = QueryServiceHelper.query("pfcs_schedulplan_s", "id", new QFilter[]{new QFilter("billno", "in", billNos)});
        List<Long> planIdList = idCols.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

        //从父页面缓存获取上下文ID
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        // The ctxid comes from the parent view's page cache; "0" is sent when it is missing or
        // blank.
        String ctxId = pageCache.get("ctxid");
        if (StringUtils.isBlank(ctxId)) {
            ctxId = "0";
        }
        long paramId = SchedulePlanHelper.getWordSpaceParamId(getView());
        // cancelDrop builds the same option set; what each string argument means is decided inside
        // SchedulePlanHelper.getScheduleOp.
        OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.FALSE), String.valueOf(paramId), ctxId, String.valueOf(Boolean.TRUE));
        // The server-side drop on pfcs_schedulplan_s must succeed before
        // ProPlanDropFormPlugin.drop creates target bills of the chosen entity. On failure the
        // result is shown and nothing else happens.
        OperationResult dropResult = OperationServiceHelper.executeOperate("drop", "pfcs_schedulplan_s", planIdList.toArray(new Long[planIdList.size()]), operateOption);

        //投放失败时显示操作结果
        if (!dropResult.isSuccess()) {
            this.getView().showOperationResult(dropResult);
            return;
        }

        ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
        dropFormPlugin.setView(this.getView());
        dropFormPlugin.drop(entity, planIdList, getPluginName());
    }

    /**
     * 取消投放
     */
    private void cancelDrop() {
        //选择数据
        List<String> billNos = new ArrayList<>();
        // Collects selected bill numbers the same way getDropata does; the ids are then resolved
        // with a single query.
        int[] rowKeys = getRows();
        for (int rowKey : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
            if (entryentity != null) {
                String billno = entryentity.getString("billno");
                billNos.add(billno);
            }
        }
        DynamicObjectCollection idCols = QueryServiceHelper.query("pfcs_schedulplan_s", "id", new QFilter[]{new QFilter("billno", "in", billNos)});
        // The ids are copied into a Long array because executeOperate takes the primary keys as an
        // array.
        Long[] idArray = idCols.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList()).toArray(new Long[0]);

        //从父页面缓存获取上下文ID
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String ctxid = pageCache.get("ctxid");
        if (StringUtils.isBlank(ctxid)) {
            ctxid = "0";
        }
        long paramId = SchedulePlanHelper.getWordSpaceParamId(getView());
        OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.FALSE), String.valueOf(paramId), ctxid, String.valueOf(Boolean.TRUE));
        // The cancel runs as the canceldrop operation on pfcs_schedulplan_s with the same
        // workspace and context options as a drop.
        OperationResult cancelResult = OperationServiceHelper.executeOperate("canceldrop", "pfcs_schedulplan_s", idArray, operateOption);

        // On success a tofresh operation is invoked with fromParam set to "1" so the view reloads.
        // On failure the detail from SchedulePlanHelper.getErrDetail is put into the message and
        // thrown as KDBizException, which aborts the current request.
        if (cancelResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("反投放成功。", "ProPlanDropSetFormShowPlugin_26", "mmc-pfcs-formplugin", new Object[0]));
            OperateOption refreshOp = OperateOption.create();
            refreshOp.setVariableValue("fromParam", "1");
            this.getView().invokeOperation("tofresh", refreshOp);
        } else {
            String errorMsg = String.format(ResManager.loadKDString("反投放失败%1$s", "ProPlanDropSetFormShowPlugin_27", "mmc-pfcs-formplugin", new Object[0]), SchedulePlanHelper.getErrDetail(cancelResult));
            throw new KDBizException(errorMsg);
        }
    }

    /**
     * 刷新分录投放数据
     */
    private void refreshEntry() {

        List<String> billNos = new ArrayList<>();
        int[] rowKeys = getRows();
        for (int rowKey : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
            if (entryentity != null) {
                String billno = entryentity.getString("billno");
                billNos.add(billno);
            }
        }
        // Reads back only the fields that a drop changes: push quantity, biz type and target bill
        // number.
        DynamicObjectCollection planCols = QueryServiceHelper.query("pfcs_schedulplan_s", "id,billno,pushqty,biztype,targetbillno", new QFilter[]{new QFilter("billno", "in", billNos)});
        // The map is keyed by plan id, and each grid row is matched through its dataid field, not
        // its billno. A row whose dataid is not among the fetched ids keeps its current values.
        Map<Long, DynamicObject> planMaps = planCols.stream().collect(Collectors.toMap(q -> q.getLong("id"), q -> q));

        for (int rowKey : rowKeys) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", rowKey);
            if (entryentity != null) {
                Long dataid = entryentity.getLong("dataid");
                DynamicObject planObj = planMaps.get(dataid);
                if (planObj != null) {
                    // Writes through the model with the row index, so the grid cells update
                    // without saving anything.
                    this.getView().getModel().setValue("pushqty", planObj.get("pushqty"), rowKey);
                    this.getView().getModel().setValue("biztype", planObj.get("biztype"), rowKey);
                    this.getView().getModel().setValue("targetbillno", planObj.get("targetbillno"), rowKey);
                }
            }
        }
    }

    /**
     * 获取分录选中行
     */
    private int[] getRows() {

        // Returns the selected row indexes of entryentity. Objects.requireNonNull throws
        // NullPointerException when the control or its state is absent, instead of returning an
        // empty array.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        int[] rowKeys = Objects.requireNonNull(entryGS).getSelectedRows();
        return rowKeys;
    }

}
