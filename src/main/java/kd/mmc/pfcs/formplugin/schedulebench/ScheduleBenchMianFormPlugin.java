package kd.mmc.pfcs.formplugin.schedulebench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchLockUtils;
import kd.mmc.pfcs.common.enums.ScheduleCalculationStrategyEnum;
import kd.mmc.pfcs.common.enums.ScheduleGranularityEnum;
import kd.mmc.pfcs.common.schedule.TaskTrigger;
import kd.mmc.pfcs.controller.CapacityAdjustController;
import kd.mmc.pfcs.controller.model.selectmes.SelectMesDTO;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.task.progress.ProgressTask;
import kd.mmc.pfcs.service.scheduling.task.start.SchedulingByWorkbenchStarter;

import org.apache.commons.collections4.MapUtils;

/**
 * Attaches itself as tab, row-click and F7 listener in registerListener. Members such as
 * planStoreFieldMap, getDeleteOrderIds, syncEntryVal, updateOrderOrPlanView and getCurrTab are
 * inherited from ScheduleBenchBaseFormPlugin and are used here without being redefined.
 */
public class ScheduleBenchMianFormPlugin extends ScheduleBenchBaseFormPlugin implements TabSelectListener, RowClickEventListener, BeforeF7SelectListener {

    private static final String SCHEDULE_TABLE_FORMID = "pfcs_schedule_table";

    /**
     * The three base-data fields that get the product_type filter on F7. beforeF7Select tests the
     * same three keys separately, so a key added here must also be added there.
     */
    private static final String[] LINE_FIELDS = new String[]{"planscheduleline","productline","line"};

    //自定义控件标识
    private static final String PRODUCTCUSTOM_CONTROL = "productbyline";

    //树控件标识
    private static final String TREEVIEWAP = "treeviewap";

    /**
     * One key serves three purposes: the permission switch, the confirm callback id that resumes
     * scheduling after the save prompt, and the afterDoOperation branch that starts the
     * calculation.
     */
    private static final String OP_SCHEDULE = "schedule";

    /**
     * Page-cache key for the tab the user tried to open while the current tab still had incomplete
     * rows. activeTab reads it after a Yes on the "tabCheck" confirm.
     */
    private static final String TO_TAB = "totab";

