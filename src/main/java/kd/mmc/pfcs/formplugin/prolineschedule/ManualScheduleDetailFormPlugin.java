/*
 * Backs the editable schedule grid of a manual production-line scheduling screen, where each plan
 * cell is a pair of fields: a display field (key ending in SHOW_END_FLAG) and a hidden store field
 * (same key with STORE_END_FLAG) holding a ManualScheduleDetailModel as JSON. A click shows the
 * raw quantity of the cell being edited, a double click opens the pfcs_manual_schedule_set dialog,
 * and typed values or dialog results are validated and written to the store field. Each change is
 * also applied to the row of the pfcs_scheduleplan_manual record found through getTempDataId.
 * After that the load-rate column headers are recalculated and the quantity difference is sent to
 * the grandparent view's updatescheduleqty operation. The page cache remembers the selected cell
 * and carries a flag that stops programmatic writes from re-entering propertyChanged.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.PlanWriteBackOrderHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.enums.ManualDetailStatusEnum;
import kd.mmc.pfcs.common.enums.ScheduleGranularityEnum;
import kd.mmc.pfcs.common.enums.SchedulePlanDataSourceEnum;
import kd.mmc.pfcs.common.model.FillDimensionModel;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ManualScheduleDetailModel;
import kd.mmc.pfcs.common.model.ManualScheduleShowParamModel;
import kd.mmc.pfcs.common.model.ManualShiftModel;
import kd.mmc.pfcs.common.model.ManualUniqueJudgeModel;
import kd.mmc.pfcs.common.model.ManualWorkCalendarModel;

/**
 * 手工排产副界面
 */
public class ManualScheduleDetailFormPlugin extends ManualScheduleDetailBasePlugin implements CellClickListener {
    /**
     * Used only to log an insert that finds no order row for the detail's merge key.
     */
    private static final Log logger = LogFactory.getLog(ManualScheduleDetailFormPlugin.class);
    /**
     * Operation keys handled in afterDoOperation: dorefresh rebuilds the grid and deleteplan
     * removes the plan in the selected cell.
     */
    private static final String OP_SAVETEMPDATA = "savetempdata";
    private static final String OP_DOREFRESH = "dorefresh";
    private static final String OP_DELETEPLAN = "deleteplan";
    /**
     * Serves both as the form id of the schedule-set dialog and as the close-callback action id,
     * so closedCallBack can tell that dialog's result from other callbacks.
     */
    private static final String ENTITY_SET = "pfcs_manual_schedule_set";
    /**
     * Page-cache keys for the display-field key and row index of the last clicked plan cell;
     * cellClick writes them, and closedCallBack and the deleteplan branch read them back.
     */
    private static final String CURRFIELDKEY = "currFieldKey";
    private static final String CURRROW = "currRow";

    /**
     * The cell-click listener is needed because selection tracking, and therefore the later dialog
     * callback and deleteplan, depend on cellClick filling the page cache.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addCellClickListener(this);
        }
    }

    /**
     * Only display fields (SHOW_END_FLAG) take part; clicks on other columns leave the remembered
     * selection unchanged.
     */
    @Override
    public void cellClick(CellClickEvent event) {
        //单行选择 关闭上次选中的，设置本次的选中的
        int row = event.getRow();
        String fieldKey = event.getFieldKey();
        if (StringUtils.isNotBlank(fieldKey) && fieldKey.endsWith(SHOW_END_FLAG)) {
            //本次单元格被选中时先 将上次选中的单元格关闭 再将本次单元格选中
            String preFieldKey = this.getPageCache().get(CURRFIELDKEY);
            String preRowStr = this.getPageCache().get(CURRROW);
            this.getPageCache().put(CURRFIELDKEY, fieldKey);
            this.getPageCache().put(CURRROW, Integer.toString(row));
            //终止上次选中的单元格
            if (StringUtils.isNotBlank(preFieldKey)) {
                // The store counterpart is found by swapping the suffix, e.g. a display key ending
                // in SHOW_END_FLAG maps to the same prefix ending in STORE_END_FLAG; the same swap
                // is used throughout the class.
                String preStoreFieldKey = preFieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
                String preStoreValue = (String) this.getModel().getValue(preStoreFieldKey, Integer.parseInt(preRowStr));
                if (StringUtils.isNotBlank(preStoreValue)) {
                    ManualScheduleDetailModel preDetailModel = SerializationUtils.fromJsonString(preStoreValue, ManualScheduleDetailModel.class);
                    //上次选中的单元格设置为关闭显示
                    this.setShowValue(preFieldKey, SchedulePlanHelper.getDetailModelShowValue(preDetailModel), Integer.parseInt(preRowStr));
                }
            }
            //将本次的单元格选中显示
            String storeFieldKey = fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
            // An empty store value means the cell has no plan yet, so its display is left
            // untouched.
            String storeValue = (String) this.getModel().getValue(storeFieldKey, row);
            if (StringUtils.isNotBlank(storeValue)) {
                //已有排产计划的情况下，显示排产数量
                ManualScheduleDetailModel detailModel = SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
                // The selected cell shows only the plain quantity (getDealScheduleQty) so the user
                // can type over a number, while unselected cells show the longer text from
                // getDetailModelShowValue.
                BigDecimal scheduleQty = detailModel.getDealScheduleQty();
                this.setShowValue(fieldKey, scheduleQty.toString(), row);
            }
        }
    }

