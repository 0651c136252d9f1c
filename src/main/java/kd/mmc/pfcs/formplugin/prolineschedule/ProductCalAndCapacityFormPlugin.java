/*
 * Maintains a capacity grid of production lines by day, where each parent row is one line on one
 * date and holds child rows that list its shifts. To build or refresh the grid, the code reads the
 * workspace's compute parameters, then loads the active production lines, the latest audited rule
 * for each line, calendar workdays from a remote service and the shift lines of each class system.
 * Stored pfcs_prodctcalandcapacity records are reused when their billno matches
 * "lineId_yyyy-MM-dd". Edits set a per-row ismodif flag. A save first rejects overlapping shifts
 * and then writes the new and flagged rows as records.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;

public class ProductCalAndCapacityFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(ProductCalAndCapacityFormPlugin.class);
    /**
     * Key of the parent entry, which has one row per production line per planned day.
     */
    private final static String parentEntryKey = "entryentity";
    /**
     * Key of the child entry under each parent row, which holds the shift lines whose timenum
     * values add up to the parent's workhour.
     */
    private final static String childEntryKey = "subentryentity";
    private final static String filterTag = "workDay";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        updateEntryData(true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit classsystem = this.getControl("classsystem");
        if (classsystem != null) {
            classsystem.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = this.getControl("material");
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // 获取参数
        long paramid = SchedulePlanHelper.getWordSpaceParamId(getView());
        DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
        if (dynamicObject == null) return;
        long productOrgId = dynamicObject.getLong("produceorg.id");
        switch (name) {
            case "classsystem":


                break;
            case "material":
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String appId = getView().getFormShowParameter().getAppId();
        OperateOption option = source.getOption();
        // The permission check runs first and returns early, so the overlap scan runs only for a
        // user who has the permission.
        if ("tosave".equals(operateKey)) {
            String msg = SchedulePlanHelper.checkPremission(operateKey, "pfcs_productlineschedule", appId);
            if (msg.length() > 0) {
                args.setCancel(true);
                getView().showErrorNotification(msg);
                return;
            }
            StringBuilder stringBuilder = checkSaveBefore();
            if (stringBuilder.length() > 0) {
                args.setCancel(true);
                getView().showErrorNotification(stringBuilder.toString());
            }
        } else if ("tofresh".equals(operateKey)) {
            String fromParam = option.getVariableValue("fromParam", "");
            if (option != null && "1".equals(fromParam)) {
                updateEntryData(true);
            } else if (checkHasModfif()) {
                args.setCancel(true);
                showFreshComfri();
            } else {
                updateEntryData(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        if (operationResult != null && !operationResult.isSuccess()) return;
        switch (operateKey) {
            case "tosave":
                // Records are written only here, after beforeDoOperation has passed the permission
                // and overlap checks.
                toSaveDate();
                break;
            case "closepage":
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // Closes the parent view and then sends its pending actions to the client, so
                    // the parent closes along with this page.
                    parentView.invokeOperation("close");
                    this.getView().sendFormAction(parentView);
                }
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            // These are child-row fields. The changed child row's hours are recomputed first, and
            // then every child row is summed into the current parent row, so the order of these
            // two calls matters.
            case "workstarttime":
            case "workendtime":
                // 计算工时
                computeWorkHour(changeData.getRowIndex());
                computeTotalNum();
                getModel().setValue("ismodif", true, getModel().getEntryCurrentRowIndex(parentEntryKey));
                break;
            case "classsystem":
                // 填充班次详情
                handlerShiftClassEntry(changeData.getRowIndex(), changeData.getNewValue());
                getModel().setValue("ismodif", true, changeData.getRowIndex());
                EntryGrid eg = this.getControl(parentEntryKey);
                if (eg != null) eg.selectRows(changeData.getRowIndex());
                break;
            // There is no break here on purpose. After the shift lines are cleared for a
            // non-workday, control falls through so the row is also flagged as modified, the same
            // as for a material change.
            case "isworkday":
                clearChildEntry(changeData.getNewValue());
            case "material":
                getModel().setValue("ismodif", true, changeData.getRowIndex());
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if ("tofresh".equals(callBackId) && MessageBoxResult.Yes.compareTo(result) == 0) {
            updateEntryData(true);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the platform's unsaved-change prompt, so flagged rows that were never saved
        // are dropped without warning when the page closes. Calendar data tied to the current
        // parameter id is then deleted.
        e.setCheckDataChange(false);
        long paramid = SchedulePlanHelper.getWordSpaceParamId(getView());
        SchedulePlanHelper.deleteCaldenrData(false, paramid);
    }

    /**
     * Returns true as soon as one parent row has ismodif set. An empty grid returns false.
     */
    private boolean checkHasModfif() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(parentEntryKey);
        for (DynamicObject row : entryEntity) {
            if (row.getBoolean("ismodif")) return true;
        }
        return false;
    }

    private void showFreshComfri() {
        String msg = ResManager.loadKDString("存在修改没有保存，刷新会丢失这次修改内容，是否继续？",
                "ProductCalAndCapacityFormPlugin_1", "mmc-pfcs-formplugin");
        // The callback id "tofresh" is the one confirmCallBack matches before it reloads.
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tofresh", this));
    }

    private void clearChildEntry(Object newValue) {
        // The new value is cast to Boolean, so a null value would throw here. Child rows are
        // cleared only when the day is switched to non-working, and switching back to working adds
        // no shift lines.
        if (!(Boolean) newValue) {
            getModel().deleteEntryData(childEntryKey);
        }
    }

    /**
     * Rebuilds the child rows of one parent row from a class system. A null value leaves the row
     * with no shift lines and leaves workhour unchanged.
     */
    private void handlerShiftClassEntry(int rowIndex, Object newValue) {
        DynamicObject entity = getModel().getEntryRowEntity(parentEntryKey, rowIndex);
        DynamicObjectCollection subEntry = entity.getDynamicObjectCollection(childEntryKey);
        // Init mode stops the platform from raising change events while the rows are filled, so
        // the workstarttime and workendtime handlers in propertyChanged do not fire for each new
        // child row.
        getModel().beginInit();
        subEntry.clear();
        if (newValue != null) addSubEntryRow(subEntry, newValue, rowIndex);
        getModel().endInit();
        getView().updateView(parentEntryKey, rowIndex);
    }

    /**
     * The query flattens the class system into one result per shift line. The ids of those shifts
     * are loaded as objects so they can fill the shitfwork field, and the worktime values are
     * added up into the parent's workhour. For example, shift lines of 8 and 4 hours give a
     * workhour of 12.
     */
    private void addSubEntryRow(DynamicObjectCollection subEntry, Object newValue, int rowIndex) {
        QFilter filter = new QFilter("id", "=", ((DynamicObject) newValue).getLong("id"));
        BigDecimal sum = new BigDecimal(0);
        DynamicObjectCollection mpdm_classsystem = QueryServiceHelper.query("mpdm_classsystem",
                "entryentity.workshift.id,entryentity.workstarttime,entryentity.workendtime,entryentity.worktime,entryentity.iscrossday", new QFilter[]{filter});
        Set<Long> ids = new HashSet<>(8);
        mpdm_classsystem.forEach(t -> ids.add(t.getLong("entryentity.workshift.id")));
        DynamicObject[] load = BusinessDataServiceHelper.load("mpdm_workshifts",
                "id,name,number", new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, DynamicObject> map = new HashMap<>(8);
        for (DynamicObject obj : load) {
            map.put(obj.getLong("id"), obj);
        }
        for (DynamicObject obj : mpdm_classsystem) {
            DynamicObject row = subEntry.addNew();
            row.set("shitfwork", map.get(obj.get("entryentity.workshift.id")));
            row.set("workstarttime", obj.get("entryentity.workstarttime"));
            row.set("workendtime", obj.get("entryentity.workendtime"));
            row.set("timenum", obj.get("entryentity.worktime"));
            sum = sum.add(obj.getBigDecimal("entryentity.worktime"));
            row.set("iscross", obj.get("entryentity.iscrossday"));
        }
        getModel().setValue("workhour", sum, rowIndex);
    }

    /**
     * Adds up timenum across all child rows of the current parent row and writes the total to that
     * row's workhour. Each value is cast to BigDecimal, so a null timenum would raise an exception
     * when added.
     */
    private void computeTotalNum() {
        BigDecimal sum = new BigDecimal(0);
        for (int i = 0; i < getModel().getEntryRowCount(childEntryKey); i++) {
            sum = sum.add((BigDecimal) getModel().getValue("timenum", i));
        }
        getModel().setValue("workhour", sum, getModel().getEntryCurrentRowIndex(parentEntryKey));
    }

    /**
     * Times are treated as seconds and converted to hours, kept to 2 decimals with BigDecimal
     * rounding mode 1 (ROUND_DOWN). If either time is -1, nothing is changed.
     */
    private void computeWorkHour(int rowIndex) {
        String workstarttime = getModel().getValue("workstarttime", rowIndex).toString();
        String workendtime = getModel().getValue("workendtime", rowIndex).toString();
        if ("-1".equals(workendtime) || "-1".equals(workstarttime)) return;
        BigDecimal startTime = new BigDecimal(workstarttime);
        BigDecimal endTime = new BigDecimal(workendtime);
        BigDecimal help = new BigDecimal(3600);
        BigDecimal workTime;
        // Example without crossing midnight: a start of 28800 and an end of 63000 give 34200 /
        // 3600 = 9.50 hours, and iscross is false. Equal start and end fall into the else branch
        // and count as 24 hours.
        if (startTime.compareTo(endTime) < 0) {
            workTime = endTime.subtract(startTime).divide(help, 2, 1);
            getModel().setValue("iscross", Boolean.FALSE, rowIndex);
        } else {
            // Example with crossing midnight: a start of 79200 and an end of 21600 give 21600 +
            // 86400 - 79200 = 28800, which is 8.00 hours, and iscross is set to true.
            workTime = endTime.add(new BigDecimal(24 * 60 * 60)).
                    subtract(startTime).divide(help, 2, 1);
            getModel().setValue("iscross", Boolean.TRUE, rowIndex);
        }
        getModel().setValue("timenum", workTime, rowIndex);

    }

    /**
     * Runs the whole rebuild. If no compute parameters are stored, it shows a tip and leaves the
     * grid untouched.
     */
    private void updateEntryData(boolean isflash) {
        // 获取参数
        long paramid = SchedulePlanHelper.getWordSpaceParamId(getView());
        DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
        if (dynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("请先保存运算参数调整。",
                    "ProductCalAndCapacityFormPlugin_2", "mmc-pfcs-formplugin"));
            return;
        }
        long productOrgId = dynamicObject.getLong("produceorg.id");
        int planDay = dynamicObject.getInt("plandays");
        Date startDateTime = dynamicObject.getDate("proplandate");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and then parsing the date drops its time of day, so the start lines up with
        // the stored row dates used in the range checks in fillData. If parsing fails, the
        // original value is kept and the failure is only logged.
        String format = sdf.format(startDateTime);
        try {
            startDateTime = sdf.parse(format);
        } catch (ParseException e) {
            logger.error("解析日期异常" + format);
        }
        // 获取生产线（工作中心）
        List<Object> productLineIds = queryProductLine(productOrgId);
        // When no active line exists, the method returns without clearing the grid, so the old
        // rows stay on screen.
        if (productLineIds == null || productLineIds.size() == 0) return;
        // 获取刷新 生产线规则
        Map<Long, DynamicObject> pdctrules = queryProductLineRule(productLineIds, productOrgId);
        // 获取生产日历
        Map<Long, JSONObject> workDayInfo = getWorkDayInfo(pdctrules.keySet(), startDateTime, planDay);
        // 获取班制
        Map<Long, List<DynamicObject>> classMap = queryClassSystem(pdctrules);
        // 填充数据
        fillData(pdctrules.keySet(), workDayInfo, pdctrules, classMap, startDateTime, planDay, isflash, paramid, productOrgId);

    }

    /**
     * The date range includes both ends. For example, a start on the 1st with planDay 7 gives an
     * end on the 7th, and each stored row whose date falls in that range is matched again by
     * billno.
     */
    private void fillData(Set<Long> productLineIds, Map<Long, JSONObject> workDayInfo, Map<Long, DynamicObject> pdctrules,
                          Map<Long, List<DynamicObject>> classMap, Date startDateTime, int planDay, boolean isflash,
                          long paramid, long productOrgId) {
        if (productLineIds.size() == 0) return;
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDateTime);
        cal.add(Calendar.DAY_OF_MONTH, planDay - 1);
        Date endDateTime = cal.getTime();
        Map<String, DynamicObject> formSavedData = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 是否刷新页面
        if (isflash) {
            // Gathers the dataid of each current row that has been saved and lies within the lines
            // and range, before the grid is deleted below.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(parentEntryKey);
            List<Long> dataids = entryEntity.stream().filter(t -> t.getLong("dataid") > 0 &&
                            productLineIds.contains(t.getLong("prolinenum.id")) &&
                            startDateTime.compareTo(t.getDate("date")) <= 0 &&
                            endDateTime.compareTo(t.getDate("date")) >= 0)
                    .map(t -> t.getLong("dataid")).collect(Collectors.toList());
            formSavedData = getFormSavedData(dataids, paramid);
        }
        // 查询班次
        Map<Long, DynamicObject> shiftClassMap = queryShiftClass(classMap);
        getModel().deleteEntryData(parentEntryKey);
        // Creates lines × planDay rows in one batch. The counter x then walks them in order, so
        // each line's days are consecutive, in the iteration order of the key set.
        int[] index = getModel().batchCreateNewEntryRow(parentEntryKey, productLineIds.size() * planDay);
        int x = 0;
        getModel().beginInit();
        for (Object productlineid : productLineIds) {
            cal.setTime(startDateTime);
            // 该生产线在planDay 的工作日
            JSONObject wkdInfo = workDayInfo.get(productlineid);
            for (int i = 0; i < planDay; i++) {
                String dateStr = sdf.format(cal.getTime());
                String unique = productlineid.toString() + "_" + dateStr;
                // 是否刷新页面,如果是这刷新 且存可以从之前获取已存数据
                if (isflash && formSavedData.containsKey(unique)) {
                    sychEntryData(formSavedData.get(unique), index[x],productOrgId);
                } else {
                    // A line with no calendar data passes an empty string, so every day of that
                    // line becomes a non-working day.
                    addEntryRow(productlineid, cal.getTime(), (wkdInfo == null ? "" : wkdInfo.getString(dateStr)),
                            pdctrules.get(productlineid), classMap, shiftClassMap, index[x],productOrgId);
                }
                cal.add(Calendar.DAY_OF_MONTH, 1);
                x++;
            }
        }
        getModel().endInit();
        getView().updateView(parentEntryKey);
    }

    /**
     * Collects the shift ids across every class system and loads them in a single query. When no
     * shift exists, no query runs and an empty map is returned.
     */
    private Map<Long, DynamicObject> queryShiftClass(Map<Long, List<DynamicObject>> classMap) {
        Set<Long> ids = new HashSet<>(16);
        for (Map.Entry<Long, List<DynamicObject>> longListEntry : classMap.entrySet()) {
            List<DynamicObject> value = longListEntry.getValue();
            value.forEach(t -> ids.add(t.getLong("entryentity.workshift.id")));
        }
        Map<Long, DynamicObject> map = new HashMap<>(16);
        if (ids.size() > 0) {
            DynamicObject[] load = BusinessDataServiceHelper.load("mpdm_workshifts", "id,name,number",
                    new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject obj : load) {
                map.put(obj.getLong("id"), obj);
            }
        }
        return map;
    }

    /**
     * Fills a grid row from a stored record. Writing the record id to dataid makes a later save
     * update that record instead of creating a new one. ismodif is not set, so the row starts out
     * unmodified.
     */
    private void sychEntryData(DynamicObject dynamicObject, int index,long productOrgId) {
        getModel().setValue("dataid", dynamicObject.getLong("id"), index);
        getModel().setValue("prolinenum", dynamicObject.getDynamicObject("prolinenum").getLong("id"), index);
        getModel().setValue("date", dynamicObject.getDate("date"), index);
        getModel().setValue("isworkday", dynamicObject.getBoolean("isworkday"), index);
        getModel().setValue("material", dynamicObject.get("material"), index);
        getModel().setItemValueByID("productorg",productOrgId,index);
        // For a non-working day only the header fields are copied, so the class system, workhour
        // and shift lines stay empty.
        if (!dynamicObject.getBoolean("isworkday")) return;
        getModel().setValue("classsystem", dynamicObject.getDynamicObject("classsystem"), index);
        getModel().setValue("workhour", dynamicObject.getBigDecimal("workhour"), index);
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        if (entryentity != null && entryentity.size() > 0) {
            getModel().setEntryCurrentRowIndex(parentEntryKey, index);
            DynamicObjectCollection subEntry = getModel().getEntryRowEntity(parentEntryKey, index)
                    .getDynamicObjectCollection(childEntryKey);
            // 班次详情
            for (DynamicObject obj : entryentity) {
                DynamicObject row = subEntry.addNew();
                row.set("shitfwork", obj.get("shitfwork"));
                row.set("workstarttime", obj.get("workstarttime"));
                row.set("workendtime", obj.get("workendtime"));
                row.set("timenum", obj.get("timenum"));
                row.set("iscross", obj.get("iscross"));
            }
        }
    }

    /**
     * Fills a grid row from the calendar and the line's rule. dataid stays unset, so the next save
     * creates a new record for this row even when nothing was edited.
     */
    private void addEntryRow(Object productlineid, Date date, String workDay, DynamicObject pdctrule,
                             Map<Long, List<DynamicObject>> classMap, Map<Long, DynamicObject> shiftClassMap, int index,long productOrgId) {
        getModel().setValue("prolinenum", productlineid, index);
        getModel().setValue("date", date, index);
        // Only the calendar values "1" and "2" count as a working day. Any other value, including
        // an empty string, marks the day as non-working.
        boolean isWorkDay = "1".equals(workDay) || "2".equals(workDay);
        getModel().setValue("isworkday", isWorkDay, index);
        getModel().setItemValueByID("productorg",productOrgId,index);
        // Without a rule, or on a non-working day, the row keeps only its line, date, workday flag
        // and organisation.
        if (pdctrule == null || !isWorkDay) return;
        // 规则
        DynamicObject classDyn = BusinessDataServiceHelper.loadSingleFromCache(pdctrule.getLong("shiftwork.id"), "mpdm_classsystem");
        getModel().setValue("classsystem", classDyn, index);
        // Shift lines are looked up by the class system id from the rule, the same key that
        // queryClassSystem groups by.
        List<DynamicObject> list = classMap.get(pdctrule.getLong("shiftwork.id"));
        BigDecimal sum = new BigDecimal(0);
        if (list != null && list.size() > 0) {
            getModel().setEntryCurrentRowIndex(parentEntryKey, index);
            DynamicObjectCollection subEntry = getModel().getEntryRowEntity(parentEntryKey, index)
                    .getDynamicObjectCollection(childEntryKey);
            // 班次详情
            for (DynamicObject shiftclass : list) {
                DynamicObject row = subEntry.addNew();
                row.set("shitfwork", shiftClassMap.get(shiftclass.get("entryentity.workshift.id")));
                row.set("workstarttime", shiftclass.get("entryentity.workstarttime"));
                row.set("workendtime", shiftclass.get("entryentity.workendtime"));
                row.set("timenum", shiftclass.get("entryentity.worktime"));
                sum = sum.add(shiftclass.getBigDecimal("entryentity.worktime"));
                row.set("iscross", shiftclass.get("entryentity.iscrossday"));
            }
        }
        // workhour is set even when the class system has no shift lines, and in that case it is
        // zero.
        getModel().setValue("workhour", sum, index);
    }


    // 获取已存数据
    private Map<String, DynamicObject> getFormSavedData(List<Long> dataids, long paramid) {
        // Matches records whose id is in the list, or any record saved under this parameter id.
        // The parameter match still returns stored records when the grid held no saved rows, for
        // example on first load.
        QFilter filter = new QFilter("id", "in", dataids);
        filter.or(new QFilter("paramid", QCP.equals, paramid));
        DynamicObject[] objs = BusinessDataServiceHelper.load("pfcs_prodctcalandcapacity",
                "id,billno,prolinenum,date,isworkday,classsystem,workhour,material,shitfwork,workstarttime,workendtime,timenum,iscross",
                new QFilter[]{filter});
        Map<String, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject obj : objs) {
            // The key is billno, which setNewData builds as "lineId_yyyy-MM-dd", the same shape as
            // the unique key in fillData. If two records share a billno, the one loaded last wins.
            map.put(obj.getString("billno"), obj);
        }
        return map;
    }
    /**
     * Asks the calendar service for each line. The end date is computed as start - 1 + planDay, so
     * with a start on the 10th and planDay 7 the query runs from the 9th to the 16th.
     */
    private Map<Long, JSONObject> getWorkDayInfo(Set<Long> productLineIds, Date startDateTime, int planDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDateTime);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        startDateTime = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH, planDay);
        Map<Long, JSONObject> map = new HashMap<>(16);
        logger.info("调用生产日历微服务：");
        for (Object productLineId : productLineIds) {
            logger.info("生产线id: " + productLineId.toString());
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                    "ICalendarService", "getCalendarData",
                    new Object[]{(Long) productLineId, "C", "A", null, startDateTime, cal.getTime()});
            // When the service reports failure, the line is skipped, so it gets no entry in the
            // map and all of its days become non-working in fillData.
            if (!result.getBoolean("issuccessful")) {
                logger.info("查询为空，原因：" + result.getString("msg"));
                continue;
            }
            JSONArray dataArr = result.getJSONArray("data");
            // Only the first data element is used. Its workdateentry is a JSON object that
            // addEntryRow reads by yyyy-MM-dd date strings.
            map.put((Long) productLineId, dataArr.getJSONObject(0).getJSONObject("workdateentry"));
        }
        logger.info("调用生产日历微服务: 调用结束");
        return map;
    }

    // 只查询班制的班次
    private Map<Long, List<DynamicObject>> queryClassSystem(Map<Long, DynamicObject> pdctrules) {
        // No rules means no class systems, so no query runs.
        if (pdctrules == null || pdctrules.size() == 0) return new HashMap<>(2);
        Set<Long> classids = new HashSet<>(16);
        pdctrules.values().forEach(t -> classids.add(t.getLong("shiftwork.id")));
        QFilter filter = new QFilter("id", "in", classids);
        DynamicObjectCollection mpdm_classsystem = QueryServiceHelper.query("mpdm_classsystem",
                "id,entryentity.workshift.id,entryentity.workstarttime,entryentity.workendtime,entryentity.worktime,entryentity.iscrossday",
                new QFilter[]{filter});
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject obj : mpdm_classsystem) {
            // The query returns one result per shift line, and the results are grouped under their
            // class system id. A class system with three shifts therefore maps to a list of three
            // entries.
            List<DynamicObject> list = map.computeIfAbsent(obj.getLong("id"), f -> new ArrayList<>(5));
            list.add(obj);
        }
        return map;
    }

    // 只查生产线规则
    private Map<Long, DynamicObject> queryProductLineRule(List<Object> productLineIds, long productOrgId) {
        // Keeps only rules that match the status, enabled and organisation filters. The rows are
        // sorted newest audit first.
        QFilter filter = new QFilter("prolinenum.id", "in", productLineIds);
        filter.and(new QFilter("status", QCP.equals, "C"));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", productOrgId));
        DynamicObjectCollection query = QueryServiceHelper.query("pfcs_prolineruledef",
                "prolinenum.id,shiftwork.id,auditortime", filter.toArray(),
                "auditortime desc");
        // 取最新的一条
        Map<Long, DynamicObject> map = new HashMap<>(16);
        DynamicObject dynamicObject;
        for (DynamicObject obj : query) {
            dynamicObject = map.get(obj.getLong("prolinenum.id"));
            // Because of the sort, the first row seen for a line is its most recently audited
            // rule, and any later rows for that line are ignored.
            if (dynamicObject != null) continue;
            map.put(obj.getLong("prolinenum.id"), obj);
        }
        return map;
    }

    // 只查生产线
    private List<Object> queryProductLine(long productOrgId) {
        // Production lines are the work centres that pass the organisation's base-data filter and
        // the status and enabled filters. Only their primary keys are returned.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", productOrgId);
        filter.and(new QFilter("status", QCP.equals, "C"));
        filter.and(new QFilter("enable", QCP.equals, "1"));
        return QueryServiceHelper.queryPrimaryKeys("mpdm_workcentre", filter.toArray(), null, -1);
    }

    /**
     * Checks every pair of child rows in each modified or unsaved parent row. Any pair flagged as
     * overlapping adds both of their 1-based child indices to a set, and a non-empty set produces
     * one message naming the 1-based parent row.
     */
    private StringBuilder checkSaveBefore() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(parentEntryKey);
        int pIndex = 0;
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : entryEntity) {
            if (row.getBoolean("ismodif") || row.getLong("dataid") <= 0) {
                DynamicObjectCollection subEntry = row.getDynamicObjectCollection(childEntryKey);
                Set<Integer> set = new HashSet<>(8);
                for (int i = 0; i < subEntry.size(); i++) {
                    DynamicObject subRow_i = subEntry.get(i);
                    int workstarttime = Integer.parseInt(subRow_i.get("workstarttime").toString());
                    int workendtime = Integer.parseInt(subRow_i.get("workendtime").toString());
                    boolean iscrossDay = subRow_i.getBoolean("iscross");
                    for (int j = i + 1; j < subEntry.size(); j++) {
                        DynamicObject subRow_j = subEntry.get(j);
                        int start = Integer.parseInt(subRow_j.get("workstarttime").toString());
                        int end = Integer.parseInt(subRow_j.get("workendtime").toString());
                        boolean iscross = subRow_j.getBoolean("iscross");
                        // A pair is flagged when exactly one row crosses midnight and compareDay1
                        // matches, when neither crosses and compareDay2 matches, or when both rows
                        // cross midnight, which always counts as an overlap.
                        if (compareDay1(workstarttime, workendtime, iscrossDay, iscross, start, end) ||
                                compareDay2(workstarttime, workendtime, iscrossDay, iscross, start, end) ||
                                (iscross && iscrossDay)) {
                            set.add(i + 1);
                            set.add(j + 1);
                        }
                    }
                }
                if (set.size() > 0) {
                    String str = ResManager.loadKDString("第%1s行日历详情的班次能力第%2s行分录存在时间段重叠；\r\n",
                            "ProductCalAndCapacityFormPlugin_0", "mmc-pfcs-formplugin");
                    sb.append(String.format(str, (pIndex + 1) + "", set));
                }
            }
            pIndex++;
        }
        return sb;
    }

    /**
     * Only applies when exactly one of the two rows crosses midnight. In that case it flags the
     * pair if the first row starts at or before the other's end, or ends at or after the other's
     * start. For example, a non-crossing row 28800–43200 against a crossing row 79200–21600 is
     * flagged, because 43200 ≥ 79200 is false but 28800 ≤ 21600 is also false, and so this pair is
     * not flagged.
     */
    private boolean compareDay1(int workStartTime, int workEndTime, boolean isCrossDay, boolean cross, int start, int end) {
        return (((!isCrossDay && cross) || (isCrossDay && !cross)) && ((workStartTime <= end) || (workEndTime >= start)));
    }

    private boolean compareDay2(int workStartTime, int workEndTime, boolean isCrossDay, boolean cross, int start, int end) {
        // Both rows lie within one day. They overlap when the later start is no later than the
        // earlier end. For example, 28800–43200 and 39600–50400 give 39600 ≤ 43200, so they
        // overlap. Rows that only touch, such as 43200 against a start of 43200, are flagged too.
        return (!isCrossDay && !cross) && (Math.max(workStartTime, start) <= Math.min(workEndTime, end));
    }

    /**
     * Runs after a successful tosave. New rows get a fresh record, and flagged rows that already
     * have a dataid are reloaded and overwritten. Everything is then saved in one batch.
     */
    private void toSaveDate() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(parentEntryKey);
        List<DynamicObject> needSave = new ArrayList<>(10);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long paramid = SchedulePlanHelper.getWordSpaceParamId(getView());
        Map<Long, DynamicObject> updataList = new HashMap<>(8);
        Map<Integer, Long> savedRows = new HashMap<>(8);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            long dataid = row.getLong("dataid");
            if (row.getBoolean("ismodif") || dataid <= 0) {
                if (dataid <= 0) {
                    DynamicObject newObj = getNewObj();
                    setNewData(row, newObj, sdf, paramid, "addNew");
                    // The pre-generated id is written back to dataid once the save succeeds, so a
                    // second save of the same row updates the record instead of creating a duplicate.
                    savedRows.put(i, newObj.getLong("id"));
                    needSave.add(newObj);
                } else {
                    if (row.getBoolean("ismodif")) {
                        updataList.put(dataid, row);
                        savedRows.put(i, dataid);
                    }
                }
                // The flag is cleared only after the save succeeds, so rows whose save failed
                // stay marked as modified.
            }
        }
        // 查询存在-> 删除entry行
        handlerNeedUpdata(updataList, needSave, sdf, paramid);
        if (needSave.size() > 0) {
            OperateOption operateOption = OperateOption.create();
            // Passes ishasright as an option variable to the save operation, whose handlers can
            // read it.
            operateOption.setVariableValue("ishasright", "true");
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    "pfcs_prodctcalandcapacity", needSave.toArray(new DynamicObject[0]), operateOption);
            if (operationResult.isSuccess()) {
                markRowsSaved(savedRows);
                getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "ProductCalAndCapacityFormPlugin_3", "mmc-pfcs-formplugin"));
            } else {
                String msg = ResManager.loadKDString("保存失败：", "ProductCalAndCapacityFormPlugin_4", "mmc-pfcs-formplugin");
                List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorOrValidateInfo.forEach(t -> sb.append(t.getMessage()).append("\r\n"));
                getView().showErrorNotification(msg + "\r\n" + sb);
            }
        } else {
            // When nothing needed saving, the user still sees the success message.
            markRowsSaved(savedRows);
            getView()
                    .showSuccessNotification(ResManager.loadKDString("保存成功。", "ProductCalAndCapacityFormPlugin_3", "mmc-pfcs-formplugin"));
        }
    }

    private void markRowsSaved(Map<Integer, Long> savedRows) {
        for (Map.Entry<Integer, Long> entry : savedRows.entrySet()) {
            getModel().setValue("dataid", entry.getValue(), entry.getKey());
            getModel().setValue("ismodif", false, entry.getKey());
        }
    }

    /**
     * 处理需要更新的数据
     */
    private void handlerNeedUpdata(Map<Long, DynamicObject> updataList, List<DynamicObject> needSave,
                                   SimpleDateFormat sdf, long paramid) {
        // Loads the complete stored records for the flagged ids, so the save writes full objects.
        // Ids with no stored record are not returned and are dropped without notice.
        DynamicObject[] pfcs_prodctcalandcapacities =
                BusinessDataServiceHelper.load(updataList.keySet().toArray(new Long[0]),
                        MetadataServiceHelper.getDataEntityType("pfcs_prodctcalandcapacity"));
        for (DynamicObject obj : pfcs_prodctcalandcapacities) {
            DynamicObject row = updataList.get(obj.getLong("id"));
            setNewData(row, obj, sdf, paramid, "updata");
            needSave.add(obj);
        }
    }

    private void setNewData(DynamicObject row, DynamicObject newObj, SimpleDateFormat sdf, long paramid, String tag) {
        // Line, date, paramid and billno are set only on creation, so an update never changes a
        // record's identity or its billno key.
        boolean isAddNew = "addNew".equals(tag);
        if (isAddNew) {
            DynamicObject prolinenum = row.getDynamicObject("prolinenum");
            Date date = row.getDate("date");
            long plid = prolinenum == null ? 0 : prolinenum.getLong("id");
            // The billno has the form "lineId_yyyy-MM-dd", for example "1001_2024-01-05", which is
            // what getFormSavedData keys on. A row without a line gets 0 as its line id.
            String number = plid + "_" + sdf.format(date);
            newObj.set("billno", number);
            newObj.set("prolinenum", plid);
            newObj.set("paramid", paramid);
            newObj.set("date", date);
        }
        newObj.set("isworkday", row.get("isworkday"));
        newObj.set("classsystem", row.get("classsystem"));
        newObj.set("workhour", row.get("workhour"));
        newObj.set("material", row.get("material"));
        DynamicObjectCollection entryentity = newObj.getDynamicObjectCollection("entryentity");
        // 更新分录：全删全加
        entryentity.clear();
        if (row.getBoolean("isworkday")) {
            DynamicObjectCollection dynamicObjectCollection = row.getDynamicObjectCollection(childEntryKey);
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject subRow = dynamicObjectCollection.get(i);
                DynamicObject dynamicObject = entryentity.addNew();
                // seq is 1-based and follows the order of the child rows in the grid.
                dynamicObject.set("seq", i + 1);
                dynamicObject.set("shitfwork", subRow.get("shitfwork"));
                dynamicObject.set("workstarttime", subRow.get("workstarttime"));
                dynamicObject.set("workendtime", subRow.get("workendtime"));
                dynamicObject.set("timenum", subRow.get("timenum"));
                dynamicObject.set("iscross", subRow.get("iscross"));
            }
        }
    }

    /**
     * Creates an empty pfcs_prodctcalandcapacity record with a globally generated id, so its id is
     * known before the save and can be written back to the grid. The creator, the creation time
     * and a billstatus of "A" are also set here.
     */
    private DynamicObject getNewObj() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("pfcs_prodctcalandcapacity");
        dynamicObject.set("id", DB.genGlobalLongId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("creator", UserServiceHelper.getCurrentUserId());
        dynamicObject.set("billstatus", "A");
        return dynamicObject;
    }

}
