/*
 * Shows production-line rule entries from the rule definitions ("pfcs_prolineruledef") in the
 * editable grid "entryentity", substituting each definition's per-parameter copy
 * ("pfcs_prolineruleset") when one exists. Opening, refresh and search all build filters and end
 * in updateEntry, which merges definition rows with copy rows into one flat grid. Edits set a
 * per-row "ismodif" flag, which triggers a confirmation before any reload would discard changes.
 * After a successful "tosave", saveCopyData clones untouched definitions into new copies or
 * updates existing ones, then points the grid rows at the saved copies. The page cache holds the
 * serialized search filters between the search click, the reloads and the confirmation callbacks.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.CloneToNewDTUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ProdScheduleHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;

public class ProductLineScheduleRuleFormPlugin extends AbstractFormPlugin implements AfterSearchClickListener, BeforeF7SelectListener {
    /**
     * Form id bound to the filter container, so the search panel offers that form's fields rather
     * than this grid's.
     */
    private static final String filterEntity = "pfcs_plinerulelistfilter";
    private static final String entryKey = "entryentity";
    /**
     * Field list used both for the definition query and, with ",baseid" appended, for the copy
     * query; every key of filedsMap must appear here for fillRowData to read it.
     */
    private static final String searchFileds = "prolinenum.id,capacitytype,m_entryentity.protype,m_entryentity.pronum.id,m_entryentity.proname,m_entryentity.beat,m_entryentity.beattime,m_entryentity.timeunit,m_entryentity.properiod,m_entryentity.periodunit,m_entryentity.dayoutput," +
            "m_entryentity.baseunit,m_entryentity.propreparhours,m_entryentity.workhourunit,m_entryentity.prolineprio,m_entryentity.id,id";

    /**
     * Maps a query result field to the grid field it fills; a LinkedHashMap so fillRowData always
     * sets the fields in this declared order.
     */
    private static final Map<String, String> filedsMap = new LinkedHashMap<>(16);

    /**
     * Key is the field on a rule entry, value is the matching grid field; the values decide which
     * grid edits set "ismodif", and the pairs are copied back into entries on save, e.g. grid
     * "prounit" is written to entry "baseunit".
     */
    private static final Map<String, String> modifFiled = new HashMap<>(16);

    static {
        filedsMap.put("prolinenum.id", "prolinenum");
        filedsMap.put("capacitytype", "capacitytype");
        filedsMap.put("m_entryentity.protype", "protype");
        filedsMap.put("m_entryentity.pronum.id", "pronum");
        filedsMap.put("m_entryentity.proname", "proname");
        filedsMap.put("m_entryentity.beat", "beat");
        filedsMap.put("m_entryentity.beattime", "beattime");
        filedsMap.put("m_entryentity.timeunit", "timeunit");
        filedsMap.put("m_entryentity.properiod", "properiod");
        filedsMap.put("m_entryentity.periodunit", "periodunit");
        filedsMap.put("m_entryentity.dayoutput", "dayoutput");
        filedsMap.put("m_entryentity.baseunit", "prounit");
        filedsMap.put("m_entryentity.propreparhours", "propreparhours");
        filedsMap.put("m_entryentity.workhourunit", "workhourunit");
        filedsMap.put("m_entryentity.prolineprio", "prolineprio");
        filedsMap.put("id", "dataid");
        filedsMap.put("m_entryentity.id", "entryid");

        modifFiled.put("prolineprio", "prolineprio");
        modifFiled.put("workhourunit", "workhourunit");
        modifFiled.put("propreparhours", "propreparhours");
        modifFiled.put("baseunit", "prounit");
        modifFiled.put("dayoutput", "dayoutput");
        modifFiled.put("periodunit", "periodunit");
        modifFiled.put("properiod", "properiod");
        modifFiled.put("timeunit", "timeunit");
        modifFiled.put("beattime", "beattime");
        modifFiled.put("beat", "beat");

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads the grid as soon as the page opens, using the current workspace parameter's
        // production org.
        fresh(1);
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filtercontainerap = this.getControl("filtercontainerap");
        if (filtercontainerap != null) {
            // Disables shared filter schemes for this container.
            filtercontainerap.setBillFormId(filterEntity);
            filtercontainerap.setNeedShareScheme(false);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer filtercontainerap = this.getControl("filtercontainerap");
        if (filtercontainerap != null) {
            // The search click is handled by click(SearchClickEvent) below, which reloads the
            // grid.
            filtercontainerap.addAfterSearchClickListener(this);
        }
        BasedataEdit prounit = this.getControl("prounit");
        if (prounit != null) {
            // Lets beforeF7Select narrow the unit choices to the row's product.
            prounit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Runs for every grid edit: first flags the row as modified if the field is one of the
     * editable rule fields, then re-checks the beat time against the production period whenever
     * either value or its unit changes. The beat check runs only when both the value and its unit
     * are non-null, so clearing either field never triggers it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeSet = e.getChangeSet()[0];
        Collection<String> neeTagKeys = modifFiled.values();
        Object newValue = changeSet.getNewValue();
        int rowIndex = changeSet.getRowIndex();
        if (neeTagKeys.contains(name)) {
            this.getModel().setValue("ismodif", Boolean.valueOf(true), changeSet.getRowIndex());
        }

        if (StringUtils.equals(name, "beattime")) {
            BigDecimal beatTime = (BigDecimal) newValue;
            String timeUnit = (String) this.getModel().getValue("timeunit", rowIndex);
            if (beatTime != null && timeUnit != null) {
                dealBeatTime(beatTime, timeUnit, rowIndex);
            }
        } else if (StringUtils.equals(name, "properiod")) {
            BigDecimal proPeriod = (BigDecimal) newValue;
            String cycleUnit = (String) this.getModel().getValue("periodunit", rowIndex);
            if (proPeriod != null && cycleUnit != null) {
                dealProPeriod(proPeriod, cycleUnit, rowIndex);
            }
        } else if (StringUtils.equals(name, "timeunit")) {
            BigDecimal beatTime = (BigDecimal) this.getModel().getValue("beattime", rowIndex);
            String timeUnit = (String) newValue;
            if (beatTime != null && timeUnit != null) {
                dealBeatTime(beatTime, timeUnit, rowIndex);
            }
        } else if (StringUtils.equals(name, "periodunit")) {
            BigDecimal proPeriod = (BigDecimal) this.getModel().getValue("properiod", rowIndex);
            String cycleUnit = (String) newValue;
            if (proPeriod != null && cycleUnit != null) {
                dealProPeriod(proPeriod, cycleUnit, rowIndex);
            }
        }
    }

    /**
     * Clears the production period when the new beat time, scaled by its unit, exceeds the period
     * scaled by its own unit; e.g. beat 2 in unit A is 7200, period 1 in unit A is 3600, so the
     * period is emptied with no message. A zero or missing period, or one without a unit, is left
     * alone.
     */
    private void dealBeatTime(BigDecimal beatTime, String timeUnit, int rowIndex) {
        beatTime = calTimeVal(beatTime, timeUnit);
        BigDecimal proPeriod = (BigDecimal) this.getModel().getValue("properiod", rowIndex);
        if (proPeriod != null && proPeriod.compareTo(BigDecimal.ZERO) > 0) {
            String cycleUnit = (String) this.getModel().getValue("periodunit", rowIndex);
            if (cycleUnit != null && beatTime.compareTo(calTimeVal(proPeriod, cycleUnit)) > 0) {
                // beginInit/endInit keep the null assignment from firing propertyChanged again, so
                // the row is not re-flagged and the check does not recurse; updateView then
                // repaints the cell.
                this.getModel().beginInit();
                this.getModel().setValue("properiod", null, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("properiod", rowIndex);
            }
        }
    }

    /**
     * Rejects a production period shorter than the existing beat time; unlike dealBeatTime it
     * shows a tip before clearing the period. E.g. beat 2 in unit B is 120 and period 100 in unit
     * C is 100, so the period is cleared.
     */
    private void dealProPeriod(BigDecimal proPeriod, String cycleUnit, int rowIndex) {
        proPeriod = calTimeVal(proPeriod, cycleUnit);
        BigDecimal beatTime = (BigDecimal) this.getModel().getValue("beattime", rowIndex);
        if (beatTime != null && beatTime.compareTo(BigDecimal.ZERO) > 0) {
            String timeUnit = (String) this.getModel().getValue("timeunit", rowIndex);
            // A period scaled to zero or less is not rejected here, so only a positive period
            // below the beat time is treated as too short.
            if (timeUnit != null && calTimeVal(beatTime, timeUnit).compareTo(proPeriod) > 0 && proPeriod.compareTo(BigDecimal.ZERO) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("”生产周期“需大于等于”节拍/批量时长“，请重新输入。", "ProLineRulesDefEditPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
                this.getModel().beginInit();
                this.getModel().setValue("properiod", null, rowIndex);
                this.getModel().endInit();
                this.getView().updateView("properiod", rowIndex);
            }
        }
    }

    /**
     * Scales a time value to a common base so values in different units can be compared: unit A
     * multiplies by 3600, B by 60, and C or any other code returns the value unchanged.
     */
    private BigDecimal calTimeVal(BigDecimal time, String unit) {
        switch (unit) {
            case "A": {
                time = time.multiply(new BigDecimal(3600));
                break;
            }
            case "B": {
                time = time.multiply(new BigDecimal(60));
                break;
            }
            case "C":
            default:
                break;
        }
        return time;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String appId = this.getView().getFormShowParameter().getAppId();
        if ("tosave".equals(operateKey)) {
            String msg = SchedulePlanHelper.checkPremission(operateKey, "pfcs_productlineschedule", appId);
            if (msg.length() > 0) {
                args.setCancel(true);
                this.getView().showErrorNotification(msg);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        if ("tosave".equals(operateKey) && operationResult.isSuccess()) {
            // saveCopyData returns the indexes of all rows, or an empty list on failure, so
            // "ismodif" is cleared only after a save that succeeded.
            List<Integer> index = saveCopyData();
            rollBackTag(index);
        } else if ("closepage".equals(operateKey)) {
            final IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                // sendFormAction is needed so the close queued on the parent view reaches the
                // client.
                parentView.invokeOperation("close");
                this.getView().sendFormAction(parentView);
            }
        } else if ("tofresh".equals(operateKey)) {
            FormOperate source = (FormOperate) evt.getSource();
            tofresh(source);
        }
    }

    /**
     * Caches both filter lists for getFilterCache, then reloads the grid; with no filters at all
     * it falls back to the same reload as a refresh, which also limits lines to the org's work
     * centres.
     */
    @Override
    public void click(SearchClickEvent evt) {
        List<QFilter> filters = evt.getFilterParameter().getQFilters();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        putFilterCache("comFilter", filters);
        putFilterCache("fastFiler", fastQFilters);
        if (filters.size() <= 0 && fastQFilters.size() <= 0) {
            if (SchedulePlanHelper.checkEntryUnSaveData(getModel(), "entryentity", "ismodif")) {
                this.getView().showConfirm(ResManager.loadKDString("存在修改没有保存，刷新会丢失这次修改内容，是否继续？", "ProductLineScheduleRuleFormPlugin_4", "mmc-pfcs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("fresh", this));
            } else {
                fresh(0);
            }
        } else {
            // Filtered search: audited ("C") and enabled definitions with a product, limited to
            // the production org when the workspace parameter is found, plus the user's filters;
            // the work-centre restriction of fresh is not applied here.
            List<QFilter> list = new ArrayList<>(10);
            list.add(new QFilter("status", "=", "C"));
            list.add(new QFilter("enable", "=", "1"));
            long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
            DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
            if (dynamicObject != null) {
                list.add(BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", dynamicObject.getLong("produceorg.id")));
            }
            list.add(new QFilter("m_entryentity.pronum.id", ">", 0L));
            list.addAll(filters);
            list.addAll(fastQFilters);
            // When rows have unsaved edits, checkNeedTips stores the filters and asks first, and
            // confirmCallBack performs the reload; otherwise the grid reloads at once.
            if (!checkNeedTips(list)) {
                updateEntry(list);
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        int row = evt.getRow();
        if ("prounit".equals(name)) {
            DynamicObject entity = getModel().getEntryRowEntity("entryentity", row);
            QFilter unitQFilter = ProdScheduleHelper.getUnitQFilter(entity.getLong("pronum_id"));
            evt.getCustomQFilters().add(unitQFilter);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (result == MessageBoxResult.Yes && "saveChangeTip".equals(callBackId)) {
            String searchQFilter = this.getPageCache().get("searchQFilter");
            // A missing or empty cached filter means nothing is reloaded.
            if (searchQFilter != null && searchQFilter.length() > 0) {
                QFilter filter = QFilter.fromSerializedString(searchQFilter);
                List<QFilter> list = new ArrayList<>(10);
                // Splits the stored combined filter back into its parts so updateEntry can pass
                // them to the query as an array.
                Collections.addAll(list, filter.toArray());
                updateEntry(list);
            }
        } else if ("fresh".equals(callBackId) && MessageBoxResult.Yes.equals(result)) {
            fresh(0);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
        SchedulePlanHelper.deleteRuleData();
    }

    private void tofresh(FormOperate source) {
        // The "fromParam" variable of the operation option decides whether to skip the
        // unsaved-changes prompt.
        OperateOption option = source.getOption();
        String fromParam = option.getVariableValue("fromParam", "");
        // "1" reloads straight away; any other value or none asks first when a row still has
        // "ismodif" set.
        if ("1".equals(fromParam)) {
            fresh(1);
        } else if (SchedulePlanHelper.checkEntryUnSaveData(getModel(), "entryentity", "ismodif")) {
            this.getView().showConfirm(ResManager.loadKDString("存在修改没有保存，刷新会丢失这次修改内容，是否继续？", "ProductLineScheduleRuleFormPlugin_4", "mmc-pfcs-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("fresh", this));
        } else {
            fresh(0);
        }
    }


    /**
     * Returns true when any grid row has "ismodif" set; in that case it stores all filters and-ed
     * into one serialized filter under "searchQFilter" and shows an OK/Cancel prompt, and the
     * caller must not reload.
     */
    private boolean checkNeedTips(List<QFilter> list) {
        boolean bool = false;
        for (DynamicObject row : this.getModel().getEntryEntity(entryKey)) {
            if (row.getBoolean("ismodif")) {
                bool = true;
                break;
            }
        }

        if (bool) {
            // The "1 = 1" seed gives the and-chain a start that matches every row, so the combined
            // filter holds only the given conditions.
            QFilter f = new QFilter("1", "=", 1);
            list.forEach(f::and);
            this.getPageCache().put("searchQFilter", f.toSerializedString());
            String msg = ResManager.loadKDString("存在修改没有保存，查询数据会丢失这次修改内容，是否继续？", "ProductLineScheduleRuleFormPlugin_1", "mmc-pfcs-formplugin", new Object[0]);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveChangeTip", this));

        }
        return bool;
    }

    /**
     * Replaces the whole grid with the definitions matching the filters, sorted by production
     * line; an empty result leaves the grid empty. The query returns one row per definition entry,
     * so a definition with three entries arrives as three rows sharing one "id".
     */
    private void updateEntry(List<QFilter> list) {
        DynamicObjectCollection objs = QueryServiceHelper.query("pfcs_prolineruledef", searchFileds, list.toArray(new QFilter[0]), "prolinenum.id");
        this.getModel().deleteEntryData(entryKey);
        if (objs == null || objs.size() == 0) {
            return;
        }
        // Copies are keyed by the id of the definition they were cloned from.
        Map<Long, List<DynamicObject>> copyData = getCopyData(objs);

        Set<Long> contids = new HashSet<>(16);
        // One grid row is pre-created for each entry to be shown, and the counter i advances one
        // row per filled entry.
        int rowCount = 0;
        Set<Long> counted = new HashSet<>(16);
        for (DynamicObject obj : objs) {
            List<DynamicObject> l = copyData.get(obj.getLong("id"));
            if (l == null || l.isEmpty()) {
                rowCount++;
            } else if (counted.add(obj.getLong("id"))) {
                rowCount += l.size();
            }
        }
        int[] index = this.getModel().batchCreateNewEntryRow(entryKey, rowCount);
        int i = 0;
        this.getModel().beginInit();
        for (DynamicObject obj : objs) {
            // A definition whose copy is already shown is skipped for its remaining entry rows, so
            // the copy's entries appear exactly once.
            if (contids.contains(obj.getLong("id"))) {
                continue;
            }
            // When a copy exists, all of its entry rows replace the definition's rows and are
            // flagged "iscopy", so saving updates the copy rather than cloning again.
            List<DynamicObject> l = copyData.get(obj.getLong("id"));
            if (l != null && l.size() > 0) {
                for (DynamicObject copyObj : l) {
                    fillRowData(copyObj, index[i]);
                    this.getModel().setValue("iscopy", true, index[i]);
                    i++;
                }
                contids.add(obj.getLong("id"));
            } else {
                // A definition with no copy is shown as is, without "iscopy", so its first save
                // clones it into a new copy.
                fillRowData(obj, index[i]);
                i++;
            }
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Loads the enabled copies of the given definitions for the current workspace parameter and
     * groups their flattened entry rows by "baseid", the id of the source definition.
     */
    private Map<Long, List<DynamicObject>> getCopyData(DynamicObjectCollection objs) {
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        Set<Long> ids = objs.stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("baseid", "in", ids);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("paramid", "=", paramid));
        // Applies the cached search filters to the copy query as well, so copies must match the
        // same conditions as the definitions.
        getFilterCache(filter);
        DynamicObjectCollection query = QueryServiceHelper.query("pfcs_prolineruleset", searchFileds + ",baseid", filter.toArray());
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        for (DynamicObject obj : query) {
            List<DynamicObject> list = map.computeIfAbsent(obj.getLong("baseid"), f -> new ArrayList<>(10));
            list.add(obj);
        }
        return map;
    }

    /**
     * And-s the cached common and quick filters onto the given filter; an empty cached string, as
     * stored for an empty list by putFilterCache, adds nothing.
     */
    private void getFilterCache(QFilter filter) {
        String comFilter = this.getPageCache().get("comFilter");
        String fastFiler = this.getPageCache().get("fastFiler");
        if (comFilter != null && comFilter.length() > 0) {
            QFilter f = QFilter.fromSerializedString(comFilter);
            filter.and(f);
        }
        if (fastFiler != null && fastFiler.length() > 0) {
            QFilter f = QFilter.fromSerializedString(fastFiler);
            filter.and(f);
        }
    }

    /**
     * Copies one query row into a grid row through filedsMap.
     */
    private void fillRowData(DynamicObject obj, int index) {
        for (Map.Entry<String, String> next : filedsMap.entrySet()) {
            // A product id of 0 marks an entry with no product, and its "pronum" cell is then left
            // unset.
            if ("pronum".equals(next.getValue()) && (long) obj.get(next.getKey()) == 0) {
                continue;
            }
            this.getModel().setValue(next.getValue(), obj.get(next.getKey()), index);
        }
    }

    /**
     * Writes the whole grid back: rows with "iscopy" carry a copy id in "dataid" and update that
     * copy, the other rows carry a definition id and cause that definition to be cloned into a new
     * copy for this workspace parameter. Every row is grouped by its "dataid", so every row of a
     * rule is written, not only edited ones. Returns the indexes of all rows on success.
     */
    private List<Integer> saveCopyData() {
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        Map<Long, List<DynamicObject>> modifData = new HashMap<>(16);
        List<Integer> index = new ArrayList<>(10);
        int i = 0;
        Set<Long> sourceid = new HashSet<>(16);
        Set<Long> copyid = new HashSet<>(16);
        for (DynamicObject row : entryEntity) {
            List<DynamicObject> l = modifData.computeIfAbsent(row.getLong("dataid"), f -> new ArrayList<>(5));
            if (row.getBoolean("iscopy")) {
                copyid.add(row.getLong("dataid"));
            } else {
                sourceid.add(row.getLong("dataid"));
            }
            l.add(row);
            index.add(i);
            i++;
        }
        List<DynamicObject> saveList = new ArrayList<>(10);

        Date currDate = new Date();
        long currentUserId = UserServiceHelper.getCurrentUserId();
        long[] nids = null;
        if (sourceid.size() > 0) {
            MainEntityType olddt = MetadataServiceHelper.getDataEntityType("pfcs_prolineruledef");
            DynamicObject[] sourceData = BusinessDataServiceHelper.load(sourceid.toArray(new Object[0]), olddt);
            // One new global id per source definition; nids[k] goes to the k-th loaded definition,
            // and the same array is used afterwards to find the saved copies.
            nids = DB.genGlobalLongIds(sourceid.size());
            int k = 0;
            CloneToNewDTUtils cloneToNewDTUtils = new CloneToNewDTUtils(false, true);
            MainEntityType newdt = MetadataServiceHelper.getDataEntityType("pfcs_prolineruleset");
            for (DynamicObject sobj : sourceData) {
                DynamicObject clone = (DynamicObject) cloneToNewDTUtils.clone(olddt, newdt, sobj);
                // copyTheData fills the clone from the grid rows of that definition, found by its
                // id in modifData.
                copyTheData(sobj, modifData.get(sobj.getLong("id")), clone, nids[k++], currentUserId, currDate, paramid);
                saveList.add(clone);
            }

        }
        if (copyid.size() > 0) {
            // Existing copies are reloaded in full so that fields not shown in the grid keep their
            // stored values.
            DynamicObject[] copyData = BusinessDataServiceHelper.load(copyid.toArray(new Object[0]), MetadataServiceHelper.getDataEntityType("pfcs_prolineruleset"));
            for (DynamicObject cobj : copyData) {
                updateCopyData(cobj, modifData.get(cobj.getLong("id")));
                saveList.add(cobj);
            }
        }
        // Saves new and updated copies in one "save" operation, passing "dyform" as source and
        // "ishasright" in the operation option.
        if (saveList.size() > 0) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("source", "dyform");
            operateOption.setVariableValue("ishasright", "true");
            OperationResult submit = OperationServiceHelper.executeOperate("save", "pfcs_prolineruleset", saveList.toArray(new DynamicObject[0]), operateOption);
            // On failure each error or validation message is shown on its own line, and the empty
            // list keeps the "ismodif" flags set.
            if (!submit.isSuccess()) {
                String msg = ResManager.loadKDString("保存失败：\r\n", "ProductLineScheduleRuleFormPlugin_2", "mmc-pfcs-formplugin", new Object[0]);
                List<IOperateInfo> allErrorOrValidateInfo = submit.getAllErrorOrValidateInfo();
                StringBuilder sb = new StringBuilder();
                allErrorOrValidateInfo.forEach(t -> sb.append(t.getMessage()).append("\r\n"));
                this.getView().showErrorNotification(msg + sb);
                return new ArrayList<>(10);
            }

            // Only newly cloned copies need remapping; updated copies already have "dataid"
            // pointing at themselves.
            if (nids != null) {
                QFilter filter = new QFilter("id", "in", nids);
                DynamicObjectCollection c = QueryServiceHelper.query("pfcs_prolineruleset", "id,baseid,m_entryentity.id,m_entryentity.baseentryid", new QFilter[]{filter});
                changeDataid(c);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ProductLineScheduleRuleFormPlugin_3", "mmc-pfcs-formplugin", new Object[0]));

        }
        return index;
    }

    /**
     * Repoints grid rows from the definition to its new copy: each saved copy entry is keyed by
     * "baseid_baseentryid", e.g. definition 100 entry 5 gives "100_5", which matches a grid row
     * with dataid 100 and entryid 5. That row then takes the copy's ids and "iscopy", so the next
     * save updates the copy instead of cloning again.
     */
    private void changeDataid(DynamicObjectCollection c) {
        // Collectors.toMap throws IllegalStateException when two copy entries produce the same
        // key.
        Map<String, DynamicObject> baseid = c.stream().collect(Collectors.toMap(t -> t.getLong("baseid") + "_" + t.getLong("m_entryentity.baseentryid"), t -> t));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryKey);
        this.getModel().beginInit();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject row = entryEntity.get(i);
            String unique = row.getLong("dataid") + "_" + row.getLong("entryid");
            DynamicObject dynamicObject = baseid.get(unique);
            if (dynamicObject != null) {
                this.getModel().setValue("dataid", dynamicObject.getLong("id"), i);
                this.getModel().setValue("entryid", dynamicObject.getLong("m_entryentity.id"), i);
                this.getModel().setValue("iscopy", true, i);
            }
        }
        this.getModel().endInit();
        this.getView().updateView(entryKey);
    }

    /**
     * Moves the grid edits into a loaded copy and resets its status to "A". Grid rows with a
     * positive entryid overwrite the editable fields of the copy entry with that id, and rows with
     * a negative entryid become new entries.
     */
    private void updateCopyData(DynamicObject dynamicObject, List<DynamicObject> value) {
        dynamicObject.set("status", "A");
        DynamicObjectCollection m_entryentity = dynamicObject.getDynamicObjectCollection("m_entryentity");
        // Rows with an entryid of 0 fall under neither this map nor handlerNewAddRow, so they are
        // not written.
        Map<Long, DynamicObject> mlist = value.stream().filter(t -> t.getLong("entryid") > 0).collect(Collectors.toMap(t -> t.getLong("entryid"), t -> t));
        for (DynamicObject row : m_entryentity) {
            long id = row.getLong("id");
            DynamicObject mr = mlist.get(id);
            if (mr != null) {
                for (Map.Entry<String, String> next : modifFiled.entrySet()) {
                    row.set(next.getKey(), mr.get(next.getValue()));
                }
            }
        }

        handlerNewAddRow(value, m_entryentity);
    }

    /**
     * Prepares a clone of a definition as a new copy: status "A", the current user and time in
     * every creator, modifier and auditor field, the new id, the workspace parameter, and "baseid"
     * pointing back to the source definition.
     */
    private DynamicObject copyTheData(DynamicObject dynamicObject, List<DynamicObject> value, DynamicObject newObj, long nid, long currentUserId, Date currDate, long paramid) {
        newObj.set("status", "A");

        newObj.set("creator", currentUserId);
        newObj.set("modifier", currentUserId);
        newObj.set("auditor", currentUserId);
        newObj.set("createtime", currDate);
        newObj.set("modifytime", currDate);
        newObj.set("auditortime", currDate);
        newObj.set("id", nid);
        newObj.set("paramid", paramid);
        newObj.set("baseid", dynamicObject.getLong("id"));

        sychModif(newObj, value, dynamicObject.getDynamicObjectCollection("m_entryentity"));
        return newObj;
    }

    /**
     * Links each cloned entry to the source entry at the same position through "baseentryid", then
     * applies the grid edits keyed by the source entry id. The clone must keep the source's
     * entries in the same order and count, since entries are paired by index rather than by id.
     */
    private void sychModif(DynamicObject newObj, List<DynamicObject> mlist, DynamicObjectCollection oldCell) {
        DynamicObjectCollection m_entryentity = newObj.getDynamicObjectCollection("m_entryentity");
        Map<Long, DynamicObject> entryMap = mlist.stream().filter(t -> t.getLong("entryid") > 0).collect(Collectors.toMap(t -> t.getLong("entryid"), t -> t));
        for (int i = 0; i < m_entryentity.size(); i++) {
            DynamicObject nrow = m_entryentity.get(i);
            DynamicObject orow = oldCell.get(i);
            nrow.set("baseentryid", orow.get("id"));
            long rowid = orow.getLong("id");
            DynamicObject modifRow = entryMap.get(rowid);
            if (modifRow != null) {
                for (Map.Entry<String, String> next : modifFiled.entrySet()) {
                    nrow.set(next.getKey(), modifRow.get(next.getValue()));
                }
            }
        }
        handlerNewAddRow(mlist, m_entryentity);
    }


    /**
     * Appends a new entry for every grid row whose entryid is negative, storing that negative
     * entryid as "baseentryid" so changeDataid can still match the grid row to the saved entry.
     */
    private void handlerNewAddRow(List<DynamicObject> mlist, DynamicObjectCollection m_entryentity) {
        List<DynamicObject> addEntry = mlist.stream().filter(t -> t.getLong("entryid") < 0).collect(Collectors.toList());
        for (DynamicObject addRow : addEntry) {
            DynamicObject nrow = m_entryentity.addNew();
            nrow.set("baseentryid", addRow.get("entryid"));
            for (Map.Entry<String, String> next : modifFiled.entrySet()) {
                nrow.set(next.getKey(), addRow.get(next.getValue()));
            }
        }
    }

    /**
     * Clears "ismodif" on the given rows inside init mode, so the loop fires no change events, and
     * repaints the grid once at the end.
     */
    private void rollBackTag(List<Integer> index) {
        this.getModel().beginInit();
        for (Integer i : index) {
            this.getModel().setValue("ismodif", false, (int) i);
        }
        this.getModel().endInit();
        this.getView().updateView(entryKey);
    }


    /**
     * Stores the filters and-ed into one serialized filter under the given cache key; an empty or
     * null list stores an empty string, which getFilterCache treats as no filter.
     */
    private void putFilterCache(String str, List<QFilter> filters) {
        if (filters == null || filters.size() == 0) {
            this.getPageCache().put(str, "");
            return;
        }
        // The seed is replaced by a copy of the first filter, so with a single filter only that
        // filter is stored.
        QFilter f = new QFilter("1", "=", "1");
        int i = 0;
        for (QFilter filter : filters) {
            if (i == 0) {
                f = filter.copy();
            } else {
                f = f.and(filter);
            }
            i++;
        }
        this.getPageCache().put(str, f.toSerializedString());
    }


    /**
     * Default load: finds the production org from the workspace parameter and shows audited,
     * enabled definitions that have a product and whose production line is an audited, enabled
     * work centre of that org. Nothing is loaded when no parameter record is found.
     */
    private void fresh(int flag) {
        long paramid = SchedulePlanHelper.getWordSpaceParamId(this.getView());
        // 获取生产组织
        DynamicObject dynamicObject = SchedulePlanHelper.queryComputeParam(paramid);
        if (dynamicObject != null) {
            long proordid = dynamicObject.getLong("produceorg.id");
            // 先取规则定义的数据
            List<QFilter> list = new ArrayList<>(10);
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workcentre", proordid);
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            // A limit of -1 returns every matching work centre id.
            List<Object> lineid = QueryServiceHelper.queryPrimaryKeys("mpdm_workcentre", filter.toArray(), null, -1);
            list.add(new QFilter("status", "=", "C"));
            list.add(new QFilter("enable", "=", "1"));
            list.add(new QFilter("m_entryentity.pronum.id", ">", 0L));
            list.add(BaseDataServiceHelper.getBaseDataFilter("pfcs_prolineruledef", dynamicObject.getLong("produceorg.id")));
            // The cached search filters are and-ed onto the line filter, so a refresh keeps the
            // user's last search conditions.
            filter = new QFilter("prolinenum.id", "in", lineid);
            getFilterCache(filter);
            list.add(filter);
            updateEntry(list);
        }

    }
}