    /**
     * Opens the schedule-set dialog as a modal for the double-clicked cell; what is passed depends
     * on whether the cell already holds a plan.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        //打开排产计划弹窗
        FormShowParameter showParameter = new FormShowParameter();
        // The dialog gets its behaviour from ManualScheduleSetFormPlugin, added as a custom plugin
        // by class name.
        showParameter.setFormId(ENTITY_SET);
        showParameter.addCustPlugin("kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleSetFormPlugin");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        int row = cellClickEvent.getRow();
        String fieldKey = cellClickEvent.getFieldKey();
        // Cells that are not display fields are rejected with the non-working-day message in the
        // final else branch.
        if (StringUtils.isNotBlank(fieldKey) && fieldKey.endsWith(SHOW_END_FLAG)) {
            String storeFieldKey = fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
            String storeValue = (String) this.getModel().getValue(storeFieldKey, row);
            // Product line, date and shift are derived from the field key together with the show
            // parameter of this view, so every cell addresses one line, day and shift.
            Long productLineId = getProductLineId(this.getView().getFormShowParameter(), fieldKey);
            String dateStr = getScheduleDateStr(this.getView().getFormShowParameter(), fieldKey);
            Long classId = getClassId(this.getView().getFormShowParameter(), fieldKey);
            //如果排产计划不为空 查询其信息
            if (StringUtils.isNotBlank(storeValue)) {
                ManualScheduleDetailModel detailModel = SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
                // Only a plan whose bizType is "A" (the state the message calls unlocked) can be
                // edited; any other value ends here without opening the dialog.
                if (!StringUtils.equals(detailModel.getBizType(), "A")) {
                    //该计划不是未锁定状态，不可编辑
                    this.getView().showTipNotification(ResManager.loadKDString("该计划不是未锁定状态，不可编辑。",
                            "ManualScheduleDetailFormPlugin_7", "mmc-pfcs-formplugin"));
                    return;
                }
                // For an existing plan the dialog receives the same identifying values (merge key,
                // plan id, line, shift, date, sequence) that updateTemp and deleteTempData use to
                // find the matching row in the temp record.
                ManualUniqueJudgeModel uniqueJudgeModel = new ManualUniqueJudgeModel();
                uniqueJudgeModel.setMergeKey(detailModel.getMergeKey());
                uniqueJudgeModel.setPlanId(detailModel.getPlanId());
                uniqueJudgeModel.setScheduleLineId(productLineId);
                uniqueJudgeModel.setShiftClassId(classId);
                uniqueJudgeModel.setScheduleDateStr(dateStr);
                uniqueJudgeModel.setScheduleSeq(detailModel.getScheduleSeq());
                showParameter.setCustomParam("ManualUniqueJudgeModelStr", SerializationUtils.toJsonString(uniqueJudgeModel));
            } else {
                // For an empty cell there is no detail yet, so line, shift, date and the
                // organisation looked up from the param id are sent as separate strings.
                showParameter.setCustomParam("productLineIdStr", productLineId.toString());
                showParameter.setCustomParam("classIdStr", classId.toString());
                showParameter.setCustomParam("scheduleDateStr", dateStr);
                //没有值的时候，向弹窗页面传递组织信息
                Long paramId = getParamId(this.getView().getFormShowParameter());
                String orgIdStr = ManualScheduleHelper.getOrgId(paramId);
                showParameter.setCustomParam("orgIdStr", orgIdStr);
            }
            // storeValue is passed in both branches and is blank for an empty cell.
            showParameter.setCustomParam("storeValue", storeValue);
            // The callback id ENTITY_SET routes the dialog's return data to closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, ENTITY_SET));
            showParameter.setCustomParam("paramIdStr", Long.toString(getParamId(this.getView().getFormShowParameter())));
            showParameter.setCustomParam("granularity", getGranularity(this.getView().getFormShowParameter()));
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("非工作日不允许编辑。", "ManualScheduleDetailFormPlugin_0", "mmc-pfcs-formplugin"));
        }
    }

    /**
     * Applies the dialog's return map to the cell remembered in the page cache, which is the cell
     * selected by the click before the double click.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        // Callbacks with another action id are left to the base class call above; a null return
        // data, for example when the dialog closes without confirming, changes nothing.
        if (StringUtils.equals(backEvent.getActionId(), ENTITY_SET)) {
            Object returnData = backEvent.getReturnData();
            if (returnData != null) {
                //调整数量 考虑到第一次排产计划时的情况 此时不能简单委托 需要整个添加到暂存里去
                long tempDataId = ManualScheduleHelper.getTempDataId(getParamId(this.getView().getFormShowParameter()));
                if (tempDataId == 0) {
                    return;
                }
                DynamicObject tempDyn = BusinessDataServiceHelper.loadSingle(tempDataId, "pfcs_scheduleplan_manual");
                // The target cell comes from the page cache, not from the event, so closedCallBack
                // depends on cellClick having stored both key and row.
                String fieldKey = this.getPageCache().get(CURRFIELDKEY);
                String currRowStr = this.getPageCache().get(CURRROW);
                //读取界面单元格信息
                String dateStr = getScheduleDateStr(this.getView().getFormShowParameter(), fieldKey);
                Date scheduleDate = ManualScheduleHelper.parseDate(dateStr);
                int row = Integer.parseInt(currRowStr);
                // The store value decides the branch: an existing plan is updated in place, while
                // an empty cell gets a new plan with no order.
                String storeValue = (String) this.getModel().getValue(fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG), row);
                ManualScheduleDetailModel detailModel;
                Map<String, Object> returnMap = (Map<String, Object>) returnData;
                Long productLineId = getProductLineId(this.getView().getFormShowParameter(), fieldKey);
                Long classId = getClassId(this.getView().getFormShowParameter(), fieldKey);
                // The old quantity is captured before the return map overwrites it, so the order
                // layer receives only the difference, e.g. 30 becoming 45 sends +15.
                if (StringUtils.isNotBlank(storeValue)) {
                    //存在值时更新明细层数据
                    detailModel = SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
                    BigDecimal orginQty = detailModel.getScheduleQty();
                    //更新排产计划
                    setAdjustReturnInfo(scheduleDate, returnMap, detailModel);
                    //更新状态
                    detailModel.setStatus(ManualDetailStatusEnum.UPDATE.getValue());
                    //更新订单层
                    this.updateOrderInfo(detailModel, dateStr, detailModel.getScheduleQty().subtract(orginQty));
                    //暂存层更新数据标识
                    ManualUniqueJudgeModel uniqueJudgeModel = new ManualUniqueJudgeModel();
                    uniqueJudgeModel.setMergeKey(detailModel.getMergeKey());
                    uniqueJudgeModel.setPlanId(detailModel.getPlanId());
                    uniqueJudgeModel.setScheduleLineId(productLineId);
                    uniqueJudgeModel.setShiftClassId(classId);
                    uniqueJudgeModel.setScheduleDateStr(dateStr);
                    uniqueJudgeModel.setScheduleSeq(detailModel.getScheduleSeq());
                    // This update map carries start and end times because the dialog can move
                    // them, unlike the map built in saveCellValueToTempData for typed quantities.
                    Map<String, Object> updateDataMap = new HashMap<>(16);
                    updateDataMap.put("scheduleqty", detailModel.getScheduleQty());
                    updateDataMap.put("starttime", detailModel.getBeginDate());
                    updateDataMap.put("endtime", detailModel.getEndDate());
                    updateDataMap.put("remark", detailModel.getRemark());
                    updateDataMap.put("customvalue", detailModel.getCustomValue());
                    updateTemp(tempDyn, uniqueJudgeModel, updateDataMap);
                } else {
                    //不存在时新增一条数据暂存数据
                    String orgId = ManualScheduleHelper.getOrgId(this.getParamId(this.getView().getFormShowParameter()));
                    detailModel = new ManualScheduleDetailModel();
                    setAdjustReturnInfo(scheduleDate, returnMap, detailModel);
                    detailModel.setStatus(ManualDetailStatusEnum.INSERT.getValue());
                    DynamicObject matDyn = (DynamicObject) returnMap.get("materiel");
                    DynamicObject unitDyn = (DynamicObject) returnMap.get("unit");
                    // Without both material and unit nothing is inserted or saved, and the cell
                    // stays empty.
                    if (matDyn == null || unitDyn == null) {
                        return;
                    }
                    detailModel.setMaterialName(matDyn.getString("name"));
                    detailModel.setUnitName(unitDyn.getString("name"));
                    detailModel.setPrecision(unitDyn.getInt("precision"));
                    detailModel.setRoundingMode(SchedulePlanHelper.getRoundingModeByType(unitDyn.getString("precisionaccount")));
                    detailModel.setBizType("A");
                    // For a plan without an order, the material id serves as the merge key.
                    detailModel.setMergeKey(matDyn.getString("id"));
                    //查找所在班次下最大排产顺序号
                    int scheduleSeq = getMaxScheduleSeq(classId, productLineId, scheduleDate) + 1;
                    detailModel.setScheduleSeq(scheduleSeq);
                    this.insertNoOrderTempData(tempDyn, productLineId, dateStr, classId, detailModel, matDyn, unitDyn, Long.parseLong(orgId));
                }
                // The modify time is stamped and the whole temp record is saved once, after the
                // update or insert above.
                tempDyn.set("modifytime", new Date());
                SaveServiceHelper.save(new DynamicObject[]{tempDyn});
                //更新生产线负荷率
                this.updateGroupInfo(fieldKey);
                //返回值更新到前台
                this.setShowValue(fieldKey, SchedulePlanHelper.getDetailModelShowValue(detailModel), row);
                this.getModel().setValue(fieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG), SerializationUtils.toJsonString(detailModel), row);
            }
        }
    }

    /**
     * Copies the dialog's values onto a detail model; starttime and endtime come back as numbers
     * of seconds in the day, parsed from their string form.
     */
    private void setAdjustReturnInfo(Date scheduleDate, Map<String, Object> returnMap, ManualScheduleDetailModel detailModel) {
        // setScheduleDate turns the seconds into full date-times anchored on the cell's schedule
        // date and handles shifts that run past midnight.
        this.setScheduleDate(detailModel, scheduleDate, Long.parseLong(returnMap.get("starttime").toString()), Long.parseLong(returnMap.get("endtime").toString()));
        detailModel.setScheduleQty((BigDecimal) returnMap.get("scheduleQty"));
        String remark = (String) returnMap.get("remark");
        // Remark and custom value are replaced only when the dialog returns non-blank text, so a
        // blank field in the dialog keeps the earlier text.
        if (StringUtils.isNotBlank(remark)) {
            detailModel.setRemark(remark);
        }
        String customValue = (String) returnMap.get("customValue");
        if (StringUtils.isNotBlank(customValue)) {
            detailModel.setCustomValue(customValue);
        }
    }

