/*
 * Backs the plan-information part of a production scheduling board. It keeps two entries in step:
 * "planstoreentity", a hidden store of saved schedule plans loaded from pfcs_schedulplan_s, and
 * "planentity", the editable plan grid built from it. Edits to quantity, line, times and required
 * fields in "planentity" are validated through ScheduleBenchViewService and pushed to it. Per-date
 * quantity columns on the order entry are then recomputed from the store. Row deletion, lock,
 * unlock, drop, cancel-drop and trackdown pass through paired before/after handlers that share
 * state in the page cache. Some changes are also pushed to the custom "productbyline" control of
 * the schedule child page.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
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
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.ScheduleTableInteractModel;
import kd.mmc.pfcs.common.util.DateUtils;
import kd.mmc.pfcs.formplugin.proplan.ProPlanDropFormPlugin;

/**
 * 计划排产看板-计划信息插件
 */
public class ScheduleBenchPlanFormPlugin extends ScheduleBenchBaseFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * Registers this plugin as the F7 listener for the line, unit, shift class and resource
     * fields, and as the row-click listener of the order grid. Each control is null-checked, so a
     * form layout without one of them still opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit lineEdit = this.getControl("planscheduleline");
        if (lineEdit != null) {
            lineEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit unitEdit = this.getControl("planunit");
        if (unitEdit != null) {
            unitEdit.addBeforeF7SelectListener(this);
        }
        
        EntryGrid orderEntryGrid = this.getControl("orderentry");
        if (orderEntryGrid != null) {
            orderEntryGrid.addRowClickListener(this);
        }
        
        BasedataEdit shiftClass = this.getControl("planshitfclass");
        if (shiftClass != null) {
            shiftClass.addBeforeF7SelectListener(this);
        }    
        
        BasedataEdit resource = this.getControl("resource");
        if (resource != null) {
            resource.addBeforeF7SelectListener(this);
        }    
    }
     
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the base class has created the new data, so org, start date and plan days are
        // available for the store query in init.
        init();
    }

    /**
     * Order matters here: the store is reloaded first, then the visible plan grid is emptied. Only
     * if the plan tab is current is the grid rebuilt, from "planstoreentity" keyed by
     * "sourceorderid1". On any other tab "planentity" is left empty.
     */
    private void init() {
        updatePlanStoreModel();
        this.getModel().getEntryEntity("planentity").clear();
        if (StringUtils.equals(this.getCurrTab(), "plantab")) { 
            updateOrderOrPlanView("planentity", "planstoreentity", "sourceorderid1");
        }
    }
         
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only rows added to the plan grid get generated identifiers; rows added to other entries
        // pass straight through after the base handling.
        String entryKey = e.getEntryProp().getName();
        if (StringUtils.equals(entryKey, "planentity")) {
            
            DynamicObject planDyn = BusinessDataServiceHelper.newDynamicObject("pfcs_schedulplan_s");
            // Bill numbers are requested from the code rule in one batch sized to the number of
            // added rows. Index i of the result is matched to the i-th added row.
            String[] batchNumber = CodeRuleServiceHelper.getBatchNumber("pfcs_schedulplan_s",
                planDyn, Long.toString(this.getOrgId()), e.getRowDataEntities().length);
            for (int i = 0; i < e.getRowDataEntities().length; i++) { 
                RowDataEntity rowDataEntity = e.getRowDataEntities()[i];
                this.getModel().setItemValueByID("planproductorg", this.getOrgId(), rowDataEntity.getRowIndex());
                // "plandataid" gets a freshly generated long id. This is the key that later links
                // the row to its store row ("plandataid1") and to the plan shown on the schedule
                // page.
                this.getModel().setValue("plandataid", IDService.get().genLongId(), rowDataEntity.getRowIndex());
                // "planisadd" marks the row as new, so later edits do not flag it as modified.
                // "plannotcomplete" starts true because a new row has none of its required fields
                // filled.
                this.getModel().setValue("planisadd", "1", rowDataEntity.getRowIndex());
                this.getModel().setValue("plannotcomplete", "1", rowDataEntity.getRowIndex());
                // Falls back when the code rule returns null or too few numbers. Example: three
                // rows added and two numbers returned gives rows 0 and 1 the rule numbers, and row
                // 2 the default bill number plus "_3".
                if (batchNumber != null && batchNumber.length > i) {
                    this.getModel().setValue("planbillno", batchNumber[i], rowDataEntity.getRowIndex());
                } else {
                    String billNo = ScheduleBenchHelper.getDefaultBillNo();
                    this.getModel().setValue("planbillno", billNo.concat("_").concat(Integer.toString(i+1)),
                        rowDataEntity.getRowIndex());
                }
            }

        }
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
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
     * Handles edits in the plan grid in two passes. The first pass runs date-order checks and, for
     * quantity or line edits, capacity validation and an update of the schedule view. The second
     * pass marks existing rows as modified and reacts when a required field flips the row between
     * complete and incomplete. Several branches write an old value back, which fires this handler
     * again; those nested calls are either guarded by a page-cache flag or land on a branch that
     * already passes.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Edits to any other entry, including the store and order entries, are ignored here.
        if (!StringUtils.equals(e.getProperty().getParent().getName(), "planentity")) {
            return;
        }
        List<String> mustInputField = new ArrayList<>();
        // Collects every required field of the plan entry, whether plain field or basedata. The
        // list decides both "plannotcomplete" and whether the second pass runs.
        for (IDataEntityProperty property : e.getProperty().getParent().getProperties()) {
            if (property instanceof FieldProp) {
                FieldProp fieldProp = (FieldProp) property;
                if (fieldProp.isMustInput()) {
                    mustInputField.add(property.getName());
                }
            } else if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                if (basedataProp.isMustInput()) {
                    mustInputField.add(property.getName());
                }
            }
        }
        String name = e.getProperty().getName();
        // Only the first change entry is read, so a batch change across several rows is handled
        // for one row only.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        // Changing "planscheduledate" itself skips all date and quantity checks and goes straight
        // to the modified and completeness handling.
        if (!StringUtils.equals(name, "planscheduledate")) {
            if (StringUtils.equals(name, "planstarttime")) {
                Date scheduleDate = (Date) this.getModel().getValue("planscheduledate", rowIndex);
                Date startTime = (Date) this.getModel().getValue("planstarttime", rowIndex);
                // A start time before the schedule date is rejected by writing back the old value
                // and returning. Example: schedule date on the 5th and start picked on the 4th
                // restores the previous start. The nested change event then sees a valid value.
                if (startTime != null && scheduleDate != null && startTime.compareTo(scheduleDate) < 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("计划开工时间不能早于排产日期，已自动回退。", 
                        "ScheduleBenchPlanFormPlugin_13", "mmc-pfcs-plugin", new Object[0]));
                    this.getModel().setValue("planstarttime", changeData.getOldValue(), rowIndex);
                    return;
                }
                //完工时间需要校验必须晚于开工时间
                Date endTime = (Date) this.getModel().getValue("planendtime", rowIndex);
                // Unlike the schedule-date check, a start after the current end does not reject
                // the start; the end time is cleared instead so the user re-enters it.
                if (startTime != null && endTime != null && endTime.compareTo(startTime) < 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("计划开工时间晚于计划完工时间，已自动清空完工时间。", 
                        "ScheduleBenchPlanFormPlugin_14", "mmc-pfcs-plugin", new Object[0]));
                    this.getModel().setValue("planendtime", null, rowIndex);
                }
                
            } else if (StringUtils.equals(name, "planendtime")) {
                Date scheduleDate = (Date) this.getModel().getValue("planscheduledate", rowIndex);
                Date endTime = (Date) this.getModel().getValue("planendtime", rowIndex);
                // The end time must not precede the schedule date. It is reverted to its old value
                // and the handler returns before the start-time comparison.
                if (endTime != null && scheduleDate != null && endTime.compareTo(scheduleDate) < 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("计划完工时间不能早于排产日期，已自动回退。", 
                        "ScheduleBenchPlanFormPlugin_15", "mmc-pfcs-plugin", new Object[0]));
                    this.getModel().setValue("planendtime", changeData.getOldValue(), rowIndex);
                    return;
                }
                //完工时间需要校验必须晚于开工时间
                Date startTime = (Date) this.getModel().getValue("planstarttime", rowIndex);
                // An end before the start is also reverted. There is no return here, so the row
                // still goes through the modified and completeness handling below.
                if (startTime != null && endTime != null && endTime.compareTo(startTime) < 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("计划完工时间不能早于计划开工时间，已自动回退。", 
                        "ScheduleBenchPlanFormPlugin_16", "mmc-pfcs-plugin", new Object[0]));
                    this.getModel().setValue("planendtime", changeData.getOldValue(), rowIndex);
                }
            } else if (StringUtils.equals(name, "planscheduleqty") 
                || StringUtils.equals(name, "planscheduleline")) {
                // Set only while this handler itself writes an old quantity or line back. The
                // nested propertyChanged returns here and so does not validate or update the view
                // a second time.
                String ingoreQtyOrLineChange = this.getPageCache().get("ingoreQtyOrLineChange");
                if (StringUtils.isNotBlank(ingoreQtyOrLineChange)) {
                    return;
                }
                // Completeness is recomputed before validation. If the row was incomplete and
                // still is, nothing was ever pushed to the view for it, so there is nothing to
                // validate.
                boolean oldNotInputComplete =
                    (Boolean) this.getModel().getValue("plannotcomplete", changeData.getRowIndex());
                boolean notInputComplete = notInputComplete(mustInputField, changeData);
                this.getModel().setValue("plannotcomplete", notInputComplete, changeData.getRowIndex());
                if (oldNotInputComplete && notInputComplete) {
                    return;
                }
                //更新计划数量进行校验
                ScheduleBenchViewService viewService = new ScheduleBenchViewService();
                // Both models are read from the same row after the change. The "old" one is then
                // patched with the pre-change quantity or line from the change data, so the pair
                // describes before and after.
                ScheduleTableInteractModel interactModel = this.getScheduleInteractModel(rowIndex);
                ScheduleTableInteractModel oldInteractModel = this.getScheduleInteractModel(rowIndex);
                if (StringUtils.equals(name, "planscheduleqty")) {
                    // A cleared previous quantity counts as zero, so a first quantity entry
                    // validates as moving from 0 to the new amount.
                    BigDecimal qty = changeData.getOldValue() == null ? BigDecimal.ZERO 
                        : ((BigDecimal) changeData.getOldValue());
                    oldInteractModel.setScheduleQty(qty);
                } else if (StringUtils.equals(name, "planscheduleline")) {
                    long lineId = changeData.getOldValue() == null ? 0L 
                        : ((DynamicObject) changeData.getOldValue()).getLong("id");
                    oldInteractModel.setLineId(lineId);
                    //新产线为空时，按原产线、数量为0处理
                    if (interactModel.getLineId() == 0L) {
                        interactModel.setLineId(lineId);
                        interactModel.setScheduleQty(BigDecimal.ZERO);
                    }

                }
                //计划数量由大于0改为0时，回退数量并通知排产页面恢复原数量
                if (StringUtils.equals(name, "planscheduleqty")
                    && interactModel.getScheduleQty() != null
                    && interactModel.getScheduleQty().compareTo(BigDecimal.ZERO) == 0
                    && oldInteractModel.getScheduleQty() != null
                    && oldInteractModel.getScheduleQty().compareTo(BigDecimal.ZERO) > 0) {
                    // Reached when the quantity goes from above zero to exactly zero, e.g. 10 to
                    // 0. The grid value is restored to 10 under the ignore flag. The schedule page
                    // is told to show 10 again, and no validation runs.
                    this.getPageCache().put("ingoreQtyOrLineChange", "true");
                    this.getModel().setValue(name, changeData.getOldValue(), rowIndex);
                    this.getPageCache().remove("ingoreQtyOrLineChange");
                    sendResetPlanQtyToCustomControl(interactModel.getPlanId(), oldInteractModel.getScheduleQty());
                    return;
                }
                // If the view service rejects the change, the field is reverted under the same
                // flag. Only a quantity rollback is mirrored to the schedule page; a line rollback
                // is not sent.
                boolean success = viewService.updateValidateQty(this.getView(), interactModel, oldInteractModel);
                if (!success) {
                    this.getPageCache().put("ingoreQtyOrLineChange", "true");
                    this.getModel().setValue(name, changeData.getOldValue(), rowIndex);
                    this.getPageCache().remove("ingoreQtyOrLineChange");
                    if (StringUtils.equals(name, "planscheduleqty")) {
                        sendResetPlanQtyToCustomControl(interactModel.getPlanId(), oldInteractModel.getScheduleQty());
                    }
                    return;
                }
                // After a successful validation, the row (when complete) is written into the store
                // and the order's date column for the row's end date is recomputed from it before
                // the view service is given the change.
                Long sourceOrderID = (Long) this.getModel().getValue("sourceorderid", rowIndex);
                Date endDate = (Date) this.getModel().getValue("planendtime", rowIndex);
                // 编辑行先写入计划库，再按计划库重算完工日期列的数量
                this.syncEntryVal("planstoreentity", "planentity", "plandataid", dyn -> dyn.getLong("plandataid") == interactModel.getPlanId() && !dyn.getBoolean("plannotcomplete"));
                setNumberForDate(sourceOrderID, endDate);

                viewService.updatePlan(this.getView(), interactModel, oldInteractModel);
            }
        }

        // Applies to every plan-grid edit that reaches this point. Rows that came from the store
        // (planisadd false) are flagged "planismodify"; rows added in this session are not.
        boolean isAdd = (Boolean) this.getModel().getValue("planisadd", changeData.getRowIndex());
        if (!isAdd) {
            this.getModel().setValue("planismodify", true, changeData.getRowIndex());
        }
        
        // The second pass only runs for required fields. Quantity and line edits recompute
        // completeness here again but then return, since the first pass already handled them.
        if (mustInputField.contains(name)) {
            boolean oldNotInputComplete =
                (Boolean) this.getModel().getValue("plannotcomplete", changeData.getRowIndex());
            boolean notInputComplete = notInputComplete(mustInputField, changeData);
            this.getModel().setValue("plannotcomplete", notInputComplete, changeData.getRowIndex());
            boolean specialField = StringUtils.equals(name, "planscheduleqty")
                || StringUtils.equals(name, "planscheduleline");
            // Returns unless completeness actually flipped; a field edit that leaves the row
            // complete or incomplete needs no capacity change.
            if (notInputComplete == oldNotInputComplete || specialField) {
                return;
            }
            // A plan with no source order (id 0) is not pushed to the view.
            long orderId = (Long) this.getModel().getValue("sourceorderid", rowIndex);
            if (orderId == 0L) {
                return;
            }
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();
            ScheduleTableInteractModel interactModel = this.getScheduleInteractModel(rowIndex);
            ScheduleTableInteractModel oldInteractModel = this.getScheduleInteractModel(rowIndex);
            // Becoming incomplete is modelled as the quantity dropping to zero, e.g. old 15 and
            // new 0. Becoming complete is modelled as rising from zero, old 0 and new 15.
            if (notInputComplete) {
                interactModel.setScheduleQty(BigDecimal.ZERO);
            } else {
                oldInteractModel.setScheduleQty(BigDecimal.ZERO);
            }
            boolean success = viewService.updateValidateQty(this.getView(), interactModel, oldInteractModel);
            // On failure the row's quantity is cleared, and the schedule page is told to show zero
            // for this plan.
            if (!success) {
                this.getPageCache().put("ingoreQtyOrLineChange", "true");
                this.getModel().setValue("planscheduleqty", null, rowIndex);
                this.getPageCache().remove("ingoreQtyOrLineChange");
                this.getModel().setValue("plannotcomplete", true, rowIndex);
                sendResetPlanQtyToCustomControl(interactModel.getPlanId(), BigDecimal.ZERO);
                return;
            }
            Long sourceOrderID = (Long) this.getModel().getValue("sourceorderid", rowIndex);
            Date endDate = (Date) this.getModel().getValue("planendtime", rowIndex);
            // 编辑行先写入计划库，再按计划库重算完工日期列的数量
            this.syncEntryVal("planstoreentity", "planentity", "plandataid", dyn -> dyn.getLong("plandataid") == interactModel.getPlanId() && !dyn.getBoolean("plannotcomplete"));
            setNumberForDate(sourceOrderID, endDate);
            // When the end time itself moved, the quantity under the previous end date is
            // recomputed too, so both the old and the new date columns reflect the store.
            if (StringUtils.equals(name, "planendtime")) {
                // 同时重算原完工日期列的数量
                Date oldPlanDate = (Date) changeData.getOldValue();
                setNumberForDate(sourceOrderID, oldPlanDate);
            }
            viewService.updatePlan(this.getView(), interactModel, oldInteractModel);
        }
        
        
    }

    /**
     *  判断输入项是否完整
     * @param mustInputField
     * @param changeData
     * @return True是非完整 False是完整
     */
    private boolean notInputComplete(List<String> mustInputField, ChangeData changeData) {
        // Returns true as soon as any required field on the row is null, a Long equal to 0 (an
        // empty basedata id), or a BigDecimal equal to zero. With an empty required list it
        // returns false, so the row counts as complete.
        for (String field : mustInputField) {
            Object value = this.getModel().getValue(field, changeData.getRowIndex());
            if (value == null || (value instanceof Long && (Long) value == 0L)
                || (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh model from the current grid values of one plan row: quantity, source order,
     * plan id and the line's id. Each call creates a new object, which lets callers build an
     * independent before/after pair from the same row.
     */
    private ScheduleTableInteractModel getScheduleInteractModel(int rowIndex) {
        ScheduleTableInteractModel interactModel = new ScheduleTableInteractModel();
        interactModel.setScheduleQty((BigDecimal) this.getModel().getValue("planscheduleqty",
            rowIndex));
        interactModel.setOrderId((Long) this.getModel().getValue("sourceorderid",
            rowIndex));
        interactModel.setPlanId((Long) this.getModel().getValue("plandataid",
            rowIndex));
        interactModel.setLineId((Long) this.getModel().getValue("planscheduleline_id",
            rowIndex));
        return interactModel;
    }
    
    /**
     * Same mapping as getScheduleInteractModel but read from the store entry fields, which carry
     * the "1" suffix.
     */
    private ScheduleTableInteractModel getStoreScheduleInteractModel(int rowIndex) {
        ScheduleTableInteractModel interactModel = new ScheduleTableInteractModel();
        interactModel.setScheduleQty((BigDecimal) this.getModel().getValue("planscheduleqty1",
            rowIndex));
        interactModel.setOrderId((Long) this.getModel().getValue("sourceorderid1",
            rowIndex));
        interactModel.setPlanId((Long) this.getModel().getValue("plandataid1",
            rowIndex));
        interactModel.setLineId((Long) this.getModel().getValue("planscheduleline1_id",
            rowIndex));
        return interactModel;
    }

    // 通过取计划库中的数据，重新算日期列的数量
    private void setNumberForDate(Long sourceOrderID, Date planDate) {
        // No-op without a date or without a real order id.
        if (planDate == null || sourceOrderID == null || Objects.equals(sourceOrderID, 0L)) {
            return;
        }

        DynamicObjectCollection planStoreEntry = this.getModel().getEntryEntity("planstoreentity");

        String planDateStr = sdf.format(planDate);

        // Sums the store quantities of this order whose schedule date formats to the same string
        // as planDate. With sdf at day precision, store rows of 5 and 3 on that day give 8.
        BigDecimal sumNumber = planStoreEntry.stream()
            .filter(
                entryRow -> Objects.equals(sourceOrderID, entryRow.getLong("sourceorderid1"))
                    && entryRow.getDate("planscheduledate1") != null
                    && planDateStr.equals(sdf.format(entryRow.getDate("planscheduledate1"))))
            .map(entryRow ->  entryRow.getBigDecimal("planscheduleqty1"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 计算当前这个计划单显示到了哪个日期列

        Map<String, String> dateStrColumnMap = getDateStrColumnMap();
        // Dates outside the columns currently shown have no field key and are skipped. So are
        // orders not found in the order entry, reported as index -1.
        String fieldKey = dateStrColumnMap.get(planDateStr);
        if (fieldKey != null) {
            int orderIndex = getOrderIndexByOrderId(sourceOrderID);
            if (orderIndex != -1) {
                this.getModel().setValue(fieldKey, sumNumber, orderIndex);
            }
        }

    }

    /**
     * Same recomputation, for a date already formatted with sdf. afterDeleteRow uses it with the
     * date strings it cached.
     */
    private void setNumberForDate(Long sourceOrderID, String planDateStr) {
        if (planDateStr == null || sourceOrderID == null || Objects.equals(sourceOrderID, 0L)) {
            return;
        }

        DynamicObjectCollection planStoreEntry = this.getModel().getEntryEntity("planstoreentity");

        BigDecimal sumNumber = planStoreEntry.stream()
            .filter(
                entryRow -> Objects.equals(sourceOrderID, entryRow.getLong("sourceorderid1"))
                    && entryRow.getDate("planscheduledate1") != null
                    && planDateStr.equals(sdf.format(entryRow.getDate("planscheduledate1"))))
            .map(entryRow ->  entryRow.getBigDecimal("planscheduleqty1"))
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        // 计算当前这个计划单显示到了哪个日期列

        Map<String, String> dateStrColumnMap = getDateStrColumnMap();
        String fieldKey = dateStrColumnMap.get(planDateStr);
        if (fieldKey != null) {
            int orderIndex = getOrderIndexByOrderId(sourceOrderID);
            if (orderIndex != -1) {
                this.getModel().setValue(fieldKey, sumNumber, orderIndex);
            }
        }

    }

    /**
     * Runs while the rows are still readable. Each deleted plan is validated through the view
     * service, and the first failure cancels the whole delete. On success the matching store rows
     * are removed and the view is told of each deletion. The order ids, dates and plan ids are
     * cached for afterDeleteRow.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (StringUtils.equals(entryName, "planentity")) {
            // The list is appended to with every plan id being deleted and then used to find
            // matching store rows.
            List<Long> deletePlanIds = getDeletePlanIds();
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();
            List<ScheduleTableInteractModel> deleteModels = new ArrayList<>(10);
            for (int rowIndex : e.getRowIndexs()) {
                deletePlanIds.add((Long) this.getModel().getValue("plandataid", rowIndex));
                ScheduleTableInteractModel interactModel = this.getScheduleInteractModel(rowIndex);
                // Validation happens row by row before anything is removed, so a cancelled delete
                // leaves both entries untouched.
                boolean success = viewService.deleteValidateQty(this.getView(), interactModel);
                if (!success) {
                    e.setCancel(true);
                    return;
                }
                deleteModels.add(interactModel);
            }
            List<Integer> deleteIndexs = new ArrayList<>(10);
            // Store rows are removed here, before the grid rows go. That way the sums recomputed
            // in afterDeleteRow already exclude the deleted plans.
            for (int i = 0; i < this.getModel().getEntryRowCount("planstoreentity"); i++) {
                long planId = (Long) this.getModel().getValue("plandataid1", i);
                if (deletePlanIds.contains(planId)) {
                    deleteIndexs.add(i);
                }
            }
            int[] rows = deleteIndexs.stream().mapToInt(Integer::intValue).toArray();
            this.getModel().deleteEntryRows("planstoreentity", rows);
            for (ScheduleTableInteractModel deleteModel : deleteModels) {
                viewService.deletePlan(this.getView(), deleteModel);
            }

            // 删除计划时，把业务单与日期存到缓存中，在afterDeleteRow中取出来更新日期列
            Map<String, List<String>> orderIdDateMap = new HashMap<>(10);
            for (int rowIndex : e.getRowIndexs()) {
                long orderId = (Long) this.getModel().getValue("sourceorderid", rowIndex);
                Date date = (Date) this.getModel().getValue("planscheduledate", rowIndex);
                // Rows without an order or schedule date are not recorded. Example: two deleted
                // plans of order 100 on the same day store {"100": [d, d]}, and that date column
                // is recomputed twice.
                if(orderId != 0 && date != null){
                    List<String> dateList = orderIdDateMap.computeIfAbsent(Long.toString(orderId), k -> new ArrayList<>());
                    dateList.add(sdf.format(date));
                }
            }
            if (orderIdDateMap.size() > 0) {
                this.getPageCache().put("updateDateNum", SerializationUtils.toJsonString(orderIdDateMap));
            }
            // 删除计划时，在缓存中放入删除了的计划单id，后续需要通知计划版相关字段
            this.getPageCache().put("deletePlanIds", SerializationUtils.toJsonString(deletePlanIds));
        }
    }

    /**
     * Completes the delete started in beforeDeleteRow using the page-cache entries it left.
     * Per-date order columns are recomputed from the now reduced store, and the schedule page is
     * told which plan ids were removed.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if(StringUtils.equals(entryName, "planentity")){
            // 删除计划之后，从缓存获取之前存的业务单id Map 更新计划库列
            String updateDateNum = this.getPageCache().get("updateDateNum");

            if (StringUtils.isNotBlank(updateDateNum)) {
                // The map is deserialised without element types. Keys are the order ids written as
                // strings, and each value is the list of sdf-formatted dates.
                Map<String, List<String>> orderIdDateMap = SerializationUtils.fromJsonString(updateDateNum, Map.class );
                for (Map.Entry<String, List<String>> orderIdDateEntry : orderIdDateMap.entrySet()) {
                    for (String dateStr : orderIdDateEntry.getValue()) {
                        setNumberForDate(Long.parseLong(orderIdDateEntry.getKey()), dateStr);
                    }
                }
                // Removed after use, so a later delete does not recompute stale dates. The
                // "deletePlanIds" entry is not removed here.
                this.getPageCache().remove("updateDateNum");
            }

            // 删除计划之后，从缓存获取删除了的计划单id，通知计划版
            String deletePlanIdsStr = this.getPageCache().get("deletePlanIds");
            if (StringUtils.isNotBlank(deletePlanIdsStr)) {
                List<Long> deletePlanIds = SerializationUtils.fromJsonString(deletePlanIdsStr, List.class);
                if (deletePlanIds == null || deletePlanIds.isEmpty()) {
                    return;
                }
                List<String> deletePlanIdStrs = new ArrayList<>(16);
                // Elements are read as Number rather than Long, since untyped JSON deserialisation
                // can return a smaller numeric type. Each id is sent to the page as a decimal
                // string.
                for (Object id : deletePlanIds) {
                    deletePlanIdStrs.add(String.valueOf(((Number) id).longValue()));
                }
                Map<String, Object> resMap = new HashMap<>(); 
                resMap.put("deleteplanids", deletePlanIdStrs);
                // 通知排产页面的自定义控件
                TreeView treeView = this.getControl("treeviewap");
                if (treeView != null) {
                    // The focused tree node id is the page-cache key under which the schedule
                    // child page id is stored. If either is missing, no message is sent.
                    String focusNodeId = treeView.getTreeState().getFocusNodeId();
                    String schedulePageId = this.getPageCache().get(focusNodeId);
                    if (StringUtils.isNotBlank(schedulePageId)) {
                        IFormView childView = this.getView().getView(schedulePageId);
                        if (childView != null) {
                            CustomControl customControl = childView.getControl("productbyline");
                            if (customControl != null) {
                                customControl.setData(resMap);
                                this.getView().sendFormAction(childView);
                            }
                        }
                    }
                }
            }

        }
    }
    
    /**
     * Tells the schedule page's "productbyline" control to show oldQty for the plan, with null
     * shown as zero. Plans with id 0 never reached the page, so nothing is sent for them. The
     * child page is found through the focused tree node, as in afterDeleteRow.
     */
    private void sendResetPlanQtyToCustomControl(long planId, BigDecimal oldQty) {
        if (planId == 0L) {
            return;
        }
        Map<String, Object> resMap = new HashMap<>(4);
        Map<String, Object> resetInfo = new HashMap<>(4);
        resetInfo.put("planId", String.valueOf(planId));
        resetInfo.put("qty", oldQty != null ? oldQty : BigDecimal.ZERO);
        resMap.put("resetplanqty", resetInfo);
        TreeView treeView = this.getControl("treeviewap");
        if (treeView != null) {
            String focusNodeId = treeView.getTreeState().getFocusNodeId();
            String schedulePageId = this.getPageCache().get(focusNodeId);
            if (StringUtils.isNotBlank(schedulePageId)) {
                IFormView childView = this.getView().getView(schedulePageId);
                if (childView != null) {
                    CustomControl customControl = childView.getControl("productbyline");
                    if (customControl != null) {
                        customControl.setData(resMap);
                        this.getView().sendFormAction(childView);
                    }
                }
            }
        }
    }
 
    /**
     * Narrows F7 choices for the current plan row. Units are limited to the material's assist
     * units, lines to those with a line rule for the material. Resources are filtered by material,
     * org and line, and the resource list tree is limited to the groups of those resources.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (StringUtils.equals(name, "planunit")) {
            DynamicObject matDyn = (DynamicObject) this.getModel().getValue("planmateriel", event.getRow());
            // Without a material there is no unit list to derive, so the F7 opens unfiltered.
            if (matDyn == null) {
                return;
            }
            // The material's base unit and id are passed to the assist-unit lookup, and the
            // returned ids become an "in" filter on unit id.
            long bid = matDyn.getLong("baseunit.id");
            List<Long> fixconunitlist = BaseDataServiceHelper.getAssistMUListResult(matDyn.getLong("id"), bid, "1", Boolean.FALSE);
            event.getCustomQFilters().add(new QFilter("id", "in", fixconunitlist));
        } else  if (StringUtils.equals(name, "planscheduleline")) {
            
            // Lines come from "prolinenum" on pfcs_prolineruledef rows matching the org and this
            // material. An empty result gives an "in" filter over an empty set.
            Long materialId = (Long) this.getModel().getValue("planmateriel_id", event.getRow());
            QFilter lineFilter = ScheduleBenchHelper.getLineFilter(this.getOrgId(), Collections.emptyList(),
                Collections.singletonList(materialId));
            DynamicObjectCollection capacityColl = QueryServiceHelper.query("pfcs_prolineruledef",
                "prolinenum", new QFilter[] {lineFilter});
            
            Set<Long> workCenterIds = capacityColl.stream().map(x -> x.getLong("prolinenum")).collect(Collectors.toSet());
            event.getCustomQFilters().add(new QFilter("id", "in", workCenterIds));
        }else if(StringUtils.equals(name, "resource")){
            // These three reads pass no row index, unlike the unit and line branches, which use
            // event.getRow().
            Long orgid = (Long) this.getModel().getValue("planproductorg_id");
            Long materielid = (Long) this.getModel().getValue("planmateriel_id");
            Long lineid = (Long) this.getModel().getValue("planscheduleline_id");
            QFilter filter = ScheduleBenchHelper.getSchedulePlanResoucerceF7QFilterByMaterialID(materielid,orgid,lineid);
            event.getCustomQFilters().add(filter);
            //过滤树
            DynamicObjectCollection resources = QueryServiceHelper.query("pfcs_scheduleresource",
                "group", new QFilter[] {filter});
            Set<Long> groupids = resources.stream().map(x -> x.getLong("group")).collect(Collectors.toSet());

            // 过滤依据是分组的id
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            // The tree filter is on group id, so only groups that contain a matching resource
            // appear in the list's tree.
            listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("id", "in", groupids));
        }
    }
        
    /**
     * Rebuilds "planstoreentity" from the database. Scope is this org plus either the orders
     * currently in either order entry or, when there are none, the schedule-date window. Columns
     * come from planStoreFieldMap: keys are store entry fields and values the matching query
     * fields.
     */
    private void updatePlanStoreModel() {
        QFilter orgFilter = new QFilter("productorg", "=", this.getOrgId());
        // The window is half-open. A start date on the 1st with 7 plan days covers the 1st up to,
        // but not including, the 8th.
        Date endDay = DateUtils.addDay(this.getStartDate(), this.getPlanDays());
        QFilter timeFilter = new QFilter("scheduledate", ">=", this.getStartDate())
            .and("scheduledate", "<", endDay);
        
        Set<Long> orderIds = new HashSet<>();
        // 取所有的业务单
        // 备货看板
        DynamicObjectCollection orderColl = this.getModel().getEntryEntity("orderentry");
        for (DynamicObject orderDyn : orderColl) {
            long orderId = orderDyn.getLong("orderdataid");
            if (orderId > 0) {
                orderIds.add(orderId);
            }
        }
        // 分装看板
        DynamicObjectCollection orderColl1 = this.getModel().getEntryEntity("orderentry1");
        for (DynamicObject orderDyn : orderColl1) {
            long orderId = orderDyn.getLong("orderdataid1");
            if (orderId > 0) {
                orderIds.add(orderId);
            }
        }
        QFilter combinedFilter;
        // When any order is present the date window is not applied at all, so plans of those
        // orders outside the window are loaded too.
        if (!orderIds.isEmpty()) {
            // 有业务单，按业务单取计划单
            combinedFilter = new QFilter("sourceorderid", "in", orderIds);
        } else {
            combinedFilter = timeFilter;
        }
        orgFilter = orgFilter.and(combinedFilter);

        String queryField = Joiner.on(",").join(planStoreFieldMap.values());

        DynamicObjectCollection planDyns = QueryServiceHelper.query("pfcs_schedulplan_s", queryField, new QFilter[] {orgFilter});

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // The clear and the batch fill run between beginInit and endInit, so they are applied as
        // initialisation rather than as edits. updateView then redraws the entry.
        this.getModel().beginInit();
        DynamicObjectCollection planStroeViewColl = dataEntity.getDynamicObjectCollection("planstoreentity");
        planStroeViewColl.clear();

        // The same key order is used for the TableValueSetter columns and for each row's values,
        // so field i always matches value i.
        String[] fields = planStoreFieldMap.keySet().toArray(new String[0]);
        TableValueSetter tvs = new TableValueSetter(fields);
        for (DynamicObject planDyn : planDyns) {
            Object[] dataArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                dataArr[i] = planDyn.get(planStoreFieldMap.get(fields[i]));
            }
            tvs.addRow(dataArr);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("planstoreentity", tvs);
        this.getModel().endInit();
        this.getView().updateView("planstoreentity");
    }

    /**
     * Checks lock, unlock, drop, cancel-drop and trackdown before they run, on the plan tab only.
     * Each needs selected rows in the right business state. Lock additionally needs valid times, a
     * passing lock validation and a plan scheme. Drop and cancel-drop may first ask to save.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // A cancel already set by the base class is kept and no further checks run.
        if (args.isCancel()) {
            return;
        }
        
        // 仅在计划页签下处理
        String currentTab = this.getCurrTab();
        if (!StringUtils.equals(currentTab, "plantab")) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "lock")) {
            // 校验数据都是未锁定的
            EntryGrid entryGrid = this.getControl("planentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要锁定的数据行。", 
                    "ScheduleBenchPlanFormPlugin_0", "mmc-pfcs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();
            for (int selectRow : selectRows) {
                String bizStatus = (String) this.getModel().getValue("planbiztype", selectRow);
                // Lock only accepts rows in status "A", which the message calls unlocked. The
                // first bad row cancels and stops the scan.
                if (!StringUtils.equals(bizStatus, "A")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“业务状态”为“未锁定”的数据进行锁定。", 
                        "ScheduleBenchPlanFormPlugin_1", "mmc-pfcs-plugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                
                // 计划开工时间不能大于计划完工时间
                Date lockStartTime = (Date) this.getModel().getValue("planstarttime", selectRow);
                Date lockEndTime = (Date) this.getModel().getValue("planendtime", selectRow);
                // Rejects a start later than the end, which edits can leave when only one time is
                // set before the other.
                if (lockStartTime != null && lockEndTime != null && lockStartTime.compareTo(lockEndTime) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("计划开工时间晚于计划完工时间，请修改后再锁定。", 
                            "ScheduleBenchPlanFormPlugin_lock_time_validate", "mmc-pfcs-plugin", new Object[0]));
                        args.setCancel(true);
                        break;
                }
                
                // Each selected row's current quantity, order, plan and line are validated for
                // locking; a failure stops the scan.
                boolean success = viewService.lockValidateQty(this.getView(), getScheduleInteractModel(selectRow));
                if (!success) {
                    args.setCancel(true);
                    break;
                }
            }
            
            // Checked after the row loop, so the scheme message is still shown when the rows
            // themselves passed.
            long planSchemeId = this.getPlanSchemeId();
            if (planSchemeId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请设置排产计划方案。", 
                    "ScheduleBenchPlanFormPlugin_2", "mmc-pfcs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            
        } else if (StringUtils.equals(operate.getOperateKey(), "unlock")) {
            EntryGrid entryGrid = this.getControl("planentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要解锁的数据行。", "ScheduleBenchPlanFormPlugin_3", "mmc-pfcs-plugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();
            
            for (int selectRow : selectRows) {
                String bizStatus = (String) this.getModel().getValue("planbiztype", selectRow);
                // Unlock only accepts status "B", which the message calls locked, and returns on
                // the first bad row.
                if (!StringUtils.equals(bizStatus, "B")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择“业务状态”为“已锁定”的数据进行解锁。", 
                        "ScheduleBenchPlanFormPlugin_4", "mmc-pfcs-plugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                
                boolean success = viewService.unLockValidateQty(this.getView(), getScheduleInteractModel(selectRow));
                if (!success) {
                    args.setCancel(true);
                    return;
                }
            }
        } else if (StringUtils.equals(operate.getOperateKey(), "drop")
            || StringUtils.equals(operate.getOperateKey(), "droptable")) {
            // Repeats the plan-tab check already done above, so it never returns here.
            if (!StringUtils.equals(this.getCurrTab(), "plantab")) {
                return;
            }
            // Drop needs locked rows ("B"). Cancel-drop below needs dropped rows ("C").
            dropValidate("B", ResManager.loadKDString("请选择“业务状态”为“已锁定”的数据进行投放。", 
                "ScheduleBenchPlanFormPlugin_5", "mmc-pfcs-plugin", new Object[0]), args);

        } else if (StringUtils.equals(operate.getOperateKey(), "canceldrop")
            || StringUtils.equals(operate.getOperateKey(), "canceldroptable")) {
            if (!StringUtils.equals(this.getCurrTab(), "plantab")) {
                return;
            }
            dropValidate("C", ResManager.loadKDString("请选择“业务状态”为“已投放”的数据进行反投放。", 
                "ScheduleBenchPlanFormPlugin_6", "mmc-pfcs-plugin", new Object[0]), args);

        } else if (StringUtils.equals(operate.getOperateKey(), "trackdown")) {
            // Trackdown needs dropped rows ("C") and skips the unsaved-changes check.
            selectedValidate("C", ResManager.loadKDString("请选择“业务状态”为“已投放”的数据进行下查。", 
                "ScheduleBenchPlanFormPlugin_7", "mmc-pfcs-plugin", new Object[0]), args);
        }
    }

    /**
     * If the form has unsaved changes, the operation is cancelled and a Yes/No confirm is shown.
     * The operation key is kept under "dropvalidateopkey" so confirmCallBack can save and then
     * rerun the same operation.
     */
    private void dropValidate(String biztype, String errorMsg, BeforeDoOperationEventArgs args) {
        // 投放前要校验是否有未保存的数据内容
        if (dataIsModify()) {
            // 记下当前操作，保存后再执行同一操作
            FormOperate operate = (FormOperate) args.getSource();
            this.getPageCache().put("dropvalidateopkey", operate.getOperateKey());
            this.getView().showConfirm(
                ResManager.loadKDString("存在未保存的修改内容，是否保存后执行操作？", 
                    "ScheduleBenchPlanFormPlugin_8", "mmc-pfcs-plugin", new Object[0]),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("dropvalidate", this));
            // Cancelling here means the status check below is skipped this time. It runs when the
            // operation is invoked again after saving.
            args.setCancel(true);
            return;
        }
        selectedValidate(biztype, errorMsg, args);
    }

    /**
     * Cancels unless rows are selected and every selected row's "planbiztype" equals biztype. Only
     * the first mismatch produces a message.
     */
    private void selectedValidate(String biztype, String errorMsg, BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getControl("planentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要操作的数据行。", 
                "ScheduleBenchPlanFormPlugin_9", "mmc-pfcs-plugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        for (int selectRow : selectRows) {
            String bizStatus = (String) this.getModel().getValue("planbiztype", selectRow);
            if (!StringUtils.equals(bizStatus, biztype)) {
                this.getView().showTipNotification(errorMsg);
                args.setCancel(true);
                break;
            }
        }
    }

    /**
     * Follow-up for successful operations. Refresh and reinit reload the store and grid. Lock and
     * unlock push each selected plan to the view service and mark its order modified. Drop,
     * cancel-drop and trackdown hand off on the plan tab.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Both refresh and reinit rebuild through init, which reloads the store before the grid.
        if (StringUtils.equals(args.getOperateKey(), "dorefresh") && args.getOperationResult().isSuccess()) {
            init();
        } else if (StringUtils.equals(args.getOperateKey(), "reinit") && args.getOperationResult().isSuccess()) {
            init();
        } else if (StringUtils.equals(args.getOperateKey(), "lock") && args.getOperationResult().isSuccess()) {
            if (!StringUtils.equals(this.getCurrTab(), "plantab")) {
                return;
            }
            EntryGrid entryGrid = this.getControl("planentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();
            for (int selectRow : selectRows) { 
                ScheduleTableInteractModel interactModel = this.getScheduleInteractModel(selectRow);
                // Each locked plan is sent with its current row values, so the schedule view
                // reflects the new lock state.
                viewService.lockPlan(this.getView(), interactModel);
                // 计划单锁定/解锁后，设置业务单修改状态为True，标识计划单数据变化
                Object orderid = this.getModel().getValue("sourceorderid", selectRow);
                // The order id is parsed from its string form. An order not found in the order
                // entry (-1) is skipped.
                int orderIndex = getOrderIndexByOrderId(Long.parseLong(orderid.toString()));

                if (orderIndex != -1) {
                    this.getModel().setValue("orderismodify", true, orderIndex);
                }
                
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("锁定成功。", 
                "ScheduleBenchPlanFormPlugin_10", "mmc-pfcs-plugin", new Object[0]));
        } else if (StringUtils.equals(args.getOperateKey(), "unlock") && args.getOperationResult().isSuccess()) {
            EntryGrid entryGrid = this.getControl("planentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            ScheduleBenchViewService viewService = new ScheduleBenchViewService();

            for (int selectRow : selectRows) { 
                // Same per-row flow as lock, using the unlock call of the view service.
                viewService.unLockPlan(this.getView(), getScheduleInteractModel(selectRow));
                // 计划单锁定/解锁后，设置业务单修改状态为True，标识计划单数据变化
                Object orderid = this.getModel().getValue("sourceorderid", selectRow);
                int orderIndex = getOrderIndexByOrderId(Long.parseLong(orderid.toString()));

                if (orderIndex != -1) {
                    this.getModel().setValue("orderismodify", true, orderIndex);
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "ScheduleBenchPlanFormPlugin_11", "mmc-pfcs-plugin", new Object[0]));
        } else if ((StringUtils.equals(args.getOperateKey(), "drop")
            || StringUtils.equals(args.getOperateKey(), "droptable"))
            && args.getOperationResult().isSuccess()) {
            if (!StringUtils.equals(this.getCurrTab(), "plantab")) {
                return;
            }
            // Dropping is delegated, with the selected plan ids and this plugin's name passed
            // along.
            dropPlan();
        } else if ((StringUtils.equals(args.getOperateKey(), "canceldrop")
            || StringUtils.equals(args.getOperateKey(), "canceldroptable"))
            && args.getOperationResult().isSuccess()) {
            if (!StringUtils.equals(this.getCurrTab(), "plantab")) {
                return;
            }
            cancelDropPlan();
        } else if (StringUtils.equals(args.getOperateKey(), "trackdown")
            && args.getOperationResult().isSuccess()) {
            if (!StringUtils.equals(this.getCurrTab(), "plantab")) {
                return;
            }
            trackDown();
        }
    }

    /**
     * Opens the pom_mftorder list in a new main tab, limited to the target bills of the selected
     * plans. Plans with no target (id 0 or less) are dropped. If none remain, a "no related data"
     * tip is shown instead.
     */
    private void trackDown() {
        EntryGrid entryGrid = this.getControl("planentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> planIDS = new ArrayList<>(10);
        for (int selectRow : selectRows) { 
            planIDS.add(Long.parseLong(this.getModel().getValue("plandataid", selectRow).toString()));
        }
        DynamicObjectCollection plans = QueryServiceHelper.query("pfcs_schedulplan_s", 
            "targetbillid", new QFilter[] {new QFilter("id", "in", planIDS)});
        // Target ids are read from the database rather than the grid, so a freshly dropped plan's
        // target bill is found even though the grid holds no such field.
        List<Long> targetIDS = plans.stream().map(plan -> plan.getLong("targetbillid"))
            .filter(targetID -> targetID > 0L).collect(Collectors.toList());
        if (targetIDS.size() > 0) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("pom_mftorder");
            listShowParameter.setMultiSelect(true);
            listShowParameter.setHasRight(true);
            listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            LinkQueryPkIdCollection linkQueryPkIds = new LinkQueryPkIdCollection();
            for (Long targetID : targetIDS) {
                linkQueryPkIds.add(new LinkQueryPkId(targetID));
            }
            listShowParameter.setLinkQueryPkIdCollection(linkQueryPkIds);
            this.getView().showForm(listShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有关联数据。", 
                "ScheduleBenchPlanFormPlugin_12", "mmc-pfcs-plugin", new Object[0]));
        }
    }

    /**
     * Sends the selected plan ids to the view service for cancel-drop. The result comes back to
     * closedCallBack under "plancanceldrop".
     */
    private void cancelDropPlan() {
        List<ScheduleTableInteractModel> planIDS = getScheduleInteractModels(); 
        ScheduleBenchViewService viewService = new ScheduleBenchViewService();
        viewService.cancelDropPlan(this.getView(), new CloseCallBack(this, "plancanceldrop"), planIDS);
    }

    /**
     * Resolves the drop entity for the current org and runs the drop through a
     * ProPlanDropFormPlugin bound to this view, passing this plugin's name.
     */
    private void dropPlan() {
        List<ScheduleTableInteractModel> planIDS = getScheduleInteractModels(); 
        List<Long> planIdList =
            planIDS.stream().map(ScheduleTableInteractModel::getPlanId).collect(Collectors.toList());
        long orgId = this.getOrgId();
        String entity = SchedulePlanHelper.getDropEntity(orgId);
        ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
        dropFormPlugin.setView(this.getView());
        dropFormPlugin.drop(entity, planIdList, this.getPluginName());
    }

    /**
     * Builds one model per selected row carrying only the plan id; quantity, order and line are
     * left unset.
     */
    private List<ScheduleTableInteractModel> getScheduleInteractModels() {
        EntryGrid entryGrid = this.getControl("planentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<ScheduleTableInteractModel> planIDS = new ArrayList<>(10);
        for (int selectRow : selectRows) { 
            Long planid = (Long) this.getModel().getValue("plandataid", selectRow);
            ScheduleTableInteractModel scheduleTableInteractModel = new ScheduleTableInteractModel();
            scheduleTableInteractModel.setPlanId(planid);
            planIDS.add(scheduleTableInteractModel);
        }
        return planIDS;
    }

    /**
     * Finishes the drop flows. The sample-fetch callback is handed to the drop plugin before a
     * refresh. Drop and cancel-drop results are turned into a message: empty means success,
     * followed by a refresh, and anything else is shown as an error.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        if (StringUtils.equals(evt.getActionId(), "fetchsamplecallback")) {
            ProPlanDropFormPlugin dropFormPlugin = new ProPlanDropFormPlugin();
            dropFormPlugin.setView(this.getView());
            dropFormPlugin.closedCallBack(evt);
            OperateOption operateOption = OperateOption.create();
            // "unRefreshCusTable" is passed with the refresh in both places it is invoked here.
            operateOption.setVariableValue("unRefreshCusTable", "1");
            this.getView().invokeOperation("dorefresh", operateOption);
        } else if (StringUtils.equals(evt.getActionId(), "plandrop")
            || StringUtils.equals(evt.getActionId(), "plancanceldrop")) {
            // The returned data is reduced to a message string; a blank result is treated as
            // success.
            String msg = new ScheduleBenchViewService().handlerMsgByDropPlanReturnData(returnData);
            if (StringUtils.isEmpty(msg)) {
                String str = StringUtils.equals(evt.getActionId(), "plancanceldrop")
                    ? ResManager.loadKDString("反投放成功", "ScheduleBenchPlanFormPlugin_13", "mmc-pfcs-plugin", new Object[0])
                    : ResManager.loadKDString("投放成功", "ScheduleBenchPlanFormPlugin_14", "mmc-pfcs-plugin", new Object[0]);
                this.getView().showSuccessNotification(str);
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("unRefreshCusTable", "1");
                this.getView().invokeOperation("dorefresh", operateOption);
            } else {
                this.getView().showErrorNotification(msg);
            }
        }
    }

    /**
     * Handles the save prompt raised by dropValidate. On Yes it saves with "unshowmsg" set. If the
     * save fails it stops; otherwise the remembered operation is invoked again, and it will now
     * pass the unsaved-changes check.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        if (StringUtils.equals(callBackId, "dropvalidate")) {
            if (result == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("unshowmsg", "1");
                this.getPageCache().remove("saveFailed");
                OperationResult operationResult = this.getView().invokeOperation("save", operateOption);
                if (!operationResult.isSuccess() || this.getPageCache().get("saveFailed") != null) {
                    return;
                }
                String operateKey = this.getPageCache().get("dropvalidateopkey");
                // Falls back to "drop" when no operation key was cached.
                this.getView().invokeOperation(StringUtils.isNotBlank(operateKey) ? operateKey : "drop");
            }
        }
    }

}
