/*
 * Handles the single-cell lock, unlock, drop and cancel-drop operations and the drop-settings
 * dialog for a manual production-line schedule grid. Every operation first passes a permission
 * check. After a cell operation succeeds, the code finds the cell selected in a nested detail view
 * through page-cache keys and reads that cell's JSON model from the paired "_store" column. It
 * then runs the plan operation on pfcs_schedulplan_s and writes the new status to the intermediate
 * table with direct SQL. Finally it refreshes the order and tab views. A drop gets its "C" status
 * later, in closedCallBack, once the returned drop task reports that something succeeded.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.formplugin.proplan.ProPlanDropFormPlugin;

/**
 * 生产计划-人工排程-业务操作交互页面插件
 */
public class ManualScheduleBusinessFormPlugin extends AbstractFormPlugin {

    /**
     * Each visible grid column whose key ends in "_show" has a matching "_store" column that holds
     * the cell's serialized model. Swapping the suffix maps one key to the other, so "1001_7_show"
     * becomes "1001_7_store". String.replace swaps every occurrence, not just the last one.
     */
    private static String STORE_END_FLAG = "_store";
    private static String SHOW_END_FLAG = "_show";

    /**
     * These are page-cache keys that the detail view fills with the selected cell's field key and
     * row index. Both afterDoOperation and closedCallBack read them to find which cell to act on.
     */
    private static final String CURRFIELDKEY = "currFieldKey";
    private static final String CURRROW = "currRow";

    @SuppressWarnings("unused")
    private static final Log logger = LogFactory.getLog(ManualScheduleBusinessFormPlugin.class);

    /**
     * Operations in this list go through the selected-cell handling in afterDoOperation. The
     * permission check in beforeDoOperation runs for every operation, whether or not it is listed
     * here.
     */
    private static final List<String> needCheckPremissionOpKey = Arrays.asList("lock", "unlock", "drop", "canceldrop");