    /**
     * Handles a value typed into a display field: a blank deletes an existing plan, and any other
     * value must be a number greater than 0 (isNumberStr plus a compareTo against zero), otherwise
     * the old display text is restored and a tip is shown.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String fieldName = property.getName();
        if (fieldName != null && fieldName.endsWith(SHOW_END_FLAG)) {
            // setShowValue sets "nochange" around its own writes; without this check, restoring or
            // reformatting a cell would run this handler again.
            String noChange = this.getPageCache().get("nochange");
            if (StringUtils.isNotBlank(noChange)) {
                return;
            }
            // Only the first change-set entry is read, so one cell is handled per event.
            ChangeData changeData = e.getChangeSet()[0];
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            String storeFieldName = fieldName.replace(SHOW_END_FLAG, STORE_END_FLAG);
            String storeValue = (String) this.getModel().getValue(storeFieldName, rowIndex);
            ManualScheduleDetailModel detailModel = null;
            BigDecimal orginQty = BigDecimal.ZERO;
            // orginQty stays 0 for an empty cell, so a new plan sends its full quantity to the
            // order layer, e.g. typing 20 sends +20.
            if (StringUtils.isNotBlank(storeValue)) {
                detailModel = SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
                orginQty = detailModel.getScheduleQty();
            }
            String showValue = detailModel == null ? "" : SchedulePlanHelper.getDetailModelShowValue(detailModel);
            //如果值为空 则本明细设置为空，删除暂存、更新订单数据
            if (StringUtils.isBlank(newValue)) {
                // A blank value with an existing plan goes to deleteCellData and stops here.
                if (StringUtils.isNotBlank(storeValue)) {
                    //设置成删除状态、同步删除暂存、班次维度和订单维度逻辑
                    this.deleteCellData(fieldName, rowIndex, storeFieldName, storeValue);
                    return;
                }
            } else {
                //非空情况下 校验必须为大于0的数字 否则恢复原值
                if (!this.isNumberStr(newValue.toString().trim()) || new BigDecimal(newValue.toString().trim()).compareTo(BigDecimal.ZERO) <= 0) {
                    //设置原值，提示是否输入的>0 后面不再处理
                    this.setShowValue(fieldName, showValue, rowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的数字。",
                            "ManualScheduleDetailFormPlugin_0", "mmc-pfcs-formplugin"));
                    return;
                }
            }
            // The quantity, remark and custom value used from here on come from getScheduleInfo,
            // not directly from the typed text.
            Map<String, Object> scheduleInfoMap = getScheduleInfo(this.getView(), e);
            BigDecimal scheduleQty = (BigDecimal) scheduleInfoMap.get("scheduleQty");
            //如果明细层为空 则需要判断新的单元格是否合法
            if (StringUtils.isBlank(storeValue)) {
                //判断是否可操作，是否找到产线
                String msg = validatepropertyChanged(this.getView(), e);
                if (StringUtils.isNotBlank(msg)) {
                    this.setShowValue(fieldName, showValue, rowIndex);
                    this.getView().showTipNotification(msg);
                    return;
                }
                // A new plan is tied to the selected row's merge key and its order row, from which
                // the material is taken.
                String mergeKey = getSelectMergeKey(this.getView());
                DynamicObject orderDyn = getOrderDyn(this.getView(), mergeKey);
                //判断是否找到生产线排产规则定义
                QFilter productLineQFilter = new QFilter("prolinenum", "=", getProductLineId(this.getView().getFormShowParameter(), fieldName));
                DynamicObject materialDyn = getOrderMaterial(this.getView(), orderDyn);
                QFilter matQFilter = new QFilter("m_entryentity.pronum", "=", (materialDyn == null ? 0L : materialDyn.get("id")));
                boolean hasRule = QueryServiceHelper.exists("pfcs_prolineruledef", new QFilter[]{productLineQFilter, matQFilter});
                if (!hasRule) {
                    this.setShowValue(fieldName, showValue, rowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("根据产线和物料未找到对应的生产线排产规则定义。",
                            "ManualScheduleDetailFormPlugin_3", "mmc-pfcs-formplugin"));
                    return;
                }
                // Before inserting, judgePlanDuplicate is asked whether this material already has
                // a plan for the same param id, line, shift and date; a non-blank answer is shown
                // and the old display text is restored.
                Long paramId = getParamId(this.getView().getFormShowParameter());
                Long productLineId = getProductLineId(this.getView().getFormShowParameter(), fieldName);
                Long classId = getClassId(this.getView().getFormShowParameter(), fieldName);
                Date scheduleDate = getScheduleDate(this.getView().getFormShowParameter(), fieldName);
                DynamicObject matDyn = getOrderMaterial(this.getView(), orderDyn);
                //其他单元格已存在计划时，新增明细层时报错（多个员工提示是否已在手工排产界面排产）
                String duplicateInfo = ManualScheduleHelper.judgePlanDuplicate(paramId, matDyn.getLong("id"),
                        productLineId, classId, scheduleDate);
                if(StringUtils.isNotBlank(duplicateInfo)){
                    this.getView().showTipNotification(duplicateInfo);
                    this.setShowValue(fieldName, showValue, rowIndex);
                    return;
                }
                //插入明细信息
                detailModel = insertScheduleDetailByLine(fieldName, scheduleQty, orderDyn, mergeKey, rowIndex);
            } else {
                //明细层有值的情况下 判断是否超出订单可排产数量
                String msg = PlanWriteBackOrderHelper.judgeOverOrderQty(detailModel, scheduleQty, getParamId(this.getView().getFormShowParameter()));
                if (StringUtils.isNotBlank(msg)) {
                    this.setShowValue(fieldName, showValue, rowIndex);
                    this.getView().showTipNotification(msg);
                    return;
                }
                // An existing plan only changes quantity and status; its sequence and times stay
                // as they were.
                updateScheduleQty(scheduleQty, detailModel);
            }
            // As in setAdjustReturnInfo, remark and custom value overwrite the model only when
            // non-blank.
            String remark = (String) scheduleInfoMap.get("remark");
            if (StringUtils.isNotBlank(remark)) {
                detailModel.setRemark(remark);
            }
            String customValue = (String) scheduleInfoMap.get("customValue");
            if (StringUtils.isNotBlank(customValue)) {
                detailModel.setCustomValue(customValue);
            }
            //到了这里 早期应当已经取到detailModel
            this.setShowValue(fieldName, SchedulePlanHelper.getDetailModelShowValue(detailModel), rowIndex);
            // The display field is written first through setShowValue so the write does not
            // re-enter this handler; the store field then gets the new JSON.
            this.getModel().setValue(storeFieldName, SerializationUtils.toJsonString(detailModel), rowIndex);
            //暂存层处理逻辑
            this.saveCellValueToTempData(storeFieldName, detailModel);
            //班次维度更新负荷率和产能剩余信息
            String dateStr = this.updateGroupInfo(fieldName);
            //订单维度更新排产数量
            BigDecimal subtract = detailModel.getScheduleQty().subtract(orginQty);
            // Order quantity changes by new minus old, e.g. 20 lowered to 12 sends -8;
            // updateOrderInfo ignores a zero difference.
            this.updateOrderInfo(detailModel, dateStr, subtract);
        }
    }

    /**
     * Recomputes load rate and remaining capacity for the single line, shift and date of the given
     * field, writes them into the related column headers, and returns the date string so callers
     * need not derive it again.
     */
    private String updateGroupInfo(String fieldName) {
        Long productLineId = getProductLineId(this.getView().getFormShowParameter(), fieldName);
        Long classId = getClassId(this.getView().getFormShowParameter(), fieldName);
        String scheduleDateStr = this.getScheduleDateStr(this.getView().getFormShowParameter(), fieldName);
        Date scheduleDate = ManualScheduleHelper.parseDate(scheduleDateStr);
        //获取负荷率信息
        Map<String, ManualSchedulPlanCalResultModel> capacityLoadRateMap = SchedulePlanHelper.getCapacityLoadRate(
                new HashSet<>(Collections.singletonList(productLineId)),
                new HashSet<>(Collections.singletonList(classId)),
                Collections.singletonList(scheduleDate), null,
                new ManualScheduleShowParamModel(this.getView().getFormShowParameter()),
                getManualWorkCalendarModel(this.getView().getFormShowParameter()));
        // Results are keyed as productLineId_date_classId, the same key format updateHeadInfo
        // builds; no entry means the headers keep their old values.
        ManualSchedulPlanCalResultModel calResultModel = capacityLoadRateMap.get(productLineId + "_" + scheduleDateStr + "_" + classId);
        if (calResultModel != null) {
            EntryGrid entryGrid = this.getControl("entryentity");
            //负荷率
            BigDecimal loadRate = calResultModel.getLoadRate() == null ? BigDecimal.ZERO :
                    calResultModel.getLoadRate().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : calResultModel.getLoadRate().setScale(2, RoundingMode.HALF_UP);
            // A null rate shows 0, and a non-zero rate is rounded half-up to two decimals, e.g.
            // 87.456 becomes "87.46%".
            entryGrid.setColumnProperty(fieldName.replace(SHOW_END_FLAG, LOADRATE_FLAG), "header", new LocaleString(loadRate.toString() + "%"));
            //产能剩余
            BigDecimal remainCapacity = calResultModel.getRemainCapacity() == null ? BigDecimal.ZERO : calResultModel.getRemainCapacity().compareTo(BigDecimal.ZERO) == 0 ?
                    BigDecimal.ZERO : calResultModel.getRemainCapacity().setScale(2, RoundingMode.HALF_UP);
            // Remaining capacity uses the same null, zero and rounding rules as the load rate but
            // is shown without a percent sign.
            entryGrid.setColumnProperty(fieldName.replace(SHOW_END_FLAG, REMAININGCAPACITY_FLAG), "header", new LocaleString(remainCapacity.toString()));
            //设置负荷率的背景色
            this.setLoadRateBackColor(entryGrid, fieldName, loadRate);
        }
        // The date string is returned even when no capacity result was found.
        return scheduleDateStr;
    }

