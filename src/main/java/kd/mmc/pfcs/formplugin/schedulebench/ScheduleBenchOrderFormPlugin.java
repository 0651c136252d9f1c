/*
 * Drives the pending-order panel of the schedule bench, keeping order, branch and plan entries in
 * step with the schedule table. On creation it sizes the per-day columns from the plan window and
 * fires getorder. When the plan scheme takes part in calculation, getorder runs CalculationEngine
 * and then a foreground ProgressTask, whose close callback reloads orders by log id into
 * orderentry, orderentry1 and branchstoreentry. Single and batch schedule operations arrive
 * through AppCache under the page id plus _save or _multi, and onProgress polls them on every
 * progress-bar tick to update plan entries and order quantities. State passes between events
 * through page-cache keys such as dateFieldCount, fieldDateStrMap, orderIds, deleteOrderIds,
 * deletePlanIds and isdroping.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.IDService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ScheduleOperationEnum;
import kd.mmc.pfcs.common.enums.schedule.OrderDataSourceEnum;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModelEXT;
import kd.mmc.pfcs.common.model.po.ProductionCalendar;
import kd.mmc.pfcs.common.model.po.ProductionCapacityRule;
import kd.mmc.pfcs.common.model.po.ProductionShift;
import kd.mmc.pfcs.common.schedule.TaskTrigger;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.service.scheduling.model.order.Order;
import kd.mmc.pfcs.service.scheduling.service.CapacityAdjustService;
import kd.mmc.pfcs.service.scheduling.task.progress.ProgressTask;
import kd.mpscmm.msplan.calculation.service.CalculationContext;
import kd.mpscmm.msplan.calculation.service.CalculationEngine;

import org.apache.commons.collections4.MapUtils;

/**
 * 排产台待排订单工作面板
 */