        /**
         * The check runs against pfcs_productlineschedule using the app id of the opening form. A
         * non-empty message cancels the operation before it executes, so afterDoOperation never
         * sees it. The helper must return a non-null string, because length() is called on the
         * result.
         */
        @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String appId = getView().getFormShowParameter().getAppId();
        String msg = SchedulePlanHelper.checkPremission(operateKey, "pfcs_productlineschedule", appId);
        if (msg.length() > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * The cell operations act on the cell model stored in the grid, not on the form's own data.
     * Each branch checks that model's bizType before doing anything. Going by the branch messages,
     * "A" is unlocked, "B" is locked and "C" is dropped.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A null result counts as success. Only an explicit failure stops the follow-up work.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        if (needCheckPremissionOpKey.contains(operateKey)) {
            // Returns null when the current tab's child page has no detail page. In that case the
            // user is asked to select a cell first.
            IFormView detailView = getDetailView();
            if (detailView == null) {
                String msg = ResManager.loadKDString("请先选择需要进行操作的单元格。",
                    "ManualScheduleBusinessFormPlugin_0", "mmc-pfcs-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
            String fieldKey = detailView.getPageCache().get(CURRFIELDKEY);
            String  rowStr = detailView.getPageCache().get(CURRROW);
            if (StringUtils.isBlank(fieldKey)) {
                String msg = ResManager.loadKDString("请先选择需要进行操作的单元格。",
                    "ManualScheduleBusinessFormPlugin_0", "mmc-pfcs-formplugin");
                this.getView().showTipNotification(msg);
                return;
            }
            String storeFieldKey = fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
            // The cached row index is parsed to an int to read the hidden store column. A missing
            // or blank row string would make parseInt throw.
            String storeValue = (String)detailView.getModel().getValue(storeFieldKey, Integer.parseInt(rowStr));
            // A blank stored value means the cell holds no plan, so there is nothing to lock,
            // unlock or drop.
            if (StringUtils.isBlank(storeValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择有计划的单元格。", "ManualScheduleBusinessFormPlugin_1", "mmc-pfcs-formplugin"));
                return;
            }
            
            //获取必要参数
            long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            String ctxId = this.getView().getParentView().getPageCache().get("ctxid");
            long ctxIdLong = StringUtils.isBlank(ctxId) ? 0 : Long.parseLong(ctxId);
            ManualScheduleDetailModel detailModel =
                (ManualScheduleDetailModel)SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
            
            //单个操作
            if ("lock".equals(operateKey)) {
                // Locking is allowed only from "A". Any other status is rejected before the
                // intermediate table is queried.
                if (!StringUtils.equals(detailModel.getBizType(), "A")) {
                    this.getView().showTipNotification(ResManager.loadKDString("执行失败，选中的单元格数据的业务状态不为”未锁定“。", "ManualScheduleBusinessFormPlugin_2", "mmc-pfcs-formplugin"));
                    return;
                }
                // This first lookup also filters on the cell's row status (updateQuery is false).
                // It therefore only succeeds if the intermediate row still matches what the grid
                // shows.
                DynamicObject tempEntryDyn = getTempEntryDyn(detailView, storeFieldKey, paramId, detailModel, false);
                if (tempEntryDyn == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("选中的单元格数据在中间表中未查询到。", "ManualScheduleBusinessFormPlugin_3", "mmc-pfcs-formplugin"));
                    return;
                }
                // Invokes this form's tosaveone operation and passes the matched intermediate
                // entry id as the saveTempEntryId option variable.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("saveTempEntryId", tempEntryDyn.getString("entryid"));
                OperationResult saveResult = this.getView().invokeOperation("tosaveone", operateOption);
                if (!saveResult.isSuccess()) {
                    this.getView().showErrorNotification(SchedulePlanHelper.getErrDetail(saveResult));
                    return;
                }

                // The lookup is repeated without the row-status filter, so the row is found even
                // if the save changed its status. Its planid is then used to load the schedule
                // plan.
                tempEntryDyn = getTempEntryDyn(detailView, storeFieldKey, paramId, detailModel, true);
                OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId),
                        ctxId, String.valueOf(Boolean.TRUE));
                // Loads only the fields that the data-source filter, the write-back context and
                // the lockplan operation read.
                DynamicObject planDyn = BusinessDataServiceHelper.loadSingle(Long.valueOf(tempEntryDyn.getLong("planid")),
                        "pfcs_schedulplan_s",
                        "billno,lock,biztype,locker,locktime,sourceorderentryid,sourceorderid,scheduleqty,datasource,seq,scheduleqty,mergekey,scheduleline");
                // setOrderInfo depends on the plan info set just before it. The order map is
                // collected here so that the unscheduled-order view can be told which orders were
                // affected.
                PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(paramId, ctxIdLong);
                DynamicObject[] filteredPlans =
                    ManualScheduleHelper.filterSchedulePlanByDataSource(new DynamicObject[] {planDyn}, Boolean.TRUE);
                context.setPlanInfo(filteredPlans);
                context.setOrderInfo();
                Map<Long, DynamicObject> orderMap = context.getOrderMap();
                // lockplan runs on the unfiltered plan, even though the order context above was
                // built from the filtered array.
                OperationResult lockplanResult =
                    OperationServiceHelper.executeOperate("lockplan", "pfcs_schedulplan_s", new DynamicObject[]{planDyn}, scheduleOp);
                if (!lockplanResult.isSuccess()) {
                    this.getView().showErrorNotification(SchedulePlanHelper.getErrDetail(lockplanResult));
                    return;
                }

                // After this refresh, the intermediate row is set to "B" so that the grid's stored
                // status follows the lock.
                handlerUnScheduleOrderView(new ArrayList<DynamicObject>(orderMap.values()));
                //更新中间表状态
                updateTempEntryDynStatus(tempEntryDyn.getLong("entryid"), "B");

                // Refreshes the order quantities for the cell's merge key and reloads the current
                // tab.
                opRefreshView(detailModel.getMergeKey());
                
                this.getView().showSuccessNotification(ResManager.loadKDString("锁定成功。", "ManualScheduleBusinessFormPlugin_4", "mmc-pfcs-formplugin"));
            } else if ("unlock".equals(operateKey)) {
                // Unlocking is allowed only from "B".
                if (!StringUtils.equals(detailModel.getBizType(), "B")) {
                    this.getView().showTipNotification(ResManager.loadKDString("执行失败，选中的单元格数据的业务状态不为”已锁定“。", "ManualScheduleBusinessFormPlugin_5", "mmc-pfcs-formplugin"));
                    return;
                }
                // Plans are loaded by the plan id carried in the cell model, not by the id stored
                // in the intermediate table.
                QFilter filter = new QFilter("id", "=", detailModel.getPlanId());
                OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId),
                        ctxId, String.valueOf(Boolean.TRUE));
                DynamicObject[] schedulplans = BusinessDataServiceHelper.load("pfcs_schedulplan_s",
                        "lock,biztype,billno,locker,datasource,locktime,sourceorderid,sourceorderentryid,scheduleqty,mergekey,scheduleline",
                        new QFilter[] {filter});
                PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(paramId, ctxIdLong);
                DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulplans, Boolean.TRUE);
                context.setPlanInfo(filteredPlans);
                context.setOrderInfo();
                Map<Long, DynamicObject> orderMap = context.getOrderMap();
                // A failure throws KDBizException. That aborts the rest of the branch, so the
                // intermediate row keeps status "B" and no view refresh happens.
                OperationResult unlockResult = OperationServiceHelper.executeOperate("unlockplan", "pfcs_schedulplan_s",
                        schedulplans, scheduleOp);
                if (!unlockResult.isSuccess())
                    throw new KDBizException(SchedulePlanHelper.getErrDetail(unlockResult));
                handlerUnScheduleOrderView(new ArrayList<DynamicObject>(orderMap.values()));
                //更新中间表状态
                DynamicObject tempEntryDyn = getTempEntryDyn(detailView, storeFieldKey, paramId, detailModel, true);
                updateTempEntryDynStatus(tempEntryDyn.getLong("entryid"), "A");