    @Override
    public void registerListener(EventObject e) {
        // Each control is looked up by key and may be missing from the layout, so every listener
        // is attached only when its control exists.
        super.registerListener(e);
        Tab tabap = this.getControl("tabap");
        if(tabap != null){
            tabap.addTabSelectListener(this);
        }
        // 注册订单行单击事件
        EntryGrid orderEntryGrid = getControl("orderentry");
        if (Objects.nonNull(orderEntryGrid)) {
            orderEntryGrid.addRowClickListener(this);
        }
        for(String fieldKey : LINE_FIELDS){
            // 生产线
            BasedataEdit lineEdit = this.getControl(fieldKey);
            if (Objects.nonNull(lineEdit)) {
                lineEdit.addBeforeF7SelectListener(this);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // All three line fields route here. The key of the source control decides whether the
        // filter is applied, so other F7 fields registered through the base class are left
        // unchanged.
        String key = ((Control) evt.getSource()).getKey();
        if("planscheduleline".equals(key) || "productline".equals(key) || "line".equals(key)){
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            // Restricts selectable lines to product_type A or B. The QFilter is handed to the list
            // form as a Base64-serialised custom parameter named cusWorkCenterFilter, not added to
            // the list's own filters.
            QFilter qFilter = new QFilter("product_type", "in", new String[]{"A","B"});
            listShowParameter.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(qFilter));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every operation passes checkPremission first. An empty message means the user may
        // proceed, so operation keys with no mapped permission id are never blocked here.
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        final String key = op.getOperateKey();
        //校验权限
        String appId = this.getView().getFormShowParameter().getAppId();
        String msg = this.checkPremission(key, "pfcs_schedulebench_entry", appId);
        if(msg.length() > 0){
            args.setCancel(true);
            this.getView().showErrorNotification(msg);
            return;
        }
        // Scheduling needs at least one selected order row. With none, the operation is cancelled
        // before any unsaved-change prompt appears.
        if (StringUtils.equals(key, OP_SCHEDULE)) {
            EntryGrid orderEntryGrid = getControl("orderentry");
            int[] selectRows = orderEntryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择待排产订单进行排产。", "ScheduleBenchMianFormPlugin_0", "mmc-pfcs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // "scheduleNeedCheckModify" is set only by confirmCallBack around its own
            // re-invocation of schedule. That second pass therefore skips this prompt, which stops
            // the confirm from looping.
            String getOrderNeedCheckModify = this.getPageCache().get("scheduleNeedCheckModify");
            if (StringUtils.isBlank(getOrderNeedCheckModify)) {
                boolean isModify = this.dataIsModify();
                if (isModify) {
                    this.getView()
                            .showConfirm(ResManager.loadKDString("存在未保存的修改内容，是否保存后执行操作？", "ScheduleBenchMianFormPlugin_1", "mmc-pfcs-plugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("schedule", this));
                    // The operation is cancelled here and resumed from confirmCallBack under id
                    // "schedule" once the user answers Yes (save first) or No (schedule without
                    // saving).
                    args.setCancel(true);
                }
            }
        }
        if (StringUtils.equals(key, "dorefresh")) {
            // The option skipModifyCheck = "1" is set only when confirmCallBack re-invokes
            // dorefresh. That marks the refresh as already confirmed, so the user is asked once.
            String refreshSkipCheck = op.getOption().getVariableValue("skipModifyCheck", "0");
            if (!"1".equals(refreshSkipCheck) && this.dataIsModify()) {
                this.getView()
                        .showConfirm(ResManager.loadKDString("存在未保存的修改内容，刷新将丢失当前修改，是否继续？", "ScheduleBenchMianFormPlugin_refresh_confirm", "mmc-pfcs-plugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("dorefresh", this));
                args.setCancel(true);
            }
        }
    }

    /**
     * Resolves the operation to a permission id. It returns an empty string when the key has no id
     * or the current user holds the permission for the given app and form; otherwise it returns
     * the localized denial message.
     */
    private String checkPremission(String OpKey, String formid, String appid){
        Tuple<String, String> premissionIDAndMsg = getPremissionIDAndMsg(OpKey);
        String premissionID = premissionIDAndMsg.item1;
        if(premissionID == null || premissionID.length() == 0) return "";
        boolean hasPermission = PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appid, formid, premissionID);
        if(!hasPermission){
            return premissionIDAndMsg.item2;
        }
        return "";
    }

    /**
     * Maps an operation key to a permission item id and its denial text. Paired keys, such as
     * "lock"/"locktable" and the entry and table variants, share one id. Any other key reaches
     * default and yields two empty strings, which checkPremission treats as "no check".
     */
    private Tuple<String, String> getPremissionIDAndMsg(String opKey) {
        String id = "";
        String msg = "";
        switch (opKey) {
            case "getorder":
                id = "5H7P7FAUD7T8";
                msg = ResManager.loadKDString("当前账号无\"更新待排订单\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_2", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "schedule":
                id = "5H7P=C8UI6AD";
                msg = ResManager.loadKDString("当前账号无\"排产\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_3", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "neworderentry":
            case "newplanentry":
                id = "5H7R2R5E7MWY";
                msg = ResManager.loadKDString("当前账号无\"新增\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_4", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "deleteorderentry":
            case "deleteplanentry":
                id = "5H7R6R4OSHKI";
                msg = ResManager.loadKDString("当前账号无\"删除\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_5", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "lock":
            case "locktable":
                id = "5H7PCTICTV+G";
                msg = ResManager.loadKDString("当前账号无\"锁定\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_6", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "unlocktable":
            case "unlock":
                id = "5H7PFB/9S/+L";
                msg = ResManager.loadKDString("当前账号无\"解锁\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_7", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "droptable":
            case "drop":
                id = "5H7PI+H8484M";
                msg = ResManager.loadKDString("当前账号无\"投放\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_8", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "canceldroptable":
            case "canceldrop":
                id = "5H7PLAF7F4JZ";
                msg = ResManager.loadKDString("当前账号无\"反投放\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_9", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "clearline":
                id = "5H7PNIIXXJ37";
                msg = ResManager.loadKDString("当前账号无\"清空生产线\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_10", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "save":
                id = "5H7P5=7KDPDE";
                msg = ResManager.loadKDString("当前账号无\"保存\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_11", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "paramadjust":
                id = "5H7R=1Q+5TJU";
                msg = ResManager.loadKDString("当前账号无\"参数调整\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_12", "mmc-pfcs-plugin", new Object[0]);
                break;
            case "capacityadjust":
                id = "5H7RBYKJSMFD";
                msg = ResManager.loadKDString("当前账号无\"产能调整\"权限，请联系管理处理。", "ScheduleBenchMianFormPlugin_13", "mmc-pfcs-plugin", new Object[0]);
                break;
            default:
                break;
        }
        return new Tuple<>(id, msg);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if(StringUtils.equals(event.getCallBackId(), "schedule") ){
            // On Yes the form saves silently first (unshowmsg = "1" suppresses the success message
            // and the follow-up refresh). If that save fails, scheduling is abandoned; on No it
            // schedules with the unsaved edits left as they are.
            if (event.getResult() == MessageBoxResult.Yes) {
                //立即保存
                OperateOption operateOption = OperateOption.create();
                //不显示保存成功的消息
                operateOption.setVariableValue("unshowmsg", "1");
                this.getPageCache().remove("saveFailed");
                OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
                if(!operationResult.isSuccess() || this.getPageCache().get("saveFailed") != null){
                    return;
                }
            }
            // The flag exists only for the nested invokeOperation call and is removed straight
            // after, so the next schedule click prompts again if data is modified.
            this.getPageCache().put("scheduleNeedCheckModify", "true");
            this.getView().invokeOperation(OP_SCHEDULE);
            this.getPageCache().remove("scheduleNeedCheckModify");
        }else if(StringUtils.equals(event.getCallBackId(),"selectConfirm")){
            //同步当前页签数据后恢复订单选中状态
            Tab tab = this.getControl("tabap");
            // The current tab is synced before the selection changes, so complete edits reach the
            // store entry whichever way the user answers.
            this.syncEntry(tab.getCurrentTab());
            String selectStr = "";
            String focusStr = "";
            // Yes applies the selection the user just made (cached by checkInputComplete as
            // orderNewSelect/orderNewFocus). No puts back the previous one
            // (orderSelect/orderFocus).
            if (event.getResult() == MessageBoxResult.Yes) {
                selectStr = this.getPageCache().get("orderNewSelect");
                focusStr = this.getPageCache().get("orderNewFocus");
            }else{
                selectStr = this.getPageCache().get("orderSelect");
                focusStr = this.getPageCache().get("orderFocus");
            }
            EntryGrid entryGrid = getControl("orderentry");
            int[] selects = new int[0];
            if(StringUtils.isNotBlank(selectStr)){
                // Example: cached "0,2" with focus "2" becomes selectRows({0,2}, 2). A blank or
                // missing string leaves no rows selected and focus 0.
                selects = Arrays.stream(selectStr.split(",")).mapToInt(Integer::parseInt).toArray();
            }
            int focus = 0;
            if(StringUtils.isNotBlank(focusStr)){
                focus = Integer.parseInt(focusStr);
            }
            entryGrid.selectRows(selects,focus);
            // Only Yes needs the branch or plan view rebuilt and the custom control refreshed,
            // because on No the previous selection, already shown, is back.
            if (event.getResult() == MessageBoxResult.Yes) {
                this.changeUpdateBranchOrPlan();
                updateSelectMesToCustom();
            }
        }else if(StringUtils.equals(event.getCallBackId(),"addConfirm")){
            //若还原将行删除
            if (event.getResult() == MessageBoxResult.Yes) {
                // Yes keeps the newly added order row: it syncs the tab, caches the new selection
                // and focus, and reloads the views. No deletes the current orderentry row, undoing
                // the add.
                Tab tab = this.getControl("tabap");
                this.syncEntry(tab.getCurrentTab());
                cacheSelectOrder();
                cacheFocusOrder();
                this.changeUpdateBranchOrPlan();
                updateSelectMesToCustom();
            }else{
                this.getModel().deleteEntryRow("orderentry", this.getModel().getEntryCurrentRowIndex("orderentry"));
            }
        }else if(StringUtils.equals(event.getCallBackId(), "tabCheck")){
            // Yes syncs the tab being left and then switches to the tab remembered under TO_TAB.
            // No keeps the user on the tab that confirmInputComplent re-activated.
            if (event.getResult() == MessageBoxResult.Yes){
                Tab tab = this.getControl("tabap");
                this.syncEntry(tab.getCurrentTab());
                activeTab();
            }
        }else if (StringUtils.equals(event.getCallBackId(), "dorefresh")) {
            // 刷新确认后：先保存再刷新 / 直接刷新
            if (event.getResult() == MessageBoxResult.Yes) {
                // Same pattern as the schedule callback: a silent save first on Yes, with a failed
                // save ending the refresh.
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue("unshowmsg", "1");
                this.getPageCache().remove("saveFailed");
                OperationResult saveResult = this.getView().invokeOperation("save", saveOption);
                if (!saveResult.isSuccess() || this.getPageCache().get("saveFailed") != null) {
                    return;
                }
            }
            OperateOption refreshOption = OperateOption.create();
            // Marks the re-invoked refresh as confirmed so beforeDoOperation lets it through
            // without asking again.
            refreshOption.setVariableValue("skipModifyCheck", "1");
            this.getView().invokeOperation("dorefresh", refreshOption);
        }
    }

    /**
     * 切换指定的页签
     */
    private void activeTab(){
        // Does nothing unless a target tab was cached. It also records the target as "currenttab",
        // because confirmInputComplent compares the next switch against that cache entry, not
        // against the control.
        String toTab = this.getPageCache().get(TO_TAB);
        Tab tab = this.getControl("tabap");
        if(toTab != null && toTab.length() > 0 && tab != null){
            this.getPageCache().put("currenttab",toTab);
            tab.activeTab(toTab);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Any operation reporting failure stops here. A null result lets the branches below run,
        // and paramadjust, capacityadjust and neworderentry do not test success again.
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        if (StringUtils.equals(args.getOperateKey(), "paramadjust")) {
            // Opens the parameter adjustment as a modal form with the parameter id, the production
            // org and whether the bench has unsaved edits. Its return is handled in closedCallBack
            // under "paramadjust".
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("pfcs_schparamadjust");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("paramId", this.getParamId());
            showParameter.setCustomParam("produceorg", this.getModel().getValue("productorgshow_id"));
            showParameter.setCustomParam("dataIsModify", this.dataIsModify());
            showParameter.setCloseCallBack(new CloseCallBack(this, "paramadjust"));
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals(args.getOperateKey(), "capacityadjust")) {
            CapacityAdjustController capacityAdjustController = new CapacityAdjustController();
            // The id comes from CapacityAdjustController for the current base parameter model and
            // opens pfcs_schedule_capaadjust in a top-centred page drawer. A return value of
            // "saved" triggers a refresh in closedCallBack.
            long capacityAdjustId = capacityAdjustController.getCapacityAdjustId(this.getScheduleBaseParamModel());
            final BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("pfcs_schedule_capaadjust");
            parameter.setPkId(capacityAdjustId);
            parameter.getOpenStyle().setPlaceholder(false);
            parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
            parameter.getOpenStyle().setFloatingDirection(FloatingDirection.TopCenter);
            parameter.setCustomParam("dataIsModify", this.dataIsModify());
            parameter.setCloseCallBack(new CloseCallBack(this, "capacityadjust"));
            this.getView().showForm(parameter);
        } else if (StringUtils.equals(args.getOperateKey(), OP_SCHEDULE) && args.getOperationResult().isSuccess()) {
            // The starter gets the parameter id, the base parameter model and the selected orders.
            // When the selection yields no orders, nothing starts and no message is shown.
            SchedulingByWorkbenchStarter starter = new SchedulingByWorkbenchStarter();
            starter.setParamId(this.getParamId());
            starter.setBaseParamModel(this.getScheduleBaseParamModel());
            List<Order> selectOrderList = getSelectOrderList();
            if (CollectionUtils.isNotEmpty(selectOrderList)) {
                starter.setOrders(selectOrderList);
                try {
                    // start returns the calculation log id that the progress task follows. Any
                    // exception thrown while starting is shown as an error notification instead of
                    // propagating.
                    long logid = starter.start();
                    this.dispatch(logid);
                } catch (Exception e) {
                    this.getView().showErrorNotification(ResManager.loadKDString("排产运算启动失败：", "ScheduleBenchMianFormPlugin_start_failed", "mmc-pfcs-plugin", new Object[0]) + e.getMessage());
                }
            }
        } else if (StringUtils.equals(args.getOperateKey(), "dorefresh") && args.getOperationResult().isSuccess()) {
            // The selection is cached before the grid selection is cleared, and the pending delete
            // id lists are emptied because the reloaded data carries no outstanding deletions.
            cacheSelectOrder();
            cacheFocusOrder();
            this.clearDeleteOrderIds();
            this.clearDeletePlanIds();
            EntryGrid entryGrid = getControl("orderentry");
            entryGrid.selectRows(new int[0],0);
        } else if (StringUtils.equals(args.getOperateKey(), "save") && args.getOperationResult().isSuccess()) {
            Donothing source = (Donothing)args.getSource();
            OperateOption option = source.getOption();
            // unshowmsg = "1" marks a silent save issued from a confirm callback. Such a save
            // shows no success message, skips view updates in clearEntryTagData and does not
            // refresh afterwards, leaving the caller to continue with schedule or dorefresh.
            String unshowmsg = option.getVariableValue("unshowmsg", "0");
            this.saveOrderAndPlan(unshowmsg);
            if (!"1".equals(unshowmsg)) {
                this.getView().invokeOperation("dorefresh");
            }
        } else if (StringUtils.equals(args.getOperateKey(), "reinit") && args.getOperationResult().isSuccess()) {
            // After reinit the selection and focus are re-cached, so later confirm callbacks
            // restore indexes that match the reinitialised grid.
            this.cacheSelectOrder();
            this.cacheFocusOrder();
        } else if (StringUtils.equals(args.getOperateKey(), "neworderentry")) {
            // A new order row changes what the first selected row may be, so the custom control is
            // told again.
            this.updateSelectMesToCustom();
        }

    }

    private void saveOrderAndPlan(String unshowmsg) {
        Tab tab = this.getControl("tabap");
        // Syncing first puts the visible, complete edits of the current tab into the store entries
        // before those entries are read below.
        this.syncEntry(tab.getCurrentTab());
        DynamicObjectCollection planData = this.getModel().getEntryEntity("planstoreentity");
        DynamicObjectCollection orderHeadData = this.getModel().getEntryEntity("orderentry");
        DynamicObjectCollection orderOtherHeadData = this.getModel().getEntryEntity("orderentry1");
        DynamicObjectCollection orderEntryEntity = this.getModel().getEntryEntity("branchstoreentry");
        // Branch store rows are grouped by their owning order id (branchorderid1). The same map
        // feeds both new orders and reloaded ones.
        Map<Long,List<DynamicObject>> orderEntryData = orderEntryEntity.stream().collect(
                Collectors.groupingBy(dataRow -> dataRow.getLong("branchorderid1")));
        //处理新增数据
        List<DynamicObject> planNewDyns = this.createHeadData(planData, planStoreFieldMap, "planisadd1", "pfcs_schedulplan_s", null);
        List<DynamicObject> orderNewDyns = this.createHeadData(orderHeadData, orderHeadFieldMap, "orderisadd", "pfcs_unscheduledorders", null);
        this.createOrderNewEntryRow(orderEntryData,orderNewDyns);

        //处理需要更新的数据
        List<DynamicObject> updataPlanData = this.updataHeadData(planData, planStoreFieldMap, "planismodify1", "planisadd1", "plandataid1", "pfcs_schedulplan_s", null);
        List<DynamicObject> updataOrderData = this.updataHeadData(orderHeadData, orderHeadFieldMap, "orderismodify", "orderisadd", "orderdataid", "pfcs_unscheduledorders", null);
        List<DynamicObject> updataPlanOrderData = this.updataHeadData(orderOtherHeadData, orderOtherHeadFieldMap, "orderismodify1", null, "orderdataid1", "pfcs_unscheduledorders", null);
        // Orders from both order grids are merged so that the entry rows of each are rebuilt in
        // one pass by updataOrderEntryRow.
        updataOrderData.addAll(updataPlanOrderData);
        this.updataOrderEntryRow(updataOrderData,orderEntryData);
        List<Long> deleteOrderIds = this.getDeleteOrderIds();
        List<Long> deletePlanIds = this.getDeletePlanIds();
        List<DynamicObject> planNeedSaveData = new ArrayList<>(10);
        List<DynamicObject> orderNeedSaveData = new ArrayList<>(10);
        planNeedSaveData.addAll(planNewDyns);
        planNeedSaveData.addAll(updataPlanData);
        orderNeedSaveData.addAll(orderNewDyns);
        orderNeedSaveData.addAll(updataOrderData);
        //开启事务 先删除数据，然后保存数据
        boolean isSuccess = this.saveBenchMianFormTableData(planNeedSaveData, orderNeedSaveData, deletePlanIds, deleteOrderIds, unshowmsg);
        if(isSuccess){
            clearTagData(unshowmsg);
            this.clearDeletePlanIds();
            this.clearDeleteOrderIds();
        }else{
            this.getPageCache().put("saveFailed", "true");
        }
    }

    private void clearTagData(String unshowmsg){
        // Entries without an added or incomplete flag pass null, and clearEntryTagData skips that
        // column for them.
        clearEntryTagData("orderentry", "orderisadd", "orderismodify",null, unshowmsg);
        clearEntryTagData("branchentry", "branchisadd", "branchisModify","branchnotcomplete", unshowmsg);
        clearEntryTagData("branchstoreentry", "branchisadd1", "branchisModify1","branchnotcomplete1", unshowmsg);
        clearEntryTagData("planentity", "planisadd", "planismodify","plannotcomplete", unshowmsg);
        clearEntryTagData("planstoreentity", "planisadd1", "planismodify1","plannotcomplete1", unshowmsg);
        clearEntryTagData("orderentry1", null, "orderismodify1",null, unshowmsg);
    }

    private void clearEntryTagData(String entryKey,String isAdd,String isModify,String isComplete, String unshowmsg){
        int rowCount = this.getModel().getEntryRowCount(entryKey);
        // The flag resets are wrapped in beginInit/endInit so they are applied as initialisation
        // of the model rather than as user edits row by row.
        this.getModel().beginInit();
        for(int index = 0; index < rowCount;index++){
            //没有isAdd字段，所以需要判断
            if(Objects.nonNull(isAdd)) {
                this.getModel().setValue(isAdd, false, index);
            }
            this.getModel().setValue(isModify, false, index);
            //没有isComplete字段 所以需要判断
            if(Objects.nonNull(isComplete)) {
                this.getModel().setValue(isComplete, false, index);
            }
        }
        this.getModel().endInit();
        // For a silent save the grid is not redrawn here. A visible save redraws each non-empty
        // entry once after all its rows are reset.
        if (!"1".equals(unshowmsg) && rowCount > 0) {
            this.getView().updateView(entryKey);
        }
    }

    private boolean saveBenchMianFormTableData(List<DynamicObject> planNeedSaveData,
                                               List<DynamicObject> orderNeedSaveData, List<Long> deletePlanIds, List<Long> deleteOrderIds, String unshowmsg) {
        // try-with-resources closes the handle whatever happens. markRollback in either catch
        // ensures nothing from a partial delete or save is committed.
        try (TXHandle txHandle = requiresNewTx()) {
            try {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("fromWorkBench", "false");
                // 删除数据
                if (deleteOrderIds.size() > 0) {
                    // Deletions run before saves, so rows removed on the bench are gone before the
                    // remaining orders and plans are written.
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("pfcs_unscheduledorders"), deleteOrderIds.toArray(new Long[0]));
                }
                if (deletePlanIds.size() > 0) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("pfcs_schedulplan_s"), deletePlanIds.toArray(new Long[0]));
                }

                // 保存数据
                if (orderNeedSaveData.size() > 0) {
                    SaveServiceHelper.save(orderNeedSaveData.toArray(new DynamicObject[0]));
                }
                if (planNeedSaveData.size() > 0) {
                    SaveServiceHelper.save(planNeedSaveData.toArray(new DynamicObject[0]));
                }
                // The success message is shown only for a visible save.
                if (!"1".equals(unshowmsg)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ScheduleBenchMianFormPlugin_14", "mmc-pfcs-plugin", new Object[0]));
                }
            } catch (KDBizException bizEx) {
                txHandle.markRollback();
                getView().showErrorNotification(bizEx.getMessage());
                return false;
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
        return true;
    }

    private void handlerOpResult(OperationResult result) {
        String msg = ScheduleBenchHelper.getDetailErrorMsgFormOpResult(result);
        if(msg.length() > 0)
            throw new KDBizException(msg);
    }

    /**
     * 更新订单修改后的数据
     * @param updataOrderData 需要更新的订单头数据
     * @param orderEntryData 分线明细的新数据
     */
    private void updataOrderEntryRow( List<DynamicObject> updataOrderData,Map<Long,List<DynamicObject>> orderEntryData){
        Map<Long, DynamicObject> newEntrys;
        DynamicObjectCollection entry;
        long orderID;
        List<DynamicObject> entryList;
        for (DynamicObject headDyn : updataOrderData) {
            // For each reloaded order, its split-line store rows are keyed by branchid1. An order
            // with no store rows gets an empty map, and updataAndAddOrderRow then removes every
            // existing entry row of that order.
            orderID = headDyn.getLong("id");
            entryList = orderEntryData.getOrDefault(orderID,new ArrayList<>(1));
            newEntrys = entryList.stream().collect(Collectors.toMap(listRow -> listRow.getLong("branchid1"), dynObj -> dynObj));
            entry = headDyn.getDynamicObjectCollection("entryentity");
            this.updataAndAddOrderRow(entry, newEntrys);
        }
    }

    /**
     * 更新、新增订单分录数据
     * @param entry 订单
     * @param newEntrys 分线明细数据，按分录ID索引
     */
    private void updataAndAddOrderRow(DynamicObjectCollection entry,Map<Long, DynamicObject> newEntrys){
        // Numbering starts at 1 and counts only the rows that are kept, so the seq values stay
        // gap-free after removals.
        int seq = 1;
        Iterator<DynamicObject> iterator = entry.iterator();
        long exsitsID;
        while (iterator.hasNext()){
            DynamicObject entryRow = iterator.next();
            exsitsID = entryRow.getLong("id");
            // A row that still exists in the store keeps its place. Its values are copied, and its
            // unscheduled quantity recalculated, only when the store row is modified and not new.
            // Rows missing from the store are removed through the iterator, which is safe while
            // iterating.
            if(newEntrys.containsKey(exsitsID)){
                DynamicObject newVal = newEntrys.get(exsitsID);
                if(newVal.getBoolean("branchisModify1") && !newVal.getBoolean("branchisadd1")){
                    ScheduleBenchHelper.setDynValByBenchData(entryRow, newVal, this.orderEntryStoreFieldMap,
                            this.orderEntryQueryFieldMap::get);
                    // 重新计算分录待排产数量
                    ScheduleBenchHelper.recalcEntryUnscheduledQty(entryRow, newVal);
                }
                entryRow.set("seq",seq++);
            }else{
                //删除已删除的行
                iterator.remove();
            }
        }
        // Example: existing ids 11, 12, 13 and a store holding 11, 13 and one new row. Row 12 is
        // removed, 11 gets seq 1, 13 gets seq 2, and the new row is appended with seq 3.
        List<DynamicObject> needAdd = newEntrys.values().stream().filter(needAddVal -> needAddVal.getBoolean("branchisadd1")).collect(
                Collectors.toList());
        this.addNewOrderEntryRow(entry, needAdd,seq);
    }

    private List<DynamicObject> updataHeadData(DynamicObjectCollection dynCollection, Map<String, String> fieldMap,String isModifyKey,
                                           String isAddKey,String dataIDKey,String entityNumber,Function<String, String> fieldKeyTransfer){
        // Keeps rows that are modified and either have no added-flag column or are not added,
        // keyed by their database id in dataIDKey. An empty result skips the load and returns an
        // empty list.
        Map<Long, DynamicObject> dataMap = dynCollection.stream().filter(dataRow -> dataRow.getBoolean(isModifyKey) && (StringUtils.isEmpty(isAddKey) || !dataRow.getBoolean(isAddKey)))
                .collect(Collectors.toMap(dataRow ->dataRow.getLong(dataIDKey),dataRowVal->dataRowVal));
        List<DynamicObject> list = new ArrayList<>(10);
        if(dataMap.size() > 0){
            // Entities are loaded from the database and overwritten with bench values through the
            // field map. Ids no longer present in the database simply yield no object, so such
            // rows are not saved.
            DynamicObject[] dataArr = BusinessDataServiceHelper.load(dataMap.keySet().toArray(new Long[0]),
                    EntityMetadataCache.getDataEntityType(entityNumber));
            for (DynamicObject dynObj : dataArr) {
                long dataID = dynObj.getLong("id");
                DynamicObject valDynObj = dataMap.get(dataID);
                ScheduleBenchHelper.setDynValByBenchData(dynObj, valDynObj, fieldMap,fieldKeyTransfer);
                list.add(dynObj);
            }
        }
        return list;
    }


    private void createOrderNewEntryRow(Map<Long, List<DynamicObject>> orderEntryData,
                                   List<DynamicObject> orderNewDyns){
        long orderID;
        List<DynamicObject> list;
        DynamicObjectCollection entry;
        for (DynamicObject orderNewDyn : orderNewDyns) {
            // New orders are matched to split-line rows by the new entity's id against
            // branchorderid1. Orders without split-line rows keep an empty entryentity.
            orderID = orderNewDyn.getLong("id");
            list = orderEntryData.get(orderID);
            if(CollectionUtils.isEmpty(list)) continue;
            entry = orderNewDyn.getDynamicObjectCollection("entryentity");
            // Passing -1 leaves seq unset on these rows, because addNewOrderEntryRow numbers only
            // when the start value is positive.
            this.addNewOrderEntryRow(entry, list,-1);
        }
    }

    /**
     * 新增订单分录数据
     * @param entry 需要新增分录的数据
     * @param list 分录数据
     * @param seq 起始序号，小于等于0时不设置序号
     */
    private void addNewOrderEntryRow(DynamicObjectCollection entry,
                                   List<DynamicObject> list,int seq){
        DynamicObject newRow;
        for (DynamicObject rowData : list) {
            // Each store row becomes a new entry row filled through orderEntryStoreFieldMap, with
            // orderEntryQueryFieldMap translating field keys. Starting at seq 3, for example, two
            // rows get 3 and 4.
            newRow = entry.addNew();
            ScheduleBenchHelper.setDynValByBenchData(newRow, rowData,
                    this.orderEntryStoreFieldMap, this.orderEntryQueryFieldMap::get);
            if(seq > 0){
                newRow.set("seq", seq++);
            }
        }
    }

    private List<DynamicObject> createHeadData(DynamicObjectCollection dynCollection,Map<String, String> fieldKeyMap,String isAddNewKey,String entityKey,Function<String, String> fieldKeyTransfer){
        // Only rows flagged with isAddNewKey are turned into new store entities. When there are
        // none, an empty list is returned without looking up the entity metadata.
        List<DynamicObject> collect = dynCollection.stream().filter(dataRow -> (dataRow.getBoolean(isAddNewKey))).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(collect)) return ScheduleBenchHelper.createStoreDynByBenchData(EntityMetadataCache.getDataEntityType(entityKey), collect, fieldKeyMap,fieldKeyTransfer);
        return new ArrayList<>();
    }

    private void dispatch(long logid) {
        // The progress task follows the calculation identified by logid. It cannot be sent to the
        // background, and its close returns here under "scheduling", which showSolutionList
        // handles.
        TaskTrigger trigger = new TaskTrigger(ProgressTask.class, this.getView(), ResManager.loadKDString("排产运算", "ScheduleBenchMianFormPlugin_15", "mmc-pfcs-plugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "scheduling");
        trigger.setCloseCallBack(closeCallBack);
        trigger.setCanBackground(false);
        Map<String, Object> params = new HashMap<>(16);
        params.put("logid", logid);
        trigger.run(params);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (StringUtils.equals(event.getActionId(), "paramadjust")) {
            // A non-blank return value is the list of changed parameter fields. The parameter is
            // reloaded into the header (moving the org lock if needed) and the capacity adjustment
            // is updated before the data is reloaded.
            if (StringUtils.isNotBlank((String)event.getReturnData())) {
                this.setParamContent(this.getView().getFormShowParameter());
                CapacityAdjustController capacityAdjustController = new CapacityAdjustController();
                capacityAdjustController.updateCapacityAdjust(this.getScheduleBaseParamModel());
                String changeField = (String)event.getReturnData();
                if(StringUtils.isNotBlank(changeField)){
                    // A change to the org, plan date, plan days, parent plan or orderbusinessplan
                    // forces reinit; any other change only refreshes, rebuilding the tree when
                    // productline changed. Example: "plandays,productline" contains plandays, so
                    // reinit runs.
                    if (!changeField.contains("produceorg") && !changeField.contains("proplandate") && !changeField.contains("plandays") && !changeField.contains("parentplan") && !changeField.contains("orderbusinessplan")) {
                        OperateOption operateOption = OperateOption.create();
                        if(changeField.contains("productline")){
                            operateOption.setVariableValue("inittree", "true");
                        }
                        this.getView().invokeOperation("dorefresh",operateOption);
                    }else{
                        this.getView().invokeOperation("reinit");
                    }
                }
                //根据粒度重新显示隐藏页签
                this.showTabByGranularity();
            }
        } else if (StringUtils.equals(event.getActionId(), "scheduling")) {
            this.showSolutionList(event);
        } else if (StringUtils.equals(event.getActionId(), "comparativeAnalysis")) {
            Object returnData = event.getReturnData();
            // The comparative analysis form returns a solution id. Only a positive id saves the
            // schedule plan from that solution.
            if (returnData != null && Long.parseLong(returnData.toString()) > 0L) {
                OperationResult result = ScheduleBenchHelper.saveSchedulePlanBySolution(Long.parseLong(returnData.toString()),this.getOrgId());
                this.afterSaveSchedulePlanBySolution(result);
            }
        } else if (StringUtils.equals(event.getActionId(), "capacityadjust")) {
            Object returnData = event.getReturnData();
            // The capacity adjustment drawer returns "saved" only when it stored changes, and only
            // then is the bench refreshed.
            if (returnData != null && "saved".equals(returnData.toString())) {
               this.getView().invokeOperation("dorefresh");
            }
        } 
    }

    private void showTabByGranularity() {
        //根据排产颗粒度粒度，自动选中页签
        String granularity = ScheduleBenchHelper.getGranularity(this.getView());
        // At BAT granularity the product line tab is hidden and "branchtab" is recorded as current
        // in the page cache; the tab control itself is not switched here. At any other granularity
        // the product line tab is shown again.
        if(StringUtils.equals(granularity, ScheduleGranularityEnum.BAT.getValue())){
            //如果选择BAT级，则隐藏第一个产品线页签。
            this.getView().setVisible(false, "productlinetab");
            this.getPageCache().put("currenttab", "branchtab");
        }else{
            this.getView().setVisible(true, "productlinetab");
        }
    }

    private void afterSaveSchedulePlanBySolution(OperationResult result) {
        // A null result does nothing. Success refreshes the bench, and failure shows the result
        // message after a localized prefix.
        if (result != null) {
            if (result.isSuccess()) {
                this.getView().invokeOperation("dorefresh");
            } else {
                String msg = ResManager.loadKDString("排产计划保存失败：", "ScheduleBenchMianFormPlugin_16", "mmc-pfcs-plugin", new Object[0]);
                msg = msg + result.getMessage();
                this.getView().showErrorNotification(msg);
            }
        }
    }

    private void showSolutionList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // The progress task returns a map whose "taskinfo" is a serialised TaskInfo. Nothing
        // happens until the task has ended.
        if (returnData instanceof Map) {
            Map result = (Map)returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String)result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = (TaskInfo)SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (StringUtils.isNotEmpty(data)) {
                            Map dataMap = (Map)SerializationUtils.fromJsonString(data, Map.class);
                            // The checks run in order: "failed" wins over "busy", which wins over
                            // "logid". Only status "C" with a positive log id goes on to apply the
                            // result; any other status points the user to the calculation log.
                            if (dataMap.containsKey("failed")) {
                                this.getView().showErrorNotification(String.valueOf(dataMap.get("failed")));
                            } else if (dataMap.containsKey("busy")) {
                                this.getView().showTipNotification(String.valueOf(dataMap.get("busy")));
                            } else if (dataMap.containsKey("logid")) {
                                Long logid = MapUtils.getLong(dataMap, "logid");
                                if (logid != null && logid > 0L) {
                                    String status = MapUtils.getString(dataMap, "status");
                                    if (StringUtils.equals(status, "C")) {
                                        this.afterSchedulePlan(logid);
                                    } else {
                                        this.getView().showErrorNotification(ResManager.loadKDString("排产失败，详细信息可在排产运算日志查询中查看。", "ScheduleBenchMianFormPlugin_17", "mmc-pfcs-plugin", new Object[0]));
                                    }
                                }
                            }
                        } else {
                            // An ended task with no data just refreshes the form.
                            this.getView().invokeOperation("refresh");
                        }
                    }
                }
            }
        }
    }

    private void afterSchedulePlan(Long logid) {
        long paramId = this.getParamId();
        long ctxId = this.getUserOptId();
        // The calculation strategy is read from the parameter record. Priority calculation saves
        // the solution registered under this log id. Automatic heuristic saves the first score
        // detail's plandataid, or 0 when that key is missing. Select heuristic opens the
        // comparative analysis form, whose result comes back through "comparativeAnalysis". Any
        // other strategy does nothing.
        DynamicObject paramDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "calcstrategy", new QFilter[]{new QFilter("id", "=", paramId)});
        String calcstrategy = paramDyn.getString("calcstrategy");
        if (StringUtils.equals(calcstrategy, ScheduleCalculationStrategyEnum.PRIORITY_CALCULATION.getValue())) {
            long solutionID = this.getSolutionIdByLogid(logid);
            OperationResult result = ScheduleBenchHelper.saveSchedulePlanBySolution(solutionID, this.getOrgId(), paramId, ctxId);
            this.afterSaveSchedulePlanBySolution(result);
        } else if (StringUtils.equals(calcstrategy, ScheduleCalculationStrategyEnum.HEURISTIC_ALGORITHM_AUTO.getValue())) {
            List<Map<String, BigDecimal>> scoreDetail = ScheduleBenchHelper.getScoreDetail(this.getOrgId(), logid);
            // With no score detail rows, nothing is saved and no message is shown.
            if (scoreDetail.size() >= 1) {
                BigDecimal solutionID = scoreDetail.get(0).getOrDefault("plandataid", BigDecimal.ZERO);
                OperationResult result = ScheduleBenchHelper.saveSchedulePlanBySolution(solutionID.longValue(), this.getOrgId(), paramId, ctxId);
                this.afterSaveSchedulePlanBySolution(result);
            }
        } else if (StringUtils.equals(calcstrategy, ScheduleCalculationStrategyEnum.HEURISTIC_ALGORITHM_SELECT.getValue())){
            FormShowParameter formParamater = ScheduleBenchHelper.getComparativeAnalysisFormParamater(this.getOrgId(), logid);
            formParamater.setCloseCallBack(new CloseCallBack(this, "comparativeAnalysis"));
            this.getView().showForm(formParamater);
        }

    }

    private long getSolutionIdByLogid(Long logid) {
        // Looks up at most one solution whose calnum equals the log id. When none exists it
        // returns 0.
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("pfcs_schedule_solution", new QFilter[]{new QFilter("calnum", "=", logid)}, null, 1);
        return primaryKeys.size() == 0 ? 0L : Long.parseLong(primaryKeys.get(0).toString());
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The user option id arrives as a string custom parameter and is cached. setParamContent
        // then loads the parameter and takes the org lock, and tab visibility is set from the
        // granularity.
        String userOptIdStr = (String)showParameter.getCustomParam("userOptId");
        this.getPageCache().put("userOptIdStr", userOptIdStr);
        this.setParamContent(showParameter);
        this.showTabByGranularity();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Effectively only a change of ordernotcomplete refreshes the custom control, because that
        // flag decides whether the "B" state is sent for the first selected order.
        if (!StringUtils.equals("productorgshow", e.getProperty().getName()) && StringUtils.equals("ordernotcomplete", e.getProperty().getName())) {
            this.updateSelectMesToCustom();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Releases the lock this page holds on the current production org for the current user.
        long orgId = (Long)this.getModel().getValue("productorgshow_id");
        ScheduleBenchLockUtils.unLock(this.getView().getPageId(), RequestContext.get().getCurrUserId(), orgId);
    }

    private void setParamContent(FormShowParameter showParameter) {
        // The parameter id is a string custom parameter. Only the five listed fields are loaded
        // and copied onto the bench header.
        String paramIdStr = (String)showParameter.getCustomParam("paramId");
        long oldOrgId = (Long)this.getModel().getValue("productorgshow_id");
        DynamicObject paramDyn = BusinessDataServiceHelper.loadSingle(Long.parseLong(paramIdStr), "pfcs_prodschedulplandef", "produceorg, productline, proplandate, plandays, parentplan");
        this.getModel().setValue("productorgshow", paramDyn.get("produceorg"));
        this.getModel().setValue("planscheme", paramDyn.get("parentplan"));
        this.getModel().setValue("startdate", paramDyn.get("proplandate"));
        this.getModel().setValue("plandays", paramDyn.get("plandays"));
        this.getModel().setValue("productline", paramDyn.get("productline"));
        // The lock follows the org. The old org is released when one was set, which it is not on
        // first open where the id is 0, and the new org is locked when it is non-zero.
        if (oldOrgId != 0L) {
            ScheduleBenchLockUtils.unLock(this.getView().getPageId(), RequestContext.get().getCurrUserId(), oldOrgId);
        }

        long newOrgId = (Long)this.getModel().getValue("productorgshow_id");
        if (newOrgId != 0L) {
            ScheduleBenchLockUtils.lock(this.getView(), RequestContext.get().getCurrUserId(), newOrgId);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        // true means the switch was reverted and a "tabCheck" confirm is pending, so currenttab
        // must not move to the target yet.
        if(this.confirmInputComplent(tabKey)){
            return;
        }
        this.getPageCache().put("currenttab", tabKey);
        // The branch and plan tabs are rebuilt from the store for the current order selection each
        // time they are entered.
        if(StringUtils.equals(tabKey, "productlinetab") || StringUtils.equals(tabKey, "datetab")){

        }else if(StringUtils.equals(tabKey, "branchtab")){
           this.updateBranchByOrderSelect();
        }else if(StringUtils.equals(tabKey, "plantab")){
            this.updatePlanByOrderSelect();
        }
    }

    /**
     * 确认当前页签的数据是否输入完整,不完整校验是否切换
     * @param tabKey 目标页签标识
     * @return false允许切换页签，true不允许切换
     */
    private boolean confirmInputComplent(String tabKey){
        // Checks only when leaving a different current tab. Incomplete rows revert the switch,
        // remember the target under TO_TAB and ask through "tabCheck"; complete tabs are synced
        // before they are left.
        String currentTab = this.getPageCache().get("currenttab");
        String msg = this.getMsgByTab(currentTab);
        if(msg != null && currentTab != null && currentTab.length() > 0 && !currentTab.equals(tabKey)){
            //判定是否存在输入不完整
            if(this.isExsitUnCompleteOfTab(currentTab)){
                Tab tab = this.getControl("tabap");
                if(tab != null){
                    this.getPageCache().put(TO_TAB, tabKey);
                    tab.activeTab(currentTab);
                    this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("tabCheck", this));
                    return true;
                }
            }else{
                //将需要更新的行整理到分录数据，进行保存
                this.syncEntry(currentTab);
            }
        }
        return false;
    }

    /**
     * 将已修改且录入完整的行同步到存储分录，录入不完整的计划行从存储分录还原
     * @param currentTab 页签标识
     */
    private void syncEntry(String currentTab){
        // Branch rows are copied to the store only when they are complete and modified, matched by
        // branchid. Incomplete branch rows stay in branchentry untouched.
        if(StringUtils.equals(currentTab, "branchtab")){
            Predicate<DynamicObject> filter = dyn -> !dyn.getBoolean("branchnotcomplete") && dyn.getBoolean("branchisModify");
            this.syncEntryVal("branchstoreentry", "branchentry", "branchid", filter);
        }else if(StringUtils.equals(currentTab, "plantab")){
            // Plan rows follow the same rule, matched by plandataid. Incomplete plan rows are then
            // refilled from their stored copy below.
            Predicate<DynamicObject> filter = dyn -> !dyn.getBoolean("plannotcomplete") && dyn.getBoolean("planismodify");
            this.syncEntryVal("planstoreentity", "planentity", "plandataid", filter);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("planentity");
            Map<Long,Integer> planDataIdMap = new HashMap<>();
            for(int i = 0; i < entryEntity.size(); i++){
                if(entryEntity.get(i).getBoolean("plannotcomplete")){
                    planDataIdMap.put(entryEntity.get(i).getLong("plandataid"),i);
                }
            }
            if(planDataIdMap.size() == 0) return;
            DynamicObjectCollection storeColl = this.getModel().getEntryEntity("planstoreentity");
            Map<Long,DynamicObject> storeDynMap = storeColl.stream().filter(x->planDataIdMap.containsKey(x.getLong("plandataid1"))).collect(Collectors.toMap(x->x.getLong("plandataid1"),  x->x));
            DataEntityPropertyCollection properties = storeColl.get(0).getDataEntityType().getProperties();
            // Store properties whose names end in "1" are mapped to the matching display field
            // names. Example: planentity row 3 is incomplete with plandataid 500, so the store row
            // with plandataid1 500 writes each of those fields back into row 3 and redraws it.
            // Rows with no store copy are skipped.
            List<String> fieldList = properties.stream().filter(x->x.getName().endsWith("1")).map(x->this.getShowFieldByStoreField(x.getName())).collect(
                    Collectors.toList());
            for(Map.Entry<Long, Integer> planDataIdEntry : planDataIdMap.entrySet()){
                DynamicObject storeDyn = storeDynMap.get(planDataIdEntry.getKey());
                if(storeDyn == null) continue;
                for (int i = 0; i < fieldList.size(); i++){
                    Object value = storeDyn.get(this.getStoreFieldByShowField(fieldList.get(i)));
                    this.getModel().setValue(fieldList.get(i), value, planDataIdEntry.getValue().intValue());
                    this.getView().updateView(fieldList.get(i), planDataIdEntry.getValue().intValue());
                }
            }
        }
    }

    /**
     * Reports whether any row of the tab's entry carries its not-complete flag. Tabs other than
     * plan and branch always report false.
     */
    private boolean isExsitUnCompleteOfTab(String currentTab){
        String entryKey = "";
        String completeField = "";
        if (StringUtils.equals(currentTab, "plantab")) {
            entryKey = "planentity";
            completeField = "plannotcomplete";
        } else if (StringUtils.equals(currentTab, "branchtab")) {
            entryKey = "branchentry";
            completeField = "branchnotcomplete";
        }else{
            return false;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        String finalCompleteField = completeField;
        long count = entryEntity.stream().filter(x -> x.getBoolean(finalCompleteField)).count();
        return count > 0;
    }

    /**
     * Returns the localized "data will be lost" question for the branch or plan tab, and an empty
     * string for any other tab.
     */
    private String getMsgByTab(String tabKey){
        if (StringUtils.equals(tabKey, "branchtab")) {
            return ResManager.loadKDString("分线明细中存在必录项未录入的数据，继续操作未录入完成的数据将丢失！是否继续？", "ScheduleBenchMianFormPlugin_18", "mmc-pfcs-plugin", new Object[0]);
        } else if (StringUtils.equals(tabKey, "plantab")) {
            return ResManager.loadKDString("排产计划明细中存在必录项未录入的数据，继续操作未录入完成的数据将丢失！是否继续？", "ScheduleBenchMianFormPlugin_19", "mmc-pfcs-plugin", new Object[0]);
        }
        return "";
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Only clicks on the order grid matter. With incomplete rows, the choice is left to the
        // "selectConfirm" callback, which either applies the new selection cached by
        // checkInputComplete or restores the old one.
        if(StringUtils.equals("orderentry",entryGrid.getKey())){
            Tab tab = this.getControl("tabap");
            boolean isComplete = this.checkCurrTabInputComplete(tab.getCurrentTab());
            if(!isComplete){
                String msg = this.getMsgByTab(tab.getCurrentTab());
                this.getPageCache().put("selectCancel", "true");
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("selectConfirm", this));
                this.getPageCache().remove("selectCancel");
                return;
            }
            // With nothing incomplete, the edits are synced under the current tab before the views
            // are rebuilt for the new selection.
            this.syncEntry(tab.getCurrentTab());
            this.changeUpdateBranchOrPlan();
            updateSelectMesToCustom();
        }
    }

    private void changeUpdateBranchOrPlan() {
        // The current tab is taken from getCurrTab rather than from the tab control, and only the
        // branch or plan view is rebuilt.
        if(StringUtils.equals(this.getCurrTab(),"plantab")){
            this.updatePlanByOrderSelect();
        }
        if(StringUtils.equals(this.getCurrTab(),"branchtab")){
            this.updateBranchByOrderSelect();
        }
    }

    private boolean checkCurrTabInputComplete(String tabKey){
        // Tabs other than branch and plan count as complete.
        boolean isComplete = true;
        if(StringUtils.equals(tabKey,"branchtab")){
            isComplete = this.checkInputComplete("branchentry","branchorderid","branchnotcomplete");
        }else if(StringUtils.equals(tabKey,"plantab")){
            isComplete = this.checkInputComplete("planentity","sourceorderid","plannotcomplete");
        }
        return isComplete;
    }

    private void updatePlanByOrderSelect(){
        this.updateOrderOrPlanView("planentity","planstoreentity","sourceorderid1");
    }

    private void updateBranchByOrderSelect(){
        int orderRowIndex = this.getModel().getEntryCurrentRowIndex("orderentry");
        // The order entry enable state is set from the current order row before the branch view is
        // rebuilt from branchstoreentry.
        this.changeOrderEntryEnableByOrderIndex(orderRowIndex);
        this.updateOrderOrPlanView("branchentry", "branchstoreentry","branchorderid1");
    }

    /**
     * 校验输入是否完成
     */
    private boolean checkInputComplete(String entryKey,String orderField,String completeField){
        EntryGrid entryGrid = this.getControl("orderentry");
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> orderList = new ArrayList<>(selectRows.length);
        for(int selectRow : selectRows){
            // Collects the orderdataid of every selected order row.
            orderList.add((Long)this.getModel().getValue("orderdataid",selectRow));
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        // Counts incomplete rows belonging to orders outside the new selection. Example: rows 1
        // and 3 selected while row 0's order has an incomplete branch row gives a count of 1, so
        // "1,3" is cached as orderNewSelect and false is returned, leaving orderSelect at the
        // previous selection.
        long count = entryEntity.stream().filter(x -> !orderList.contains(x.getLong(orderField)) && x.getBoolean(completeField)).count();
        if (count > 0) {
            String selectStr = Arrays.stream(selectRows).mapToObj(String::valueOf).collect(Collectors.joining(","));
            this.getPageCache().put("orderNewSelect", selectStr);
            this.getPageCache().put("orderNewFocus",String.valueOf(this.getModel().getEntryCurrentRowIndex("orderentry")));
            return false;
        }
        cacheSelectOrder();
        cacheFocusOrder();
        return true;
    }

    private void cacheFocusOrder() {
        // Stores the current orderentry row index as a string; confirmCallBack parses it back as
        // the focus row.
        this.getPageCache().put("orderFocus", String.valueOf(this.getModel().getEntryCurrentRowIndex("orderentry")));
    }

    private void cacheSelectOrder(){
        EntryGrid entryGrid = this.getControl("orderentry");
        int[] selectRows = entryGrid.getSelectRows();
        cacheSelectOrder(selectRows);
    }

    private void cacheSelectOrder(int[] selectRows) {
        // Example: selected rows {0, 2} are stored as "0,2", and an empty selection is stored as
        // an empty string.
        String selectStr = Arrays.stream(selectRows).mapToObj(String::valueOf).collect(Collectors.joining(","));
        this.getPageCache().put("orderSelect", selectStr);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // After an order row is removed, the indexes shift, so the selection and focus are
        // re-cached and the dependent views rebuilt.
        if(StringUtils.equals(e.getEntryProp().getName(),"orderentry")){
            this.cacheSelectOrder();
            this.cacheFocusOrder();
            this.changeUpdateBranchOrPlan();
            updateSelectMesToCustom();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String selectStr = this.getPageCache().get("orderSelect");
        int[] selects = new int[0];
        if(StringUtils.isNotBlank(selectStr)){
            selects = Arrays.stream(selectStr.split(",")).mapToInt(Integer::parseInt).toArray();
        }
        // On the product line and date tabs a new order row is accepted at once. On the branch or
        // plan tab, any incomplete row in that tab's entry, for any order, defers the decision to
        // the "addConfirm" callback.
        if(StringUtils.equals(e.getEntryProp().getName(),"orderentry")){
            Tab tab = this.getControl("tabap");
            String completeField;
            String entityKey = "";
            if(StringUtils.equals(tab.getCurrentTab(),"branchtab")){
                entityKey = "branchentry";
                completeField = "branchnotcomplete";
            }else if(StringUtils.equals(tab.getCurrentTab(),"plantab")){
                entityKey = "planentity";
                completeField = "plannotcomplete";
            }else{
                this.cacheSelectOrder();
                this.cacheFocusOrder();
                this.changeUpdateBranchOrPlan();
                this.updateSelectMesToCustom();
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
            long count = entryEntity.stream().filter(x -> x.getBoolean(completeField)).count();
            if(count > 0){
                String msg = this.getMsgByTab(tab.getCurrentTab());
                this.getView().showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("addConfirm", this));
            }else{
                this.cacheSelectOrder();
                this.cacheFocusOrder();
                this.changeUpdateBranchOrPlan();
                this.updateSelectMesToCustom();
            }
        }
    }

    private void updateSelectMesToCustom() {
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        // Only the product line and date tabs show the custom control. Its child page id is cached
        // under the focused tree node's id, and a missing tree, child page or control ends the
        // method quietly.
        if(StringUtils.equals(currentTab,"productlinetab") || StringUtils.equals(currentTab,"datetab")){
            Map<String, Object> paramsMap = new HashMap<>();
            TreeView treeView = this.getControl(TREEVIEWAP);
            if(treeView == null) return;
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            String childPageIdStr=this.getPageCache().get(focusNodeId);
            if(StringUtils.isBlank(childPageIdStr)) return;
            IFormView childView = this.getView().getView(childPageIdStr);
            CustomControl customcontrol = childView.getControl(PRODUCTCUSTOM_CONTROL);
            if(customcontrol == null) return;
            EntryGrid entryGrid = this.getControl("orderentry");
            SelectMesDTO selectOrderMes;
            int[] selectRows = entryGrid.getSelectRows();
            // Only the first selected row is described. An added row sends flag "A", an incomplete
            // one sends "B", and otherwise the order, material and unit values go with "true".
            // With no selection every value is blank.
            if(selectRows.length > 0){
                int orderRowIndex = selectRows[0];
                Object isAdd = this.getModel().getValue("orderisadd", orderRowIndex);
                Object isComplete = this.getModel().getValue("ordernotcomplete",orderRowIndex);
                if(isAdd instanceof Boolean && (boolean) isAdd){
                    selectOrderMes = new SelectMesDTO("","","","","","","","A");
                }else if(isComplete instanceof Boolean && (boolean) isComplete){
                    selectOrderMes = new SelectMesDTO("","","","","","","","B");
                }else{
                    Object orderId = this.getModel().getValue("orderdataid", orderRowIndex);
                    Object mId = this.getModel().getValue("ordermateriel_id", orderRowIndex);
                    DynamicObject material = (DynamicObject)this.getModel().getValue("ordermateriel", orderRowIndex);
                    String mName = "";
                    if(material != null) {
                        mName = material.getString("name");
                    }
                    DynamicObject unitDyn = (DynamicObject)this.getModel().getValue("ordersourceunit", orderRowIndex);
                    String unit = "";
                    String unitId = "";
                    String precision = "";
                    if(unitDyn != null){
                        unit = unitDyn.getString("name");
                        unitId = String.valueOf(unitDyn.getLong("id"));
                        precision = String.valueOf(unitDyn.getInt("precision"));
                    }
                    selectOrderMes = new SelectMesDTO(String.valueOf(orderId), String.valueOf(mId), String.valueOf(mName), unitId, String.valueOf(unit),precision,"","true");
                }
            }else{
                selectOrderMes = new SelectMesDTO("","","","","","","","");
            }
            paramsMap.put("selectOrderMes", selectOrderMes);
            // A fresh timestamp makes each push carry different data even when the selection is
            // unchanged.
            paramsMap.put("optime", new Date());
            customcontrol.setData(paramsMap);
            // The control lives in the child view, so that view's action is sent explicitly.
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * 请求新的事务, 调用者需负责关闭事务！
     */
    protected TXHandle requiresNewTx() {
        // In this class only saveBenchMianFormTableData calls this, and it closes the handle
        // through try-with-resources.
        return TX.requiresNew();
    }
}