    /**
     * Sends a quantity difference for one merge key and date to the updatescheduleqty operation of
     * the grandparent view, then pushes that view's actions to the client.
     */
    private void updateOrderInfo(ManualScheduleDetailModel detailModel, String dateStr, BigDecimal subtract) {
        // A zero difference, for example when a value is re-entered unchanged, skips the call
        // completely.
        if (subtract.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // The order layer sits two levels up; this view is expected to be opened inside a parent
        // that itself has a parent.
        IFormView parentView = this.getView().getParentView().getParentView();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("subtract", subtract.toString());
        operateOption.setVariableValue("mergekey", detailModel.getMergeKey());
        operateOption.setVariableValue("date", dateStr);
        parentView.invokeOperation("updatescheduleqty", operateOption);
        // sendFormAction makes the changes made by the grandparent's operation reach the client
        // along with this view's response.
        this.getView().sendFormAction(parentView);
    }

    private void setShowValue(String fieldName, String showValue, int rowIndex) {
        //标记为程序赋值，避免再次触发值改变处理
        this.getPageCache().put("nochange", "true");
        // The flag is removed right after the write, so later user edits are handled normally.
        this.getModel().setValue(fieldName, showValue, rowIndex);
        this.getPageCache().remove("nochange");
    }

    /**
     * Builds a new INSERT detail for a typed quantity, taking material data from the order row;
     * begin and end times are filled only when getShiftModelOfLine finds a shift.
     */
    private ManualScheduleDetailModel insertScheduleDetailByLine(String fieldName, BigDecimal scheduleQty, DynamicObject orderDyn, String mergeKey, int rowIndex) {
        ManualScheduleDetailModel detailModel = new ManualScheduleDetailModel();
        detailModel.setMergeKey(mergeKey);
        detailModel.setStatus(ManualDetailStatusEnum.INSERT.getValue());
        detailModel.setScheduleQty(scheduleQty);
        detailModel.setBizType("A");
        this.setDetailModelMatInfo(this.getView(), orderDyn, detailModel);
        //设置起止时间
        //找出要新增排产行的班次信息，如果没有找到班次信息，则排产顺序号为1，不填充计划开始时间和结束时间
        /*
        班次开始时间=排产日期（时分秒000）+班次开始时间对应的秒数
        班次结束时间=判断结束时间是否小于开始时间，如果小于，则将日期排产日期+1;
        排产日期（时分秒000）+班次结束时间对应的秒数
         */
        int scheduleSeq = 1;
        // Without a shift model the detail keeps sequence 1 and no begin or end date.
        ManualShiftModel shiftModel = getShiftModelOfLine(fieldName);
        if (shiftModel != null) {
            //排产顺序号取当前班次的最大排产顺序号+1
            Date scheduleDate = getScheduleDate(this.getView().getFormShowParameter(), fieldName);
            Long productLineId = getProductLineId(this.getView().getFormShowParameter(), fieldName);
            long beginTime = shiftModel.getBeginTime();
            long endTime = shiftModel.getEndTime();
            this.setScheduleDate(detailModel, scheduleDate, beginTime, endTime);
            scheduleSeq = getMaxScheduleSeq(shiftModel.getShiftId(), productLineId, scheduleDate) + 1;
        }
        // With a shift the sequence follows the same max+1 rule as closedCallBack, keyed by the
        // shift's id.
        detailModel.setScheduleSeq(scheduleSeq);
        return detailModel;
    }

    //beginTime、endTime 以秒计
    private void setScheduleDate(ManualScheduleDetailModel detailModel, Date scheduleDate, long beginTime, long endTime) {
        // Both times count seconds from the schedule date, e.g. 28800 gives 08:00 on that day.
        detailModel.setBeginDate(DateUtils.addInteger(scheduleDate, Calendar.SECOND, (int) beginTime));
        Date endDateTime = DateUtils.addInteger(scheduleDate, Calendar.SECOND, (int) endTime);
        // An end before the start means the shift crosses midnight, e.g. begin 79200 (22:00) and
        // end 21600 (06:00) give an end of 06:00 on the next day.
        if (endTime < beginTime) {
            endDateTime = DateUtils.addDay(endDateTime, 1);
        }
        detailModel.setEndDate(endDateTime);
    }

    /**
     * Finds the highest scheduleseq already stored for this param id, line, shift and date in
     * pfcs_scheduleplan_manual.
     */
    private int getMaxScheduleSeq(Long classId, Long productLineId, Date scheduleDate) {
        QFilter qFilter = new QFilter("paramid", "=", this.getParamId(this.getView().getFormShowParameter()));
        qFilter.and(new QFilter("entryentity.scheduleline", "=", productLineId));
        qFilter.and(new QFilter("entryentity.shitfclass", "=", classId));
        qFilter.and(new QFilter("entryentity.scheduledate", "=", scheduleDate));
        // Sorting descending with a limit of 1 returns only the largest sequence.
        DynamicObjectCollection maxSeqColl = QueryServiceHelper.query("pfcs_scheduleplan_manual",
                "entryentity.scheduleseq scheduleseq", new QFilter[]{qFilter}, "entryentity.scheduleseq desc", 1);
        // Returns 0 when nothing matches, so callers adding 1 start at sequence 1.
        int maxSeq = 0;
        if (CollectionUtils.isNotEmpty(maxSeqColl)) {
            maxSeq = maxSeqColl.get(0).getInt("scheduleseq");
        }
        return maxSeq;
    }

    /**
     * Changes quantity and status on the model only; storing it is left to the caller.
     */
    private void updateScheduleQty(BigDecimal scheduleQty, ManualScheduleDetailModel detailModel) {
        //更新排产数量并标记为修改状态
        detailModel.setScheduleQty(scheduleQty);
        detailModel.setStatus(ManualDetailStatusEnum.UPDATE.getValue());
    }

    private boolean isNumberStr(String str) {
        // Accepts digits with an optional fractional part, such as "12" or "12.5"; signs, ".5",
        // "12." and exponents are rejected, so a negative input fails here before the >0 check.
        String regex = "\\d+(\\.\\d+)?";
        return Pattern.matches(regex, str);
    }

    /**
     * Handles the two operations of this form after the platform has run them; other operation
     * keys pass through to the base class only.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(OP_DOREFRESH, operateKey)) {
            refresh();
        } else if (StringUtils.equals(OP_DELETEPLAN, operateKey)) {
            // deleteplan works on the cell remembered by cellClick, so a cell must have been
            // clicked first.
            String currFieldKey = this.getPageCache().get(CURRFIELDKEY);
            String currRowStr = this.getPageCache().get(CURRROW);
            if (StringUtils.isBlank(currFieldKey) || StringUtils.isBlank(currRowStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选中单元格。","ManualScheduleDetailFormPlugin_4", "mmc-pfcs-formplugin"));
                return;
            }
            // Deleting requires the selected cell to hold a plan; an empty store value only shows
            // a tip.
            int currRow = Integer.parseInt(currRowStr);
            String storeFieldName = currFieldKey.replace(SHOW_END_FLAG, STORE_END_FLAG);
            String storeValue = (String) this.getModel().getValue(storeFieldName, currRow);
            if(StringUtils.isBlank(storeValue)){
                this.getView().showTipNotification(ResManager.loadKDString("请选中有计划的单元格。","ManualScheduleDetailFormPlugin_5", "mmc-pfcs-formplugin"));
                return;
            }
            this.deleteCellData(currFieldKey, currRow, storeFieldName, storeValue);
        }
    }

    /**
     * Removes the plan from a cell: it marks the detail as DELETE, removes or flags its temp row,
     * clears both fields and takes its full quantity off the order.
     */
    private void deleteCellData(String currFieldKey, int currRow, String storeFieldKey, String storeValue) {
        ManualScheduleDetailModel detailModel = SerializationUtils.fromJsonString(storeValue, ManualScheduleDetailModel.class);
        // As for editing, only bizType "A" plans can be deleted; other plans are left as they are.
        if (!StringUtils.equals(detailModel.getBizType(), "A")) {
            this.getView().showTipNotification(ResManager.loadKDString("删除的的单元格数据的业务状态不为”未锁定“。",
                    "ManualScheduleDetailFormPlugin_9", "mmc-pfcs-formplugin"));
            return;
        }
        // The DELETE status is what makes saveCellValueToTempData call deleteTempData.
        detailModel.setStatus(ManualDetailStatusEnum.DELETE.getValue());
        //暂存层处理逻辑
        this.saveCellValueToTempData(storeFieldKey, detailModel);
        //更新主界面
        this.setShowValue(currFieldKey, "", currRow);
        this.getModel().setValue(storeFieldKey, "", currRow);
        //班次维度更新负荷率和产能剩余信息
        this.updateGroupInfo(currFieldKey);
        //更新订单信息
        String scheduleDateStr = this.getScheduleDateStr(this.getView().getFormShowParameter(), storeFieldKey);
        // Negating the quantity returns it to the order, e.g. deleting a plan of 15 sends -15.
        this.updateOrderInfo(detailModel, scheduleDateStr, detailModel.getScheduleQty().negate());
    }

    /**
     * Writes one cell's detail into the temp record, choosing delete, update or insert from the
     * detail's status, then saves the record.
     */
    private void saveCellValueToTempData(String storeFieldKey, ManualScheduleDetailModel detailModel) {
        if (StringUtils.isBlank(storeFieldKey) || detailModel == null) {
            return;
        }
        // The param id here comes from the grandparent view through getWordSpaceParamId, while
        // closedCallBack uses getParamId on this view's show parameter.
        long paramId = SchedulePlanHelper.getWordSpaceParamId(this.getView().getParentView().getParentView());
        // A temp id of 0 means there is no temp record, so nothing is saved.
        long tempDataId = ManualScheduleHelper.getTempDataId(paramId);
        if (tempDataId == 0) {
            return;
        }
        DynamicObject tempDyn = BusinessDataServiceHelper.loadSingle(tempDataId, "pfcs_scheduleplan_manual");
        Long productLineId = getProductLineId(this.getView().getFormShowParameter(), storeFieldKey);
        String dateStr = getScheduleDateStr(this.getView().getFormShowParameter(), storeFieldKey);
        Long classId = getClassId(this.getView().getFormShowParameter(), storeFieldKey);
        ManualUniqueJudgeModel uniqueJudgeModel = new ManualUniqueJudgeModel();
        uniqueJudgeModel.setMergeKey(detailModel.getMergeKey());
        uniqueJudgeModel.setPlanId(detailModel.getPlanId());
        uniqueJudgeModel.setScheduleLineId(productLineId);
        uniqueJudgeModel.setShiftClassId(classId);
        uniqueJudgeModel.setScheduleDateStr(dateStr);
        uniqueJudgeModel.setScheduleSeq(detailModel.getScheduleSeq());
        // Status values other than DELETE, UPDATE and INSERT change no row but still lead to a
        // save with a new modify time.
        if (StringUtils.equals(detailModel.getStatus(), ManualDetailStatusEnum.DELETE.getValue())) {
            deleteTempData(tempDyn, uniqueJudgeModel);
        } else if (StringUtils.equals(detailModel.getStatus(), ManualDetailStatusEnum.UPDATE.getValue())) {
            // Typed edits send sequence, quantity, remark and custom value; start and end times
            // are not part of this map.
            Map<String, Object> updateDataMap = new HashMap<>(16);
            updateDataMap.put("scheduleseq", detailModel.getScheduleSeq());
            updateDataMap.put("scheduleqty", detailModel.getScheduleQty());
            updateDataMap.put("remark", detailModel.getRemark());
            updateDataMap.put("customvalue", detailModel.getCustomValue());
            updateTemp(tempDyn, uniqueJudgeModel, updateDataMap);
        } else if (StringUtils.equals(detailModel.getStatus(), ManualDetailStatusEnum.INSERT.getValue())) {
            // An insert copies material data from the order row for the merge key; without one it
            // logs and returns before saving.
            DynamicObject orderDyn = getOrderDyn(this.getView(), detailModel.getMergeKey());
            if (orderDyn == null) {
                logger.info(String.format("mergeKey:%s 未找到订单数据", detailModel.getMergeKey()));
                return;
            }
            this.insertTempData(tempDyn, productLineId, dateStr, classId, detailModel, orderDyn);
        }
        // One save covers the change made by any branch above.
        tempDyn.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{tempDyn});
    }

