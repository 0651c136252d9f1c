/*
 * Backs a grid form for editing production-line schedule plans, which are records of
 * pfcs_schedulplan_s, and is opened as a child of a workbench view whose page cache supplies
 * ctxid, productCalcno and page4. Rows are loaded by querying the plan entity and bulk-copying a
 * fixed field map plus extension fields into the entry "entryentity". Each row keeps its record id
 * in dataid and gets an ismodify flag on every edit. Toolbar operations arrive through
 * afterDoOperation: save and lock collect rows, build new or reloaded plan objects with sychData,
 * run the "save" operation, and write the new ids, bill numbers and flags back into the grid. Lock
 * then runs "lockplan", unlock runs "unlockplan", and delete runs "delete" only on rows still
 * unlocked in the database. Confirm dialogs guard refresh and show/hide when unsaved rows exist,
 * and after lock or unlock the affected source orders are pushed to the page4 view.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderContext;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ScheduleDateValidateTypeEnum;

/**
 * @Description : 排产计划
 */
public class SchedulePlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 表格标识
     */
    private final static String upEntryKey = "entryentity";

    /**
     * Entity key of the plan records that every query, load and operation here targets; a few
     * calls spell the same key out literally instead of using this constant.
     */
    private final static String entityID = "pfcs_schedulplan_s";
    /**
     * 修改字段集合
     */
    private final static Map<String, String> modifyFileds = new HashMap(64);

    private final static Log log = LogFactory.getLog(SchedulePlanFormPlugin.class);

    static {
        // Each entry maps a plan-entity property (key) to the grid field of the same name (value).
        // The key set is the select list of every query. fillUpEntry reads keys and writes values,
        // and sychData copies values back into keys, so a new field needs a matching name on both
        // the entity and the entry.
        modifyFileds.put("productorg", "productorg");
        modifyFileds.put("demandorg", "demandorg");
        modifyFileds.put("materiel", "materiel");
        modifyFileds.put("configure", "configure");
        modifyFileds.put("auxiliary", "auxiliary");
        modifyFileds.put("schedulebaseqty", "schedulebaseqty");
        modifyFileds.put("pushqty", "pushqty");
        modifyFileds.put("orderqty", "orderqty");
        modifyFileds.put("tracknumber", "tracknumber");
        modifyFileds.put("scheduleqty", "scheduleqty");
        modifyFileds.put("unit", "unit");
        modifyFileds.put("scheduleline", "scheduleline");
        modifyFileds.put("scheduledate", "scheduledate");
        modifyFileds.put("demanddate", "demanddate");
        // Keys are used verbatim as property names, so spellings such as this one must match the
        // entity metadata exactly.
        modifyFileds.put("shitfclass", "shitfclass");
        modifyFileds.put("starttime", "starttime");
        modifyFileds.put("endtime", "endtime");
        modifyFileds.put("baseunit", "baseunit");
        modifyFileds.put("biztype", "biztype");
        // lock and biztype are copied on every save as well, so saving a row writes its displayed
        // lock status back to the record.
        modifyFileds.put("lock", "lock");
        modifyFileds.put("scheduleseq", "scheduleseq");
        modifyFileds.put("msg", "msg");
        modifyFileds.put("remark", "remark");
        modifyFileds.put("datasource", "datasource");
        modifyFileds.put("calcno", "calcno");
        modifyFileds.put("targetbillno", "targetbillno");
        modifyFileds.put("sourceorderbillno", "sourceorderbillno");
        modifyFileds.put("sourceorderseq", "sourceorderseq");
        modifyFileds.put("sourcebilltype", "sourcebilltype");
        modifyFileds.put("sourcebillno", "sourcebillno");
        modifyFileds.put("sourcebillid", "sourcebillid");
        modifyFileds.put("sourceseq", "sourceseq");
        modifyFileds.put("sourcebillentryid", "sourcebillentryid");
    }

    /**
     * @param e 通过回调注册基础资料F7远程查询事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // One plugin instance listens to both lookups, and beforeF7Select tells them apart by
        // property name; the null checks let the form run on layouts that lack either control.
        BasedataEdit bde = this.getControl("scheduleline");
        if (bde != null) {
            bde.addBeforeF7SelectListener(this);
        }
        //计量单位字段注册F7选择监听
        UnitEdit unit = this.getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * @param e 开启分录服务端过滤排序
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // Set while the data is being created, so the entry is built with server-side filtering
        // and sorting enabled; the key string must match what the framework reads.
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", Boolean.TRUE);
    }

    /**
     * @param e 根据排程日期校验规则，动态控制控件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only under the FORCE rule does the scheduling date picker get a lower bound, which is
        // today's date as shortened by getShortData; under any other rule this form sets no
        // minimum.
        String scheduleDateValidateType = SchedulePlanHelper.getScheduleDateValidateType();
        if (StringUtils.equals(scheduleDateValidateType, ScheduleDateValidateTypeEnum.FORCE.getValue())) {
            DateEdit control = this.getControl("scheduledate");
            control.setMinDate(SchedulePlanHelper.getShortData(new Date()));
        }
    }

    /**
     * @param e 页面创建后调用查询操作。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Automatic loading only happens when the form is embedded in a parent view; opened alone,
        // the grid starts empty. The custom params searchids and showManualSchedule are packed
        // into a Donothing option under the names searchPlan reads, so the first load reuses the
        // searchplan path without invoking an operation.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String searchid = (String) this.getView().getFormShowParameter().getCustomParam("searchids");
            String showManualSchedule = (String) this.getView().getFormShowParameter().getCustomParam("showManualSchedule");
            Donothing donothing = new Donothing();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("searchIDS", searchid);
            operateOption.setVariableValue("showManualSchedule", showManualSchedule);
            donothing.setOption(operateOption);
            this.searchPlan(donothing);
        }

    }

    /**
     * @param args 检测用户是否有操作权限。
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Permission is checked against pfcs_productlineschedule under the current app id, not
        // against this form's entity. Any non-empty message cancels the operation and is shown, so
        // afterDoOperation never runs for it; the check expects a non-null result.
        String msg = SchedulePlanHelper.checkPremission(operateKey, "pfcs_productlineschedule", appId);
        if (msg.length() > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * @param args 操作执行后触发对应处理。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A failed result stops all post-processing, while a null result still falls through to
        // the handlers below.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        if ("tosave".equals(operateKey)) {
            toSaveData("save");
        } else if ("lock".equals(operateKey)) {
            String msg = ResManager.loadKDString("请先选择需要进行锁定的数据行。", "SchedulePlanFormPlugin_2", "mmc-pfcs-formplugin");
            String checkLockErr = ResManager.loadKDString("执行失败，排产计划明细第%s行数据的业务状态不为”未锁定“。", "SchedulePlanFormPlugin_14", "mmc-pfcs-formplugin");
            // "A" is the unlocked status and "B" the locked one, as the error texts and the writes
            // in doLock and lockOpData show. Lock needs every selected row to be A, and unlock
            // needs every selected row to be B.
            String checkLockStatus = "A";
            // Locking first saves the selected unlocked rows through toSaveData("lock"), which
            // then hands the saved ids to doLock.
            if (checkLock(msg, checkLockErr, checkLockStatus)) {
                this.toSaveData("lock");
            }
        } else if ("unlock".equals(operateKey)) {
            String succmsg = ResManager.loadKDString("解锁成功。", "SchedulePlanFormPlugin_5", "mmc-pfcs-formplugin");
            String msg = ResManager.loadKDString("请先选择需要进行解锁的数据行。", "SchedulePlanFormPlugin_3", "mmc-pfcs-formplugin");
            String checkUnLockErr = ResManager.loadKDString("执行失败，排产计划明细第%s行数据的业务状态不为”已锁定“。", "SchedulePlanFormPlugin_15", "mmc-pfcs-formplugin");
            String checkUnLockStatus = "B";
            if (checkLock(msg, checkUnLockErr, checkUnLockStatus)) {
                // Unlock does not save first; lockOpData works directly from the dataid of the
                // selected rows.
                this.lockOpData(succmsg);
            }
        } else if ("searchplan".equals(operateKey)) {
            // The searchplan operation's option carries searchIDS, for example as set by
            // closedCallBack after an import.
            Donothing op = (Donothing) args.getSource();
            this.searchPlan(op);
        } else if ("importdata".equals(operateKey)) {
            this.openImportWindow();
        } else if ("closepage".equals(operateKey)) {
            IFormView parentView = this.getView().getParentView();
            // closepage closes the parent view, and sendFormAction is needed because that action
            // was raised on another view and must be pushed to the client.
            if (parentView != null) {
                parentView.invokeOperation("close");
                this.getView().sendFormAction(parentView);
            }
        } else if ("deleterow".equals(operateKey)) {
            this.deleteRow();
        } else if ("tofresh".equals(operateKey)) {
            // The operation option may carry fromParam="1", which tofresh uses to skip the
            // unsaved-changes prompt.
            FormOperate operate = (FormOperate) args.getSource();
            OperateOption option = operate.getOption();
            this.tofresh(option);
        } else if ("getallplan".equals(operateKey)) {
            // Type 1 shows all matching plans, and type 2 keeps only plans tied to the workbench
            // paramid or calc numbers; the same number is threaded through displayPlanCheck and
            // judgeDisplayOpConfrim.
            this.displayPlanCheck(1);
        } else if ("displayplan".equals(operateKey)) {
            this.displayPlanCheck(2);
        } else if ("filterset".equals(operateKey)) {
            this.filterSet();
        }

    }

    /**
     * @param e 监听值变化获取变动的行，将是否修改标识为true；
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change entry is read, so a change covering several rows marks only the
        // first of them.
        ChangeData changeSet = e.getChangeSet()[0];
        // Any change to a property other than ismodify marks the row modified; the guard keeps the
        // flag write from re-marking itself through this same handler. getSaveData and
        // checkEntryUnSaveData both read this flag.
        if (!"ismodify".equals(name)) {
            this.getModel().setValue("ismodify", true, changeSet.getRowIndex(), changeSet.getRowIndex());
        }
    }

    /**
     * @param e 当为新增行的操作时设置生产组织字段
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // 增行索引
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();
        // Only rows added to the plan entry get a default production org, taken from the workbench
        // compute parameter; with no parameter the org is set to null. The write is wrapped in
        // beginInit/endInit, so updateView must then redraw that one cell.
        if (upEntryKey.equals(name)) {
            DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(SchedulePlanHelper.getWordSpaceParamId(this.getView()));
            this.getModel().beginInit();
            this.getModel().setValue("productorg", dynamicObject == null ? null : dynamicObject.getLong("produceorg.id"), rowIndex);
            this.getModel().endInit();
            this.getView().updateView("productorg", rowIndex);
        }
    }

    /**
     * @param evt 获取到所有生产计算参数与生产线关联的所有生产线，并设置数据过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("scheduleline".equals(name)) {
            // The line lookup narrows in two steps. First it takes the audited (status C), enabled
            // work centres of the compute parameter's production org. Then it takes the line rule
            // definitions whose line is one of those centres and whose material entry names this
            // row's material as bd_material. The resulting line ids become the F7 filter, and no
            // filter is added when there is no compute parameter.
            long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
            if (dynamicObject != null) {
                // The material id comes from the row the lookup was opened on.
                Object materiel_id = this.getModel().getValue("materiel_id", evt.getRow());
                QFilter filter = new QFilter("status", QCP.equals, "C");
                filter.and(new QFilter("enable", QCP.equals, "1"));
                DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData("mpdm_workcentre", dynamicObject.getLong("produceorg.id"), filter, "id");
                Set<Long> lineid = collection.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                filter = new QFilter("prolinenum.id", QCP.in, lineid);
                filter.and(new QFilter("status", QCP.equals, "C"));
                filter.and(new QFilter("enable", QCP.equals, "1"));
                filter.and(new QFilter("m_entryentity.pronum.id", QCP.equals, materiel_id));
                filter.and(new QFilter("m_entryentity.protype", QCP.equals, "bd_material"));
                filter.and(BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", dynamicObject.getLong("produceorg.id")));
                DynamicObjectCollection proLineRuleDef = QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum.id", filter.toArray());
                Set<Long> ids = proLineRuleDef.stream().map(t -> t.getLong("prolinenum.id")).collect(Collectors.toSet());
                // Added to the custom filters, so it combines with the lookup's own conditions
                // instead of replacing them.
                evt.getCustomQFilters().add(new QFilter("id", QCP.in, ids));
            }
        } else if ("unit".equals(name)) {
            // 辅助计量单位根据当前选中的物料规则匹配
            DynamicObject currRow = this.getModel().getEntryRowEntity("entryentity", evt.getRow());
            DynamicObject materiel = currRow.getDynamicObject("materiel");
            // The unit lookup needs a material on the row; without one the F7 is cancelled and a
            // prompt is shown.
            if (materiel == null) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入物料。", "SchedulePlanFormPlugin_16", "mmc-pfcs-formplugin"));
            } else {
                // Only the unit ids returned for this material and its base unit are offered in
                // the lookup.
                long bid = materiel.getLong("baseunit.id");
                // 查询定制辅助单位
                List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(materiel.getLong("id"), bid, "1", Boolean.FALSE);
                evt.getCustomQFilters().add(new QFilter("id", QCP.in, fixconunitlist));
            }
        }
    }

    /**
     * @param evt 导入回调成功后调用检索
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        evt.getReturnData();
        if ("import".equals(actionId)) {
            // Imported plans are found by exportid equal to this page id, the same getPageId value
            // passed to the import form as ListName, so only rows from this page's import are
            // picked up.
            QFilter filter = new QFilter("exportid", QCP.equals, this.getView().getPageId());
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("pfcs_schedulplan_s", new QFilter[]{filter}, null, -1);
            if (primaryKeys != null && primaryKeys.size() > 0) {
                // Merge keys are recomputed for the imported ids before display. The ids are then
                // joined with commas, for example [5, 9] becomes "5,9", the format searchPlan
                // splits.
                ManualScheduleHelper.updateMergeKeyByFilter(new QFilter("id", QCP.in, primaryKeys), "pfcs_schedulplan_s");
                OperateOption operateOption = OperateOption.create();
                StringJoiner sj = new StringJoiner(",");
                primaryKeys.forEach(t -> sj.add(t.toString()));
                operateOption.setVariableValue("searchIDS", sj.toString());
                this.getView().invokeOperation("searchplan", operateOption);
            }
        }
    }

    /**
     * @param evt 提示框消息回调。
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // A refresh runs only on Yes. For the show/hide prompts both answers lead on: Yes saves,
        // and No reloads without saving.
        if ("dofresh".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            this.doFresh();
        } else if ("dogetallplan".equals(callBackId)) {
            this.judgeDisplayOpConfrim(result, 1);
        } else if ("displayplan".equals(callBackId)) {
            this.judgeDisplayOpConfrim(result, 2);
        }
    }

    /**
     * @param e 关闭时不检查数据变更
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the framework's close-time unsaved-data prompt; unsaved rows are only guarded
        // by this form's own refresh and show/hide prompts.
        e.setCheckDataChange(false);
    }

    /**
     * 过滤设置
     */
    private void filterSet() {
        // Opens the current user's filter-settings record if one exists, asking for at most one
        // key; otherwise the form opens empty for a new record. doGetAllPlan later reads
        // filtersave_tag from the same user's record.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter filter = new QFilter("user", QCP.equals, currentUserId);
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys("pfcs_planfilterset", new QFilter[]{filter}, null, 1);
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("pfcs_planfilterset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("800");
        css.setHeight("500");
        formShowParameter.getOpenStyle().setInlineStyleCss(css);
        if (primaryKeys != null && primaryKeys.size() > 0) {
            formShowParameter.setPkId(primaryKeys.get(0));
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * @param result     混合判断点击按钮，结果
     * @param type       判断是显示所有排产计划或创建单据关联的排产计划
     * @Description : 判断用户的点击操作，和当前的页面更新类型
     */
    private void judgeDisplayOpConfrim(MessageBoxResult result, int type) {
        // On Yes only the save operation is invoked, and the show/hide itself is not run
        // afterwards on this path, so the user repeats it after saving.
        if (MessageBoxResult.Yes.equals(result)) {
            this.getView().invokeOperation("tosave");
        } else {
            if (type == 1) {
                this.doGetAllPlan();
            } else {
                this.doDisplayPlan();
            }
        }
    }

    /**
     * @param type 1显示所有排产计划，2显示创建单据关联的排产
     *             <p>
     *             判断操作是否有未保存的数据
     * @See doGetAllPlan
     * @See doDisplayPlan
     */
    private void displayPlanCheck(int type) {
        // Prompts only when some row has ismodify set. The callback id records the type, so
        // confirmCallBack can route the answer back with the same number.
        if (SchedulePlanHelper.checkEntryUnSaveData(this.getModel(), upEntryKey, "ismodify")) {
            String msg = ResManager.loadKDString("显示/隐藏排产计划将会丢失这次修改内容，是否保存？", "SchedulePlanFormPlugin_10", "mmc-pfcs-formplugin");
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(1 == type ? "dogetallplan" : "displayplan", this));
        } else {
            if (1 == type) {
                this.doGetAllPlan();
            } else {
                this.doDisplayPlan();
            }
        }
    }

    /**
     * @Description : 在表格显示由创建单据关联生成的排产计划明细，并保持原有顺序。
     */
    private void doDisplayPlan() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The parent caches productCalcno as a comma list. Its last character is dropped
            // before splitting, so "C1,C2," becomes "C1,C2" and then ["C1","C2"]. Plans match on
            // the workbench paramid or on any of those calc numbers.
            String productCalcno = parentView.getPageCache().get("productCalcno");
            QFilter filter = new QFilter("paramid", QCP.equals, SchedulePlanHelper.getWordSpaceParamId(this.getView()));
            if (productCalcno != null && productCalcno.length() > 0) {
                productCalcno = productCalcno.substring(0, productCalcno.length() - 1);
                String[] split = productCalcno.split(",");
                filter.or(new QFilter("calcno", QCP.in, split));
            }
            // Only ids are queried, because this path adds no rows: it removes grid rows whose
            // dataid is not among the matched plans. New unsaved rows with dataid 0 are removed as
            // well.
            DynamicObjectCollection planid = QueryServiceHelper.query(entityID, "id", new QFilter[]{filter}, "scheduleline,starttime");
            if (null != planid && planid.size() > 0) {
                Set<Long> idset = planid.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
                // Row indexes are derived as seq-1, which assumes seq runs 1..n in grid order;
                // rows with seq 2 and 5 give indexes 1 and 4.
                List<Integer> indexList = entryEntity.stream().filter(t -> !idset.contains(t.getLong("dataid"))).map(t -> t.getInt("seq") - 1).collect(Collectors.toList());
                if (indexList.size() > 0) {
                    int[] arr = new int[indexList.size()];
                    for (int i = 0; i < arr.length; i++) {
                        arr[i] = indexList.get(i);
                    }
                    this.getModel().deleteEntryRows(upEntryKey, arr);
                }
            } else {
                // When no plan matches, the whole entry is cleared.
                this.getModel().deleteEntryData(upEntryKey);
            }
        }
    }

    /**
     * @Description : 获取所有满足条件的排产计划，并显示到表格中。
     */
    private void doGetAllPlan() {
        // The select list is every modifyFileds key, every extension-field key, plus id and
        // billno, which is the same set fillUpEntry maps into grid columns.
        StringJoiner searchFileds = new StringJoiner(",");
        modifyFileds.keySet().forEach(searchFileds::add);
        Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
        extFields.keySet().forEach(searchFileds::add);
        searchFileds.add("id").add("billno");
        long wordSpaceParamId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObject param = SchedulePlanHelper.queryComputeParam(wordSpaceParamId);
        // param is used without a null check, so this path needs the workbench to have a compute
        // parameter. Its production org is the base condition.
        QFilter filter = new QFilter("productorg", QCP.equals, param.get("produceorg.id"));
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter f = new QFilter("user", QCP.equals, currentUserId);
        // The user's saved filter is deserialised from JSON and built against the plan entity's
        // metadata; when it yields a QFilter, that filter is ANDed with the org condition.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pfcs_planfilterset", "filtersave_tag", new QFilter[]{f});
        if (dynamicObject != null) {
            String filtersave_tag = dynamicObject.getString("filtersave_tag");
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filtersave_tag, FilterCondition.class);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pfcs_schedulplan_s");
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter qFilter = filterBuilder.getQFilter();
            if (qFilter != null) {
                filter.and(qFilter);
            }
        }
        QFilter f1 = new QFilter("paramid", QCP.equals, wordSpaceParamId);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String productCalcno = parentView.getPageCache().get("productCalcno");
            if (productCalcno != null && productCalcno.length() > 0) {
                productCalcno = productCalcno.substring(0, productCalcno.length() - 1);
                String[] split = productCalcno.split(",");
                f1.or(new QFilter("calcno", QCP.in, split));
            }
        }
        // The final condition is (org AND saved filter) OR paramid OR calcno, so plans of the
        // current workbench or its calc numbers always appear whatever the saved filter says. The
        // grid is cleared and refilled in line and start-time order.
        filter = filter.or(f1);
        DynamicObjectCollection query = QueryServiceHelper.query("pfcs_schedulplan_s", searchFileds.toString(), new QFilter[]{filter}, "scheduleline,starttime");
        this.getModel().deleteEntryData(upEntryKey);
        this.fillUpEntry(query);
    }

    /**
     * @param option 判断并执行刷新。
     */
    private void tofresh(OperateOption option) {
        // fromParam "1" skips the prompt; a missing variable defaults to "". Otherwise the prompt
        // appears only when some row has ismodify set.
        if (!"1".equals(option.getVariableValue("fromParam", "")) && SchedulePlanHelper.checkEntryUnSaveData(this.getModel(), upEntryKey, "ismodify")) {
            String msg = ResManager.loadKDString("存在修改没有保存，刷新会丢失这次修改内容，是否继续？", "SchedulePlanFormPlugin_9", "mmc-pfcs-formplugin");
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("dofresh", this));
        } else {
            this.doFresh();
        }
    }

    /**
     * @Description : 重新获取表格数据
     */
    private void doFresh() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
        // A refresh reloads the ids already in the grid plus all plans under the workbench
        // paramid, then replaces the whole entry. Rows deleted in the database drop out, and new
        // rows that were never saved (dataid 0) are discarded.
        List<Long> dataid = entryEntity.stream().map(t -> t.getLong("dataid")).collect(Collectors.toList());
        QFilter filter = new QFilter("id", QCP.in, dataid);
        QFilter paramid = new QFilter("paramid", QCP.equals, SchedulePlanHelper.getWordSpaceParamId(this.getView()));
        StringJoiner searchFileds = new StringJoiner(",");
        modifyFileds.keySet().forEach(searchFileds::add);
        Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
        extFields.keySet().forEach(searchFileds::add);
        searchFileds.add("id").add("billno");
        DynamicObjectCollection query = QueryServiceHelper.query(entityID, searchFileds.toString(), new QFilter[]{filter.or(paramid)}, "scheduleline,starttime");
        this.getModel().deleteEntryData(upEntryKey);
        this.fillUpEntry(query);
    }


    /**
     * @param op 根据传入的id及工作台参数查询排产计划，合并显示在表格中。
     */
    private void searchPlan(Donothing op) {
        OperateOption option = op.getOption();
        String searchIDS = option.getVariableValue("searchIDS");
        String showManualSchedule = option.getVariableValue("showManualSchedule");
        log.info("searchIDS:" + searchIDS + ",showManualSchedule:" + showManualSchedule);
        // Nothing happens when both values are blank; showManualSchedule is used only in this
        // test.
        if (StringUtils.isNotBlank(showManualSchedule) || StringUtils.isNotBlank(searchIDS)) {
            Set<Long> idArr = new HashSet(8);
            if (StringUtils.isNotBlank(searchIDS)) {
                String[] str = searchIDS.split(",");
                for (String s : str) {
                    // Long.parseLong throws on any non-numeric token, so searchIDS must be a plain
                    // comma list of ids such as "5,9".
                    idArr.add(Long.parseLong(s));
                }
            }
            long wordSpaceParamId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            // Matches the requested ids or any plan under the workbench paramid, sorted by line
            // and start time.
            QFilter filter = new QFilter("id", QCP.in, idArr).or(new QFilter("paramid", QCP.equals, wordSpaceParamId));
            StringJoiner searchFileds = new StringJoiner(",");
            modifyFileds.keySet().forEach(searchFileds::add);
            Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
            extFields.keySet().forEach(searchFileds::add);
            searchFileds.add("id").add("billno");
            DynamicObjectCollection query = QueryServiceHelper.query(entityID, searchFileds.toString(), new QFilter[]{filter}, "scheduleline,starttime");
            Set<Long> contactids = new HashSet(8);
            if (query.size() != 0) {
                query.forEach(t -> {
                    contactids.add(t.getLong("id"));
                });
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
            // Before the result is appended, grid rows are removed if their record is about to be
            // reloaded or if their dataid no longer exists. For example, grid dataids [5,0,7],
            // with 7 deleted in the database and a result of {5}, give index {row of 5} and
            // leftover ids [0,7], so all three rows are removed. The set ensures a row found in
            // both lists is deleted only once.
            List<Integer> index = entryEntity.stream().filter(t -> contactids.contains(t.getLong("dataid"))).map(t -> t.getInt("seq") - 1).collect(Collectors.toList());
            List<Long> dataid = entryEntity.stream().map(t -> t.getLong("dataid")).collect(Collectors.toList());
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityID, new QFilter[]{new QFilter("id", QCP.in, dataid)}, null, -1);
            dataid.removeAll(primaryKeys);
            if (index.size() > 0 || dataid.size() > 0) {
                Set<Long> idset = new HashSet(dataid);
                List<Integer> collect = entryEntity.stream().filter(t -> idset.contains(t.getLong("dataid"))).map(t -> t.getInt("seq") - 1).collect(Collectors.toList());
                Set<Integer> set = new HashSet(8);
                set.addAll(index);
                set.addAll(collect);
                int[] ints = new int[set.size()];
                int i = 0;
                for (Integer x : set) {
                    ints[i++] = x;
                }
                this.getModel().deleteEntryRows(upEntryKey, ints);
            }
            // The result is appended after the deletions, so rows that survive keep their place
            // and reloaded records move to the end.
            this.fillUpEntry(query);
        }
    }

    /**
     * @param query 将数据插入表格中，并显示到控件中。
     */
    private void fillUpEntry(DynamicObjectCollection query) {
        // An empty result leaves the grid untouched, so callers that cleared the entry first end
        // with an empty grid.
        if (query.size() > 0) {
            Map<String, String> m = new HashMap<>(64);
            m.putAll(modifyFileds);
            Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
            m.putAll(extFields);
            // id maps to dataid, the grid column that links a row to its plan record.
            m.put("id", "dataid");
            m.put("billno", "billno");
            // keys and valKey are parallel arrays, so column i of the TableValueSetter is filled
            // from property keys[i]; HashMap order does not matter because both arrays come from
            // the same key set.
            String[] keys = m.keySet().toArray(new String[0]);
            String[] valKey = new String[keys.length];
            for (int i = 0; i < keys.length; i++) {
                valKey[i] = m.get(keys[i]);
            }
            TableValueSetter tvs = new TableValueSetter(valKey);
            for (DynamicObject obj : query) {
                Object[] arr = new Object[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    arr[i] = obj.get(keys[i]);
                }
                tvs.addRow(arr);
            }
            // The cast is needed for batchCreateNewEntryRow. The bulk insert runs in init mode,
            // then updateView redraws the entry and paging returns to the first page.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            model.batchCreateNewEntryRow(upEntryKey, tvs);
            model.endInit();
            this.getView().updateView(upEntryKey);
            EntryGrid eg = this.getControl(upEntryKey);
            if (eg != null) {
                eg.setPageIndex(0);
            }
        }
    }

    /**
     * @param succmsg 对勾选的排产计划行执行解锁操作。
     */
    private void lockOpData(String succmsg) {
        EntryGrid entryGrid = this.getControl(upEntryKey);
        // Runs on the selected rows, which checkLock has already confirmed are all B. Rows already
        // A are skipped, and the rest get lock false and biztype A in the grid before the server
        // operation runs.
        int[] selectRows = entryGrid.getSelectRows();
        List<Object> ids = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
        //停止更新以降低性能损失。
        this.getModel().beginInit();
        for (int index : selectRows) {
            DynamicObject row = entryEntity.get(index);
            row.getBoolean("lock");
            long dataid = row.getLong("dataid");
            if (!"A".equals(row.getString("biztype"))) {
                ids.add(dataid);
                this.getModel().setValue("lock", false, index);
                this.getModel().setValue("biztype", "A", index);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(upEntryKey);
        if (ids.size() > 0) {
            // The parent view is dereferenced, so this path needs one. A blank ctxid becomes "0"
            // so that Long.parseLong below succeeds.
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            String ctxid = pageCache.get("ctxid");
            if (StringUtils.isBlank(ctxid)) {
                ctxid = "0";
            }
            long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            QFilter filter = new QFilter("id", QCP.in, ids);
            OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId), ctxid, String.valueOf(Boolean.TRUE));
            // Loads only the fields the unlock operation and the write-back context read.
            DynamicObject[] schedulplans = BusinessDataServiceHelper.load(entityID, "lock,biztype,billno,locker,datasource,locktime,"
                            + "sourceorderid,sourceorderentryid,scheduleqty,mergekey,scheduleline",
                    new QFilter[]{filter});
            // The context is built from the plans filtered by data source, and setOrderInfo must
            // run before getOrderMap to collect the linked source orders.
            PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(paramId, Long.parseLong(ctxid));
            DynamicObject[] filteredPlans = ManualScheduleHelper.filterSchedulePlanByDataSource(schedulplans, Boolean.TRUE);
            context.setPlanInfo(filteredPlans);
            context.setOrderInfo();
            Map<Long, DynamicObject> orderMap = context.getOrderMap();
            // unlockplan runs on all loaded plans, not only the filtered ones. Any failure throws
            // KDBizException with the collected detail, after the grid rows have already been set
            // to unlocked.
            OperationResult unlockResult = OperationServiceHelper.executeOperate("unlockplan", entityID, schedulplans, scheduleOp);
            if (!unlockResult.isSuccess()) {
                throw new KDBizException(SchedulePlanHelper.getErrDetail(unlockResult));
            } else {
                // On success, the collected source orders are sent to the unscheduled-order view.
                this.handlerUnScheduleOrderView(new ArrayList<>(orderMap.values()));
            }
            this.getView().showSuccessNotification(succmsg);
        }
    }

    /**
     * @param errmsg    操作错误提示
     * @param checkErr  锁定状态检查提示
     * @param checkStatus 检查状态
     * @return true/false ,当且仅当检查指定状态通过后，返回true；
     */
    private boolean checkLock(String errmsg, String checkErr, String checkStatus) {
        EntryGrid entryGrid = this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        // An empty selection shows errmsg as a tip and fails. Failing rows are reported 1-based,
        // so indexes 0 and 3 give "[1,4]" in checkErr's %s.
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(errmsg);
            return false;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
        StringJoiner sj = new StringJoiner(",");
        for (int index : selectRows) {
            DynamicObject row = entryEntity.get(index);
            if (!checkStatus.equals(row.getString("biztype"))) {
                sj.add(index + 1 + "");
            }
        }
        if (sj.length() > 0) {
            this.getView().showErrorNotification(String.format(checkErr, "[" + sj + "]"));
            return false;
        }
        return true;
    }


    /**
     * @param tag 保存表格已勾选或者已更改的行。
     */
    private void toSaveData(String tag) {
        // updataData holds rows that already have a record, keyed by dataid, and savaData holds
        // new rows. Save mode collects modified or new rows from the whole grid, while lock mode
        // collects only the selected A rows.
        Map<Long, DynamicObject> updataData = new HashMap<>(16);
        List<DynamicObject> savaData = new ArrayList<>(10);
        if ("save".equals(tag)) {
            getSaveData(savaData, updataData);
        } else {
            getLockData(savaData, updataData);
        }
        Map<Integer, String> saveidToSeq = new HashMap<>(8);
        // With nothing to save, save mode still reports success, and lock mode does nothing, so
        // doLock is not reached.
        if (savaData.size() != 0 || updataData.size() != 0) {
            OperationResult save = doSave(savaData, updataData, saveidToSeq);
            String errMsg = "";
            // Successful ids are read whatever the overall outcome, so a partial failure still
            // updates the rows that saved. In lock mode the error text is not shown here but
            // passed on to doLock's summary.
            List<Object> successPkIds = save.getSuccessPkIds();
            if (save.isSuccess()) {
                if ("save".equals(tag)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SchedulePlanFormPlugin_0", "mmc-pfcs-formplugin"));
                } else if (successPkIds.size() == 0) {
                    this.addRowid(successPkIds);
                }
            } else {
                String msg = ResManager.loadKDString("以下内容保存失败：\r\n", "SchedulePlanFormPlugin_1", "mmc-pfcs-formplugin");
                List<IOperateInfo> allErrorOrValidateInfo = save.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorOrValidateInfo.forEach(t -> {
                    sb.append(t.getMessage()).append("\r\n");
                });
                errMsg = msg + sb;
                if ("save".equals(tag)) {
                    this.getView().showErrorNotification(errMsg);
                }

            }
            if ("save".equals(tag)) {
                // Save resets flags and new ids across the whole grid, while lock handles only the
                // selected rows.
                this.resetPageTag(saveidToSeq, successPkIds);
            } else {
                this.doLock(saveidToSeq, successPkIds, errMsg);
            }
        } else if ("save".equals(tag)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "SchedulePlanFormPlugin_0", "mmc-pfcs-formplugin"));
        }
    }

    /**
     * Adds the dataid of each selected row not flagged modified to successPkIds; it is only called
     * from toSaveData in lock mode.
     */
    private void addRowid(List<Object> successPkIds) {
        EntryGrid entryGrid = this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(upEntryKey);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = collection.get(selectRow);
            if (!dynamicObject.getBoolean("ismodify")) {
                successPkIds.add(dynamicObject.get("dataid"));
            }
        }
    }

    /**
     * @param saveidToSeq 保存页面创建的行序号与创建生成id的映射关系，用于页面回滚与更新。
     * @param successPkIds 操作成功的排产计划id,并对应更新。处理页面实体更改。
     * @param errMsg 操作错误信息。
     */
    private void doLock(Map<Integer, String> saveidToSeq, List<Object> successPkIds, String errMsg) {
        // First pass: for each selected row, write the generated id and billno of new rows and
        // clear ismodify where the save succeeded, using the seq-keyed map built in getSaveList.
        EntryGrid entryGrid = this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(upEntryKey);
        this.getModel().beginInit();
        for (int selectRow : selectRows) {
            DynamicObject row = collection.get(selectRow);
            int seq = row.getInt("seq");
            String s = saveidToSeq.get(seq);
            long dataid = row.getLong("dataid");
            this.hanlderAfterSaveRollBackFlag(seq, s, dataid, successPkIds);
        }
        this.getModel().endInit();
        this.getView().updateView(upEntryKey);
        StringBuilder sb = new StringBuilder();
        sb.append(errMsg);
        Map<Long, DynamicObject> orderMap = new HashMap<>(1);
        // When nothing saved, no lockplan runs and orderMap stays empty.
        if (successPkIds.size() > 0) {
            QFilter filter = new QFilter("id", QCP.in, successPkIds);
            DynamicObject[] schedulplans = BusinessDataServiceHelper
                    .load(entityID, "billno,lock,biztype,locker,locktime,sourceorderentryid,sourceorderid," +
                            "scheduleqty,datasource,seq,scheduleqty,mergekey,scheduleline", new QFilter[]{filter});
            IPageCache pageCache = this.getView().getParentView().getPageCache();
            String ctxid = pageCache.get("ctxid");
            if (StringUtils.isBlank(ctxid)) {
                ctxid = "0";
            }
            long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            // Unlike the unlock path, the context here takes every saved plan without a
            // data-source filter.
            PlanWriteBackOrderContext context = new PlanWriteBackOrderContext(paramId, Long.parseLong(ctxid));
            context.setPlanInfo(schedulplans);
            context.setOrderInfo();
            orderMap = context.getOrderMap();
            OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId), ctxid, String.valueOf(Boolean.TRUE));
            // A lockplan failure throws; by then the first pass has already cleared flags and set
            // new ids, but the lock status in the grid is unchanged.
            OperationResult lockplanResult = OperationServiceHelper.executeOperate("lockplan", entityID, schedulplans, scheduleOp);
            if (!lockplanResult.isSuccess()) {
                throw new KDBizException(SchedulePlanHelper.getErrDetail(lockplanResult));
            }
        }
        this.getModel().beginInit();
        for (int selectRow : selectRows) {
            DynamicObject row = collection.get(selectRow);
            // Only selected rows still A whose dataid is among the saved ids switch to lock true
            // and biztype B.
            if ("A".equals(row.getString("biztype")) && successPkIds.contains(row.getLong("dataid"))) {
                this.getModel().setValue("lock", true, selectRow);
                this.getModel().setValue("biztype", "B", selectRow);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(upEntryKey);
        // Failures are counted against the selection, so 5 selected rows with 3 saved give 2
        // failures, shown with the collected save errors.
        int errorRow = selectRows.length - successPkIds.size();
        if (errorRow == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("锁定成功。", "SchedulePlanFormPlugin_13", "mmc-pfcs-formplugin"));
        } else {
            String succmsg = String.format(ResManager.loadKDString("锁定成功%1$s条，失败%2$s条。", "SchedulePlanFormPlugin_4", "mmc-pfcs-formplugin"), successPkIds.size() + "", errorRow + "");
            this.getView().showConfirm(succmsg, sb.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
        // Runs even when nothing was saved, and then sends an empty id list.
        this.handlerUnScheduleOrderView(new ArrayList<>(orderMap.values()));

    }

    /**
     * @param successUnSheduleOrder 成功操作的排产计划关联的源单集合，用于回写页面
     */
    private void handlerUnScheduleOrderView(List<DynamicObject> successUnSheduleOrder) {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // page4 holds the page id of the unscheduled-order view, and nothing is sent when it
            // is absent. The order ids are joined with commas and passed as scheduleids to that
            // view's updatanumber operation, and sendFormAction delivers the action.
            String page4 = parentView.getPageCache().get("page4");
            if (page4 != null && page4.length() > 0) {
                IFormView unScheduleview = this.getView().getView(page4);
                StringJoiner sj = new StringJoiner(",");
                successUnSheduleOrder.forEach(t -> sj.add(String.valueOf(t.getLong("id"))));
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("scheduleids", sj.toString());
                unScheduleview.invokeOperation("updatanumber", operateOption);
                this.getView().sendFormAction(unScheduleview);
            }
        }
    }

    /**
     * @param savaData   执行保存的数据集合
     * @param updataData 执行更新的数据集合
     *                   <p>
     *                   获取需要锁定的实体
     */
    private void getLockData(List<DynamicObject> savaData, Map<Long, DynamicObject> updataData) {
        EntryGrid entryGrid = this.getControl(upEntryKey);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(upEntryKey);
        for (int selectRow : selectRows) {
            DynamicObject row = collection.get(selectRow);
            // Only unlocked A rows are collected, and a dataid above 0 means the row already has a
            // record.
            if ("A".equals(row.getString("biztype"))) {
                if (row.getLong("dataid") > 0) {
                    updataData.put(row.getLong("dataid"), row);
                } else {
                    savaData.add(row);
                }
            }
        }
    }

    /**
     * @param savaData   执行保存的数据集合
     * @param updataData 执行更新的数据集合
     *                   <p>
     *                   获取保存数据，将保存数据放入savadata,非保存数据放入updatedate
     */
    private void getSaveData(List<DynamicObject> savaData, Map<Long, DynamicObject> updataData) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(upEntryKey);
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject row = collection.get(i);
            // A row is saved if it is flagged modified or has no record yet; unmodified existing
            // rows are skipped. Two rows with the same dataid leave only the later one in the map.
            if (row.getBoolean("ismodify") || row.getLong("dataid") <= 0) {
                if (row.getLong("dataid") > 0) {
                    updataData.put(row.getLong("dataid"), row);
                } else {
                    savaData.add(row);
                }
            }
        }
    }

    /**
     * @param savaData    执行新建保存的数据。
     * @param updataData  执行更新保存的数据。
     * @param saveidToSeq 映射新建数据的实体序与新建后的id,billno，用于回滚。
     * @return result 返回保存操作的结果。
     */
    private OperationResult doSave(List<DynamicObject> savaData, Map<Long, DynamicObject> updataData, Map<Integer, String> saveidToSeq) {
        List<DynamicObject> list = new ArrayList<>(10);
        // Updates come first and new rows second, and both go through a single save operation.
        list.addAll(this.getUpdataList(updataData));
        list.addAll(this.getSaveList(savaData, saveidToSeq));
        // 参数id
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String ctxid = pageCache.get("ctxid");
        if (StringUtils.isBlank(ctxid)) {
            ctxid = "0";
        }
        OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramid), ctxid, String.valueOf(Boolean.TRUE));
        // ishasright "true" is added on top of the options that getScheduleOp builds.
        operateOption.setVariableValue("ishasright", "true");
        OperationResult save = OperationServiceHelper.executeOperate("save", entityID, list.toArray(new DynamicObject[0]), operateOption);
        return save;
    }

    /**
     * @param saveidToSeq  保存页面创建的行序号与创建生成id的映射关系，用于页面回滚与更新。
     * @param successPkIds 操作成功的排产计划id,并对应更新。处理页面是否更改标志。
     *                     <p>
     *                     重置页面修改字段，对执行新增的数据更新其id,billno;处理页面实体更改。
     */
    private void resetPageTag(Map<Integer, String> saveidToSeq, List<Object> successPkIds) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
        this.getModel().beginInit();
        for (DynamicObject row : entryEntity) {
            int seq = row.getInt("seq");
            String s = saveidToSeq.get(seq);
            long dataid = row.getLong("dataid");
            this.hanlderAfterSaveRollBackFlag(seq, s, dataid, successPkIds);
        }
        this.getModel().endInit();
        this.getView().updateView(upEntryKey);
    }

    /**
     * @param seq          保存序号，将对应序号的行重置是否更改标识,以及新id,billno.
     * @param s            映射表中是否有该保存行的数据
     * @param dataid       原id或者新id
     * @param successPkIds 成功操作的id集合
     */
    private void hanlderAfterSaveRollBackFlag(int seq, String s, long dataid, List<Object> successPkIds) {
        // For rows created in this save, s is "id_billno". For example, "123_X9" gives dataid 123,
        // and if 123 succeeded, row seq-1 gets that id and billno "X9". Other rows keep their
        // dataid, and a failed row keeps ismodify set so it is picked up by the next save.
        String[] str = new String[2];
        if (s != null && s.length() > 0) {
            str = s.split("_");
            dataid = Long.parseLong(str[0]);
        }
        if (successPkIds.contains(dataid)) {
            this.getModel().setValue("ismodify", false, seq - 1);
            if (s != null && s.length() > 0) {
                this.getModel().setValue("dataid", dataid, seq - 1);
                this.getModel().setValue("billno", str[1], seq - 1);
            }
        }
    }

    /**
     * @param savaData    执行保存的数据
     * @param saveidToSeq 用于映射所有新建数据，以实体序号为key，标识为value.
     * @return list 返回需要执行新建保存的数据集合。
     */
    private List<DynamicObject> getSaveList(List<DynamicObject> savaData, Map<Integer, String> saveidToSeq) {
        if (savaData.size() == 0) {
            return new ArrayList<>(10);
        }
        int i = 0;
        // One id per new row is generated in a single batch, so each id is known before the save
        // and can be mapped back to its grid row.
        long[] ids = DB.genGlobalLongIds(savaData.size());
        long currentUserId = UserServiceHelper.getCurrentUserId();
        long userMainOrgId = UserServiceHelper.getUserMainOrgId(currentUserId);
        Date date = new Date();
        List<DynamicObject> list = new ArrayList<>(10);
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        for (DynamicObject obj : savaData) {
            DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(entityID);
            long id = ids[i++];
            newObj.set("id", id);
            // The bill number comes from the coding rule for the user's main org and is read after
            // the id is set on the new object.
            String codeRuleNumber = CodeRuleServiceHelper.readNumber(entityID, newObj, String.valueOf(userMainOrgId));
            newObj.set("billno", codeRuleNumber);
            // Keyed by the row's seq, so the later save passes can find the row again.
            saveidToSeq.put(obj.getInt("seq"), id + "_" + codeRuleNumber);
            newObj.set("creator", currentUserId);
            newObj.set("modifier", currentUserId);
            newObj.set("createtime", date);
            newObj.set("modifytime", date);
            newObj.set("paramid", paramid);
            // Business fields are copied after the system fields and paramid have been set.
            sychData(newObj, obj);
            list.add(newObj);
        }
        return list;
    }

    /**
     * @param updataData id-entry的映射
     * @return list 需要执行更新保存操作的排产计划
     */
    private List<DynamicObject> getUpdataList(Map<Long, DynamicObject> updataData) {
        if (updataData.size() == 0) {
            return new ArrayList<>(10);
        }
        List<DynamicObject> list = new ArrayList<>(updataData.size());
        // Full records are loaded by id, and each one is updated from its grid row; only records
        // that are found are included in the save.
        DynamicObject[] data = BusinessDataServiceHelper.load(updataData.keySet().toArray(new Object[0]), MetadataServiceHelper.getDataEntityType(entityID));
        for (DynamicObject obj : data) {
            list.add(obj);
            sychData(obj, updataData.get(obj.getLong("id")));
        }
        return list;
    }

    /**
     * @param updateObj 待更新实体。
     * @param dataObj   用于更新的实体。
     *                  <p>
     *                  更新实体数据。
     */
    private void sychData(DynamicObject updateObj, DynamicObject dataObj) {
        // Copies grid values into entity properties: the map value names the grid field and the
        // key names the entity property. Extension fields are read again on each call.
        for (Map.Entry<String, String> filedKey : modifyFileds.entrySet()) {
            updateObj.set(filedKey.getKey(), dataObj.get(filedKey.getValue()));
        }
        Map<String, String> extFields = SchedulePlanHelper.getExtFieldsForSchedulePlan();
        for (Map.Entry<String, String> filedKey : extFields.entrySet()) {
            updateObj.set(filedKey.getKey(), dataObj.get(filedKey.getValue()));
        }
    }

    /**
     * 打开导入窗口
     */
    private void openImportWindow() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the standard import start form for the plan entity with the custom import plugin,
        // passing this page id as ListName; on close, closedCallBack runs with action "import".
        formShowParameter.setFormId("bos_importstart");
        formShowParameter.setCustomParam("BillFormId", "pfcs_schedulplan_s");
        formShowParameter.setCustomParam("ImportPlugin", "kd.mmc.pfcs.formplugin.prolineschedule.SchedulePlanImportPlugin");
        formShowParameter.setCustomParam("ListName", this.getView().getPageId());
        formShowParameter.addCustPlugin("kd.mmc.pfcs.formplugin.prolineschedule.ReloadImportPluginHandlerTitle");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "import"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 删除行
     */
    private void deleteRow() {
        EntryGrid eg = this.getControl(upEntryKey);
        int[] selectRows = eg.getSelectRows();
        // With no selection, a tip is shown and nothing is deleted.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据行。", "SchedulePlanFormPlugin_6", "mmc-pfcs-formplugin"));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(upEntryKey);
        List<Integer> deleteIndex = new ArrayList<>(selectRows.length);
        Map<Long, Integer> relation = new HashMap<>(16);
        for (int selectRow : selectRows) {
            DynamicObject row = entryEntity.get(selectRow);
            long dataid = row.getLong("dataid");
            // Rows without a record (dataid 0) are only removed from the grid, and the others are
            // mapped from dataid to row index.
            if (dataid == 0) {
                deleteIndex.add(selectRow);
            } else {
                relation.put(dataid, selectRow);
            }
        }
        // Only records still unlocked (A) in the database are sent to the delete operation, so
        // locked ones never reach it.
        QFilter filter = new QFilter("id", QCP.in, relation.keySet());
        filter.and(new QFilter("biztype", QCP.equals, "A"));
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityID, new QFilter[]{filter}, null, -1);
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String ctxid = pageCache.get("ctxid");
        if (StringUtils.isBlank(ctxid)) {
            ctxid = "0";
        }
        OperateOption operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramid), ctxid, String.valueOf(Boolean.TRUE));
        OperationResult delete = OperationServiceHelper.executeOperate("delete", entityID, primaryKeys.toArray(new Object[0]), operateOption);
        List<Object> successPkIds = delete.getSuccessPkIds();
        // Each deleted id is mapped back to its grid row through relation.
        for (Object successPkId : successPkIds) {
            deleteIndex.add(relation.get(successPkId));
        }
        // For example, 4 selected rows with one new row and two deleted records give 3 removable
        // rows and 1 failure.
        int errorRows = selectRows.length - deleteIndex.size();
        if (errorRows == 0) {
            this.doDeleteRows(deleteIndex);
            String msg = ResManager.loadKDString("删除成功。", "SchedulePlanFormPlugin_11", "mmc-pfcs-formplugin");
            this.getView().showSuccessNotification(msg);
        } else {
            StringJoiner sj = new StringJoiner("；");
            for (int sr : selectRows) {
                DynamicObject row = entryEntity.get(sr);
                // Rows that were neither removed nor sent to delete are reported as locked, and
                // rows that were sent but failed get the operation's own messages.
                if (!deleteIndex.contains(sr) && !primaryKeys.contains(row.getLong("dataid"))) {
                    sj.add(String.format(ResManager.loadKDString("单据编码：%s，不能删除已锁定数据。", "SchedulePlanFormPlugin_12", "mmc-pfcs-formplugin"), row.getString("billno")));
                }
            }
            List<IOperateInfo> allErrorOrValidateInfo = delete.getAllErrorOrValidateInfo();
            allErrorOrValidateInfo.stream().forEach(operateInfo -> sj.add(operateInfo.getMessage()));
            // Rows that succeeded are removed even on partial failure, before the summary dialog
            // opens.
            this.doDeleteRows(deleteIndex);
            String msg = String.format(ResManager.loadKDString("本次删除成功%1$s行数据，失败%2$s行。", "SchedulePlanFormPlugin_7", "mmc-pfcs-formplugin"),
                    deleteIndex.size() + "", errorRows + "");
            this.getView().showConfirm(msg, sj.toString(), MessageBoxOptions.OK, ConfirmTypes.Default, null);
        }
    }

    /**
     * @param deleteIndex 批量删除表格数据
     */
    private void doDeleteRows(List<Integer> deleteIndex) {
        // An empty list skips the model call entirely.
        if (deleteIndex.size() > 0) {
            int[] index = new int[deleteIndex.size()];
            for (int i = 0; i < index.length; i++) {
                index[i] = deleteIndex.get(i);
            }
            this.getModel().deleteEntryRows(upEntryKey, index);
        }
    }

}
