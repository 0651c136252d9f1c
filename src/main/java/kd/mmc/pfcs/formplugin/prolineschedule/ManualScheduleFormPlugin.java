/*
 * Builds a manual scheduling form whose grid rows are unscheduled orders grouped by merge
 * dimensions, with one quantity column per schedule date. Date columns are created three times
 * from getFillDimensionList: as QtyProp properties on a cloned entity type, as EntryFieldAp
 * metadata, and as QtyEdit runtime controls. getFillDimensionList also fills the shared
 * scheduleDateList and baseDataEntityKeyMap. On new data and on refresh, initTempData copies
 * current plans into a temporary pfcs_scheduleplan_manual record, and getDataEntity rebuilds the
 * rows from orders and that record. Saving reads the temporary rows by row status and writes them
 * to pfcs_schedulplan_s in one new transaction, while the page cache carries the current tab and
 * each tab's child page id between events.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ManualDetailStatusEnum;
import kd.mmc.pfcs.common.enums.ManualOriginStatusEnum;
import kd.mmc.pfcs.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.pfcs.common.model.FillDimensionModel;
import kd.mmc.pfcs.common.model.ManualDateModel;
import kd.mmc.pfcs.common.util.MpsPlanIDGen;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchService;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchServiceImpl;

/**
 * 手动排程表单插件
 *
 */
public class ManualScheduleFormPlugin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener {
    private static final Log logger = LogFactory.getLog(ManualScheduleFormPlugin.class);
    /**
     * 内嵌面板key
     */
    private static final String LINE_FORMID = "pfcs_manual_schedu_line";
    /**
     * tabap key
     */
    private static final String TAB_AP = "tabap";
    /**
     * 产线排程tabkey
     */
    private static final String PRODUCELINE_TAB = "producelinetab";
    /**
     * 日期排程tabkey
     */
    private static final String DATE_TAB = "datetab";
    /**
     * 物料排程tabkey
     */
    private static final String MAT_TAB = "mattab";
    /**
     * 排程表体key
     */
    private static final String KEY_ENTRYENTITY = "entryentity";
    /**
     * 日期格式
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yy/M/d");
    /**
     * 手动排程实体id
     */
    private static final String PFCS_MANUAL_SCHEDULE = "pfcs_manual_schedule";
    /**
     * 工作台插件
     **/
    private static final String PFCS_SCHEDULEWORKBENCH_EXT = "PFCS_SCHEDULEWORKBENCH_EXT";

    /**
     * createEntryAp finds the unit column under this key, case-insensitively, and ties every date
     * quantity field to that column's metadata id.
     */
    private static final String FIELD_SOURCEUNIT = "sourceunit";

    private static final String COUNTCOLORSETTING = "countcolorsetting";
    /**
     * 查询未排程订单分录字段
     */
    private static final String unscheduledSelectFields = "id orderid,materiel,schedustatus,orderqty,sourceunit,demanddate,mergekey," +
            "entryentity.locknum locknum,entryentity.pushnum pushnum,entryentity.scheduledunlockqty scheduledunlockqty," +
            "entryentity.unscheduledqty unscheduledqty";
    /**
     * 查询排程计划-手动分录字段
     */
    private static final String schedulplanSelectFields = "entryentity.mergekey planmergekey,entryentity.scheduleqty scheduleqty," +
            "entryentity.scheduledate scheduledate";

    /**
     * 排程日期字段分录列表
     */
    private Set<String> scheduleDateList = new HashSet<>(16);
    /**
     * 基础资料字段key 、Entity map
     */
    private Map<String, String> baseDataEntityKeyMap = new HashMap<>(16);
    /**
     * 需要在单据头锁定的分录字段
     */
    String[] lockFields = {"materiel", "materielname", "schedustatus", "orderqty", "unscheduledqty", "sourceunit",
            "demanddate", "schduleqty", "scheduledunlockqty", "locknum", "pushnum"};
    /**
     * 需要显示的分录字段列表
     */
    Set<String> displayFields = new HashSet<>(16);