public class ScheduleBenchOrderFormPlugin extends ScheduleBenchBaseFormPlugin implements BeforeF7SelectListener, RowClickEventListener,
        ProgresssListener {
    /**
     * Used three ways: as the operation key, as the confirm callback id for the unsaved-changes
     * prompt, and as the close-callback action id of the progress task. All three paths route back
     * to getorder handling through this one value.
     */
    private static final String OP_GETORDER = "getorder";
    private static final String OP_CLEARLINE = "clearline";// 清空分配产线
    /**
     * Page-cache key holding how many per-day columns the orderentry metadata defines. init writes
     * it, and getDateColumnMap parses it, so init must run before any styling or refresh that
     * reads it.
     */
    private static final String DATEFIELDCOUNT = "dateFieldCount";
    /**
     * Per-day columns are named with this prefix plus a zero-based index. Column i shows the plan
     * start date plus i days, so datedetail0 is the start date itself.
     */
    private static final String DATECOLUMN_PREFIX = "datedetail";
    /**
     * Foreground colour put on day cells that fall after an order's demand date, applied through
     * getOverdueCellStyle.
     */
    private static String OVERDUE_COLOR="#fb2323";//交期超期标红颜色
    /**
     * AppCache key suffixes appended to the view's page id. _save holds one
     * ScheduleTableInteractModel, which is removed at the end of every onProgress tick. _multi
     * holds a list of maps for batch operations. _opres receives the list of plan ids that a drop
     * or undrop completed, and is empty when the user declines.
     */
    private static final String SUFFIX_SAVE = "_save";
    private static final String SUFFIX_MULTI = "_multi";//批量保存排产数据
    private static final String SUFFIX_OPRES = "_opres";//批量保存返回
    /**
     * AppCache region that all page-scoped schedule keys are stored under.
     */
    private static final String KEY_APPCACHE = "pfcs";
    /**
     * Callback ids for the batch drop and undrop flows in list mode. They are shared by the
     * confirm prompt and the close callback of the task that view service starts.
     */
    private static final String ACTION_TABLEDROP = "tabledrop";//列表模式投放
    private static final String ACTION_TABLEUNDROP = "tableundrop";//列表模式反投放

    /**
     * Each control is null-checked, so a layout without one of them still loads. The F7 hooks
     * narrow the unit and line pickers. The row-click hook covers the order grid. The progress
     * hook is what makes onProgress run on every tick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit unitEdit = this.getControl("ordersourceunit");
        if (unitEdit != null)
            unitEdit.addBeforeF7SelectListener(this);

        BasedataEdit appointLineEdit = this.getControl("appointline");
        if (appointLineEdit != null)
            appointLineEdit.addBeforeF7SelectListener(this);

        EntryGrid orderEntryGrid = this.getControl("orderentry");
        if (orderEntryGrid != null)
            orderEntryGrid.addRowClickListener(this);

        ProgressBar progressBar = this.getControl("progressbarap");
        if (progressBar != null)
            progressBar.addProgressListener(this);
    }

    /**
     * Starting the progress bar only after init means the AppCache polling in onProgress begins
     * once the date-column maps and the first getorder request are in place.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.init();
        ProgressBar progressBar = this.getControl("progressbarap");
        progressBar.start();
    }

    /**
     * Builds the per-day column layout, caches it, and loads pending orders when a plan scheme is
     * set. The reinit operation also calls this, so the column layout is recomputed whenever the
     * plan window changes.
     */
    private void init() {
        // 初始化表体日期列
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pfcs_schedulebench_main");
        // The field count comes from the main entity's orderentry metadata, not from the grid. A
        // layout with fields datedetail0 to datedetail29 therefore yields 30, which caps how many
        // days can ever be shown.
        EntityType entityType = (EntityType) dataEntityType.getAllEntities().get("orderentry");
        long dateFieldCount = entityType.getFields().values().stream().filter(x -> x.getName().contains(DATECOLUMN_PREFIX)).count();
        this.getPageCache().put(DATEFIELDCOUNT, Long.toString(dateFieldCount));
        this.updateDateColumnShow((int) dateFieldCount);

        // A scheme id of zero means no plan scheme is configured. In that case no orders are
        // requested on open, and invoking getorder by hand is cancelled in beforeDoOperation with
        // a tip.
        long planSchemeId = this.getPlanSchemeId();
        if (planSchemeId != 0) {
            OperateOption operateOption = OperateOption.create();
            // The ishasright variable is passed with the automatic getorder call made when the
            // form opens.
            operateOption.setVariableValue("ishasright", "true");
            this.getView().invokeOperation(OP_GETORDER, operateOption);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    	
        super.afterBindData(e);
    }

    private void updateDateColumnShow(int maxCount) {
        // 根据排产日期计算展示列
        int planDays = this.getPlanDays();
        // Shows one column per planned day, but never more than the metadata defines. For example,
        // 7 plan days and 30 fields give headers on datedetail0 to datedetail6, while datedetail7
        // to datedetail29 are hidden.
        int count = Math.min(planDays, maxCount);
        EntryGrid entryGrid = this.getControl("orderentry");
        Date startDate = this.getStartDate();
        // Two inverse maps are built between formatted date strings and column keys. They are
        // serialised into the page cache so that updateOrderModel and refreshOrderDateColumns can
        // place per-day quantities without recomputing dates.
        Map<String, String> dateStrColumnMap = new HashMap<>(16);
        Map<String, String> fieldDateStrMap = new HashMap<>(16);
        for (int i = 0; i < count; i++) {
            Date date = DateUtils.addDay(startDate, i);
            String fieldKey = DATECOLUMN_PREFIX + i;
            // Headers and map keys use the inherited sdf formatter. Quantities are later matched
            // against the same formatted strings, so both sides must share this format.
            String dateStr = sdf.format(date);
            entryGrid.setColumnProperty(fieldKey, "header", dateStr);
            dateStrColumnMap.put(dateStr, fieldKey);
            fieldDateStrMap.put(fieldKey, dateStr);
        }
        this.getPageCache().put("dateStrColumnMap", SerializationUtils.toJsonString(dateStrColumnMap));
        this.getPageCache().put("fieldDateStrMap", SerializationUtils.toJsonString(fieldDateStrMap));
        for (int i = 0; i < count; i++) {
            this.getView().setVisible(Boolean.TRUE, DATECOLUMN_PREFIX + i);
        }
        for (int i = count; i < maxCount; i++) {
            this.getView().setVisible(Boolean.FALSE, DATECOLUMN_PREFIX + i);
        }
    }

    /**
     * Adds filters to two pickers. The unit picker is limited to the assist units of the chosen
     * material. The line picker is limited to lines whose rule definitions cover the branch
     * material and which belong to the bench's line set, excluding lines already appointed to this
     * order on other branch rows.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (StringUtils.equals(name, "ordersourceunit")) {
            DynamicObject matDyn = (DynamicObject) this.getModel().getValue("ordermateriel");
            // With no material chosen, no filter is added and the unit picker stays unrestricted.
            if (matDyn == null) {
                return;
            }
            long bid = matDyn.getLong("baseunit.id");
            // Unit ids are obtained relative to the material's base unit, and the id filter is
            // built from that list.
            List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(matDyn.getLong("id"), bid, "1", Boolean.FALSE);
            event.getCustomQFilters().add(new QFilter("id", "in", fixconunitlist));
        } else if (StringUtils.equals(name, "appointline")) {
            Long materialId = (Long) this.getModel().getValue("branchmateriel_id");
            // The line filter is built from the org and the branch row's material only, with an
            // empty line list.
            QFilter lineFilter = ScheduleBenchHelper.getLineFilter(this.getOrgId(), Collections.emptyList(),
                    Collections.singletonList(materialId));
            DynamicObjectCollection capacityColl = QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum", new QFilter[] {
                    lineFilter });
            // Line ids from the rule definitions are intersected with getLineIds. If the
            // intersection is empty, the resulting id-in filter offers no lines.
            Set<Long> workCenterIds = capacityColl.stream().map(x -> x.getLong("prolinenum")).collect(Collectors.toSet());
            workCenterIds.retainAll(this.getLineIds());
            event.getCustomQFilters().add(new QFilter("id", "in", workCenterIds));
            // 指定产线
            // 同一个单据中该订单行 不能指定同一条产线
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("branchentry");
            // The order id of the current branch row. It is compared with every other branch row
            // so that one order never has the same line appointed twice.
            long currentOrderId = (long) this.getModel().getValue("branchorderid");
            DynamicObjectCollection branchColl = this.getModel().getEntryEntity("branchentry");
            Set<Long> usedLineIds = new HashSet<>();
            for (int i = 0; i < branchColl.size(); i++) {
                // The row being edited is skipped, so re-opening the picker on a row that already
                // holds a line still offers that line.
                if (i != currentRowIndex) {
                    long rowOrderId = branchColl.get(i).getLong("branchorderid");
                    if (rowOrderId == currentOrderId) {
                        long lineId = branchColl.get(i).getLong("appointline_id");
                        if (lineId != 0) {
                            usedLineIds.add(lineId);
                        }
                    }
                }
            }
            // The not-in filter is only added when some line is taken, since the other rows may
            // have no appointed lines yet.
            if (!usedLineIds.isEmpty()) {
                event.getCustomQFilters().add(new QFilter("id", "not in", usedLineIds));
            }
        }
    }

    /**
     * Validates edits on order and branch rows, reverting values that break quantity rules, and
     * flags changed orders and branches for save. The modify flags set at the end decide which
     * rows dataIsModify and the save consider changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is examined, so its row index and old value belong to
        // the row the user edited.
        ChangeData changeData = e.getChangeSet()[0];
        if (StringUtils.equals(name, "ordermateriel")) {
            // The materielChange flag marks the revert below. Writing the old material back fires
            // this handler again, and the flag makes that nested call return at once instead of
            // re-checking.
            if (this.getPageCache().get("materielChange") != null) {
                return;
            }
            // The order id is read without a row index, so it comes from the current orderentry
            // row. The count then covers that order's branch rows in whichever tab is active,
            // branchentry or branchstoreentry with its suffixed field names.
            long orderId = (long) this.getModel().getValue("orderdataid");
            long hasLineSize;
            if (StringUtils.equals(this.getCurrTab(), "branchtab")) {
                DynamicObjectCollection orderSubColl = this.getModel().getEntryEntity("branchentry");
                hasLineSize = orderSubColl
                        .stream()
                        .filter(
                                x -> x.getLong("branchorderid") == orderId
                                        && x.getDynamicObject("appointline") != null)
                        .count();
            } else {
                DynamicObjectCollection orderSubColl = this.getModel().getEntryEntity("branchstoreentry");
                hasLineSize = orderSubColl.stream()
                        .filter(x -> x.getLong("branchorderid1") == orderId && x.getDynamicObject("appointline1") != null)
                        .count();
            }
            // Any branch row of the order that already has an appointed line blocks the material
            // change, and the old material is put back.
            if (hasLineSize > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请清空该订单分线明细中的产线再进行更改物料。",
                        "ScheduleBenchOrderFormPlugin_0", "mmc-pfcs-plugin", new Object[0]));
                this.getPageCache().put("materielChange", "true");
                this.getModel().setValue("ordermateriel", changeData.getOldValue(), changeData.getRowIndex());
                this.getPageCache().remove("materielChange");
                this.getModel().endInit();
            } else {
                // When the change is allowed, the source unit is cleared, because the unit
                // picker's choices depend on the material.
                this.getModel().setValue("ordersourceunit", null, changeData.getRowIndex());
            }
        } else if (StringUtils.equals(name, "orderismodify")) {
            // 可编辑
            boolean isAdd = (boolean) this.getModel().getValue("orderisadd", this.getModel().getEntryCurrentRowIndex("orderentry"));
            // Toggling orderismodify re-applies row enablement, using whether the current row was
            // added in this session.
            this.changeOrderEntryEnable(isAdd, (Boolean) e.getChangeSet()[0].getNewValue());
        } else if (StringUtils.equals(name, "orderqty")) {
            long orderId = (long) this.getModel().getValue("orderdataid");
            // 订单数量处理
            BigDecimal totalAssaginedQty;
            BigDecimal orderScheduledQty;
            // Sums assigned and unscheduled quantities over all branch rows of the current order,
            // in the active tab's entry.
            if (StringUtils.equals(this.getCurrTab(), "branchtab")) {
                DynamicObjectCollection orderSubColl = this.getModel().getEntryEntity("branchentry");
                totalAssaginedQty = orderSubColl.stream().filter(x -> x.getLong("branchorderid") == orderId)
                        .map(x -> x.getBigDecimal("assaginedqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                orderScheduledQty = orderSubColl.stream().filter(x -> x.getLong("branchorderid") == orderId)
                        .map(x -> x.getBigDecimal("unscheduledqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            } else {
                DynamicObjectCollection orderSubColl = this.getModel().getEntryEntity("branchstoreentry");
                totalAssaginedQty = orderSubColl.stream().filter(x -> x.getLong("branchorderid1") == orderId)
                        .map(x -> x.getBigDecimal("assaginedqty1")).reduce(BigDecimal.ZERO, BigDecimal::add);
                orderScheduledQty = orderSubColl.stream().filter(x -> x.getLong("branchorderid1") == orderId)
                        .map(x -> x.getBigDecimal("unscheduledqty1")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            BigDecimal orderQty = (BigDecimal) this.getModel().getValue("orderqty", changeData.getRowIndex());
            // A new order quantity below the total already assigned is rejected and the old value
            // restored.
            if (totalAssaginedQty.compareTo(orderQty) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("订单数量小于总分配数量，请先更改分配数量。",
                        "ScheduleBenchOrderFormPlugin_1", "mmc-pfcs-plugin", new Object[0]));
                this.getModel().setValue("orderqty", changeData.getOldValue(), changeData.getRowIndex());
                return;
            }
            // The order's unscheduled quantity is the branch rows' unscheduled sum plus the part
            // of the order not yet assigned. For example, qty 100 with 60 assigned and 20 of it
            // unscheduled gives 20 + (100 - 60) = 60.
            orderScheduledQty = orderScheduledQty.add(orderQty.subtract(totalAssaginedQty));
            this.getModel().setValue("orderunscheduledqty", orderScheduledQty, changeData.getRowIndex());
        } else if (StringUtils.equals("assaginedqty", name)) {
            assaginedQtyChange(changeData);
        } else if (StringUtils.equals("priority", name)) {
            // 优先级改变标识为已修改
            int rowIndex = changeData.getRowIndex();
            // A priority change counts as a modification of that order row.
            this.getModel().setValue("orderismodify", true, rowIndex);
        }
        // Any user edit on an order row flags it modified, except the per-day columns.
        // refreshOrderDateColumns writes those with setValue, and recomputed daily quantities must
        // not mark the order as edited.
        if (StringUtils.equals(e.getProperty().getParent().getName(), "orderentry")) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("orderentry");
            if (!e.getProperty().getName().startsWith(DATECOLUMN_PREFIX)) {
                this.getModel().setValue("orderismodify", true, entryCurrentRowIndex);
            }
        }
        if (StringUtils.equals(e.getProperty().getParent().getName(), "branchentry")) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("branchentry");
            // A branch edit is traced to its order through orderdataid. Only orders not added in
            // this session get both the order flag and branchisModify set.
            long orderId = (long) this.getModel().getValue("orderdataid");
            int index = this.getOrderIndexByOrderId(orderId);
            boolean isAdd = (Boolean) this.getModel().getValue("orderisadd", index);
            if (!isAdd) {
                this.getModel().setValue("orderismodify", true, index);
                this.getModel().setValue("branchisModify", true, entryCurrentRowIndex);
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("orderentry", entryGrid.getKey())) {
            String selectCancel = this.getPageCache().get("selectCancel");
            if (StringUtils.isNotBlank(selectCancel)) {
                return;
            }
        }
    }

    /**
     * Guards getorder before it runs. It is cancelled with a tip when there is no plan scheme.
     * When data is modified, a Yes/No prompt is shown and the operation cancelled, unless
     * confirmCallBack has set getOrderNeedCheckModify to re-run it without asking again.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.isCancel()) {
            return;
        }
        FormOperate op = (FormOperate) args.getSource();
        String key = op.getOperateKey();
        if (StringUtils.equals(key, OP_GETORDER)) {
            long planSchemeId = this.getPlanSchemeId();
            if (planSchemeId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置排产计划方案。",
                        "ScheduleBenchOrderFormPlugin_2", "mmc-pfcs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String getOrderNeedCheckModify = this.getPageCache().get("getOrderNeedCheckModify");
            if (StringUtils.isBlank(getOrderNeedCheckModify)) {
                boolean isModify = this.dataIsModify();
                if (isModify) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("存在未保存的修改内容，是否保存后执行操作？",
                                    "ScheduleBenchOrderFormPlugin_3", "mmc-pfcs-plugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener(OP_GETORDER, this));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Resumes operations that were paused for unsaved changes. Yes saves silently first through
     * the unshowmsg variable, and a failed save stops there. For getorder, No skips the save and
     * still re-invokes the operation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (StringUtils.equals(event.getCallBackId(), OP_GETORDER)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("unshowmsg", "1");
                this.getPageCache().remove("saveFailed");
                OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
                if (!operationResult.isSuccess() || this.getPageCache().get("saveFailed") != null) {
                    return;
                }
            }
            // The bypass flag must be in the page cache before invokeOperation, because
            // beforeDoOperation reads it during that call. It is removed right after, so the next
            // manual getorder asks again.
            this.getPageCache().put("getOrderNeedCheckModify", "true");
            this.getView().invokeOperation(OP_GETORDER);
            this.getPageCache().remove("getOrderNeedCheckModify");
        } else if (StringUtils.equals(event.getCallBackId(), ACTION_TABLEDROP)) {
            // After a successful save, the pending batch is rebuilt from the _multi list and
            // handed to the view service's drop flow. The flow's close callback returns to
            // closedCallBack under tabledrop, and the batch key is then removed.
            if(event.getResult()==MessageBoxResult.Yes){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("unshowmsg", "1");
                this.getPageCache().remove("saveFailed");
                OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
                if (!operationResult.isSuccess() || this.getPageCache().get("saveFailed") != null) {
                    this.releasePendingDrop();
                    return;
                }
                List<Map<String, Object>> multiCacheModel =(List<Map<String, Object>>) AppCache.get(KEY_APPCACHE).get(this.getView().getPageId()
                    .concat(SUFFIX_MULTI),List.class);
                List<ScheduleTableInteractModel> doDropList=new ArrayList<>(multiCacheModel.size());
                for(Map<String,Object> cacheMap:multiCacheModel){
                    ScheduleTableInteractModel scheduleTableInteractModel=makeScheduleTableInteractModelByMap(cacheMap);
                    doDropList.add(scheduleTableInteractModel);
                }            
                ScheduleBenchViewService viewService = new ScheduleBenchViewService();
                viewService.dropPlan(this.getView(), new CloseCallBack(this, ACTION_TABLEDROP), doDropList);
                AppCache.get(KEY_APPCACHE).remove(this.getView().getPageId().concat(SUFFIX_MULTI));
            }
            else{
                // Declining writes an empty list to _opres, recording that no plan was dropped.
                this.releasePendingDrop();
            }            
        } else if (StringUtils.equals(event.getCallBackId(), ACTION_TABLEUNDROP)) {
            // Same flow as the drop branch, but the batch goes to cancelDropPlan and returns under
            // tableundrop.
            if(event.getResult()==MessageBoxResult.Yes){
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("unshowmsg", "1");
                this.getPageCache().remove("saveFailed");
                OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
                if (!operationResult.isSuccess() || this.getPageCache().get("saveFailed") != null) {
                    this.releasePendingDrop();
                    return;
                }
                List<Map<String, Object>> multiCacheModel =(List<Map<String, Object>>) AppCache.get(KEY_APPCACHE).get(this.getView().getPageId()
                    .concat(SUFFIX_MULTI),List.class);
                List<ScheduleTableInteractModel> cancelDropList=new ArrayList<>(multiCacheModel.size());
                for(Map<String,Object> cacheMap:multiCacheModel){
                    ScheduleTableInteractModel scheduleTableInteractModel=makeScheduleTableInteractModelByMap(cacheMap);
                    cancelDropList.add(scheduleTableInteractModel);
                }            
                ScheduleBenchViewService viewService = new ScheduleBenchViewService();
                viewService.cancelDropPlan(this.getView(), new CloseCallBack(this, ACTION_TABLEUNDROP), cancelDropList);
                AppCache.get(KEY_APPCACHE).remove(this.getView().getPageId().concat(SUFFIX_MULTI));
            }
            else{
                this.releasePendingDrop();
            }    
        }
    }

    /**
     * Keeps dependent entries consistent before rows vanish. Deleting orders records their ids for
     * the save and removes their branch rows. Deleting branch rows removes the matching
     * branchstoreentry rows and flags the owning orders modified.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (StringUtils.equals(entryName, "orderentry")) {
            // The list is read from the page cache and grows across deletions until save. Rows
            // added in this session are left out, since they were never stored and need no delete.
            List<Long> deleteOrderIds = this.getDeleteOrderIds();
            for (int rowIndex : e.getRowIndexs()) {
                boolean isAdd = (Boolean) this.getModel().getValue("orderisadd", rowIndex);
                if (!isAdd) {
                    // 只有非新增数据才需要删除id
                    deleteOrderIds.add((Long) this.getModel().getValue("orderdataid", rowIndex));
                }
            }
            this.getPageCache().put("deleteOrderIds", SerializationUtils.toJsonString(deleteOrderIds));
            List<Integer> deleteIndexs = new ArrayList<>(10);
            for (int i = 0; i < this.getModel().getEntryRowCount("branchentry"); i++) {
                long orderId = (long) this.getModel().getValue("branchorderid", i);
                // Branch rows are matched against the whole accumulated list, so rows of orders
                // deleted earlier are cleared as well. Branch rows of newly added orders are not
                // matched, because their ids never enter the list.
                if (deleteOrderIds.contains(orderId)) {
                    deleteIndexs.add(i);
                }
            }
            int[] rows = deleteIndexs.stream().mapToInt(Integer::intValue).toArray();
            this.getModel().deleteEntryRows("branchentry", rows);
        } else if (StringUtils.equals(entryName, "branchentry")) {
            // 删除分线时 需要判断 是否在分组部分  删除 相应的 分组数据
            List<Integer> deleteIndexs = new ArrayList<>(10);
            // Each branch row is paired with its store row through branchid and branchid1. Only
            // the first match is taken, since branch ids are generated uniquely in
            // generateBranchEntryId.
            for (int rowIndex : e.getRowIndexs()) {
                long orderEntryId = (long) this.getModel().getValue("branchid", rowIndex);
                long orderid = (long) this.getModel().getValue("branchorderid", rowIndex);
                //删除 分组中的数据
                for (int i = 0; i < this.getModel().getEntryRowCount("branchstoreentry"); i++) {
                    long entryId = (long) this.getModel().getValue("branchid1", i);
                    if (orderEntryId == entryId) {
                        deleteIndexs.add(i);
                        break;
                    }
                }
                int orderCount = this.getModel().getEntryRowCount("orderentry");
                // 找到订单 改为修改状态
                for (int i = 0; i < orderCount; i++) {
                    // The owning order is found by orderdataid and flagged modified, so the
                    // removed branch is picked up when saving.
                    long dataid = (long)this.getModel().getValue("orderdataid", i);
                    if(dataid == orderid){
                        this.getModel().setValue("orderismodify", true, i);
                        break;
                    }
                }
            }
            // All matched store rows are deleted in one call once the loop ends, so indexes
            // gathered inside the loop stay valid while it runs.
            int[] rows = deleteIndexs.stream().mapToInt(Integer::intValue).toArray();
            this.getModel().deleteEntryRows("branchstoreentry", rows);           
        }
    }

    /**
     * After branch rows go, the current order is flagged modified. After order rows go, enablement
     * is recomputed for whichever order row became current.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (StringUtils.equals(entryName, "branchentry")) {
            // 删除订单分行数据后设置订单已改变
            int orderCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("orderentry");
            this.getModel().setValue("orderismodify", true, orderCurrentRowIndex);
        } else if (StringUtils.equals(entryName, "orderentry")) {
            int orderCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("orderentry");
            this.changeOrderEntryEnableByOrderIndex(orderCurrentRowIndex);
        }
    }

    /**
     * Continues operations only when they succeeded. For getorder, it either reloads the cached
     * order set or starts a calculation whose progress task reports back through closedCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperationResult() != null && !args.getOperationResult().isSuccess()) {
            return;
        }
        if (StringUtils.equals(args.getOperateKey(), OP_GETORDER)) {
            long planSchemeId = this.getPlanSchemeId();
            QFilter qFilter = new QFilter("id", "=", planSchemeId);
            // The scheme is only calculated when one of its entry rows is flagged to take part in
            // calculation. With no such row, the panel simply reloads orders from the cached id
            // list and refreshes.
            qFilter.and(new QFilter("entryentity.isjoincal", "=", "1"));//参与计算标志
            DynamicObject schemeDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "number, name", new QFilter[] {
                    qFilter });
            if (schemeDyn == null) {
                //读取缓存中的订单数据
                this.getOrderRefreshView(null);
                this.getView().invokeOperation("dorefresh");
                return;
            }
            long paramId = this.getParamId();
            // The business plan id used by the calculation comes from the parameter scheme, which
            // may differ from the plan scheme found above.
            DynamicObject paramDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "orderbusinessplan", new QFilter[] {
                    new QFilter("id", "=", paramId) });
            CalculationContext calculationContext = new CalculationContext.Builder()
                    .orgId(this.getOrgId()).planSchemeEntity("pfcs_prodschedulplandef")
                    .planSchemeNumber(schemeDyn.getString("number")).planSchemeId(planSchemeId)
                    .planSchemeName(schemeDyn.getString("name"))
                    .bizSchemeId(paramDyn.getLong("orderbusinessplan"))
                    .logEntity("pfcs_calculate_log").logEntity("pfcs_calculate_log").build();
            DynamicObject caculateLog = ORM.create().newDynamicObject("pfcs_calculate_log");
            long org = this.getOrgId();
            // The log number comes from the code rule for the calculation log entity and org. A
            // null result falls back to the helper's default bill number.
            String number = CodeRuleServiceHelper.getNumber("pfcs_calculate_log", caculateLog, Long.toString(org));
            if (number == null) {
                number = ScheduleBenchHelper.getDefaultBillNo();
            }
            calculationContext.setLogNumber(number);
            // 执行运算，运算已在进行中时提示并返回
            long logId = 0L;
            // The engine returns the id of the log it wrote, which the progress task receives as
            // logid. A non-business cause is rethrown. A business error coded
            // calculationAlreadyRunning is shown to the user and stops the flow.
            try {
                logId = CalculationEngine.execute(calculationContext);
            } catch (Exception e) {
                if (!(e.getCause() instanceof KDBizException)) {
                    throw new RuntimeException(e);
                }
                ErrorCode errorCode = ((KDBizException) e.getCause()).getErrorCode();
                if (StringUtils.equals(errorCode.getCode(), "calculationAlreadyRunning")) {
                    this.getView().showErrorNotification(errorCode.getMessage());
                    return;
                }
                this.getView().showErrorNotification(e.getCause().getMessage());
                return;
            }
            this.dispatch(logId);
        } else if (StringUtils.equals(args.getOperateKey(), OP_CLEARLINE)) {
            this.clearLine();
        } else if (StringUtils.equals(args.getOperateKey(), "dorefresh")
                && args.getOperationResult().isSuccess()) {
            // A successful refresh reloads orders from the cached id list, with no log id, rather
            // than recalculating.
            this.getOrderRefreshView(null);
        } else if (StringUtils.equals(args.getOperateKey(), "reinit")
                && args.getOperationResult().isSuccess()) {
            // Re-running init rebuilds the date columns for a changed plan window and requests
            // orders again.
            this.init();
        }
    }

    /**
     * Runs ProgressTask in the foreground, since it cannot be sent to the background, passing the
     * calculation log id. Its close callback uses the getorder action id, so closedCallBack picks
     * up the result and reloads the orders.
     */
    private void dispatch(long logId) {
        TaskTrigger trigger = new TaskTrigger(ProgressTask.class, this.getView(), ResManager.loadKDString("更新待排订单", "ScheduleBenchOrderFormPlugin_4", "mmc-pfcs-plugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, OP_GETORDER);
        trigger.setCloseCallBack(closeCallBack);
        trigger.setCanBackground(false);
        Map<String, Object> params = new HashMap<>(16);
        params.put("logid", logId);
        trigger.run(params);
    }

    /**
     * Handles the results of the getorder progress task and the list-mode drop and undrop tasks.
     * Each carries its outcome as a taskinfo JSON string inside a map.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (StringUtils.equals(event.getActionId(), OP_GETORDER)) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                Map result = (Map) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtils.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        // Results are only read once the task has ended. The data map is checked
                        // in a fixed priority: failed shows an error, busy shows a tip, and logid
                        // leads to a reload.
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            if (StringUtils.isNotEmpty(data)) {
                                Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                                if (dataMap.containsKey("failed")) {
                                    this.getView().showErrorNotification(String.valueOf(dataMap.get("failed")));
                                } else if (dataMap.containsKey("busy")) {
                                    this.getView().showTipNotification(String.valueOf(dataMap.get("busy")));
                                } else if (dataMap.containsKey("logid")) {
                                    Long logId = MapUtils.getLong(dataMap, "logid");
                                    if (logId != null && logId > 0) {
                                        String status = MapUtils.getString(dataMap, "success");
                                        // Success is read as the string "true". On success, orders
                                        // are reloaded by log id, which also caches that log's
                                        // order ids for later reloads, and a refresh follows.
                                        if (StringUtils.equals(status, "true")) {
                                            this.getOrderRefreshView(logId);
                                            this.getView().invokeOperation("dorefresh");
                                        } else {
                                            this.getView().showErrorNotification(
                                                    ResManager.loadKDString("更新待排订单失败，详细信息可在排产运算日志查询中查看。",
                                                            "ScheduleBenchOrderFormPlugin_5", "mmc-pfcs-plugin", new Object[0]));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
		else if(StringUtils.equals(event.getActionId(), ACTION_TABLEDROP)){
			// Reads the message, the list of plan ids that succeeded, and the total count sent.
			// The count is only used when the parsed JSON gives an Integer, and otherwise stays
			// zero.
			Object returnData = event.getReturnData();
            if(returnData instanceof Map){
                String resultStr="";
                List<Long> successPlanIDList= new ArrayList<>();				
                int dropNums = 0;
				if (returnData != null) {
					Map<String, Object> result = (Map) returnData;
					String taskInfoStr = (String) result.get("taskinfo");
					if (StringUtils.isNotEmpty(taskInfoStr)) {
						TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
						String data = taskInfo.getData();
						if (data != null) {
							Map dataMap = (Map) SerializationUtils.fromJsonString(data, Map.class);
							Object msg = dataMap.get("msg");
							if ((msg instanceof String) && StringUtils.isNotEmpty((String) msg))
								resultStr = (String) msg;
                            Object successPlanIDs=dataMap.get("successPlanIDs");
                            if(successPlanIDs instanceof List<?>)
                                successPlanIDList=(List<Long>) successPlanIDs;
                            Object dropScheduleNums=dataMap.get("dropScheduleNums");
                            if(dropScheduleNums instanceof Integer)
                                dropNums=(Integer)dropScheduleNums;						
						}
					}
				}
                OperateOption operateOption = OperateOption.create();
                // The refresh carries unRefreshCusTable, and the success list is published under
                // _opres. Removing isdroping lets onProgress start the next batch drop or undrop.
                operateOption.setVariableValue("unRefreshCusTable", "1");
                this.getView().invokeOperation("dorefresh",operateOption);
                AppCache.get(KEY_APPCACHE).put(this.getView().getPageId().concat(SUFFIX_OPRES),successPlanIDList);
                this.getView().getPageCache().remove("isdroping");
                // Failures are the total sent minus the successes. For example, 10 dropped with 7
                // successful ids reports 3 failed, and the task's message is shown as detail.
                int failRows=dropNums - successPlanIDList.size();
                this.getView().showMessage(
                    ResManager.loadKDString("共投放{0}条数据，成功{1}条，失败{2}条。",
                            "ScheduleBenchOrderFormPlugin_6", "mmc-pfcs-plugin",
                            new Object[] { dropNums, successPlanIDList.size(),failRows}),
                        resultStr, MessageTypes.Default
                );
            }

		}
		else if(StringUtils.equals(event.getActionId(), ACTION_TABLEUNDROP)){
			// Mirrors the drop result handling, but reads the total from canceldropNums and
			// reports undrop counts.
			Object returnData = event.getReturnData();
            if(returnData instanceof Map){
                String resultStr="";
                List<Long> successPlanIDList= new ArrayList<>();				
                int cancelDropNums = 0;
				if (returnData != null) {
					Map<String, Object> result = (Map) returnData;
					String taskInfoStr = (String) result.get("taskinfo");
					if (StringUtils.isNotEmpty(taskInfoStr)) {
						TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
						String data = taskInfo.getData();
						if (data != null) {
							Map dataMap = (Map) SerializationUtils.fromJsonString(data, Map.class);
							Object msg = dataMap.get("msg");
							if ((msg instanceof String) && StringUtils.isNotEmpty((String) msg))
								resultStr = (String) msg;
                            Object successPlanIDs=dataMap.get("successPlanIDs");
                            if(successPlanIDs instanceof List<?>)
                                successPlanIDList=(List<Long>) successPlanIDs;
                            Object cancelDropScheduleNums=dataMap.get("canceldropNums");
                            if(cancelDropScheduleNums instanceof Integer)
                                cancelDropNums=(Integer)cancelDropScheduleNums;						
						}
					}
				}
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("unRefreshCusTable", "1");
                this.getView().invokeOperation("dorefresh",operateOption);
                AppCache.get(KEY_APPCACHE).put(this.getView().getPageId().concat(SUFFIX_OPRES),successPlanIDList);
                this.getView().getPageCache().remove("isdroping");
                int failRows=cancelDropNums - successPlanIDList.size();
                this.getView().showMessage(
                    ResManager.loadKDString("共反投放{0}条数据，成功{1}条，失败{2}条。",
                            "ScheduleBenchOrderFormPlugin_7", "mmc-pfcs-plugin",
                            new Object[] { cancelDropNums, successPlanIDList.size(),failRows}),
                        resultStr, MessageTypes.Default
                );
            }
		}
        
    }

    /**
     * Writes the target status into planbiztype on every planentity row, and into planbiztype1 on
     * every planstoreentity row, whose plan id is in the given list, then refreshes each changed
     * cell.
     */
    private void updateScheduleStatus(List<Long> successPlanIDList,String targetStatus) {		
		for(int i = 0; i < this.getModel().getEntryRowCount("planentity"); i++) {
				long planId=(Long)this.getModel().getValue("plandataid",i);
				if(successPlanIDList.contains(planId)){
					this.getModel().setValue("planbiztype",targetStatus,i);
					this.getView().updateView("planbiztype", i);
				}
			}
		for(int i = 0; i < this.getModel().getEntryRowCount("planstoreentity"); i++) {
			long planId=(Long)this.getModel().getValue("plandataid1",i);
			if(successPlanIDList.contains(planId)){					
				this.getModel().setValue("planbiztype1",targetStatus,i);
				this.getView().updateView("planbiztype1", i);
			}
		}
		
	}

    /**
     * 待排订单更新
     */
    private void getOrderRefreshView(Long logId) {
        // A null log id reloads the order ids cached in the page; a log id loads that
        // calculation's orders. branchentry is always emptied, then rebuilt from branchstoreentry
        // only while the branch tab is showing.
        this.updateOrderModel(logId);
        this.updateOrderStyle();
        this.getModel().getEntryEntity("branchentry").clear();
        if (StringUtils.equals(this.getCurrTab(), "branchtab")) {
            this.updateOrderOrPlanView("branchentry", "branchstoreentry", "branchorderid1");
        }
    }

    /**
     * 待排订单行新增后设置默认值
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // New order rows get the org, a fresh id, added and not-complete flags, and bill numbers
        // drawn as one batch from the code rule. New branch rows copy identity, material and unit
        // from the current order row.
        super.afterAddRow(e);
        String entryKey = e.getEntryProp().getName();
        if (StringUtils.equals(entryKey, "orderentry")) {
            DynamicObject orderDyn = BusinessDataServiceHelper.newDynamicObject("pfcs_unscheduledorders");
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("pfcs_unscheduledorders", orderDyn,
                    Long.toString(this.getOrgId()), e.getRowDataEntities().length);
            for (int i = 0; i < e.getRowDataEntities().length; i++) {
                RowDataEntity rowDataEntity = e.getRowDataEntities()[i];
                this.getModel().setItemValueByID("orderproductorg", this.getOrgId(), rowDataEntity.getRowIndex());
                this.getModel().setValue("orderdataid", IDService.get().genLongId(), rowDataEntity.getRowIndex());
                this.getModel().setValue("orderisadd", "1", rowDataEntity.getRowIndex());// 新增数据标识
                this.getModel().setValue("ordernotcomplete", "1", rowDataEntity.getRowIndex());
                // When the code rule yields fewer numbers than rows, the default bill number is
                // suffixed with the 1-based row position. For the third new row this gives the
                // default followed by _3.
                if (batchNumber != null && batchNumber.length > i) {
                    this.getModel().setValue("orderbillno", batchNumber[i], rowDataEntity.getRowIndex());
                } else {
                    String billNo = ScheduleBenchHelper.getDefaultBillNo();
                    this.getModel().setValue("orderbillno", billNo.concat("_").concat(Integer.toString(i + 1)),
                            rowDataEntity.getRowIndex());
                }
                this.changeOrderEntryEnableByOrderIndex(rowDataEntity.getRowIndex());
            }
        } else if (StringUtils.equals(entryKey, "branchentry")) {
            // Branch rows take their order data from the current orderentry row, so an order must
            // be selected before branches are added.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("orderentry");
            for (int i = 0; i < e.getRowDataEntities().length; i++) {
                RowDataEntity rowDataEntity = e.getRowDataEntities()[i];
                this.getModel().setValue("branchorderid", this.getModel().getValue("orderdataid", currentRowIndex),
                        rowDataEntity.getRowIndex());// 订单内码
                this.getModel().setValue("branchorderno",
                        this.getModel().getValue("orderbillno", currentRowIndex), rowDataEntity.getRowIndex());// 订单编号
                this.getModel().setValue("branchmateriel",
                        this.getModel().getValue("ordermateriel", currentRowIndex), rowDataEntity.getRowIndex());// 物料
                this.getModel().setValue("branchunit",
                        this.getModel().getValue("ordersourceunit", currentRowIndex), rowDataEntity.getRowIndex());// 单位
                this.getModel().setValue("branchisadd", "1", rowDataEntity.getRowIndex());// 新增标识
                this.getModel().setValue("branchnotcomplete", "1", rowDataEntity.getRowIndex());
                this.getModel().setValue("branchid", generateBranchEntryId(), rowDataEntity.getRowIndex());
            }
        }
    }

    /**
     * Branch ids come from the global id generator, and protected visibility lets subclasses
     * supply their own ids.
     */
    protected long generateBranchEntryId() {
        return DB.genGlobalLongId();
    }

    /**
     * Marks day cells that lie after each order's demand date. For example, with a demand date two
     * days after the plan start, columns datedetail3 onward are coloured for that row. The demand
     * date's own column and earlier columns stay plain.
     */
    private void updateOrderStyle() {
        DynamicObjectCollection orderColl = this.getModel().getEntryEntity("orderentry");
        List<CellStyle> styles = new ArrayList<>(16);
        Map<Date, String> dateColumnMap = this.getDateColumnMap();
        for (int i = 0; i < orderColl.size(); i++) {
            DynamicObject orderDyn = orderColl.get(i);
            final Date demanddate = orderDyn.getDate("orderdemanddate");// 订单的需求日期
            if (demanddate != null) {
                for (Map.Entry<Date, String> dateColumnEntry : dateColumnMap.entrySet()) {
                    if (dateColumnEntry.getKey().compareTo(demanddate) > 0) {
                        styles.add(this.getOverdueCellStyle(dateColumnEntry.getValue(), i));
                    }
                }
            }
        }
        EntryGrid control = this.getControl("orderentry");
        control.setCellStyle(styles);
    }

    /**
     * 获取日期-字段映射
     */
    private Map<Date, String> getDateColumnMap() {
        // Rebuilds the date-to-column map with the same min(planDays, field count) rule as
        // updateDateColumnShow. It relies on init having stored dateFieldCount in the page cache.
        int maxCount = Integer.parseInt(this.getPageCache().get(DATEFIELDCOUNT));
        int planDays = this.getPlanDays();
        int count = Math.min(planDays, maxCount);
        Date startDate = this.getStartDate();
        Map<Date, String> dateColumnMap = new HashMap<>(16);
        for (int i = 0; i < count; i++) {
            Date date = DateUtils.addDay(startDate, i);
            String fieldKey = DATECOLUMN_PREFIX + i;
            dateColumnMap.put(date, fieldKey);
        }
        return dateColumnMap;
    }

    /**
     * Builds the overdue style for one cell, addressed by column key and grid row. Protected
     * visibility lets subclasses change how overdue cells look.
     */
    protected CellStyle getOverdueCellStyle(String field, int rowIndex){
        CellStyle style = new CellStyle();
        style.setForeColor(OVERDUE_COLOR);
        style.setFieldKey(field);// 设置表头key值
        style.setRow(rowIndex);
        return style;
    }

    /**
     * Takes the selected orders from the base class and resets their unscheduled quantity from
     * saved plans in the org with biztype A. Orders with no id or no quantity are left as they
     * are.
     */
    @Override
    protected List<Order> getSelectOrderList() {
        List<Order> orderList = super.getSelectOrderList();
        if (orderList == null || orderList.isEmpty()) {
            return orderList;
        }
        long orgId = this.getOrgId();
        List<Long> orderIds = orderList.stream()
            .map(Order::getId)
            .filter(id -> id != null && id > 0)
            .collect(Collectors.toList());
        if (orderIds.isEmpty()) {
            return orderList;
        }
        QFilter orgFilter = new QFilter("productorg", "=", orgId);
        QFilter orderFilter = new QFilter("sourceorderid", "in", orderIds);
        QFilter statusFilter = new QFilter("biztype", "=", "A");
        DynamicObjectCollection plans = QueryServiceHelper.query(
                "pfcs_schedulplan_s",
                "sourceorderid,scheduleqty",
                new QFilter[]{orgFilter, orderFilter, statusFilter}
        );
        Map<Long, BigDecimal> totalScheduledMap = new HashMap<>();
        for (DynamicObject planDyn : plans) {
            long sourceOrderId = planDyn.getLong("sourceorderid");
            BigDecimal qty = planDyn.getBigDecimal("scheduleqty");
            if (qty != null) {
                // Quantities are summed per source order. Plans without a quantity are skipped
                // rather than counted as zero.
                totalScheduledMap.merge(sourceOrderId, qty, BigDecimal::add);
            }
        }
        for (Order order : orderList) {
            BigDecimal orderQty = order.getOrderQty();
            if (orderQty == null) {
                continue;
            }
            BigDecimal totalScheduled = totalScheduledMap.getOrDefault(order.getId(), BigDecimal.ZERO);
            // Unscheduled is the order quantity minus the scheduled total, floored at zero. For
            // example, 100 with plans of 30 and 50 gives 20, while plans totalling 120 give 0.
            BigDecimal unscheduledQty = orderQty.subtract(totalScheduled).max(BigDecimal.ZERO);
            order.setUnscheduledQty(unscheduledQty);
        }
        return orderList;
    }

    /**
     * 初始化订单
     */
    private void updateOrderModel(Long logId) {
        // Rebuilds the order, other-order and store entries from pfcs_unscheduledorders. Rows are
        // filled in bulk between beginInit and endInit, so no change events or modify flags fire
        // while loading.
        QFilter qFilter;
        if (logId == null) {
            String orderIdStr = this.getPageCache().get("orderIds");
            if (StringUtils.isBlank(orderIdStr)) {
                // With no cached ids, the base condition matches nothing, so only the manually
                // added orders from the OR clause below are loaded.
                qFilter = QFilter.of("1 != 1");
            } else {
                List<Long> orderIds = SerializationUtils.fromJsonStringToList(orderIdStr, Long.class);
                qFilter = new QFilter("id", "in", orderIds);
            }
        } else {
            qFilter = new QFilter("ctxid", "=", logId);
        }
        // Manually added orders are always joined by an OR clause, whatever the calculation log or
        // cached ids select. The scheme's saved filter is then combined in.
        qFilter.or(new QFilter("datasource", "=", OrderDataSourceEnum.ADD.getValue()));
        QFilter setOrderFilter = this.getSetOrderFilter();//过滤单据设置
        if (setOrderFilter != null) {
            qFilter.and(setOrderFilter);
        }

        // One query returns header and entry fields together, so an order with several entry rows
        // comes back once per entry row.
        String queryField = Joiner.on(",").join(orderHeadFieldMap.values()) + ","
                + Joiner.on(",").join(orderEntryStoreFieldMap.values());
        DynamicObjectCollection orderDyns = QueryServiceHelper.query("pfcs_unscheduledorders", queryField, new QFilter[] {
                qFilter });
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Map<Long, Map<String, BigDecimal>> orderScheduledQtyMap = this.getOrderScheduledQtyMap();
        // Init mode covers clearing and refilling the entries. Without it, each inserted value
        // would go through propertyChanged and flag the loaded orders as modified.
        this.getModel().beginInit();
        DynamicObjectCollection orderViewColl = dataEntity.getDynamicObjectCollection("orderentry");
        DynamicObjectCollection storeViewColl = dataEntity.getDynamicObjectCollection("branchstoreentry");
        orderViewColl.clear();
        storeViewColl.clear();
        dataEntity.getDynamicObjectCollection("orderentry1").clear();

        Map<String, String> fieldDateStrMap = this.getFieldDateStrMap();
        List<String> fieldList = new ArrayList<>(orderHeadFieldMap.keySet());
        fieldList.addAll(fieldDateStrMap.keySet());
        TableValueSetter headerTvs = new TableValueSetter(fieldList.toArray(new String[0]));
        List<String> storeFieldList = new ArrayList<>(orderEntryStoreFieldMap.keySet());
        // Store columns with no entry-field mapping take their values from these header fields
        // instead, linking each store row to its order.
        Map<String, String> storeHeadFieldMap = new HashMap<>();
        storeHeadFieldMap.put("branchorderid1", "id");//订单
        storeHeadFieldMap.put("branchorderno1", "billno");
        storeHeadFieldMap.put("branchmateriel1", "materiel");
        storeHeadFieldMap.put("branchunit1", "sourceunit");        
        storeFieldList.addAll(storeHeadFieldMap.keySet());
        TableValueSetter stroeTvs = new TableValueSetter(storeFieldList.toArray(new String[0]));

        Set<Long> orderIds = new HashSet<>(10);
        for (DynamicObject orderDyn : orderDyns) {
            // Only the first row per order id produces an order line; later rows of the same order
            // only add store rows.
            if (orderIds.add(orderDyn.getLong("id"))) {
                Map<String, BigDecimal> dateScheduledMap = orderScheduledQtyMap.getOrDefault(orderDyn.getLong("id"),
                        new HashMap<>());
                Object[] headDataArr = new Object[fieldList.size()];
                for (int i = 0; i < fieldList.size(); i++) {
                    String orderField = orderHeadFieldMap.get(fieldList.get(i));
                    // A column with no header mapping is a per-day column. Its quantity is looked
                    // up by date string from the plan store entries, and is zero when nothing is
                    // planned that day.
                    if (StringUtils.isBlank(orderField)) {
                        String dateStr = fieldDateStrMap.getOrDefault(fieldList.get(i), "");
                        headDataArr[i] = dateScheduledMap.getOrDefault(dateStr, BigDecimal.ZERO);
                    } else {
                        headDataArr[i] = orderDyn.get(orderField);
                    }
                }
                headerTvs.addRow(headDataArr);
            }
            // Rows with a zero entry id carry no branch entry and add no store row.
            if(orderDyn.getLong(orderEntryStoreFieldMap.get("branchid1"))==0) continue;
            Object[] storeDataArr = new Object[storeFieldList.size()];
            for (int i = 0; i < storeFieldList.size(); i++) {
                String orderEntryField = orderEntryStoreFieldMap.get(storeFieldList.get(i));
                if (StringUtils.isBlank(orderEntryField)) {// 表头数据取值
                    String headField = storeHeadFieldMap.getOrDefault(storeFieldList.get(i), "");
                    storeDataArr[i] = orderDyn.get(headField);
                } else {
                    storeDataArr[i] = orderDyn.get(orderEntryField);
                }
           }
            stroeTvs.addRow(storeDataArr);
        }
        // Ids are cached only after a log-based load, so later reloads without a log id fetch the
        // same set again.
        if (logId != null) {
            this.getPageCache().put("orderIds", SerializationUtils.toJsonString(orderIds));
        }

        DynamicObjectCollection planEntityColl=this.getModel().getEntryEntity("planstoreentity");
        // Orders that plan store rows point to but that the main query did not return go into
        // orderentry1. Their store rows are still added, so every plan keeps its source order
        // data.
        Set<Long> otherOrderIdSet=
            planEntityColl.stream()
                .map(x->x.getLong("sourceorderid1"))
                .filter(x->!orderIds.contains(x)&&x!=0)
            .collect(Collectors.toSet());        
        // Header fields for these orders are first reduced to those the entity metadata can
        // resolve.
        String otherQueryField = Joiner.on(",").join(filterExistingFields("pfcs_unscheduledorders", orderOtherHeadFieldMap.values())) + ","
                + Joiner.on(",").join(orderEntryStoreFieldMap.values());    
        DynamicObjectCollection otherOrderDyns = QueryServiceHelper.query("pfcs_unscheduledorders", otherQueryField, new QFilter[] {
                new QFilter("id","in",otherOrderIdSet) });
        List<String> otherFieldList = new ArrayList<>(orderOtherHeadFieldMap.keySet());
        TableValueSetter otherTvs = new TableValueSetter(otherFieldList.toArray(new String[0]));

        Set<Long> otherOrderIds = new HashSet<>();
        for (DynamicObject orderDyn : otherOrderDyns) {
            if (otherOrderIds.add(orderDyn.getLong("id"))) {
                Object[] otherDataArr = new Object[otherFieldList.size()];
                for (int i = 0; i < otherFieldList.size(); i++) {
                    String orderField = orderOtherHeadFieldMap.get(otherFieldList.get(i));
                    otherDataArr[i] = orderDyn.get(orderField);
                }
                otherTvs.addRow(otherDataArr);
            }
            if(orderDyn.getLong(orderEntryStoreFieldMap.get("branchid1"))==0) continue;
            Object[] storeDataArr = new Object[storeFieldList.size()];
            for (int i = 0; i < storeFieldList.size(); i++) {
                String orderEntryField = orderEntryStoreFieldMap.get(storeFieldList.get(i));
                if (StringUtils.isBlank(orderEntryField)) {// 表头数据取值
                    String headField = storeHeadFieldMap.getOrDefault(storeFieldList.get(i), "");
                    storeDataArr[i] = orderDyn.get(headField);
                } else {
                    storeDataArr[i] = orderDyn.get(orderEntryField);
                }
           }
            stroeTvs.addRow(storeDataArr);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Each entry is created in one batch from its TableValueSetter. Grid filtering and
        // explicit view updates follow endInit, so the client shows the rebuilt rows.
        model.batchCreateNewEntryRow("orderentry", headerTvs);
        model.batchCreateNewEntryRow("orderentry1", otherTvs);
        model.batchCreateNewEntryRow("branchstoreentry", stroeTvs);
        this.getModel().endInit();
        this.filterGridData("orderentry");

        this.getView().updateView("orderentry");
        this.getView().updateView("orderentry1");
        this.getView().updateView("branchstoreentry");
    }

    /**
     * 获取日期列与字段映射
     */
    private Map<String, String> getFieldDateStrMap() {
        // Returns the column-key-to-date-string map that updateDateColumnShow serialised into the
        // page cache.
        String fieldDateStrMapStr = this.getPageCache().get("fieldDateStrMap");
        Map<String, String> fieldDateStrMap = (Map<String, String>) SerializationUtils.fromJsonString(fieldDateStrMapStr, Map.class);
        return fieldDateStrMap;
    }

    /**
     * Keeps only field names that the entity type's findProperty can resolve, preserving their
     * order.
     */
    private Collection<String> filterExistingFields(String entityNumber, Collection<String> fields){
        final MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        List<String> existingFields = new ArrayList<>(fields.size());
        for (String field : fields) {
            IDataEntityProperty property = entityType.findProperty(field);
            if (property != null) {
                existingFields.add(field);
            }
        }
        return existingFields;
    }
    
    /**
     * 获取单据过滤设置
     */
    private QFilter getSetOrderFilter() {
        // Reads the serialised filter saved on the parameter scheme and builds it into a QFilter
        // against the pending-order entity. A blank value returns null, and the caller then adds
        // no extra condition.
        long paramId = this.getParamId();
        QFilter filter = new QFilter("id", "=", paramId);
        DynamicObject paramObj = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "filtersave_tag",
                new QFilter[] { filter });
        String filterStr = paramObj.getString("filtersave_tag");
        if (StringUtils.isNotBlank(filterStr)) {
            final MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("pfcs_unscheduledorders");
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition);
            filterBuilder.buildFilter();
            return filterBuilder.getQFilter();
        }
        return null;
    }

    /**
     * Totals each order's per-day quantities. For example, an order mapped to {d1: 5, d2: 3}
     * becomes 8.
     */
    private Map<Long, BigDecimal> getTotalScheduledQtyMap(Map<Long, Map<String, BigDecimal>> orderScheduledQtyMap) {
        Map<Long, BigDecimal> totalMap = new HashMap<>(orderScheduledQtyMap.size());
        for (Map.Entry<Long, Map<String, BigDecimal>> entry : orderScheduledQtyMap.entrySet()) {
            BigDecimal total = entry.getValue().values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            totalMap.put(entry.getKey(), total);
        }
        return totalMap;
    }

    /**
     * 获取订单日期的排程数
     */
    private Map<Long, Map<String, BigDecimal>> getOrderScheduledQtyMap() {
        // Groups plan store quantities by source order and then by formatted scheduled date. The
        // order's map is created before the date check, so an order whose plans lack a date still
        // appears with an empty map.
        DynamicObjectCollection planEntityColl = this.getModel().getEntryEntity("planstoreentity");
        Map<Long, Map<String, BigDecimal>> orderQtyMap = new HashMap<>();
        for (DynamicObject planDyn : planEntityColl) {
            Map<String, BigDecimal> dateQtyMap = orderQtyMap.computeIfAbsent(planDyn.getLong("sourceorderid1"),
                    k -> new HashMap<>(16));
            Date date = planDyn.getDate("planscheduledate1");
            if (date == null) {
                continue;
            }
            String dateStr = sdf.format(date);
            BigDecimal qty = dateQtyMap.getOrDefault(dateStr, BigDecimal.ZERO);
            // Quantities for the same order and day accumulate. For example, two plans of 10 and
            // 15 on one date give 25 in that day's column.
            qty = qty.add(planDyn.getBigDecimal("planscheduleqty1"));
            dateQtyMap.put(dateStr, qty);
        }
        return orderQtyMap;
    }

    /**
     * Validates a branch row's new assigned quantity and derives its unscheduled quantity. It
     * reverts the edit when the quantity would go negative, or when the order's branches together
     * exceed the order quantity and overrun is not allowed.
     */
    private void assaginedQtyChange(ChangeData changeData) {
        // 当前行 分线明细表数据
        BigDecimal assaginedQty = (BigDecimal) this.getModel().getValue("assaginedqty", changeData.getRowIndex());// 改变后的分配数量
        BigDecimal scheduledUnLockQty = (BigDecimal) this.getModel()
                .getValue("scheduledunlockqty", changeData.getRowIndex());// 已排未锁定数量
        BigDecimal lockQty = (BigDecimal) this.getModel().getValue("locknum", changeData.getRowIndex());// 锁定数量
        BigDecimal pushQty = (BigDecimal) this.getModel().getValue("pushnum", changeData.getRowIndex());// 推送数量
        // Unscheduled equals assigned minus locked, scheduled-unlocked and pushed. For example,
        // assigned 50 with 10 locked, 15 scheduled unlocked and 5 pushed leaves 20.
        BigDecimal unScheduledQty = assaginedQty.subtract(lockQty).subtract(scheduledUnLockQty).subtract(pushQty);// 待排产数量
        // 判断 未排产数量是否小于0
        if (unScheduledQty.compareTo(BigDecimal.ZERO) < 0) {
            this.getModel().setValue("assaginedqty", changeData.getOldValue(), changeData.getRowIndex());
            this.getView().showTipNotification(ResManager.loadKDString("分配数量不能小于已排未锁数量+锁定数量+投放数量。",
                    "ScheduleBenchOrderFormPlugin_8", "mmc-pfcs-plugin", new Object[0]));
            return;
        }
        DynamicObjectCollection branchColl = this.getModel().getEntryEntity("branchentry");
        long orderId = (long) this.getModel().getValue("branchorderid", changeData.getRowIndex());
        // The sum runs over every branch row of the same order, including this row's new value,
        // because the model already holds it when propertyChanged runs.
        BigDecimal sum = branchColl.stream().filter(x -> x.getLong("branchorderid") == orderId)
                .map(x -> x.getBigDecimal("assaginedqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("orderentry")) {
            if (orderId != dynamicObject.getLong("orderdataid")) {
                continue;
            }
            BigDecimal orderQty = dynamicObject.getBigDecimal("orderqty");
            // Only the first order row with the matching id is checked. SchedulePlanHelper's
            // setting can allow the branches to exceed the order quantity.
            if (orderQty.compareTo(sum) < 0 && !SchedulePlanHelper.getAllowScheduleQtyOverLimit()) {
                this.getModel().setValue("assaginedqty", changeData.getOldValue(), changeData.getRowIndex());
                this.getView().showTipNotification(ResManager.loadKDString("对应待排订单的分配数量总和不能超过订单数量。",
                        "ScheduleBenchOrderFormPlugin_9", "mmc-pfcs-plugin", new Object[0]));
                return;
            }
            break;
        }
        // The unscheduled quantity is only written after both checks pass, so a reverted edit
        // leaves it untouched.
        this.getModel().setValue("unscheduledqty", unScheduledQty, changeData.getRowIndex());
    }

    /**
     * 清空分线
     */
    private void clearLine() {
        // Clears the appointed line, the calculated line and the manual-appoint flag on selected
        // branch rows. It acts only when at least one row is selected and every selected row is
        // still fully unscheduled.
        EntryGrid entryGrid = this.getControl("branchentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要清空的数据行。",
                    "ScheduleBenchOrderFormPlugin_10", "mmc-pfcs-plugin", new Object[0]));
            return;
        }
        // 检验是否都为未排产
        for (int selectRow : selectRows) {
            // A row counts as unscheduled when its assigned and unscheduled quantities are equal.
            // A single partly scheduled row blocks the whole clear.
            BigDecimal assaginedQty = (BigDecimal) this.getModel().getValue("assaginedqty", selectRow);
            BigDecimal unScheduledQty = (BigDecimal) this.getModel().getValue("unscheduledqty", selectRow);
            if (assaginedQty.compareTo(unScheduledQty) != 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择未排产的数据行进行清空。",
                        "ScheduleBenchOrderFormPlugin_11", "mmc-pfcs-plugin", new Object[0]));
                return;
            }
        }
        // 清除指定产线、计算产线及人工指定标识
        this.getModel().beginInit();
        // Values are set in init mode so propertyChanged does not flag the rows modified. The
        // updateView calls after endInit push the cleared cells to the grid.
        for (int selectRow : selectRows) {
            this.getModel().setValue("appointline", null, selectRow);
            this.getModel().setValue("calcline", null, selectRow);
            this.getModel().setValue("peopleappointline", false, selectRow);
        }
        this.getModel().endInit();
        for (int selectRow : selectRows) {
            this.getView().updateView("appointline", selectRow);
            this.getView().updateView("calcline", selectRow);
            this.getView().updateView("peopleappointline", selectRow);
        }
    }

    /**
     * Runs on every progress-bar tick as a poller for work posted by the schedule table. A single
     * operation in _save is dispatched by its opKey, and otherwise a batch in _multi is handled.
     * _save is removed at the end of every tick, so each single operation is applied only once.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        ScheduleTableInteractModel cacheModel = (ScheduleTableInteractModel) AppCache.get(KEY_APPCACHE).get(this.getView()
                .getPageId().concat(SUFFIX_SAVE), ScheduleTableInteractModel.class);
        List<Map<String,Object>> multiCacheModel =(List<Map<String, Object>>) AppCache.get(KEY_APPCACHE).get(this.getView().getPageId()
                .concat(SUFFIX_MULTI),List.class);
        // Neither key present means there is nothing to do on this tick.
        if (cacheModel == null && multiCacheModel == null) {
            return;
        }
        ScheduleBenchViewService viewService = new ScheduleBenchViewService();
        if (cacheModel != null && StringUtils.equals(cacheModel.getOpKey(), ScheduleOperationEnum.ADD.getValue())) {
            // After the service adds the plan, a matching row is created in planstoreentity, whose
            // source fields come from the order named in the cached model.
            viewService.addPlan(this.getView(), cacheModel);
            int newEntryRow = this.getModel().createNewEntryRow("planstoreentity");
            DynamicObjectCollection orderColl = this.getModel().getEntryEntity("orderentry");
            // For a sourced plan, order data is copied from the matching orderentry row. The first
            // branchstoreentry row of that order supplies the source entry id, and the labelled
            // break ends the search. If no order row matches, the source fields stay empty.
            orderworkQty: if (cacheModel.getOrderId() != 0) {
                for (DynamicObject orderDyn : orderColl) {
                    if (orderDyn.getLong("orderdataid") == cacheModel.getOrderId()) {
                        this.getModel().setValue("sourceorderid1", cacheModel.getOrderId(), newEntryRow);// 来源订单
                        this.getModel().setValue("sourceorderbillno1", orderDyn.get("orderbillno"), newEntryRow);// 订单编号
                        DynamicObjectCollection storeColl = this.getModel().getEntryEntity("branchstoreentry");
                        for (DynamicObject storeEntry : storeColl) {
                            if (storeEntry.getLong("branchorderid1") == cacheModel.getOrderId()) {
                                this.getModel().setValue("sourceorderentryid1",
                                        storeEntry.getLong("branchid1"), newEntryRow);// 来源分录id
                                break;
                            }
                        }
                        // 生产组织
                        this.getModel().setValue("planproductorg1", orderDyn.get("orderproductorg"), newEntryRow);
                        // 物料
                        this.getModel().setValue("planmateriel1", orderDyn.get("ordermateriel"), newEntryRow);
                        // 下达单位
                        this.getModel().setValue("planunit1", orderDyn.get("ordersourceunit"), newEntryRow);
                        // 库存单位
                        this.getModel().setValue("planbaseunit1", orderDyn.get("orderbaseunit"), newEntryRow);
                        // 来源单据类型
                        this.getModel().setValue("plansourcebilltype1", orderDyn.get("ordersourcebilltype"), newEntryRow);
                        // 来源单据编号
                        this.getModel().setValue("plansourcebillno1", orderDyn.get("ordersourcebillno"), newEntryRow);
                        // 来源单据行号
                        this.getModel().setValue("plansourceseq1", orderDyn.get("ordersourceseq"), newEntryRow);
                        // 需求组织
                        this.getModel().setValue("plandemandorg1", orderDyn.get("orderdemandorg"), newEntryRow);
                        // 订单数量
                        this.getModel().setValue("planorderqty1", orderDyn.get("orderqty"), newEntryRow);
                        // 需求日期
                        this.getModel().setValue("plandemanddate1", orderDyn.get("orderdemanddate"), newEntryRow);
                        // 附属属性
                        this.getModel().setValue("planauxiliary1", orderDyn.get("orderauxiliary"), newEntryRow);
                        // 跟踪号
                        this.getModel().setValue("plantracknumber1", orderDyn.get("ordertracknumber"), newEntryRow);
                        // 来源单据ID
                        this.getModel().setValue("plansourcebillid1", orderDyn.get("ordersourcebillid"), newEntryRow);
                        // 来源单据分录ID
                        this.getModel().setValue("plansourcebillentryid1", orderDyn.get("ordersourcebillentryid"), newEntryRow);
                        break orderworkQty;
                    }
                }
            }else{
              // 无来源订单新增
              ScheduleTableInteractModelEXT noSourceAddModel =(ScheduleTableInteractModelEXT)AppCache.get(KEY_APPCACHE).get(this.getView().getPageId()
                .concat(SUFFIX_SAVE), ScheduleTableInteractModelEXT.class);
                // With no source order, the cached value is read again as the extended model,
                // which supplies the org, material and units directly.
                this.getModel().setValue("planproductorg1",noSourceAddModel.getOrgId(),newEntryRow);
                this.getModel().setValue("planmateriel1",noSourceAddModel.getMaterialId(),newEntryRow);
                this.getModel().setValue("planunit1",noSourceAddModel.getUnitId(),newEntryRow);
                this.getModel().setValue("planbaseunit1",noSourceAddModel.getBaseUnitId(),newEntryRow);            
            }
            DynamicObject planDyn = BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s");
            // The plan gets a bill number from the code rule of the schedule plan entity for the
            // current org.
            String billNo = CodeRuleServiceHelper.getNumber("pfcs_schedulplan_s", planDyn,
                    Long.toString(this.getOrgId()));
            this.getModel().setValue("planbillno1", billNo, newEntryRow);
            this.getModel().setItemValueByID("planscheduleline1", cacheModel.getLineId(), newEntryRow);// 排产产线
            this.getModel().setValue("planscheduledate1", cacheModel.getDate(), newEntryRow);// 排产日期
            this.getModel().setValue("planshitfclass1", cacheModel.getClassId(), newEntryRow);// 排产班次
            this.setStartAndEndTime(cacheModel, "planstarttime1", "planendtime1", newEntryRow);// 起止时间
            this.getModel().setItemValueByID("resource1", cacheModel.getResourceId(), newEntryRow);// 设备

            this.getModel().setValue("planscheduleqty1", cacheModel.getScheduleQty(), newEntryRow);// 排产数量
            // Base quantity is converted after material, unit and schedule quantity are set,
            // because the conversion reads those fields from the same row.
            this.setStoreBaseQty(newEntryRow);
            this.getModel().setValue("planbiztype1", "A", newEntryRow);
            this.getModel().setValue("planscheduleseq1", cacheModel.getScheduleSeq(), newEntryRow);// 排产顺序
            this.getModel().setValue("plandataid1", cacheModel.getPlanId(), newEntryRow);
            this.getModel().setValue("planisadd1", "1", newEntryRow);// 新增标识
            // 计划数据来源
            this.getModel().setValue("plandatasource1", "B", newEntryRow);
            this.getModel().setValue("planismodify1", true, newEntryRow);
            this.getView().updateView("planstoreentity");

            // 新增后调用刷新待排订单数量方法
            this.refreshOrderUnscheduledQty(cacheModel.getOrderId());
            // 刷新订单日期排程数量
            this.refreshOrderDateColumns(cacheModel.getOrderId());
        } else if (cacheModel != null && StringUtils.equals(cacheModel.getOpKey(), ScheduleOperationEnum.UPDATE.getValue())) {
            // Updates the first planentity row and then the first planstoreentity row carrying the
            // plan id. The old shift and date are read before being overwritten.
            viewService.updatePlan(this.getView(), cacheModel, null);
            int i = 0;
            while (i < this.getModel().getEntryRowCount("planentity")) {
                long planId = (Long) this.getModel().getValue("plandataid", i);
                if (planId != cacheModel.getPlanId()) {
                    i++;
                    continue;
                }
                this.getModel().setValue("planscheduleqty", cacheModel.getScheduleQty(), i);// 排产数量
                ScheduleTableInteractModelEXT noSourceAddModel =(ScheduleTableInteractModelEXT)AppCache.get(KEY_APPCACHE).get(this.getView().getPageId()
                    .concat(SUFFIX_SAVE), ScheduleTableInteractModelEXT.class);
                // Material and unit are replaced only when the extended model carries non-zero ids
                // for both.
                if (noSourceAddModel != null && noSourceAddModel.getUnitId() != 0L && noSourceAddModel.getMaterialId() != 0L) {
                    this.getModel().setValue("planunit_id", noSourceAddModel.getUnitId(), i);
                    this.getModel().setValue("planmateriel_id", noSourceAddModel.getMaterialId(), i);
                }
                this.setBaseQty(i);
                this.getModel().setItemValueByID("planscheduleline", cacheModel.getLineId(), i);// 排产产线
                this.getModel().setItemValueByID("resource", cacheModel.getResourceId(), i);// 设备
                long classId = (Long) this.getModel().getValue("planshitfclass_id", i);// 排产班次
                Date scheduleDate = (Date) this.getModel().getValue("planscheduledate", i);// 排产日期
                this.getModel().setItemValueByID("planshitfclass", cacheModel.getClassId(), i);// 排产班次
                this.getModel().setValue("planscheduledate", cacheModel.getDate(), i);// 排产日期
                this.getModel().setValue("planscheduleseq", cacheModel.getScheduleSeq(), i);// 排产顺序
                // Start and end times are recomputed when the date or shift changed, or when the
                // extended model carries explicit times. Otherwise the row keeps its existing
                // times.
                if (cacheModel.getDate().compareTo(scheduleDate) != 0 || classId != cacheModel.getClassId() || 
                (noSourceAddModel!=null && noSourceAddModel.getPlanendtime()!=null && noSourceAddModel.getPlanstarttime()!=null)) {
                    this.setStartAndEndTime(cacheModel, "planstarttime", "planendtime", i);// 排产日期发生变化 要重新调整时间
                }
                this.getView().updateView("planscheduleqty", i);
                this.getView().updateView("planscheduleline", i);
                this.getView().updateView("resource", i);
                this.getView().updateView("planshitfclass", i);
                this.getView().updateView("planscheduleline", i);
                this.getView().updateView("planscheduledate", i);
                this.getView().updateView("planstarttime", i);
                this.getView().updateView("planendtime", i);
                this.getView().updateView("planscheduleseq", i);
                break;
            }
            int storeRow = 0;
            while (storeRow < this.getModel().getEntryRowCount("planstoreentity")) {
                long planId = (Long) this.getModel().getValue("plandataid1", storeRow);
                if (planId != cacheModel.getPlanId()) {
                    storeRow++;
                    continue;
                }
                this.getModel().setValue("planscheduleqty1", cacheModel.getScheduleQty(), storeRow);// 排产数量
                ScheduleTableInteractModelEXT noSourceAddModel =(ScheduleTableInteractModelEXT)AppCache.get(KEY_APPCACHE).get(this.getView().getPageId()
                    .concat(SUFFIX_SAVE), ScheduleTableInteractModelEXT.class);
                if (noSourceAddModel != null && noSourceAddModel.getUnitId() != 0L && noSourceAddModel.getMaterialId() != 0L) {
                    this.getModel().setValue("planunit1_id", noSourceAddModel.getUnitId(), storeRow);
                    this.getModel().setValue("planmateriel1_id", noSourceAddModel.getMaterialId(), storeRow);
                }
                this.setStoreBaseQty(storeRow);
                this.getModel().setItemValueByID("planscheduleline1", cacheModel.getLineId(), storeRow);// 排产产线
                this.getModel().setItemValueByID("resource1", cacheModel.getResourceId(), storeRow);// 设备
                long classId = (Long) this.getModel().getValue("planshitfclass1_id", storeRow);// 排产班次
                Date scheduleDate = (Date) this.getModel().getValue("planscheduledate1", storeRow);// 排产日期
                this.getModel().setItemValueByID("planshitfclass1", cacheModel.getClassId(), storeRow);// 排产班次
                this.getModel().setValue("planscheduledate1", cacheModel.getDate(), storeRow);// 排产日期
                this.getModel().setValue("planscheduleseq1", cacheModel.getScheduleSeq(), storeRow);// 排产顺序
                this.getModel().setValue("planismodify1", true, storeRow);
                if (cacheModel.getDate().compareTo(scheduleDate) != 0 || classId != cacheModel.getClassId() ||
                (noSourceAddModel!=null && noSourceAddModel.getPlanendtime()!=null && noSourceAddModel.getPlanstarttime()!=null)) {
                    this.setStartAndEndTime(cacheModel, "planstarttime1", "planendtime1", storeRow);// 排产日期发生变化
                }
                this.getView().updateView("planscheduleqty1", storeRow);
                this.getView().updateView("planscheduleline1", storeRow);
                this.getView().updateView("resource1", storeRow);
                this.getView().updateView("planshitfclass1", storeRow);
                this.getView().updateView("planscheduleline1", storeRow);
                this.getView().updateView("planscheduledate1", storeRow);
                this.getView().updateView("planstarttime1", storeRow);
                this.getView().updateView("planendtime1", storeRow);
                this.getView().updateView("plansourceseq1", storeRow);
                break;
            }
            this.getView().updateView("planstoreentity");

            // 修改后调用刷新待排订单数量 & 日期数量方法
            this.refreshOrderUnscheduledQty(cacheModel.getOrderId());
            this.refreshOrderDateColumns(cacheModel.getOrderId());
        } else if (cacheModel != null && StringUtils.equals(cacheModel.getOpKey(), ScheduleOperationEnum.DELETE.getValue())) {
            // Deletes the first matching row from each plan entry in init mode, and adds the plan
            // id to the page-cached deletePlanIds for the save.
            viewService.deletePlan(this.getView(), cacheModel);
            for (int i = 0; i < this.getModel().getEntryRowCount("planentity"); i++) {
                long planId = (Long) this.getModel().getValue("plandataid", i);
                if (planId == cacheModel.getPlanId()) {
                    this.getModel().beginInit();
                    this.getModel().deleteEntryRow("planentity", i);
                    this.getModel().endInit();
                    break;
                }
            }

            for (int i = 0; i < this.getModel().getEntryRowCount("planstoreentity"); i++) {
                long planId = (Long) this.getModel().getValue("plandataid1", i);
                if (planId == cacheModel.getPlanId()) {
                    this.getModel().beginInit();
                    this.getModel().deleteEntryRow("planstoreentity", i);
                    this.getModel().endInit();
                    break;
                }
            }
            List<Long> deletePlanIds = this.getDeletePlanIds();
            deletePlanIds.add(cacheModel.getPlanId());
            this.getView().updateView("planstoreentity");
            this.getPageCache().put("deletePlanIds", SerializationUtils.toJsonString(deletePlanIds));

            // 删除后调用刷新待排订单数量 & 日期数量方法
            this.refreshOrderUnscheduledQty(cacheModel.getOrderId());
            this.refreshOrderDateColumns(cacheModel.getOrderId());
        } else if (cacheModel != null && StringUtils.equals(cacheModel.getOpKey(), ScheduleOperationEnum.LOCK.getValue())) {
            // Lock and unlock only call the view service and then refresh the order's quantities,
            // without touching plan rows here.
            viewService.lockPlan(this.getView(), cacheModel);
            // 刷新待排订单
            this.refreshOrderUnscheduledQty(cacheModel.getOrderId());
            this.refreshOrderDateColumns(cacheModel.getOrderId());
        } else if (cacheModel != null && StringUtils.equals(cacheModel.getOpKey(), ScheduleOperationEnum.UNLOCK.getValue())) {
            viewService.unLockPlan(this.getView(), cacheModel);
            //刷新待排订单
            this.refreshOrderUnscheduledQty(cacheModel.getOrderId());
            this.refreshOrderDateColumns(cacheModel.getOrderId());
        } else if (multiCacheModel != null && multiCacheModel.size() > 0) {
			// The first batch entry decides whether this is a drop or undrop batch. isdroping
			// stays set until closedCallBack clears it or the batch is abandoned, so later ticks do not start the same batch
			// while its task runs or while a confirm prompt is open.
			if(String.valueOf(multiCacheModel.get(0).get("opKey")).equals(ScheduleOperationEnum.DROP.getValue())||
                String.valueOf(multiCacheModel.get(0).get("opKey")).equals(ScheduleOperationEnum.CANCELDROP.getValue())){
                String isdroping=this.getView().getPageCache().get("isdroping");
                if(StringUtils.isNotEmpty(isdroping)&&StringUtils.equals(isdroping, "true")){
                    return;
                }
                this.getView().getPageCache().put("isdroping", "true");
			}
            // Lock, unlock and delete items are applied at once, while drop and undrop items are
            // collected so they can run as one task each.
            List<ScheduleTableInteractModel> doDropList=new ArrayList<>(multiCacheModel.size());
            List<ScheduleTableInteractModel> cancelDropList=new ArrayList<>(multiCacheModel.size());
			for(Map<String,Object> cacheMap:multiCacheModel){
				ScheduleTableInteractModel scheduleTableInteractModel=makeScheduleTableInteractModelByMap(cacheMap);
                if(StringUtils.equals(scheduleTableInteractModel.getOpKey(), ScheduleOperationEnum.LOCK.getValue())){
					viewService.lockPlan(getView(),scheduleTableInteractModel);					
                }
                else if(StringUtils.equals(scheduleTableInteractModel.getOpKey(), ScheduleOperationEnum.UNLOCK.getValue())){
					viewService.unLockPlan(getView(),scheduleTableInteractModel);
                }
				else if(StringUtils.equals(scheduleTableInteractModel.getOpKey(), ScheduleOperationEnum.DROP.getValue())){
                    doDropList.add(scheduleTableInteractModel);
				}
				else if(StringUtils.equals(scheduleTableInteractModel.getOpKey(), ScheduleOperationEnum.CANCELDROP.getValue())){
                    cancelDropList.add(scheduleTableInteractModel);
				}
                else if(StringUtils.equals(scheduleTableInteractModel.getOpKey(), ScheduleOperationEnum.DELETE.getValue())){
					viewService.deletePlan(getView(),scheduleTableInteractModel);
					for(int i = 0; i < getModel().getEntryRowCount("planentity"); i++) {
					long planId=(Long)getModel().getValue("plandataid",i);
					if(planId==scheduleTableInteractModel.getPlanId()){
						getModel().beginInit();
						getModel().deleteEntryRow("planentity",i);
						getModel().endInit();
						break;
						}
					}
				
					for(int i = 0; i < getModel().getEntryRowCount("planstoreentity"); i++) {
						long planId=(Long)getModel().getValue("plandataid1",i);
						if(planId==scheduleTableInteractModel.getPlanId()){
							getModel().beginInit();
							getModel().deleteEntryRow("planstoreentity",i);
							getModel().endInit();
							break;
						}
					}
					List<Long> deletePlanIds = this.getDeletePlanIds();
					deletePlanIds.add(scheduleTableInteractModel.getPlanId());
					this.getView().updateView("planstoreentity");
					this.getPageCache().put("deletePlanIds", SerializationUtils.toJsonString(deletePlanIds));
				}
			}
            // Drops take precedence over undrops within one batch. When data is unsaved, the user
            // is prompted and _multi is kept for confirmCallBack; otherwise the task starts now
            // and _multi is removed.
            if(doDropList.size()>0){
                boolean isModify = this.dataIsModify();
                if (isModify) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("存在未保存的修改内容，是否保存后执行操作？",
                                    "ScheduleBenchOrderFormPlugin_3", "mmc-pfcs-plugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener(ACTION_TABLEDROP, this));
                }
                else{
                    viewService.dropPlan(this.getView(), new CloseCallBack(this, ACTION_TABLEDROP), doDropList);
                    AppCache.get(KEY_APPCACHE).remove(this.getView().getPageId().concat(SUFFIX_MULTI));
                }
            }
            else if(cancelDropList.size()>0){
                boolean isModify = this.dataIsModify();
                if (isModify) {
                    this.getView().showConfirm(
                            ResManager.loadKDString("存在未保存的修改内容，是否保存后执行操作？",
                                    "ScheduleBenchOrderFormPlugin_3", "mmc-pfcs-plugin", new Object[0]), MessageBoxOptions.YesNo,
                            ConfirmTypes.Default, new ConfirmCallBackListener(ACTION_TABLEUNDROP, this));
                }
                else{
                    viewService.cancelDropPlan(this.getView(), new CloseCallBack(this, ACTION_TABLEUNDROP), cancelDropList);
                    AppCache.get(KEY_APPCACHE).remove(this.getView().getPageId().concat(SUFFIX_MULTI));
                }
                
            }
            else{
             // Batches with no drop or undrop work are removed right away, so they are not
             // reprocessed on the next tick.
             AppCache.get(KEY_APPCACHE).remove(this.getView().getPageId().concat(SUFFIX_MULTI));
            } 
        }
        // 移除单条操作缓存
        AppCache.get(KEY_APPCACHE).remove(this.getView().getPageId().concat(SUFFIX_SAVE));

    }
    /**
     * Rebuilds an interaction model from one map in the cached batch. Every value passes through
     * String.valueOf, so numbers stored either as numbers or as strings parse the same way. The
     * date is read as yyyy-MM-dd, and scheduleQty and scheduleSeq must be present and numeric.
     */
    private ScheduleTableInteractModel makeScheduleTableInteractModelByMap(Map<String,Object> cacheMap){
        ScheduleTableInteractModel model =new ScheduleTableInteractModel(); 
        model.setOpKey(String.valueOf(cacheMap.get("opKey")));
        model.setOrderId(parseDataToLong(cacheMap.get("orderId")));
        model.setLineId(parseDataToLong(cacheMap.get("lineId")));
        model.setPlanId(parseDataToLong(cacheMap.get("planId")));
        model.setScheduleQty(new BigDecimal(String.valueOf(cacheMap.get("scheduleQty"))));  
        model.setDate(DateUtils.parseDate(String.valueOf(cacheMap.get("date")), "yyyy-MM-dd"));
        model.setClassId(parseDataToLong(cacheMap.get("classId")));
        model.setResourceId(parseDataToLong(cacheMap.get("resourceId")));
        model.setScheduleSeq(Integer.parseInt(String.valueOf(cacheMap.get("scheduleSeq"))));
        return model;    
        
    }
    /**
     * An empty string yields 0, and any other value is parsed as a long.
     */
    private long parseDataToLong(Object parseData){
        if(StringUtils.isNotEmpty(String.valueOf(parseData)))
            return Long.parseLong(String.valueOf(parseData));
        return 0;
    }

    private void releasePendingDrop() {
        AppCache.get(KEY_APPCACHE).put(this.getView().getPageId().concat(SUFFIX_OPRES),new ArrayList<>(0));
        AppCache.get(KEY_APPCACHE).remove(this.getView().getPageId().concat(SUFFIX_MULTI));
        this.getView().getPageCache().remove("isdroping");
    }

    /**
     * 刷新订单待排数量
     *
     * @param orderId 订单Id
     */
    private void refreshOrderUnscheduledQty(long orderId) {
        // Recomputes one order's unscheduled quantity from the plan store rows in the view,
        // floored at zero. For example, order quantity 100 with plans of 40 and 70 gives 0. An
        // order id of zero, used for plans without a source, is ignored.
        if (orderId == 0) {
            return;
        }
        DynamicObjectCollection orderColl = this.getModel().getEntryEntity("orderentry");
        for (int i = 0; i < orderColl.size(); i++) {
            if (orderColl.get(i).getLong("orderdataid") != orderId) {
                continue;
            }
            // 根据orderId找到订单
            BigDecimal orderQty = orderColl.get(i).getBigDecimal("orderqty");
            if (orderQty != null) {
                DynamicObjectCollection planStoreColl = this.getModel().getEntryEntity("planstoreentity");
                BigDecimal totalScheduled = planStoreColl.stream()
                    .filter(p -> p.getLong("sourceorderid1") == orderId)
                    .map(p -> p.getBigDecimal("planscheduleqty1"))
                    .filter(q -> q != null)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal unscheduledQty = orderQty.subtract(totalScheduled).max(BigDecimal.ZERO);
                this.getModel().setValue("orderunscheduledqty", unscheduledQty, i);
                this.getView().updateView("orderunscheduledqty", i);
            }
            break;
        }
    }

    /**
     * 根据订单排程数据刷新订单排程分布(按天)
     *
     * @param orderId 订单Id
     */
    private void refreshOrderDateColumns(long orderId) {
        // Rebuilds one order's per-day columns from its plan store rows, bucketed by the formatted
        // scheduled date. Every visible day column is rewritten, so days without plans go back
        // to zero and plans outside the window never appear.
        if (orderId == 0) {
            return;
        }
        Map<String, String> fieldDateStrMap = this.getFieldDateStrMap();
        if (fieldDateStrMap == null || fieldDateStrMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection planStoreColl = this.getModel().getEntryEntity("planstoreentity");
        Map<String, BigDecimal> dateQtyMap = new HashMap<>(16);
        for (DynamicObject planDyn : planStoreColl) {
            if (planDyn.getLong("sourceorderid1") != orderId) {
                continue;
            }
            Date date = planDyn.getDate("planscheduledate1");
            if (date == null) {
                continue;
            }
            String dateStr = sdf.format(date);
            BigDecimal qty = dateQtyMap.getOrDefault(dateStr, BigDecimal.ZERO);
            qty = qty.add(planDyn.getBigDecimal("planscheduleqty1"));
            dateQtyMap.put(dateStr, qty);
        }
        DynamicObjectCollection orderColl = this.getModel().getEntryEntity("orderentry");
        // Only the first order row with the id is updated. Because these are per-day columns,
        // propertyChanged does not mark the order modified.
        for (int i = 0; i < orderColl.size(); i++) {
            if (orderColl.get(i).getLong("orderdataid") != orderId) {
                continue;
            }
            // 根据orderId找到订单
            for (Map.Entry<String, String> entry : fieldDateStrMap.entrySet()) {
                String fieldKey = entry.getKey();
                String dateStr = entry.getValue();
                BigDecimal qty = dateQtyMap.getOrDefault(dateStr, BigDecimal.ZERO);
                this.getModel().setValue(fieldKey, qty, i);
                this.getView().updateView(fieldKey, i);
            }
            break;
        }
    }

    /**
     * Converts the schedule quantity from the plan unit into the base unit for planentity rows,
     * using SchedulePlanHelper with the row's material, unit and base unit.
     */
    private void setBaseQty(int newEntryRow) {
        long materielId = (long) this.getModel().getValue("planmateriel_id", newEntryRow);
        long unitId = (long) this.getModel().getValue("planunit_id", newEntryRow);
        BigDecimal qty = (BigDecimal) this.getModel().getValue("planscheduleqty", newEntryRow);
        DynamicObject baseUnitDyn = (DynamicObject) this.getModel().getValue("planbaseunit", newEntryRow);
        BigDecimal baseQty = SchedulePlanHelper.getDesQtyConv(materielId, unitId, qty, baseUnitDyn);
        this.getModel().setValue("planschedulebaseqty", baseQty, newEntryRow);
    }

    /**
     * Same conversion as setBaseQty, but on the suffixed fields of planstoreentity rows.
     */
    private void setStoreBaseQty(int newEntryRow) {
        long materielId = (long) this.getModel().getValue("planmateriel1_id", newEntryRow);
        long unitId = (long) this.getModel().getValue("planunit1_id", newEntryRow);
        BigDecimal qty = (BigDecimal) this.getModel().getValue("planscheduleqty1", newEntryRow);
        DynamicObject baseUnitDyn = (DynamicObject) this.getModel().getValue("planbaseunit1", newEntryRow);
        BigDecimal baseQty = SchedulePlanHelper.getDesQtyConv(materielId, unitId, qty, baseUnitDyn);
        this.getModel().setValue("planschedulebaseqty1", baseQty, newEntryRow);
    }

    /**
     * Fills a plan row's start and end times into the named fields. Explicit times cached in the
     * extended model win. Otherwise times come from the production calendar for the plan's line
     * and date, and if nothing matches the fields are left unchanged.
     */
    private void setStartAndEndTime(ScheduleTableInteractModel cacheModel, String planstarttime, String planendtime, int i) {
        ScheduleTableInteractModelEXT noSourceAddModel =(ScheduleTableInteractModelEXT)AppCache.get(KEY_APPCACHE).get(this.getView().getPageId()
                .concat(SUFFIX_SAVE), ScheduleTableInteractModelEXT.class);                      
        if (noSourceAddModel.getPlanstarttime() != null && noSourceAddModel.getPlanendtime() != null) {
            this.getModel().setValue(planstarttime, noSourceAddModel.getPlanstarttime(), i);// 排产开始时间
            this.getModel().setValue(planendtime, noSourceAddModel.getPlanendtime(), i);// 排产结束时间
            return;
        }
        CapacityAdjustService adjustService = new CapacityAdjustService();
        ProductionCapacityRule capacityAdjust = adjustService.getCapacityAdjustDealClass(this.getScheduleBaseParamModel());
        // Calendars come from the capacity rule built from the bench's base parameters. Only the
        // entry for this line on exactly this date is used.
        for (ProductionCalendar calendar : capacityAdjust.getCalendarList()) {
            if (calendar.getCalendarproductline().longValue() == cacheModel.getLineId()
                    && calendar.getDate().compareTo(cacheModel.getDate()) == 0) {
                // 未指定班次时，时间取所有班次起止时间的最大范围
                if (cacheModel.getClassId() == 0L) {
                    // Shift start and end values are added to the calendar date as seconds. For
                    // shifts 28800 to 43200 and 46800 to 61200, the plan spans 28800 to 61200,
                    // from 08:00 to 17:00 of that date. The cross flag is not consulted here.
                    int minStartTime = Integer.MAX_VALUE;
                    int maxEndTime = 0;
                    for (ProductionShift productionShift : calendar.getShiftList()) {
                        minStartTime = Math.min(minStartTime, productionShift.getWorkStartTime());
                        maxEndTime = Math.max(maxEndTime, productionShift.getWorkEndTime());
                    }
                    Date startTime = DateUtils.addSecond(calendar.getDate(), minStartTime);
                    this.getModel().setValue(planstarttime, startTime, i);// 排产开始时间
                    Date endTime = DateUtils.addSecond(calendar.getDate(), maxEndTime);
                    this.getModel().setValue(planendtime, endTime, i);// 排产结束时间
                    return;
                }
                // For a specific shift, its own start and end are used. A shift flagged as
                // crossing midnight has its end moved to the next day, so a 20:00 to 06:00 shift
                // ends at 06:00 the following day.
                for (ProductionShift productionShift : calendar.getShiftList()) {
                    if (cacheModel.getClassId() == productionShift.getShiftWork().longValue()) {
                        Date startTime = DateUtils.addSecond(calendar.getDate(), productionShift.getWorkStartTime());
                        this.getModel().setValue(planstarttime, startTime, i);// 排产开始时间
                        Date endTime = DateUtils.addSecond(calendar.getDate(), productionShift.getWorkEndTime());
                        if (productionShift.getCross()) {
                            endTime = DateUtils.addDay(endTime, 1);
                        }
                        this.getModel().setValue(planendtime, endTime, i);// 排产结束时间
                        return;
                    }
                }
            }
        }
    }

}