    /**
     * Adds a temp row for a plan created from the dialog with no order behind it: data source
     * ADJUST_NO_ORDER, material and unit as returned by the dialog, and plan id 0.
     */
    private void insertNoOrderTempData(DynamicObject tempDyn, Long productLineId, String dateStr, Long classId,
                                       ManualScheduleDetailModel detailModel, DynamicObject matDyn, DynamicObject untiDyn, Long orgId) {
        DynamicObjectCollection tempEntryColl = tempDyn.getDynamicObjectCollection("entryentity");
        // addNew appends the row to the temp record's entry collection; the caller saves the
        // record.
        DynamicObject tempEntryDyn = tempEntryColl.addNew();
        tempEntryDyn.set("productorg", orgId);
        // Organisation and data source are set here because no order row supplies them, unlike
        // insertTempData.
        tempEntryDyn.set("datasource", SchedulePlanDataSourceEnum.ADJUST_NO_ORDER.getValue());
        tempEntryDyn.set("materiel", matDyn);
        tempEntryDyn.set("unit", untiDyn);
        tempEntryDyn.set("rowstatus", detailModel.getStatus());
        tempEntryDyn.set("scheduleseq", detailModel.getScheduleSeq());
        tempEntryDyn.set("scheduleqty", detailModel.getScheduleQty());
        tempEntryDyn.set("mergekey", detailModel.getMergeKey());
        tempEntryDyn.set("remark", detailModel.getRemark());
        tempEntryDyn.set("customvalue", detailModel.getCustomValue());
        tempEntryDyn.set("scheduleline", productLineId);
        tempEntryDyn.set("shitfclass", classId);
        Date scheduleDate = ManualScheduleHelper.parseDate(dateStr);
        tempEntryDyn.set("scheduledate", scheduleDate);
        tempEntryDyn.set("starttime", detailModel.getBeginDate());
        tempEntryDyn.set("endtime", detailModel.getEndDate());
        // When the row has no base unit, it is read from the material's bd_material record.
        DynamicObject baseUnitDyn = tempEntryDyn.getDynamicObject("baseunit");
        if (baseUnitDyn == null) {
            DynamicObject matDynWithUnit = BusinessDataServiceHelper.loadSingle(matDyn.get("id"), "bd_material", "baseunit");
            if (matDynWithUnit != null) {
                baseUnitDyn = matDynWithUnit.getDynamicObject("baseunit");
            }
        }
        tempEntryDyn.set("baseunit", baseUnitDyn);
        // Base quantity is the schedule quantity converted from the row's unit to the base unit by
        // getDesQtyConv.
        BigDecimal baseQty = SchedulePlanHelper.getDesQtyConv(matDyn.getLong("id"), tempEntryDyn.getLong("unit.id"),
                detailModel.getScheduleQty(), baseUnitDyn);
        tempEntryDyn.set("schedulebaseqty", baseQty);
        tempEntryDyn.set("biztype", "A");
        // Plan id 0 is part of the match in updateTemp and deleteTempData, so later edits find
        // this row through it.
        tempEntryDyn.set("planid", 0L);
    }