    /**
     * 绑定相关监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab control is optional and only gets a listener when present. The entry grid is
        // assumed to exist, and its row listener is what routes double clicks to
        // entryRowDoubleClick.
        Tab tabap = this.getControl(TAB_AP);
        if (tabap != null) {
            tabap.addTabSelectListener(this);
        }
        EntryGrid entryGrid = this.<EntryGrid>getControl(KEY_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }

    /**
     * 新增单据体字段
     *
     * @param e
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        Map<String, Object> mapEntry = new HashMap<>();
        // 动态添加分组列
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // Builds the same EntryAp that beforeBindData builds, including one quantity column per
        // schedule date, and sends only its columns to the client under the entryentity id, so the
        // grid gains columns the static form lacks.
        EntryAp entryAp = createEntryAp(getParamId(showParameter));
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        // 把动态列添加到表体上
        e.getItems().add(mapEntry);
    }

    /**
     * 动态注册标准表单未注册属性
     *
     * @param e
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Properties are registered on the clone, and the clone is set as the new type. A
            // clone failure is wrapped with its stack trace in a KDBizException rather than
            // falling back to the original type.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            ErrorCode errorCode = new ErrorCode("Exception", ExceptionUtils.getExceptionStackTraceMessage(cloneNotSupportedException));
            throw new KDBizException(cloneNotSupportedException, errorCode);
        }
        if (null != newMainType) {
            registerEntityType(newMainType);
            e.setNewEntityType(newMainType);
        }
    }

    /**
     * 绑定数据
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runtime controls built from the dynamic EntryAp are attached to the existing grid so
        // that date columns and regular fields can bind data.
        EntryAp entryAp = createEntryAp(getParamId(this.getView().getFormShowParameter()));
        IFormView formView = this.getView();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_ENTRYENTITY);
        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
        // displayFields starts with the locked fields. getDataEntity adds merge dimensions and
        // date columns to the same set, so those columns stay visible only if getDataEntity ran on
        // this instance before this point.
        displayFields.addAll(Arrays.asList(lockFields));
        //记录显示的分录字段id
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        // Each extension registered under PFCS_SCHEDULEWORKBENCH_EXT may return its own list of
        // extra field keys to show. Null lists are skipped.
        List<List<String>> results = pluginProxy.callReplaceIfPresent(p -> p.getOrderDetailExtFields());
        if (results != null && !results.isEmpty()) {
            for (List<String> fieldList : results) {
                if (fieldList != null) {
                    displayFields.addAll(fieldList);
                }
            }
        }
        // Every field is added to the grid. A key outside displayFields is hidden rather than left
        // out, so data binding still finds its control.
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(formView);
            entryGrid.getItems().add(fieldEdit);
            String key = fieldEdit.getKey();
            if (!displayFields.contains(key)) {
                this.getView().setVisible(Boolean.FALSE, key);
            }
            // 处理分组列
            if (fieldEdit instanceof Container) {
                List<Control> listCol = ((Container) fieldEdit).getItems();
                for (Control col : listCol) {
                    col.setView(formView);
                    entryGrid.getItems().add(col);
                }
            }
        }
    }

    /**
     * 绑定数据后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Styles are recomputed from all current rows after binding. Each date column later than
        // the row's demand date gets a coloured font.
        int rowCount = getModel().getEntryRowCount(KEY_ENTRYENTITY);
        DynamicObject[] entryEntity = (DynamicObject[]) this.getModel().getEntryEntity(KEY_ENTRYENTITY, 0, rowCount);
        //排程下达日期晚于订单需求日期
        List<CellStyle> styles = getOverDateCellStyleList(entryEntity);
        EntryGrid control = (EntryGrid) this.getControl(KEY_ENTRYENTITY);
        control.setCellStyle(styles);
    }

    /**
     * 获取动态单据体控件
     *
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The dimension list is rebuilt from the form's paramIdStr on every control lookup, so a
        // date column key resolves to a control even though the static form does not define one.
        String key = e.getKey();
        // 获取所有动态字段
        List<FillDimensionModel> dimensionList = getFillDimensionList(getParamId(this.getView().getFormShowParameter()));
        Optional<FillDimensionModel> first = dimensionList.stream().filter(x -> x.getFormId().equals(e.getKey())).findFirst();
        if (first.isPresent()) {
            FillDimensionModel element = first.get();
            // Every date dimension carries a QtyField, so a date key gets a fresh QtyEdit bound to
            // the entry. A dimension without a QtyField leaves the event's control unchanged.
            String formId = element.getFormId();
            // 日期列，替换为数量编辑框
            if (element.getField() instanceof QtyField) {
                QtyEdit qtyEdit = new QtyEdit();
                qtyEdit.setKey(formId);
                qtyEdit.setEntryKey(KEY_ENTRYENTITY);
                qtyEdit.setView(this.getView());
                e.setControl(qtyEdit);
            }
        } else if (KEY_ENTRYENTITY.equals(key)) {
            // For the grid itself, a new EntryGrid is returned that holds the original grid's
            // items plus one QtyEdit per date column. When the event carries no grid, the existing
            // one is searched for in the form tree.
            EntryGrid entryGrid = new EntryGrid();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            EntryGrid oGrid = (EntryGrid) e.getControl();
            if (oGrid == null) {
                oGrid = (EntryGrid) findControl();
            }
            // 处理动态列
            for (FillDimensionModel fillDimension : dimensionList) {
                String formId = fillDimension.getFormId();
                // 日期列，替换为数量编辑框
                if (fillDimension.getField() instanceof QtyField) {
                    QtyEdit qtyEdit = new QtyEdit();
                    qtyEdit.setKey(formId);
                    qtyEdit.setEntryKey(KEY_ENTRYENTITY);
                    qtyEdit.setView(this.getView());
                    // The QtyEdits are appended to the original grid's own item list before that
                    // list is copied, so the original grid gains them too.
                    oGrid.getItems().add(qtyEdit);
                }
            }
            entryGrid.getItems().addAll(oGrid.getItems());
            e.setControl(entryGrid);
        }
    }

    /**
     * 新建单据，初始化临时数据并构造单据体
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // initTempData must run before getDataEntity: it rewrites the temporary record that
        // orderSchduleMap reads, so the date quantities start from the currently saved plans.
        super.createNewData(e);
        // 数据转换
        this.initTempData();
        DynamicObject dynamicObject = getDataEntity();
        e.setDataEntity(dynamicObject);
    }

    /**
     * 页面加载时
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The line tab is shown when the page opens. showInContainerForm also records it as
        // currTab, which the refresh and save handlers read.
        showInContainerForm(PRODUCELINE_TAB);
    }

    /**
     * 切换tab选中事件
     *
     * @param evt
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // Switching tabs either refreshes the tab's existing child page or creates the page on the
        // first visit. The material tab never gets a child page.
        this.showInContainerForm(tabKey);
    }

    /**
     * 行双击
     *
     * @param evt
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control) evt.getSource();
        // 跳转至未排程订单表格，全条件查询，并携带mergekey过滤条件
        if (StringUtils.equals(source.getKey(), KEY_ENTRYENTITY)) {
            // The row's mergekey and the order data source id together narrow the unscheduled
            // order list to the orders behind this grid row.
            String mergeKey = (String) this.getModel().getValue("mergekey", evt.getRow());
            //订单数据源
            String orderCtxId = getOrderCtxId();
            // Without a ctxid in the parent page cache nothing opens, because the filter needs
            // that id parsed as a number.
            if (StringUtils.isBlank(orderCtxId)) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) ShowFormHelper.createShowListForm("pfcs_unscheduledorders", false);
            QFilter qFilter = new QFilter("mergekey", "=", mergeKey);
            qFilter.and(new QFilter("ctxid", "=", Long.parseLong(orderCtxId)));
            showParameter.getListFilterParameter().setFilter(qFilter);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 操作执行前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        if (StringUtils.equals(source.getOperateKey(), "torefresh")) {
            // A fromParam of 1 marks a refresh reissued by confirmCallBack after the user agreed.
            // The unsaved-changes check is skipped so the user is not asked twice.
            String fromParam = source.getOption().getVariableValue("fromParam", "");
            if (StringUtils.equals(fromParam, "1")) {
                return;
            }
            String preTabKey = getPageCache().get("currTab");
            // Only the date and line tabs are checked. If the helper's temporary-data filter finds
            // any record, that counts as unsaved changes: the refresh is cancelled and a Yes/No
            // confirm is shown instead.
            if (StringUtils.equals(preTabKey, DATE_TAB) || StringUtils.equals(preTabKey, PRODUCELINE_TAB)) {
                QFilter tempDataFilter = ManualScheduleHelper.getTempDataFilter(getView());
                boolean hasNoSave = QueryServiceHelper.exists("pfcs_scheduleplan_manual", new QFilter[]{tempDataFilter});
                if (hasNoSave) {
                    String msg = ResManager.loadKDString("存在未保存的修改，刷新将丢失本次修改内容，是否继续？",
                            "ManualScheduleFormPlugin_1", "mmc-pfcs-formplugin");
                    getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("refreshConfirm", this));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 二次确认回调事件
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // On Yes, the refresh is invoked again with fromParam 1, which bypasses the check in
        // beforeDoOperation, and needTips true, which makes refreshData still show its success
        // message.
        if (StringUtils.equals(event.getCallBackId(), "refreshConfirm") && event.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("fromParam", "1");
            operateOption.setVariableValue("needTips", "true");
            getView().invokeOperation("torefresh", operateOption);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only the colour dialog opened by showCountColorSettingForm uses this action id. Closing
        // it without returned data does nothing. Otherwise a normal refresh runs, which still goes
        // through the unsaved-changes check.
        if (StringUtils.equals(event.getActionId(), "colorSetParams")) {
            Map<String, Object> callBackDataMap = (Map<String, Object>) event.getReturnData();
            if (null == callBackDataMap) {
                return;
            }
            // 保存后 刷新页面
            getView().invokeOperation("torefresh");
        }
    }

    /**
     * 操作执行后
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 保存，单据体表临时表 > 计划表
        if (StringUtils.equals(args.getOperateKey(), "tosave")) {
            // A full save passes no filter, so every temporary row with an insert, update or
            // delete status is written. A failure throws before the child refresh and the
            // notification below.
            saveTempDataToPlan(null);
            String currTab = this.getPageCache().get("currTab");
            //刷新子页面
            String childPageIdStr = this.getPageCache().get(currTab);
            if (StringUtils.isNotBlank(childPageIdStr)) {
                refreshChildView(childPageIdStr);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                    "ManualScheduleFormPlugin_2", "mmc-pfcs-formplugin"));
            // 在父页面缓存中标记已保存
            this.getView().getParentView().getPageCache().put("showManualSchedule", "1");
            // 刷新，计划表 > 单据体，填充临时表
        } else if (StringUtils.equals(args.getOperateKey(), "torefresh")) {
            this.refreshData((FormOperate) args.getSource());
            // 关闭页面
        } else if (StringUtils.equals(args.getOperateKey(), "closepage")) {
            // After closing the parent, its queued actions are sent along with this response, so
            // the client receives the close.
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
            // 更新手动计划排程下达数量
        } else if (StringUtils.equals(args.getOperateKey(), "updatescheduleqty")) {
            this.updateScheduleQty(args);
        } else if (StringUtils.equals(args.getOperateKey(), "countcolorsetting")) {
            // 显示颜色设置控制
            showCountColorSettingForm();
            // 单条保存
        } else if (StringUtils.equals(args.getOperateKey(), "tosaveone")) {
            FormOperate formOperate = (FormOperate) args.getSource();
            // The entry id arrives as an operation variable. When it is absent, the default of 0
            // makes the filter match entry id 0.
            String saveId = formOperate.getOption().getVariableValue("saveTempEntryId", "0");
            // 保存当前单据体数据
            this.saveTempDataToPlan(new QFilter("entryentity.id", "=", Long.parseLong(saveId)));
        } else if (StringUtils.equals(args.getOperateKey(), "updateorderqtyinfo")) {
            this.updateOrderQtyInfo(args);
        }
    }


    /**
     * 刷新
     *
     * @param formOperate
     */
    private void refreshData(FormOperate formOperate) {
        // The temporary record is rebuilt from saved plans first, so the entity built next drops
        // any unsaved temporary edits.
        this.initTempData();
        String keepSelect = formOperate.getOption().getVariableValue("keepSelect", "");
        // Unless keepSelect is passed, the cached child page ids for all tabs are dropped, so
        // showInContainerForm below opens a new child panel instead of refreshing the old one.
        if (StringUtils.isBlank(keepSelect)) {
            getPageCache().remove(PRODUCELINE_TAB);
            getPageCache().remove(DATE_TAB);
            getPageCache().remove(MAT_TAB);
        }
        DynamicObject dataEntity = getDataEntity();
        DynamicObject oldDataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = oldDataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY);
        // Rows are swapped between beginInit and endInit so the replacement is loaded without
        // normal change handling. updateView then pushes the new rows to the client.
        getModel().beginInit();
        entryColl.clear();
        entryColl.addAll(dataEntity.getDynamicObjectCollection(KEY_ENTRYENTITY));
        getModel().endInit();
        this.getView().updateView();
        String currTab = this.getPageCache().get("currTab");
        // Falls back to the line tab when no tab has been recorded yet.
        currTab = StringUtils.isBlank(currTab) ? PRODUCELINE_TAB : currTab;
        this.showInContainerForm(currTab);
        //未传fromParam或needTips为true时显示刷新成功提示
        String fromParam = formOperate.getOption().getVariableValue("fromParam", "");
        String needTips = formOperate.getOption().getVariableValue("needTips", "");
        // A plain refresh without fromParam always shows the tip. A reissued refresh shows it only
        // when needTips is true.
        if (StringUtils.isBlank(fromParam) || StringUtils.equals(needTips, "true")) {
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。",
                    "ManualScheduleFormPlugin_3", "mmc-pfcs-formplugin"));
        }
    }

    /**
     * 更新手动排程下达数量
     *
     * @param args
     */
    private void updateScheduleQty(AfterDoOperationEventArgs args) {
        // 获取表单传递的参数
        AbstractOperate updateOperate = (AbstractOperate) args.getSource();
        OperateOption option = updateOperate.getOption();
        Map<String, String> variables = option.getVariables();
        String subtract = variables.get("subtract");
        String mergeKey = variables.get("mergekey");
        String dateStr = variables.get("date");
        // All three variables, subtract, mergekey and date, are required. If any is blank, the
        // method returns without calling the service.
        if (StringUtils.isBlank(subtract) || StringUtils.isBlank(mergeKey) || StringUtils.isBlank(dateStr)) {
            return;
        }
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        // The update itself is done by the workbench service, which receives the whole view and
        // the raw variable map. The lambda returns null because only the side effect matters.
        pluginProxy.callReplaceIfPresent(p -> {
            p.updateScheduleQty(this.getView(), variables);
            return null;
        });
    }

    /**
     * 更新订单信息字段
     *
     * @param args
     */
    private void updateOrderQtyInfo(AfterDoOperationEventArgs args) {
        // 获取表单传递的参数 mergekey
        AbstractOperate updateOperate = (AbstractOperate) args.getSource();
        OperateOption option = updateOperate.getOption();
        Map<String, String> variables = option.getVariables();
        String mergeKey = variables.get("mergekey");
        if (StringUtils.isBlank(mergeKey)) {
            return;
        }
        // 通过mergeKey参数，更新行数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRYENTITY);
        // Only the first grid row with a matching mergekey is refreshed, and the loop breaks after
        // it. No match, or an empty query result, leaves the grid unchanged.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject orderDyn = entryEntity.get(i);
            if (!StringUtils.equals(orderDyn.getString("mergekey"), mergeKey)) {
                continue;
            }
            //订单基础过滤条件
            List<QFilter> filterList = getOrderAllQFilter();
            filterList.add(new QFilter("mergekey", "=", mergeKey));
            String queryField = "id orderid,mergekey,orderqty,entryentity.locknum locknum,entryentity.pushnum pushnum,entryentity.scheduledunlockqty scheduledunlockqty,"
                    + "entryentity.unscheduledqty unscheduledqty";
            DataSet orderDs = QueryServiceHelper.queryDataSet("getOrderQtyAlgo",
                    "pfcs_unscheduledorders", queryField, filterList.toArray(new QFilter[0]), "");
            Map<String, BigDecimal> orderQtyMap = getOrderQtyMapByMergekey(orderDs.copy());
            DataSet dataSet = orderDs.groupBy(new String[]{"mergekey"})
                    .sum("unscheduledqty")
                    .sum("locknum")
                    .sum("pushnum")
                    .sum("scheduledunlockqty")
                    .finish();
            if (!dataSet.hasNext()) {
                dataSet.close();
                orderDs.close();
                return;
            }
            Row row = dataSet.next();
            BigDecimal orderQty = orderQtyMap.getOrDefault(mergeKey, BigDecimal.ZERO);
            BigDecimal unscheduledQty = null == row.getBigDecimal("unscheduledqty") ? BigDecimal.ZERO : row.getBigDecimal("unscheduledqty");
            // Null sums count as zero, and a negative unscheduled quantity is clamped to zero
            // before the status is chosen.
            unscheduledQty = unscheduledQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unscheduledQty;
            BigDecimal locknum = null == row.getBigDecimal("locknum") ? BigDecimal.ZERO : row.getBigDecimal("locknum");
            BigDecimal pushnum = null == row.getBigDecimal("pushnum") ? BigDecimal.ZERO : row.getBigDecimal("pushnum");
            BigDecimal scheduledunlockqty = null == row.getBigDecimal("scheduledunlockqty") ? BigDecimal.ZERO : row.getBigDecimal("scheduledunlockqty");
            dataSet.close();
            orderDs.close();
            // The status defaults to A, and the first matching check wins. Unscheduled equal to
            // the order quantity gives A; lock equal to the order quantity gives B; lock strictly
            // between zero and the order quantity gives C; pushed equal to the order quantity
            // gives D. For example, order 100, unscheduled 40, lock 30 gives C.
            String scheduleStatus = "A";
            if (unscheduledQty.compareTo(orderQty) == 0) {
                scheduleStatus = "A";
            } else if (locknum.compareTo(orderQty) == 0) {
                scheduleStatus = "B";
            } else if (locknum.compareTo(BigDecimal.ZERO) > 0 && locknum.compareTo(orderQty) < 0) {
                scheduleStatus = "C";
            } else if (orderQty.compareTo(pushnum) == 0) {
                scheduleStatus = "D";
            }
            // Values are set between beginInit and endInit, so each changed cell must then be
            // pushed to the client with updateView for this row.
            this.getModel().beginInit();
            this.getModel().setValue("unscheduledqty", unscheduledQty, i);
            this.getModel().setValue("locknum", locknum, i);
            this.getModel().setValue("pushnum", pushnum, i);
            this.getModel().setValue("scheduledunlockqty", scheduledunlockqty, i);
            this.getModel().setValue("schedustatus", scheduleStatus, i);
            this.getModel().endInit();
            this.getView().updateView("unscheduledqty", i);
            this.getView().updateView("locknum", i);
            this.getView().updateView("pushnum", i);
            this.getView().updateView("scheduledunlockqty", i);
            this.getView().updateView("schedustatus", i);
            break;
        }
    }

    /**
     * 刷新子页面
     *
     * @param childPageIdStr
     */
    private void refreshChildView(String childPageIdStr) {
        // Runs the child page's dorefresh operation, then sends the child's queued actions with
        // this response so its client side receives the refresh.
        IFormView childView = getView().getView(childPageIdStr);
        OperateOption operateOption = OperateOption.create();
        childView.invokeOperation("dorefresh", operateOption);
        // 将子页面的指令发送到前端
        this.getView().sendFormAction(childView);
    }

    /**
     * 保存单据体新增或修改数据 至 排程计划
     * 1.查询与插件参数关联的临时数据分录
     * 2.按行状态分类
     * 2.1 若行状态新增，新增
     * 2.2 若行状态修改，修改
     * 2.3 若行状态删除，删除
     * 3.保存至计划表
     *
     * @param filter 特定临时数据筛选项
     */
    private void saveTempDataToPlan(QFilter filter) {
        // 临时数据过滤条件
        QFilter tempDataFilter = ManualScheduleHelper.getTempDataFilter(getView());
        // The helper's temporary-data filter is narrowed by the optional filter, which tosaveone
        // uses to save a single entry row.
        if (filter != null) {
            tempDataFilter.and(filter);
        }
        // Field keys are sorted so every value array built from fieldList has a fixed column
        // order. getAddDyList and getUpdateDyList map those positions to
        // ManualScheduleHelper.getSchedulePlanField in the same order.
        Map<String, String> fieldToTableMap = ManualScheduleHelper.getFieldToTableMap("haveentry");
        // 按照排序后的list加值
        List<String> fieldList = fieldToTableMap.keySet().stream().sorted().collect(Collectors.toList());
        // id and rowstatus are queried to classify rows and to update the temporary table, but
        // they are not plan fields. They and planid are removed from fieldList after the query
        // text is built.
        fieldList.add("entryentity.id");
        fieldList.add("entryentity.rowstatus");
        String queryField = String.join(",", fieldList);
        // 移除不写入计划表的字段
        fieldList.remove("entryentity.planid");
        fieldList.remove("entryentity.id");
        fieldList.remove("entryentity.rowstatus");
        // Three groups of lists: plan rows with an order, plan rows without one, and temporary
        // table rows to delete or update afterwards.
        List<Object> deleteIdList = new ArrayList<>(10);
        List<Object[]> insertList = new ArrayList<>(10);
        List<Object[]> updateList = new ArrayList<>(10);
        List<Object> noOrderDeleteIdList = new ArrayList<>(10);
        List<Object[]> noOrderInsertList = new ArrayList<>(10);
        List<Object[]> noOrderUpdateList = new ArrayList<>(10);
        List<Object> tempDeleteIdList = new ArrayList<>(10);
        List<Object[]> tempUpdateList = new ArrayList<>(10);
        List<Object[]> tempInsertList = new ArrayList<>(10);
        DynamicObjectCollection tempColl = QueryServiceHelper.query("pfcs_scheduleplan_manual", queryField,
                new QFilter[]{tempDataFilter});
        // 分类，according to 行状态
        Map<String, List<DynamicObject>> tempMap = tempColl.stream()
                .collect(Collectors.groupingBy(x -> x.getString("entryentity.rowstatus")));
        // Rows are grouped by row status. Any other status, such as the empty status this save
        // writes back, is skipped, so unchanged rows are not rewritten.
        for (Map.Entry<String, List<DynamicObject>> tempEntry : tempMap.entrySet()) {
            String rowStatus = tempEntry.getKey();
            List<DynamicObject> tempDynList = tempEntry.getValue();
            // 删除 > 计划表、临时单据
            if (StringUtils.equals(rowStatus, ManualDetailStatusEnum.DELETE.getValue())) {
                deletePlan(deleteIdList, noOrderDeleteIdList, tempDeleteIdList, tempDynList);
                // 新增 > 计划表、临时单据
            } else if (StringUtils.equals(rowStatus, ManualDetailStatusEnum.INSERT.getValue())) {
                insetPlan(fieldList, insertList, noOrderInsertList, tempInsertList, tempDynList);
                // 修改 > 计划表、临时单据
            } else if (StringUtils.equals(rowStatus, ManualDetailStatusEnum.UPDATE.getValue())) {
                updatePlan(fieldList, updateList, noOrderUpdateList, tempUpdateList, tempDynList);
            }
        }
        // All nine lists are applied in one call so they share a single transaction.
        saveDataToTable(deleteIdList, noOrderDeleteIdList, updateList, noOrderUpdateList, insertList,
                noOrderInsertList, tempDeleteIdList, tempUpdateList, tempInsertList);
    }

    /**
     * 保存全部数据至表
     * 计划表：通过删除、保存操作处理，有订单时携带回写参数；
     * 临时计划：直接通过sql执行删除和更新
     *
     * @param deleteIdList
     * @param noOrderDeleteIdList
     * @param updateList
     * @param noOrderUpdateList
     * @param insertList
     * @param noOrderInsertList
     * @param tempDeleteIdList
     * @param tempUpdateList
     * @param tempInsertList
     */
    private void saveDataToTable(List<Object> deleteIdList, List<Object> noOrderDeleteIdList, List<Object[]> updateList,
                                 List<Object[]> noOrderUpdateList, List<Object[]> insertList, List<Object[]> noOrderInsertList,
                                 List<Object> tempDeleteIdList, List<Object[]> tempUpdateList, List<Object[]> tempInsertList) {
        DBRoute dbRoute = DBRoute.of("scm");
        Long paramId = getParamId(this.getView().getFormShowParameter());
        String orderCtxId = getOrderCtxId();
        // TX.requiresNew opens a separate transaction. Any failure inside marks it for rollback
        // and rethrows as a KDBizException carrying the cause message, so the plan operations and
        // the temporary-table SQL succeed or fail together.
        try (TXHandle h0 = TX.requiresNew()) {
            // 保存
            try {
                // 删除 计划表 有订单
                if (CollectionUtils.isNotEmpty(deleteIdList)) {
                    OperateOption scheduleOp = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId), orderCtxId, String.valueOf(Boolean.TRUE));
                    OperationServiceHelper.executeOperate("delete", "pfcs_schedulplan_s", deleteIdList.toArray(new Object[0]), scheduleOp);
                }
                //删除 计划表 無订单
                if (CollectionUtils.isNotEmpty(noOrderDeleteIdList)) {
                    OperateOption operateOption = OperateOption.create();
                    // 无订单的计划排程删除附带相应的更新排程参数
                    operateOption.setVariableValue("paramId", String.valueOf(paramId));
                    OperationServiceHelper.executeOperate("delete", "pfcs_schedulplan_s", noOrderDeleteIdList.toArray(new Object[0]), operateOption);
                }
                // 更新 计划表 有订单
                if (CollectionUtils.isNotEmpty(updateList)) {
                    saveScheduleData(updateList, Boolean.TRUE, Boolean.TRUE);
                }
                //更新  计划表  無订单
                if (CollectionUtils.isNotEmpty(noOrderUpdateList)) {
                    saveScheduleData(noOrderUpdateList, Boolean.TRUE, Boolean.FALSE);
                }
                //新增  计划表  有订单
                if (CollectionUtils.isNotEmpty(insertList)) {
                    saveScheduleData(insertList, Boolean.FALSE, Boolean.TRUE);
                }
                //新增  计划表  無订单
                if (CollectionUtils.isNotEmpty(noOrderInsertList)) {
                    saveScheduleData(noOrderInsertList, Boolean.FALSE, Boolean.FALSE);
                }
                // 删除 临时计划 note：大数据量
                if (CollectionUtils.isNotEmpty(tempDeleteIdList)) {
                    // Temporary rows marked deleted are removed by one IN statement on fentryid.
                    SqlBuilder deleteSqlBuilder = new SqlBuilder();
                    deleteSqlBuilder.append("delete from t_pfcs_manualplandetail where", new Object[0]);
                    deleteSqlBuilder.appendIn(" fentryid ", tempDeleteIdList);
                    DB.execute(dbRoute, deleteSqlBuilder);
                }
                // 更新 临时计划
                if (CollectionUtils.isNotEmpty(tempInsertList)) {
                    // Inserted temporary rows receive their newly generated plan id and an empty
                    // row status. Each array is planId, empty status, entry id, matching the three
                    // placeholders, and the rows are split into batches of 5000 by
                    // ManualScheduleHelper.partitionList.
                    StringBuilder insertSql = new StringBuilder("update t_pfcs_manualplandetail set fplanid = ?, frowstatus = ? where fentryid = ?;");
                    List<List<Object[]>> partitionList = ManualScheduleHelper.partitionList(tempInsertList, 5000);
                    for (List<Object[]> objects : partitionList) {
                        DB.executeBatch(dbRoute, insertSql.toString(), objects);
                    }
                }
                // 更新 临时计划
                if (CollectionUtils.isNotEmpty(tempUpdateList)) {
                    // Updated temporary rows only have their status cleared. Each array is the
                    // empty status followed by the entry id.
                    StringBuilder updateSql = new StringBuilder("update t_pfcs_manualplandetail set frowstatus = ? where fentryid = ? ;");
                    List<List<Object[]>> partitionList = ManualScheduleHelper.partitionList(tempUpdateList, 5000);
                    for (List<Object[]> objects : partitionList) {
                        DB.executeBatch(dbRoute, updateSql.toString(), objects);
                    }
                }
            } catch (Exception throwable) {
                logger.error("ManualScheduleFormPlugin-save ", throwable);
                h0.markRollback();
                throw new KDBizException(ResManager.loadKDString("保存失败:%s", "ManualScheduleFormPlugin_0", "mmc-pfcs-formplugin", throwable.getMessage()));
            }
        }
    }

    /**
     * 保存集合
     *
     * @param insertList
     * @param isUpdate      是否更新
     * @param needWriteBack 是否回写
     */
    private void saveScheduleData(List<Object[]> insertList, Boolean isUpdate, Boolean needWriteBack) {
        List<DynamicObject> insertDyList = new ArrayList<>(10);
        List<String> schedulePlanField = ManualScheduleHelper.getSchedulePlanField();
        String[] schedulePlanFieldArray = schedulePlanField.toArray(new String[0]);
        // 更新
        if (isUpdate) {
            // Updates load the existing plan objects and overwrite their fields; inserts create
            // new objects. Both map array positions to the getSchedulePlanField names.
            insertDyList.addAll(getUpdateDyList(insertList, schedulePlanFieldArray));
            // 新增
        } else {
            insertDyList.addAll(getAddDyList(insertList, schedulePlanFieldArray));
        }
        OperateOption operateOption = null;
        Long paramId = getParamId(getView().getFormShowParameter());
        //是否参数回写，true为存在订单，false为无订单纯临时计划
        if (needWriteBack) {
            String orderCtxId = getOrderCtxId();
            operateOption = SchedulePlanHelper.getScheduleOp(String.valueOf(Boolean.TRUE), String.valueOf(paramId), orderCtxId, String.valueOf(Boolean.TRUE));
        } else {
            operateOption = OperateOption.create();
            operateOption.setVariableValue("fromWorkBench", String.valueOf(Boolean.TRUE));
            operateOption.setVariableValue("paramId", String.valueOf(paramId));
        }
        OperationResult result = SaveServiceHelper.saveOperate("pfcs_schedulplan_s",
                insertDyList.toArray(new DynamicObject[0]), operateOption);
        // On failure, the operation message and every validation error message are joined one per
        // line and thrown, which makes saveDataToTable roll back the whole save.
        if (!result.isSuccess()) {
            ValidateResultCollection validateResult = result.getValidateResult();
            StringBuilder stringBuilder = new StringBuilder();
            if (StringUtils.isNotBlank(result.getMessage())) {
                stringBuilder.append(result.getMessage()).append("\r\n");
            }
            List<ValidateResult> validateErrors = validateResult.getValidateErrors();
            for (ValidateResult validateError : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = validateError.getAllErrorInfo();
                for (OperateErrorInfo errorInfo : allErrorInfo) {
                    stringBuilder.append(errorInfo.getMessage()).append("\r\n");
                }
            }
            throw new KDBizException(stringBuilder.toString());
        }
    }

    /**
     * 更新数据集合
     *
     * @param updatetList
     * @param schedulePlanFieldArray
     * @return List<DynamicObject> updateDyList
     */
    private List<DynamicObject> getUpdateDyList(List<Object[]> updatetList, String[] schedulePlanFieldArray) {
        List<DynamicObject> updateDyList = new ArrayList<>(10);
        List<Object> idList = new ArrayList<>(16);
        // 获取更新所需计划id
        for (Object[] obj : updatetList) {
            // In update arrays, the last slot is the plan id appended by updatePlan. All earlier
            // slots line up with the plan field names.
            Object id = obj[obj.length - 1];
            idList.add(id);
        }
        // 从数据库中获取实体集合
        DynamicObject[] updateData = BusinessDataServiceHelper.load(idList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("pfcs_schedulplan_s"));
        // 创建id到数据映射
        Map<Object, DynamicObject> idToDataMap = new HashMap<>(updateData.length);
        for (DynamicObject data : updateData) {
            Object dataId = data.get("id");
            idToDataMap.put(dataId, data);
        }
        // 更新数据
        for (Object[] obj : updatetList) {
            Object currentId = obj[obj.length - 1];
            // 获取对应的数据
            DynamicObject existingData = idToDataMap.get(currentId);
            // Plans are loaded in one call before this loop. A plan id that no longer exists has
            // no loaded object, so its row is skipped without error.
            if (existingData != null) {
                // 遍历字段和对应的值
                for (int i = 0; i < obj.length - 1; i++) {
                    // Only the first length-1 positions are fields, so the trailing plan id is
                    // never written as a field value.
                    String field = schedulePlanFieldArray[i];
                    Object value = obj[i];
                    // 设置对应的字段和值
                    existingData.set(field, value);
                }
                updateDyList.add(existingData);
            }
        }
        return updateDyList;
    }

    /**
     * 新增数据集合
     *
     * @param insertList
     * @param schedulePlanFieldArray
     * @return List<DynamicObject> insertDyList
     */
    private List<DynamicObject> getAddDyList(List<Object[]> insertList, String[] schedulePlanFieldArray) {
        List<DynamicObject> insertDyList = new ArrayList<>(10);
        // The current user and one timestamp are taken once, so every plan created in this batch
        // shares the same creator and create time.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser("number");
        Date date = new Date();
        for (Object[] obj : insertList) {
            // 创建新的数据实体(注意setvalue)
            DynamicObject schedulePlanDy = new DynamicObject(EntityMetadataCache.getDataEntityType("pfcs_schedulplan_s"));
            // Unlike updates, every position is written here, including the new plan id and the
            // empty trailing slot from insetPlan. getSchedulePlanField therefore needs two more
            // names than fieldList.
            for (int i = 0; i < obj.length; i++) {
                String field = schedulePlanFieldArray[i];
                Object o = obj[i];
                schedulePlanDy.set(field, o);
                // 如果字段包含 "_id"，则进行额外处理
                if (field.contains("_id")) {
                    // For a key such as productorg_id, the text before _id, productorg, is also
                    // set when the plan type has that property, so both the property and its id
                    // field receive the value.
                    String baseDataField = field.split("_id")[0];
                    if (schedulePlanDy.containsProperty(baseDataField)) {
                        schedulePlanDy.set(baseDataField, o);
                    }
                }
            }
            schedulePlanDy.set("creator", currentUser);
            schedulePlanDy.set("createtime", date);
            insertDyList.add(schedulePlanDy);
        }
        return insertDyList;
    }

    /**
     * 更新plan集合
     *
     * @param fieldList
     * @param updateList
     * @param noOrderUpdateList
     * @param tempUpdateList
     * @param tempDynList
     */
    private void updatePlan(List<String> fieldList, List<Object[]> updateList, List<Object[]> noOrderUpdateList,
                            List<Object[]> tempUpdateList, List<DynamicObject> tempDynList) {
        for (DynamicObject tempDyn : tempDynList) {
            // Each array holds the sorted field values followed by the plan id, which is the
            // layout getUpdateDyList reads.
            Object[] values = new Object[fieldList.size() + 1];
            for (int i = 0; i < fieldList.size(); i++) {
                values[i] = tempDyn.get(fieldList.get(i));
            }
            // Rows whose datasource is neither CAL nor ADJUST_HAVE_ORDER go to the order-less
            // list. Only those two sources take the order-linked save path.
            values[fieldList.size()] = tempDyn.getLong("entryentity.planid");
            // 更新 计划表 无订单排程
            if (!StringUtils.equals(tempDyn.getString("entryentity.datasource"),
                    SchedulePlanDataSourceEnum.CAL.getValue())
                    && !StringUtils.equals(tempDyn.getString("entryentity.datasource"),
                    SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue())) {
                noOrderUpdateList.add(values);
            } else {
                // 更新 计划表 有订单排程
                updateList.add(values);
            }
            // 更新 临时计划
            Object[] tempValues = new Object[]{"", tempDyn.getLong("entryentity.id")};
            // The temporary row's status is cleared after saving, so the next save skips it.
            tempUpdateList.add(tempValues);
        }
    }

    /**
     * 新增至plan集合
     *
     * @param fieldList
     * @param insertList
     * @param noOrderInsertList
     * @param tempInsertList
     * @param tempDynList
     */
    private void insetPlan(List<String> fieldList, List<Object[]> insertList, List<Object[]> noOrderInsertList,
                           List<Object[]> tempInsertList, List<DynamicObject> tempDynList) {
        // 生成计划排程id
        MpsPlanIDGen mpsPlanIDGen = new MpsPlanIDGen(tempDynList.size());
        // The generator is sized to the number of inserted rows and hands out one new plan id per
        // row.
        for (int i = 0; i < tempDynList.size(); i++) {
            DynamicObject tempDyn = tempDynList.get(i);
            // Insert arrays carry the sorted field values, the new plan id and an empty trailing
            // value: two slots more than fieldList.
            Object[] values = new Object[fieldList.size() + 2];
            for (int j = 0; j < fieldList.size(); j++) {
                values[j] = tempDyn.get(fieldList.get(j));
            }
            long planId = mpsPlanIDGen.next();
            values[fieldList.size()] = planId;
            values[fieldList.size() + 1] = "";
            // 添加 计划表 无订单排程
            if (!StringUtils.equals(tempDyn.getString("entryentity.datasource"),
                    SchedulePlanDataSourceEnum.CAL.getValue())
                    && !StringUtils.equals(tempDyn.getString("entryentity.datasource"),
                    SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue())) {
                noOrderInsertList.add(values);
            } else {
                // 添加 计划表 有订单排程
                insertList.add(values);
            }
            // 更新 临时计划
            Object[] tempValues = new Object[]{planId, "", tempDyn.getLong("entryentity.id")};
            // The same plan id is written back to the temporary row, so a later update or delete
            // of that row finds its plan.
            tempInsertList.add(tempValues);
        }
    }

    /**
     * 删除plan集合
     *
     * @param deleteIdList
     * @param noOrderDeleteIdList
     * @param tempDeleteIdList
     * @param tempDynList
     */
    private void deletePlan(List<Object> deleteIdList, List<Object> noOrderDeleteIdList,
                            List<Object> tempDeleteIdList, List<DynamicObject> tempDynList) {
        // The plan table is deleted by each row's stored planid and the temporary table by its
        // entry id. The split by datasource follows the same rule as inserts and updates.
        tempDynList.forEach(x -> {
            // 删除 计划表  无订单排程
            if (!StringUtils.equals(x.getString("entryentity.datasource"),
                    SchedulePlanDataSourceEnum.CAL.getValue())
                    && !StringUtils.equals(x.getString("entryentity.datasource"),
                    SchedulePlanDataSourceEnum.ADJUST_HAVE_ORDER.getValue())) {
                noOrderDeleteIdList.add(x.getLong("entryentity.planid"));
            } else {
                // 删除 计划表  有订单排程
                deleteIdList.add(x.getLong("entryentity.planid"));
            }
            // 临时 计划
            tempDeleteIdList.add(x.getLong("entryentity.id"));
        });
    }

    /**
     * 初始化 临时筛选单据表 临时数据
     */
    private void initTempData() {
        // With a param id of 0, the method returns without touching the temporary record.
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        if (paramId == 0) {
            return;
        }
        DynamicObject paramDyn = SchedulePlanHelper.queryComputeParam(paramId,
                "produceorg, proplandate, plandays");
        Date startDate = paramDyn.getDate("proplandate");
        // The window runs from proplandate to proplandate plus plandays, both inclusive. With
        // plandays 7 starting on the 1st, plans dated the 1st through the 8th are copied.
        Date endDate = DateUtils.addDay(startDate, paramDyn.getInt("plandays"));

        // 初始化 计划表 数据
        QFilter orgFilter = new QFilter("productorg", "=", paramDyn.getLong("produceorg"));
        QFilter timeFilter = new QFilter("scheduledate", ">=", startDate).and("scheduledate",
                "<=", endDate);
        // Only plans of the producing org with a quantity above zero are copied.
        QFilter qtyFilter = new QFilter("scheduleqty", ">", BigDecimal.ZERO);
        Map<String, String> fieldToTableMap = ManualScheduleHelper.getFieldToTableMap("noentry");
        // 重命名
        fieldToTableMap.remove("planid");
        // The plan's own id is queried as id and later stored as planid on the temporary entry, so
        // the map's planid entry is swapped for id.
        fieldToTableMap.put("id", "fplanid");
        Set<String> fieldSet = fieldToTableMap.keySet();
        String fieldStr = String.join(",", fieldSet);
        DynamicObjectCollection planColl = QueryServiceHelper.query("pfcs_schedulplan_s", fieldStr,
                new QFilter[]{orgFilter, timeFilter, qtyFilter});

        // 初始化 临时筛选单据表 基础数据
        long tempDataId = ManualScheduleHelper.getTempDataId(paramId);
        DynamicObject manualDyn;
        // A missing temporary record is created with a new id and status A. An existing one is
        // reloaded and its entries cleared, so the copy below fully replaces its rows.
        if (tempDataId == 0) {
            manualDyn = new DynamicObject(EntityMetadataCache.getDataEntityType("pfcs_scheduleplan_manual"));
            manualDyn.set("id", ID.genLongId());
            manualDyn.set("paramid", paramId);
            manualDyn.set("creator", RequestContext.get().getCurrUserId());
            manualDyn.set("billstatus", "A");
            manualDyn.set("createtime", new Date());
        } else {
            // 加载数据，先清理面板数据
            manualDyn = BusinessDataServiceHelper.loadSingle(tempDataId, "pfcs_scheduleplan_manual");
            manualDyn.getDynamicObjectCollection("entryentity").clear();
        }
        manualDyn.set("modifytime", new Date());
        DynamicObjectCollection entryColl = manualDyn.getDynamicObjectCollection("entryentity");
        // fieldSet is the map's live key view, so removing id here also drops it from the map. The
        // query above has already used it.
        fieldSet.remove("id");
        for (DynamicObject planDyn : planColl) {
            DynamicObject entryDyn = entryColl.addNew();
            for (String field : fieldSet) {
                entryDyn.set(field, planDyn.get(field));
            }
            // Each entry keeps the source plan id, which later deletes and updates use to find the
            // plan.
            entryDyn.set("planid", planDyn.get("id"));
        }
        SaveServiceHelper.save(new DynamicObject[]{manualDyn});
    }

    /**
     * 获取数据实体
     *
     * @return
     */
    private DynamicObject getDataEntity() {
        DynamicObject dynamicObject = new DynamicObject(this.getModel().getDataEntityType());
        DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection(KEY_ENTRYENTITY);
        DynamicObjectType entryentityType = entryCol.getDynamicObjectType();
        // 订单分录数据
        DataSet order = getOrder();
        // 合并维度字段集合
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        // Merge dimensions that are already locked columns get no extra dynamic column, but they
        // still take part in grouping and in the merge key text.
        List<String> mergeKeyList = new ArrayList<>(16);
        for (String mergeKey : mergeDimension) {
            if (Arrays.asList(lockFields).contains(mergeKey)) {
                continue;
            }
            mergeKeyList.add(mergeKey);
            displayFields.add(mergeKey);
        }
        // groupFields holds every merge dimension plus mergekey. The grouped rows keep only these
        // fields and the aggregates, so materiel and sourceunit, read below, must be among the
        // merge dimensions.
        String[] groupFields = new String[mergeDimension.size() + 1];
        for (int i = 0; i < mergeDimension.size(); i++) {
            groupFields[i] = mergeDimension.get(i);
        }
        // 按合并维度及mergekey分组
        groupFields[mergeDimension.size()] = "mergekey";
        //计算出合并维度内的订单数量
        Map<String, BigDecimal> orderQtyMapByMergekey = getOrderQtyMapByMergekey(order.copy());
        //按维度分组汇总数量，需求日期取最小日期
        DataSet unscheduledqtyDs = order.copy().groupBy(groupFields)
                .sum("locknum")
                .sum("pushnum")
                .sum("unscheduledqty")
                .sum("scheduledunlockqty")
                .min("demanddate")
                .finish();
        //排程计划下达总数统计
        Map<String, BigDecimal> orderSchduleMap = orderSchduleMap(unscheduledqtyDs.copy());
        // Each pass over the grouped data uses a copy because iterating a DataSet consumes it.
        // Only the final row loop reads unscheduledqtyDs itself.
        Set<Long> materialList = new HashSet<>(16);
        Set<Long> unitList = new HashSet<>(16);
        // 存储动态单据体需要查询的基础资料，不含单位
        Map<String, Set<Long>> baseDataMap = new HashMap<>(16);
        Map<String, Map<Object, DynamicObject>> baseDataDy = new HashMap<>(16);
        //收集物料、单位及基础资料类型动态字段的id，用于批量查询
        for (Row row : unscheduledqtyDs.copy()) {
            // The first pass collects material, unit and basedata ids for each dynamic dimension,
            // so each type is loaded in one cached batch instead of once per row.
            Long materiel = row.getLong("materiel");
            Long sourceUnit = row.getLong("sourceunit");
            materialList.add(materiel);
            unitList.add(sourceUnit);
            for (String mergeKey : mergeKeyList) {
                // Only dimensions recorded in baseDataEntityKeyMap by getFillDimensionList are
                // treated as basedata. Others are copied as raw values later.
                if (baseDataEntityKeyMap.containsKey(mergeKey)) {
                    Set<Long> idList = baseDataMap.get(mergeKey);
                    if (null == idList) {
                        idList = new HashSet<>(16);
                    }
                    idList.add(row.getLong(mergeKey));
                    baseDataMap.put(mergeKey, idList);
                }
            }
        }
        // 动态字段基础资料类型数据批量查询
        for (String mergeKey : mergeKeyList) {
            if (baseDataEntityKeyMap.containsKey(mergeKey)) {
                String baseDataEntityId = baseDataEntityKeyMap.get(mergeKey);
                Set<Long> idList = baseDataMap.get(mergeKey);
                if (null != idList) {
                    QFilter qFilter = new QFilter("id", "in", idList);
                    Map<Object, DynamicObject> objectDynamicObjectMap = baseDataDy.get(mergeKey);
                    if (null == objectDynamicObjectMap) {
                        objectDynamicObjectMap = new HashMap<>(16);
                    }
                    objectDynamicObjectMap.putAll(BusinessDataServiceHelper.loadFromCache(baseDataEntityId, qFilter.toArray()));
                    baseDataDy.put(mergeKey, objectDynamicObjectMap);
                }
            }
        }
        // 批量查询物料与计量单位
        QFilter qMaterial = new QFilter("id", "in",
                materialList);
        Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material",
                qMaterial.toArray());
        QFilter qUnit = new QFilter("id", "in",
                unitList);
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
                qUnit.toArray());
        // 订单分录  - 单据体赋值
        for (Row row : unscheduledqtyDs) {
            DynamicObject newRow = new DynamicObject(entryentityType);
            // 订单基础信息
            DynamicObject materiel = materialMap.get(row.getLong("materiel"));
            // Both the basedata object and its _id column are set. An id missing from the cache
            // map leaves the object null while the id is still set.
            newRow.set("materiel", materiel);
            newRow.set("materiel_id", row.getLong("materiel"));
            DynamicObject sourceunit = unitMap.get(row.getLong("sourceunit"));
            newRow.set("sourceunit", sourceunit);
            newRow.set("sourceunit_id", row.getLong("sourceunit"));
            newRow.set("demanddate", row.getDate("demanddate"));
            String mergekey = row.getString("mergekey");
            newRow.set("mergekey", row.get("mergekey"));
            // The order quantity comes from the per-mergekey totals, where each order is counted
            // once, not from the grouped sum. It is zero when the mergekey has no total.
            BigDecimal orderqty = orderQtyMapByMergekey.getOrDefault(mergekey, BigDecimal.ZERO);
            newRow.set("orderqty", orderqty);
            //订单生成排程字段汇总
            StringBuilder planmergekey = new StringBuilder();
            // The key text joins each non-blank dimension value with a trailing underscore,
            // exactly as orderSchduleMap builds it, so lookups match. For example, values 1001, 7
            // and a blank give 1001_7_, and the blank value is dropped.
            for (String mergeKey : mergeDimension) {
                String merge = row.getString(mergeKey);
                // 过滤null的key
                if (StringUtils.isNotBlank(merge)) {
                    planmergekey.append(merge).append("_");
                }
            }
            //根据日期字段获取排程下达数量并汇总
            BigDecimal schduleqty = BigDecimal.ZERO;
            // Each date column gets its summed temporary quantity, or zero when none, and the row
            // total adds them up. The lookup key appends another underscore and the date text, so
            // it matches only when ManualScheduleHelper.formatDate yields the same text as the
            // date column keys.
            for (String dateField : scheduleDateList) {
                String key = planmergekey + "_" + dateField;
                BigDecimal dateSchduleCount = orderSchduleMap.get(key);
                if (null == dateSchduleCount) {
                    dateSchduleCount = BigDecimal.ZERO;
                }
                newRow.set(dateField, dateSchduleCount);
                schduleqty = schduleqty.add(dateSchduleCount);
                // Date columns are marked visible here because beforeBindData hides any column
                // outside displayFields.
                displayFields.add(dateField);
            }
            newRow.set("schduleqty", schduleqty);
            BigDecimal unscheduledQty = null == row.getBigDecimal("unscheduledqty") ? BigDecimal.ZERO : row.getBigDecimal("unscheduledqty");
            // 未排程数量小于0时取0
            newRow.set("unscheduledqty", unscheduledQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : unscheduledQty);
            BigDecimal locknum = null == row.getBigDecimal("locknum") ? BigDecimal.ZERO : row.getBigDecimal("locknum");
            BigDecimal pushnum = null == row.getBigDecimal("pushnum") ? BigDecimal.ZERO : row.getBigDecimal("pushnum");
            BigDecimal scheduledunlockqty = null == row.getBigDecimal("scheduledunlockqty") ? BigDecimal.ZERO : row.getBigDecimal("scheduledunlockqty");
            newRow.set("locknum", locknum);
            newRow.set("pushnum", pushnum);
            // For the status below, the first matching check wins. Lock 0 gives A; lock 100 of
            // order 100 gives B; lock 30 of 100 gives C. Lock 120 of order 100 with pushed 50
            // matches no check and leaves the status unset.
            newRow.set("scheduledunlockqty", scheduledunlockqty);
            //订单状态
            //A：锁单数量=0
            //B：锁单数量=订单数量
            //C：0 <锁单数量<订单数量
            //D：锁单数量=已下达数量
            if (locknum.compareTo(BigDecimal.ZERO) == 0) {
                newRow.set("schedustatus", "A");
            } else if (locknum.compareTo(orderqty) == 0) {
                newRow.set("schedustatus", "B");
            } else if (locknum.compareTo(BigDecimal.ZERO) > 0 && locknum.compareTo(orderqty) < 0) {
                newRow.set("schedustatus", "C");
            } else if (locknum.compareTo(pushnum) == 0) {
                newRow.set("schedustatus", "D");
            }
            //合并维度动态字段赋值，基础资料类型取已批量查询的数据
            for (String mergeKey : mergeKeyList) {
                // Basedata dimensions get the object loaded for their id. Other dimensions take
                // the grouped value as it is.
                if (baseDataDy.containsKey(mergeKey)) {
                    Map<Object, DynamicObject> objectDynamicObjectMap = baseDataDy.get(mergeKey);
                    newRow.set(mergeKey, objectDynamicObjectMap.get(row.getLong(mergeKey)));
                } else {
                    newRow.set(mergeKey, row.get(mergeKey));
                }
            }
            entryCol.add(newRow);
        }
        unscheduledqtyDs.close();
        order.close();
        // The workbench service receives the finished entry collection and can change its rows
        // before the entity is returned.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        pluginProxy.callReplace(p -> {
            p.setDataEntity(entryCol);
            return null;
        });
        return dynamicObject;
    }

    protected String getUnitFieldKey() {
        // Returns the metadata id, not the key, of the sourceunit column, or null when the entry
        // has no such column.
        EntryAp entryAp = getEntryApByMeta();
        @SuppressWarnings("unchecked") List<ControlAp<?>> items = (List<ControlAp<?>>) entryAp.getItems();
        String unitFieldId = null;
        for (ControlAp<?> ap : items) {
            if (StringUtils.equalsIgnoreCase(ap.getKey(), FIELD_SOURCEUNIT)) {
                unitFieldId = ap.getId();
                break;
            }
        }
        return unitFieldId;
    }

    /**
     * 展示内嵌面板
     *
     * @param targetKey
     */
    private void showInContainerForm(String targetKey) {
        // currTab is recorded first, so the refresh and save handlers see the tab even when it has
        // no child page.
        this.getPageCache().put("currTab", targetKey);
        String targetPageId = this.getPageCache().get(targetKey);
        // 有缓存，刷新即可
        if (StringUtils.isNotBlank(targetPageId)) {
            // A cached page id means the child panel already exists, so it is refreshed rather
            // than opened a second time.
            refreshChildView(targetPageId);

            // 物料排程为分录字段，不需要加载
        } else if (StringUtils.isBlank(targetPageId) && !StringUtils.equals(targetKey, MAT_TAB)) {
            // 第一次打开，构建内嵌面板
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(LINE_FORMID);
            // The date and line tabs open the same child form in their own container. Only the
            // openType parameter differs: date for the date tab, line otherwise.
            String type = StringUtils.equals(targetKey, DATE_TAB) ? "date" : "line";
            formShowParameter.setCustomParam("openType", type);
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(targetKey);
            StyleCss style = new StyleCss();
            style.setWidth("100%");
            style.setHeight("100%");
            formShowParameter.getOpenStyle().setInlineStyleCss(style);
            this.getView().showForm(formShowParameter);
            // The new child's page id is cached under the tab key. refreshData removes these
            // entries to force a fresh panel.
            getPageCache().put(targetKey, formShowParameter.getPageId());
        }
    }

    /**
     * 递归查找动态列表
     *
     * @return
     */
    private Control findControl() {
        // Searches from the form root through nested containers. When nothing matches, an empty
        // Control is returned instead of null.
        FormRoot root = (FormRoot) this.getView().getRootControl();
        Control control = findControl(KEY_ENTRYENTITY, root.getItems());
        if (null != control) {
            return control;
        }
        return new Control();
    }

    /**
     * 递归查到动态字段列表
     *
     * @param key
     * @param items
     * @return
     */
    private Control findControl(String key, List<Control> items) {
        // Depth first: a container's children are searched before its later siblings, and the
        // first control with the key wins.
        for (Control ctl : items) {
            if (key.equals(ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * 単元格显示颜色
     */
    protected CellStyle getBackGroundColorCell(String currColor, Object newValue, int rowIndex) {
        // Builds one cell style with a white background, newValue as the font colour, and
        // currColor as the field key at rowIndex.
        CellStyle c = new CellStyle();
        c.setBackColor("#ffffff");
        c.setForeColor((String) newValue);
        c.setFieldKey(currColor);
        c.setRow(rowIndex);
        return c;
    }

    /**
     * 超过订单需求日期的单元格字体设为红色
     *
     * @param entryEntity
     * @return
     */
    private List<CellStyle> getOverDateCellStyleList(DynamicObject[] entryEntity) {
        // The demand date is formatted with the yy/M/d pattern, which drops its time, and compared
        // as a date with each date column key. Any later key gets the colour style, and rows
        // without a demand date get none.
        List<CellStyle> styles = new ArrayList<>(16);
        for (int i = 0; i < entryEntity.length; i++) {
            DynamicObject row = entryEntity[i];
            // 获取单据中需要的时间
            Date demanddate = row.getDate("demanddate");
            if (demanddate != null) {
                String demandDateStr = sdf.format(demanddate);
                for (String dateKey : scheduleDateList) {
                    if (ManualScheduleHelper.parseDate(dateKey).compareTo(ManualScheduleHelper.parseDate(demandDateStr)) > 0) {
                        String colorStr = "#fb2323";
                        styles.add(getBackGroundColorCell(dateKey, colorStr, i));
                    }
                }
            }
        }
        return styles;
    }

    /**
     * 根据表单参数获取 订单数据源
     *
     * @return
     */
    private String getOrderCtxId() {
        // Reads the order data source id from the parent page cache, so it can be null or blank.
        // Callers that parse it check for blank first.
        return this.getView().getParentView().getPageCache().get("ctxid");
    }

    /**
     * 根据表单参数获取 数据id
     *
     * @param showParameter
     * @return
     */
    private Long getParamId(FormShowParameter showParameter) {
        // Long.parseLong throws NumberFormatException when paramIdStr is missing or not a number,
        // so every caller needs the show parameter to carry it.
        String paramIdStr = (String) showParameter.getCustomParam("paramIdStr");
        return Long.parseLong(paramIdStr);
    }

    /**
     * 根据元数据动态构造EntryAp
     */
    private EntryAp createEntryAp(Long paramId) {
        //创建需要用到的EntityMetadata对象
        String entity = MetadataDao.getIdByNumber(PFCS_MANUAL_SCHEDULE, MetaCategory.Entity);
        // The entity metadata is read so each new quantity field can be bound to it.
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entity, MetaCategory.Entity);
        //动态创建EntryAp
        EntryAp entryAp = getEntryApByMeta();
        // Items come from the form's entry ap, so the date columns are appended after its existing
        // columns. The key is then renamed to entryap.
        List<ControlAp<?>> items = entryAp.getItems();
        String unitKey = getUnitFieldKey();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(true);
        //动态添加分组列
        List<FillDimensionModel> dimensionList = getFillDimensionList(paramId);
        // One column per schedule date. Key, id and caption all come from the dimension model, the
        // width is 100px, and value changes fire update events.
        if (dimensionList.size() > 0) {
            for (FillDimensionModel fillDimension : dimensionList) {
                EntryFieldAp apMat = new EntryFieldAp();
                apMat.setId(fillDimension.getFormId());
                apMat.setKey(fillDimension.getFormId());
                apMat.setWidth(new LocaleString("100px"));
                apMat.setName(new LocaleString(fillDimension.getName()));
                // 开启更新事件
                apMat.setFireUpdEvt(true);
                if (fillDimension.getField() instanceof QtyField) {
                    QtyField qtyField = new QtyField();
                    qtyField.setId(fillDimension.getFormId());
                    qtyField.setKey(fillDimension.getFormId());
                    qtyField.setEntityMetadata(entitymeta);
                    qtyField.setUnitFieldId(unitKey);
                    // Quantity fields are tied to the sourceunit column by id and accept only
                    // values from zero upward.
                    qtyField.setDataScope("[0,)");
                    apMat.setField(qtyField);
                } else {
                    apMat.setField(fillDimension.getField());
                }
                items.add(apMat);
            }
        }
        return entryAp;
    }

    /**
     * 根据元数据获取表体EntryAp
     */
    protected EntryAp getEntryApByMeta() {
        // Reads the runtime form and entity metadata of pfcs_manual_schedule, binds them, and
        // returns the form's entryentity ap. If the form has none, the blank EntryAp keyed
        // entryentity is returned.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        String entityId = MetadataDao.getIdByNumber(PFCS_MANUAL_SCHEDULE, MetaCategory.Entity);
        FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
        EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        formmeta.bindEntityMetadata(entitymeta);
        for (ControlAp<?> ap : formmeta.getItems()) {
            if (StringUtils.equals("entryentity", ap.getKey())) {
                entryAp = (EntryAp) ap;
                break;
            }
        }
        return entryAp;
    }

    /**
     * 向单据体动态注册日期数量属性
     */
    private void registerEntityType(MainEntityType newMainType) {
        // Adds one QtyProp per date column, named by its form id, so entry rows can hold the
        // values getDataEntity sets for each date key. Dimensions without a QtyField get no
        // property.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(KEY_ENTRYENTITY);
        //根据单据参数排程周期信息，向单据体动态添加数量属性，模板内无需存在对应字段
        List<FillDimensionModel> dimensionList = getFillDimensionList(getParamId(this.getView().getFormShowParameter()));
        if (dimensionList.size() > 0) {
            for (FillDimensionModel dimension : dimensionList) {
                if (dimension.getField() instanceof QtyField) {
                    QtyProp qtyProp = new QtyProp();
                    qtyProp.setName(dimension.getFormId());
                    entryType.addProperty(qtyProp);
                }
            }
        }
    }

    /**
     * 分录信息处理：从数据源中筛选
     * 仅查询排程关心的字段
     *
     * @return
     */
    private DataSet getOrder() {
        List<QFilter> filterList = getOrderAllQFilter();
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        List<String> entryFieldKeyList = ManualScheduleHelper.getEntryFieldKeyList("pfcs_unscheduledorders", KEY_ENTRYENTITY);
        List<String> keys = new ArrayList<>(16);
        // 跳过锁定字段，分录字段加分录前缀
        for (String mergeKey : mergeDimension) {
            if (Arrays.asList(lockFields).contains(mergeKey)) {
                continue;
            }
            // Dimensions that are entry fields of pfcs_unscheduledorders are selected through
            // entryentity and aliased back to the bare name, so grouping can use the plain
            // dimension name. Lock fields are already covered by the fixed select list.
            String key = entryFieldKeyList.contains(mergeKey) ? "entryentity." + mergeKey + " " + mergeKey : mergeKey;
            keys.add(key);
        }
        String mergeField = String.join(",", keys);
        // The fixed fields include the order id and entry-level lock, push and unscheduled
        // amounts, so the result has one row per order entry, with the order quantity repeated on
        // each.
        DataSet dataSet = QueryServiceHelper.queryDataSet("getOrderAlgo", "pfcs_unscheduledorders",
                unscheduledSelectFields + "," + mergeField, filterList.toArray(new QFilter[0]), "");
        return dataSet;
    }

    /**
     * 订单所有默认过滤条件
     */
    private List<QFilter> getOrderAllQFilter() {
        // The ctxid filter is added only when the parent page supplied one. Non-source records are
        // always excluded, and extension filters are appended last.
        List<QFilter> filterList = new ArrayList<>(2);
        String ctxId = getOrderCtxId();
        if (StringUtils.isNotBlank(ctxId)) {
            QFilter filter = new QFilter("ctxid", "=", Long.parseLong(ctxId));
            filterList.add(filter);
        }
        // 过滤掉非源状态
        QFilter qNonSource = new QFilter("datasource", "!=", ManualOriginStatusEnum.NONSOURCE.getValue());
        filterList.add(qNonSource);
        //订单附加过滤条件
        List<QFilter> orderFilter = getOrderFilter(this.getView());
        filterList.addAll(orderFilter);
        return filterList;
    }

    /**
     * 订单附加过滤条件，由ScheduleWorkbenchService扩展的setOrderQfilter提供
     * 扩展插件service="PFCS_SCHEDULEWORKBENCH_EXT"
     *
     * @param view
     * @return
     */
    protected List<QFilter> getOrderFilter(IFormView view) {
        // The lambda stores the service's filters in an AtomicReference because it cannot assign a
        // local variable. The reference's value is what this method returns.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(),
                ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<List<QFilter>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent(p -> {
            List<QFilter> qFilters = p.setOrderQfilter(view);
            reference.set(qFilters);
            return reference.get();
        });
        return reference.get();
    }

    /**
     * 获取已排程计划排程
     *
     * @param unscheduledorderDs
     * @return
     */
    private Map<String, BigDecimal> orderSchduleMap(DataSet unscheduledorderDs) {
        // Temporary schedule rows for this param id, excluding deleted ones, are summed per merge
        // key and schedule date, so each date appears once per key.
        DataSet mainUnscheduledOrderDs = unscheduledorderDs.copy();
        QFilter paramFilter = new QFilter("paramid", "=", getParamId(this.getView().getFormShowParameter()));
        QFilter statusFilter = new QFilter("entryentity.rowstatus", "!=", ManualDetailStatusEnum.DELETE.getValue());
        DataSet schedulplanDs = QueryServiceHelper.queryDataSet("getOrderAlgo", "pfcs_scheduleplan_manual",
                schedulplanSelectFields, new QFilter[]{paramFilter, statusFilter}, "");
        //按照排程计划排程日期分组得到合计，每个维度内的相同日期只保留一条数据
        DataSet sumScheduleDs = schedulplanDs.groupBy(new String[]{"planmergekey", "scheduledate"}).sum("scheduleqty").finish();
        // The left join keeps every order group. Groups with no scheduled rows get a null date and
        // are skipped below.
        mainUnscheduledOrderDs = mainUnscheduledOrderDs.leftJoin(sumScheduleDs)
                .on("mergekey", "planmergekey")
                .select(mainUnscheduledOrderDs.getRowMeta().getFieldNames(), new String[]{"scheduledate", "scheduleqty"})
                .finish();
        Map<String, BigDecimal> orderSchduleMap = new HashMap<>(16);
        List<String> mergeDimension = ManualScheduleHelper.getMergeDimension();
        for (Row row : mainUnscheduledOrderDs) {
            Date scheduledate = row.getDate("scheduledate");
            if (null == scheduledate) {
                continue;
            }
            String formattedDate = ManualScheduleHelper.formatDate(scheduledate);
            BigDecimal schduleqty = row.getBigDecimal("scheduleqty");
            // 计划汇总
            StringBuilder planmergekey = new StringBuilder();
            for (String mergeKey : mergeDimension) {
                String merge = row.getString(mergeKey);
                // 过滤null的key
                if (StringUtils.isNotBlank(merge)) {
                    planmergekey.append(merge).append("_");
                }
            }
            //拼接合并字段维度、日期作为唯一key
            String key = planmergekey + "_" + formattedDate;
            // put overwrites: if two order groups produce the same key text, the later row's
            // quantity replaces the earlier one rather than adding to it.
            orderSchduleMap.put(key, schduleqty);
        }
        return orderSchduleMap;
    }

    /**
     * 获取按照合并维度去重后的订单总数
     *
     * @param orderDs
     * @return
     */
    private Map<String, BigDecimal> getOrderQtyMapByMergekey(DataSet orderDs) {
        // Rows are one per order entry, so summing orderqty directly would count an order once per
        // entry: an order of 100 with three entries would give 300. Each order id counts only the
        // first time it appears, under that row's mergekey, giving 100.
        Map<String, BigDecimal> orderQtyMap = new HashMap<>(16);
        Set<Long> orderIds = new HashSet<>(16);
        for (Row row : orderDs) {
            Long id = row.getLong("orderid");
            String mergekey = row.getString("mergekey");
            BigDecimal orderQty = row.getBigDecimal("orderqty");
            if (orderIds.contains(id)) {
                continue;
            }
            orderIds.add(id);
            BigDecimal addQty = orderQtyMap.getOrDefault(mergekey, BigDecimal.ZERO);
            orderQtyMap.put(mergekey, orderQty.add(addQty));
        }
        return orderQtyMap;
    }

    /**
     * 获取日期列，创建动态字段
     *
     * @return
     */
    private List<FillDimensionModel> getFillDimensionList(Long paramId) {
        // Besides building the date columns, this fills the shared baseDataEntityKeyMap and
        // scheduleDateList. Both are a map and a set, so repeated calls add no duplicates.
        List<FillDimensionModel> fillDimensionList = new ArrayList<>(16);
        List<ManualDateModel> dateList = ManualScheduleHelper.getScheduleDateList(paramId, Boolean.FALSE);
        Map<String, IDataEntityProperty> mergeDimensionMap = ManualScheduleHelper.getMergeDimensionMap();
        //记录基础资料类型合并维度对应的基础资料实体
        for (Map.Entry<String, IDataEntityProperty> mergeDimension : mergeDimensionMap.entrySet()) {
            String mergeKey = mergeDimension.getKey();
            if (Arrays.asList(lockFields).contains(mergeKey)) {
                continue;
            }
            IDataEntityProperty mergeProp = mergeDimension.getValue();
            // Only merge dimensions that are basedata properties and not lock fields are recorded,
            // with their basedata entity id, for the batch loads in getDataEntity.
            if (mergeProp instanceof BasedataProp) {
                String baseEntityId = ((BasedataProp) mergeProp).getBaseEntityId();
                baseDataEntityKeyMap.put(mergeKey, baseEntityId);
            }
        }
        //日期字段作为数量类型动态字段
        if (CollectionUtils.isNotEmpty(dateList)) {
            for (ManualDateModel manualDateModel : dateList) {
                scheduleDateList.add(manualDateModel.getDateStr());
                // Each date string serves as both the column key and the caption, and the QtyField
                // marks the column as a quantity column everywhere else.
                fillDimensionList.add(new FillDimensionModel(manualDateModel.getDateStr(), manualDateModel.getDateStr(), new QtyField()));
            }
        }
        return fillDimensionList;
    }

    /**
     * 显示计数颜色设置弹窗
     */
    private void showCountColorSettingForm() {
        // Opens the colour setting dialog modally, prefilled from the first pfcs_countcolorsetting
        // entry found, if any. closedCallBack refreshes this page when the dialog returns data.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pfcs_countcolorsetting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap(2);
        DynamicObject colorSet = QueryServiceHelper.queryOne("pfcs_countcolorsetting",
                "entryentity.forewarnbetween forewarnbetween,entryentity.forewarnto forewarnto", null);
        if (colorSet != null) {
            params.put("forewarnbetween", colorSet.get("forewarnbetween"));
            params.put("forewarnto", colorSet.get("forewarnto"));
        }
        fsp.setCustomParams(params);
        fsp.setCloseCallBack(new CloseCallBack(this, "colorSetParams"));
        getView().showForm(fsp);
    }
}