                opRefreshView(detailModel.getMergeKey());
                
                this.getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "ManualScheduleBusinessFormPlugin_6", "mmc-pfcs-formplugin"));
            } else if ("drop".equals(operateKey)) {
                // Dropping is allowed only from a locked "B" cell.
                if (!StringUtils.equals(detailModel.getBizType(), "B")) {
                    this.getView().showTipNotification(ResManager.loadKDString("执行失败，选中的单元格数据的业务状态不为”已锁定“。", "ManualScheduleBusinessFormPlugin_5", "mmc-pfcs-formplugin"));
                    return;
                }
                OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId),
                        ctxId, String.valueOf(Boolean.TRUE));
                // The drop operation is executed on the plan's primary key, and a failure throws
                // before the drop plugin runs. This branch never writes status "C". Only
                // closedCallBack writes it, after a returned task reports success.
                OperationResult unlockResult = OperationServiceHelper.executeOperate("drop", "pfcs_schedulplan_s",
                        new Object[] {detailModel.getPlanId()}, scheduleOp);
                if (!unlockResult.isSuccess())
                    throw new KDBizException(SchedulePlanHelper.getErrDetail(unlockResult));
                // Reuses the production-plan drop plugin, bound to this view. The target entity is
                // resolved from the organization of the workspace parameter.
                ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
                dropFormPlugin.setView(this.getView());
                List<Long> planIdList = new ArrayList<>();
                planIdList.add(detailModel.getPlanId());
                String orgIdStr = ManualScheduleHelper.getOrgId(paramId);
                String entity = SchedulePlanHelper.getDropEntity(Long.parseLong(orgIdStr));
                dropFormPlugin.drop(entity, planIdList, this.getPluginName());
            }else if (StringUtils.equals(operateKey, "canceldrop")) {
                // Cancelling a drop is allowed only from "C".
                if (!StringUtils.equals(detailModel.getBizType(), "C")) {
                    this.getView().showTipNotification(ResManager.loadKDString("执行失败，选中的单元格数据的业务状态不为”已投放“。", "ManualScheduleBusinessFormPlugin_7", "mmc-pfcs-formplugin"));
                    return;
                }
                
                // Unlike the other branches, the first schedule-option argument here is FALSE.
                OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.FALSE), String.valueOf(paramId),
                        ctxId, String.valueOf(Boolean.TRUE));
                
                OperationResult canceldrop = OperationServiceHelper.executeOperate("canceldrop", "pfcs_schedulplan_s",
                        new Object[] {detailModel.getPlanId()}, operateOption);
                // On failure the intermediate row and the views are left unchanged. On success the
                // row goes back to "B" and the views are refreshed.
                if (!canceldrop.isSuccess()) {
                    this.getView().showErrorNotification(SchedulePlanHelper.getErrDetail(canceldrop));
                } else {
                   this.getView().showSuccessNotification(ResManager.loadKDString("反投放成功。", "ManualScheduleBusinessFormPlugin_8", "mmc-pfcs-formplugin"));
                   //更新中间表状态
                   DynamicObject tempEntryDyn = getTempEntryDyn(detailView, storeFieldKey, paramId, detailModel, true);
                   updateTempEntryDynStatus(tempEntryDyn.getLong("entryid"), "B");
                   
                   opRefreshView(detailModel.getMergeKey());
                }
            }
        } else if (StringUtils.equals(operateKey, "dropset")){
            // Opens the drop-settings dialog. It does not depend on any selected cell.
            showDropSetForm();
        }
    }

    /**
     * Finds the intermediate-table entry for one grid cell in pfcs_scheduleplan_manual, returning
     * its entry id and plan id, or null when nothing matches. The filter always uses the paramid,
     * merge key, product line, shift class, schedule date and schedule sequence. The plan id is
     * added only when it is non-zero, so a cell without a plan is matched on the other keys alone.
     * The row status is added only when updateQuery is false. The line, class and date are decoded
     * from the store field key together with the detail view's open parameters.
     */
    private DynamicObject getTempEntryDyn(IFormView detailView, String storeFieldKey, long paramId, ManualScheduleDetailModel detailModel, boolean updateQuery) {
        QFilter qFilter = new QFilter("paramid", "=", paramId);
        if (!updateQuery) {
            qFilter.and(new QFilter("entryentity.rowstatus", "=", detailModel.getStatus()));
        }
        if (detailModel.getPlanId() != 0) {
            qFilter.and(new QFilter("entryentity.planid", "=", detailModel.getPlanId()));
        }
        qFilter.and(new QFilter("entryentity.mergekey", "=", detailModel.getMergeKey()));

        qFilter.and(new QFilter("entryentity.scheduleline", "=", getProductLineId(detailView.getFormShowParameter(), storeFieldKey)));
        qFilter.and(new QFilter("entryentity.shitfclass", "=", getClassId(detailView.getFormShowParameter(), storeFieldKey)));
        qFilter.and(new QFilter("entryentity.scheduledate", "=", getScheduleDate(detailView.getFormShowParameter(), storeFieldKey)));
        qFilter.and(new QFilter("entryentity.scheduleseq", "=", detailModel.getScheduleSeq()));
        
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pfcs_scheduleplan_manual", "entryentity.id entryid, entryentity.planid planid", new QFilter[] {qFilter});
        return dynamicObject;
    }

    /**
     * Writes the status directly to t_pfcs_manualplandetail on the SCM route, bypassing entity
     * operations. fentryid is the entry id returned by getTempEntryDyn.
     */
    private void updateTempEntryDynStatus(long entryId, String bizStatus) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("update t_pfcs_manualplandetail set fbiztype = ? where fentryid = ?", new Object[]{bizStatus, entryId});
        DB.execute(DBRoute.of("SCM"), sqlBuilder);
    }
    
    
    /**
     * Opens pfcs_dropsetting as a modal with the drop entity and organization id, both derived
     * from the workspace parameter. The close action id dropSetParams has no branch in
     * closedCallBack, so closing the dialog triggers no further work here.
     */
    private void showDropSetForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pfcs_dropsetting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String,Object> params = new HashMap<>(2);
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        String orgIdStr = ManualScheduleHelper.getOrgId(paramId);
        String entity = SchedulePlanHelper.getDropEntity(Long.parseLong(orgIdStr));
        params.put("entity", entity);
        params.put("org", orgIdStr);
        fsp.setCustomParams(params);
        fsp.setCloseCallBack(new CloseCallBack(this, "dropSetParams"));
        this.getView().showForm(fsp);
        
    }
    
    
    /**
     * Handles only the fetchsamplecallback action, and first lets the drop plugin process the
     * event. The taskinfo JSON is parsed into a TaskInfo, and its data into a map. The drop counts
     * as a success when proPlanTargetIds or planOrderSuccessIds is a non-blank string. For
     * example, {"proPlanTargetIds":"","planOrderSuccessIds":"12"} counts as a success, while two
     * blank or missing values do not.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "fetchsamplecallback")) {
            ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
            dropFormPlugin.setView(this.getView());
            dropFormPlugin.closedCallBack(e);
            Map<String, Object> result = (Map<String, Object>)e.getReturnData();
            boolean success = false;
            if (result != null && result.containsKey("taskinfo")){
                String taskInfoStr = (String)result.get("taskinfo");
                TaskInfo taskInfo = (TaskInfo)SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo != null) {
                    String data = taskInfo.getData();
                    if (data != null) {
                        Map dataMap = (Map)SerializationUtils.fromJsonString(data, Map.class);
                        Object proPlanTargetIds = dataMap.get("proPlanTargetIds");
                        boolean hasSuccessPlan = proPlanTargetIds instanceof String && StringUtils.isNotBlank((String)proPlanTargetIds);
                        Object planOrderSuccessIds = dataMap.get("planOrderSuccessIds");
                        boolean hasSuccessOrder = planOrderSuccessIds instanceof String && StringUtils.isNotBlank((String)planOrderSuccessIds);
                        if (hasSuccessPlan || hasSuccessOrder) {
                            success = true;
                        }
                    }
                }
            }
            if (success) {
                //更新中间表状态 已投放
                IFormView detailView = getDetailView();
                String fieldKey = detailView.getPageCache().get(CURRFIELDKEY);
                String  rowStr = detailView.getPageCache().get(CURRROW);
                String storeFieldKey = fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
                String storeValue = (String)detailView.getModel().getValue(storeFieldKey, Integer.parseInt(rowStr));
                long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
                ManualScheduleDetailModel detailModel =
                        (ManualScheduleDetailModel)SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
                DynamicObject tempEntryDyn = getTempEntryDyn(detailView, storeFieldKey, paramId, detailModel, true);
                updateTempEntryDynStatus(tempEntryDyn.getLong("entryid"), "C");
                
                opRefreshView(detailModel.getMergeKey());
            }
        }
    }
    
    /**
     * Resolves the view in two steps. This form's cache maps currTab to a child page id, and the
     * child's cache holds childpageid for the detail page.
     */
    private  IFormView getDetailView () {
        String currTab = this.getPageCache().get("currTab");
        String childPageIdStr = this.getPageCache().get(currTab);
        IFormView childView = this.getView().getView(childPageIdStr);
        String detailPageId = childView.getPageCache().get("childpageid");
        IFormView detailView = childView.getView(detailPageId);
        return detailView;
    }
    
    /**
     * First runs updateorderqtyinfo on this view, scoped to the merge key, and then runs dorefresh
     * on the current tab's child view. sendFormAction pushes the child view's changes to the
     * client, because that view was changed from this plugin.
     */
    private void opRefreshView(String mergeKey) {
        //刷新未排程数据
        OperateOption orderOption = OperateOption.create();
        orderOption.setVariableValue("mergekey", mergeKey);
        this.getView().invokeOperation("updateorderqtyinfo", orderOption);

        String currTab = this.getPageCache().get("currTab");
        String childPageIdStr = this.getPageCache().get(currTab);
        IFormView childView = this.getView().getView(childPageIdStr);
        OperateOption operateOption = OperateOption.create();
        childView.invokeOperation("dorefresh", operateOption);
        this.getView().sendFormAction(childView);
    }
    
    /**
     * The unscheduled-order view's page id is read from the parent cache under "page4". Nothing
     * happens if there is no parent view or that id is blank. The order ids are comma-joined, for
     * example "101,102". An empty list sends an empty string.
     */
    private void handlerUnScheduleOrderView(List<DynamicObject> successUnSheduleOrder) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String page4 = parentView.getPageCache().get("page4");
            if (page4 != null && page4.length() > 0) {
                IFormView unScheduleview = this.getView().getView(page4);
                StringJoiner sj = new StringJoiner(",");
                successUnSheduleOrder.forEach(t->{sj.add(String.valueOf(t.getLong("id")));});
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("scheduleids", sj.toString());
                unScheduleview.invokeOperation("updatanumber", operateOption);
                this.getView().sendFormAction(unScheduleview);
            }
        }
    }
    
    /**
     * The openType custom parameter decides how a cell's field key is split into product line and
     * date.
     */
    private String getOpenType(FormShowParameter showParameter){
        return (String) showParameter.getCustomParam("openType");
   }

    /**
     * In "line" mode, the first segment of the field key is the date. Otherwise the opened node id
     * itself is the date.
     */
    private Date getScheduleDate(FormShowParameter showParameter, String field){

        String openType = getOpenType(showParameter);
        if (StringUtils.equals("line",openType)){
            String[] fieldStrs = field.split("_");
            return ManualScheduleHelper.parseDate(fieldStrs[0]);
        }
        String dateStr = (String)showParameter.getCustomParam("openNodeId");
        return ManualScheduleHelper.parseDate(dateStr);
    }

    /**
     * In "line" mode, the opened node id is the product line. Otherwise the first key segment is
     * the product line, so in "1001_7_store" the line is 1001.
     */
    private  Long getProductLineId(FormShowParameter showParameter, String field){

        String openType = getOpenType(showParameter);
        if (StringUtils.equals("line",openType)){
            String productLineIdStr = (String)showParameter.getCustomParam("openNodeId");
            return Long.parseLong(productLineIdStr);
        }else {
            String[] fieldStrs = field.split("_");

            return  Long.parseLong( fieldStrs[0]);
        }
    }

    /**
     * The second key segment is always the shift class, whatever the open type, so in
     * "1001_7_store" the class is 7.
     */
    private Long getClassId(FormShowParameter showParameter, String field){
        String[] fieldStrs = field.split("_");
        return Long.parseLong(fieldStrs[1]);
    }

}