    /**
     * Adds a temp row for a typed plan on an order, with material details from setTempPlanMatInfo;
     * the other fields follow insertNoOrderTempData.
     */
    private void insertTempData(DynamicObject tempDyn, Long productLineId, String dateStr, Long classId, ManualScheduleDetailModel detailModel, DynamicObject orderDyn) {
        DynamicObjectCollection tempEntryColl = tempDyn.getDynamicObjectCollection("entryentity");
        DynamicObject tempEntryDyn = tempEntryColl.addNew();
        // The material must be set here because the base-unit lookup below reads "materiel" from
        // the row.
        setTempPlanMatInfo(this.getView(), orderDyn, tempEntryDyn);
        tempEntryDyn.set("rowstatus", detailModel.getStatus());
        tempEntryDyn.set("scheduleseq", detailModel.getScheduleSeq());
        tempEntryDyn.set("scheduleqty", detailModel.getScheduleQty());
        tempEntryDyn.set("mergekey", detailModel.getMergeKey());
        tempEntryDyn.set("remark", detailModel.getRemark());
        tempEntryDyn.set("customvalue", detailModel.getCustomValue());
        tempEntryDyn.set("scheduleline", productLineId);
        tempEntryDyn.set("shitfclass", classId);
        Date scheduleDate = ManualScheduleHelper.parseDate(dateStr);
        tempEntryDyn.set("scheduledate", scheduleDate);
        tempEntryDyn.set("starttime", detailModel.getBeginDate());
        tempEntryDyn.set("endtime", detailModel.getEndDate());
        // Keeps any base unit setTempPlanMatInfo already put on the row and loads the material's
        // base unit only when none is present.
        DynamicObject baseUnitDyn = tempEntryDyn.getDynamicObject("baseunit");
        DynamicObject matDyn = tempEntryDyn.getDynamicObject("materiel");
        if (baseUnitDyn == null) {
            DynamicObject matDynWithUnit = BusinessDataServiceHelper.loadSingle(matDyn.get("id"), "bd_material", "baseunit");
            if (matDynWithUnit != null) {
                baseUnitDyn = matDynWithUnit.getDynamicObject("baseunit");
            }
        }
        tempEntryDyn.set("baseunit", baseUnitDyn);
        BigDecimal baseQty = SchedulePlanHelper.getDesQtyConv(matDyn.getLong("id"), tempEntryDyn.getLong("unit.id"),
                detailModel.getScheduleQty(), baseUnitDyn);
        tempEntryDyn.set("schedulebaseqty", baseQty);
        tempEntryDyn.set("biztype", "A");
        tempEntryDyn.set("planid", 0L);
    }

    /**
     * Finds the first temp row matching the unique values and overwrites the fields in the map;
     * when nothing matches, the record is left unchanged.
     */
    private void updateTemp(DynamicObject tempDyn, ManualUniqueJudgeModel uniqueJudgeModel, Map<String, Object> updateDataMap) {
        DynamicObjectCollection tempEntryColl = tempDyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject tempEntryDyn : tempEntryColl) {
            // A row matches on merge key, plan id, line, sequence and the formatted schedule date;
            // the date is compared as text via formatDate.
            boolean equal = StringUtils.equals(tempEntryDyn.getString("mergekey"), uniqueJudgeModel.getMergeKey()) &&
                    tempEntryDyn.getLong("planid.id") == uniqueJudgeModel.getPlanId() &&
                    tempEntryDyn.getLong("scheduleline.id") == uniqueJudgeModel.getScheduleLineId() &&
                    tempEntryDyn.getInt("scheduleseq") == uniqueJudgeModel.getScheduleSeq() &&
                    StringUtils.equals(ManualScheduleHelper.formatDate(tempEntryDyn.getDate("scheduledate")), uniqueJudgeModel.getScheduleDateStr());
            // The shift is compared only when the granularity is CLASS, so with other
            // granularities rows from different shifts on the same day can match.
            if (StringUtils.equals(ScheduleGranularityEnum.CLASS.getValue(), this.getGranularity(this.getView().getFormShowParameter()))) {
                equal = equal && tempEntryDyn.getLong("shitfclass.id") == uniqueJudgeModel.getShiftClassId();
            }
            if (equal) {
                for (Map.Entry<String, Object> updateDataEntry : updateDataMap.entrySet()) {
                    tempEntryDyn.set(updateDataEntry.getKey(), updateDataEntry.getValue());
                }
                //如果之前是新增 改完可能还是新增 无需改；
                String rowStatus = tempEntryDyn.getString("rowstatus");
                // A row still in INSERT keeps that status, since it remains an insert, and a
                // DELETE row keeps DELETE; any other status becomes UPDATE.
                if (!StringUtils.equals(rowStatus, ManualDetailStatusEnum.INSERT.getValue()) && !StringUtils.equals(rowStatus, ManualDetailStatusEnum.DELETE.getValue())) {
                    tempEntryDyn.set("rowstatus", ManualDetailStatusEnum.UPDATE.getValue());
                }
                // Only the first matching row is changed.
                break;
            }
        }
    }

    /**
     * Flags the first matching temp row as DELETE, using the same match rules as updateTemp.
     */
    private void deleteTempData(DynamicObject tempDyn, ManualUniqueJudgeModel uniqueJudgeModel) {
        DynamicObjectCollection tempEntryColl = tempDyn.getDynamicObjectCollection("entryentity");
        // An explicit iterator is used so a matching row can be removed from the collection while
        // looping.
        for (Iterator<DynamicObject> iterator = tempEntryColl.iterator(); iterator.hasNext(); ) {
            DynamicObject tempEntryDyn = iterator.next();
            boolean equal = StringUtils.equals(tempEntryDyn.getString("mergekey"), uniqueJudgeModel.getMergeKey()) &&
                    tempEntryDyn.getLong("planid.id") == uniqueJudgeModel.getPlanId() &&
                    tempEntryDyn.getLong("scheduleline.id") == uniqueJudgeModel.getScheduleLineId() &&
                    tempEntryDyn.getInt("scheduleseq") == uniqueJudgeModel.getScheduleSeq() &&
                    StringUtils.equals(ManualScheduleHelper.formatDate(tempEntryDyn.getDate("scheduledate")), uniqueJudgeModel.getScheduleDateStr());
            if (StringUtils.equals(ScheduleGranularityEnum.CLASS.getValue(), this.getGranularity(this.getView().getFormShowParameter()))) {
                equal = equal && tempEntryDyn.getLong("shitfclass.id") == uniqueJudgeModel.getShiftClassId();
            }
            if (equal) {
                String rowStatus = tempEntryDyn.getString("rowstatus");
                tempEntryDyn.set("rowstatus", ManualDetailStatusEnum.DELETE.getValue());
                // A row whose status was INSERT is removed from the collection instead of being
                // kept with DELETE status.
                if (StringUtils.equals(rowStatus, ManualDetailStatusEnum.INSERT.getValue())) {
                    iterator.remove();
                }
                break;
            }
        }
    }

    /**
     * 刷新单据
     */
    private void refresh() {
        // Rebuilds the grid from a freshly built calendar object, then restores disabled-plan
        // handling and the column headers.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        List<ManualWorkCalendarModel> manualWorkCalendarModel = getManualWorkCalendarModel(showParameter);
        DynamicObject calendarDy = SchedulePlanHelper.initManualWorkCalendarDy(this.getModel().getDataEntityType(),
                new ManualScheduleShowParamModel(showParameter), manualWorkCalendarModel);
        DynamicObject oldDataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryColl = oldDataEntity.getDynamicObjectCollection("entryentity");
        //用新生成的日历数据替换分录
        this.getModel().beginInit();
        // The entry rows are replaced as a whole between beginInit and endInit, and updateView
        // then sends the new rows to the client.
        entryColl.clear();
        entryColl.addAll(calendarDy.getDynamicObjectCollection("entryentity"));
        this.getModel().endInit();
        this.getView().updateView();
        this.dealUnEnablePlan(calendarDy);
        //表头负荷率更新
        this.updateHeadInfo(showParameter);
    }

    /**
     * Recalculates load rate and remaining capacity for every display column in one call and
     * writes them into the column headers.
     */
    private void updateHeadInfo(FormShowParameter showParameter) {
        List<FillDimensionModel> dimensionList = getFillDimensionList(showParameter);
        //获取页面负荷率信息
        Map<String, ManualSchedulPlanCalResultModel> capacityLoadRate = getPageCapacityLoadRate(showParameter, dimensionList, new ManualScheduleShowParamModel(showParameter));
        EntryGrid entryGrid = this.getControl("entryentity");
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (FieldEdit fieldEdit : fieldEdits) {
            String fieldKey = fieldEdit.getFieldKey();
            // Columns are selected with contains here, while the handlers above test endsWith.
            if (!fieldKey.contains(SHOW_END_FLAG)) {
                continue;
            }
            long shiftId = getClassId(showParameter, fieldKey);
            String scheduleDateStr = getScheduleDateStr(showParameter, fieldKey);
            long productLineId = getProductLineId(showParameter, fieldKey);
            // Uses the same productLineId_date_shiftId key as updateGroupInfo, so both fill the
            // headers from matching results.
            String key = productLineId + "_" + scheduleDateStr + "_" + shiftId;
            ManualSchedulPlanCalResultModel manualSchedulPlanCalResultModel = capacityLoadRate.getOrDefault(key, null);
            // Same rules as updateGroupInfo: a missing result or null value gives 0, zero stays 0,
            // anything else is rounded half-up to two decimals.
            BigDecimal loadRate = manualSchedulPlanCalResultModel != null && manualSchedulPlanCalResultModel.getLoadRate() != null ? (manualSchedulPlanCalResultModel.getLoadRate().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : manualSchedulPlanCalResultModel.getLoadRate().setScale(2, RoundingMode.HALF_UP)) : BigDecimal.ZERO;
            BigDecimal remainCapacity = manualSchedulPlanCalResultModel != null && manualSchedulPlanCalResultModel.getRemainCapacity() != null ? (manualSchedulPlanCalResultModel.getRemainCapacity().compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : manualSchedulPlanCalResultModel.getRemainCapacity().setScale(2, RoundingMode.HALF_UP)) : BigDecimal.ZERO;
            entryGrid.setColumnProperty(fieldKey.replace(SHOW_END_FLAG, LOADRATE_FLAG), "header", new LocaleString(loadRate + "%"));
            entryGrid.setColumnProperty(fieldKey.replace(SHOW_END_FLAG, REMAININGCAPACITY_FLAG), "header", new LocaleString(remainCapacity.toString()));
            //负荷率背景色显示
            setLoadRateBackColor(entryGrid, fieldKey, loadRate);
        }
    }

    /**
     * Sets the header background of a load-rate column from the two thresholds in
     * getCountColorSetting: below forewarnbetween, from forewarnbetween to forewarnto inclusive,
     * and above forewarnto.
     */
    private void setLoadRateBackColor(EntryGrid entryGrid, String fieldKey, BigDecimal loadRate) {
        Map<String, BigDecimal> countColorSetting = getCountColorSetting();
        BigDecimal forewarnbetween = countColorSetting.get("forewarnbetween");
        BigDecimal forewarnto = countColorSetting.get("forewarnto");
        String colorString = null;
        // With thresholds 80 and 100, a rate of 75 gets the first colour, 80 and 100 get the
        // second, and 100.01 gets the third.
        if (null != forewarnbetween && null != forewarnto) {
            if (loadRate.compareTo(forewarnbetween) < 0) {
                colorString = "#BDE7D5";
            } else if (loadRate.compareTo(forewarnbetween) >= 0 &&
                    loadRate.compareTo(forewarnto) <= 0) {
                colorString = "#FFE6C5";
            } else if (loadRate.compareTo(forewarnto) > 0) {
                colorString = "#FED2D2";
            }
        }
        // When either threshold is missing, colorString stays null and null is passed as the thcb
        // value.
        entryGrid.setColumnProperty(fieldKey.replace(SHOW_END_FLAG, LOADRATE_FLAG), "thcb", colorString);
    }
}
