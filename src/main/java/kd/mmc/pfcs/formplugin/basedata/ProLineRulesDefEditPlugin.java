/*
 * Drives the edit form of a production-line rule bill by keeping three entries in step: the
 * product detail entry m_entryentity, the resource entry resource_entryentity, which mirrors the
 * distinct kitresource values of the product rows, and the read-only preview p_entryentity. The
 * preview is rebuilt from scratch by setPEntryentity after data binding, row clicks, product-row
 * add and delete, and edits to product, line or priority fields. Deleting resources is a two-pass
 * flow: beforeDoOperation cancels the first pass, caches the affected product row numbers and asks
 * for confirmation. confirmCallBack then replays the operation with a flag and removes the cached
 * product rows.
 */
package kd.mmc.pfcs.formplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ProdScheduleHelper;

/**
 * Implements both listener interfaces so registerListener can attach this instance to the product
 * grid and to the three lookup fields.
 */
public class ProLineRulesDefEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Serves three roles at once: confirmation callback id, page-cache key for the pending row
     * numbers, and OperateOption variable name whose value "1" marks the replayed delete.
     */
    private static final String DO_DELETE_RESOURCE = "do_delete_resource";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // With a null event only the base registration runs and no grid or lookup listener is
        // attached.
        if(event == null){
            return;
        }
        // Row clicks on the product entry change the selection that setPEntryentity reads, so they
        // trigger a preview rebuild.
        EntryGrid entryGrid = this.getControl("m_entryentity");
        if(entryGrid != null){
            entryGrid.addRowClickListener(this);
        }
        // Each of the three lookups attached here gets its filter in beforeF7Select; a control
        // missing from the form is skipped.
        BasedataEdit baseunit = this.getControl("baseunit");
        if (baseunit != null) {
            baseunit.addBeforeF7SelectListener(this);
        }
        BasedataEdit demandlevel = this.getControl("demandlevel");
        if (demandlevel != null) {
            demandlevel.addBeforeF7SelectListener(this);
        }
        BasedataEdit productionline = this.getControl("prolinenum");
        if (productionline != null) {
            productionline.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The source control's key selects which filter, if any, is added to the lookup list.
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if(StringUtils.equals(key, "baseunit")){
            int row = evt.getRow();
            Object protype = this.getView().getModel().getValue("protype",row);
            Object pronum = this.getView().getModel().getValue("pronum",row);
            // The unit lookup is narrowed only when this row's product type is bd_material and a
            // product is chosen; otherwise it opens unfiltered.
            if(protype != null && StringUtils.equals("bd_material",(String) protype)){
                if(pronum != null){
                    Object materialId = ((DynamicObject)pronum).get("id");
                    // The filter comes from ProdScheduleHelper.getUnitQFilter, built from the
                    // chosen material's id.
                    QFilter baseunitFilter = ProdScheduleHelper.getUnitQFilter((Long) materialId);
                    listShowParameter.getListFilterParameter().getQFilters().add(baseunitFilter);
                }
            }
        }else if(StringUtils.equals(key, "demandlevel")){
            // Demand levels are limited to those whose demandbill is the entity object numbered
            // pfcs_unscheduledorders, looked up again on every open.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[]{new QFilter("number", "=", "pfcs_unscheduledorders")});
            QFilter qFilter =new QFilter("demandbill.id", "=",dynamicObject.get("id"));
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }else if(StringUtils.equals(key, "prolinenum")){
            // This filter is not added to the list filters; it is serialized to Base64 and passed
            // as the custom parameter cusWorkCenterFilter.
            QFilter qFilter =new QFilter("product_type","in",new String[]{"A","B"});
            listShowParameter.setCustomParam("cusWorkCenterFilter",SerializationUtils.serializeToBase64(qFilter));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Just after loading nothing is selected, so the preview covers every product row.
        this.setPEntryentity();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperateOption option = source.getOption();
        // Only the first pass of deleteresourceentry is intercepted; a missing variable reads as
        // "0", while the replay from confirmCallBack carries "1" and goes straight through.
        if (StringUtils.equals("deleteresourceentry", operateKey) && (null == option || !StringUtils.equals(option.getVariableValue(DO_DELETE_RESOURCE, "0"), "1"))) {
            handlerMEntryKitresource(args);
        }
    }

    /**
     * Collects the ids of the selected resource rows and finds product rows whose kitresource is
     * one of them. If none match, the delete proceeds with no prompt. Otherwise it cancels, caches
     * the row numbers and asks the user. Example: selected resource id 7 is used by product rows 0
     * and 2, so sj becomes "1、3" and the prompt names rows 1、3.
     */
    private void handlerMEntryKitresource(BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getControl("resource_entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // A set, so selecting two resource rows with the same id still checks it once.
        Set<Long> resourceIds = new HashSet<>(4);
        for (int selectRow : selectRows) {
            resourceIds.add((Long) this.getModel().getValue("resource_id", selectRow));
        }
        DynamicObjectCollection m_entry = this.getModel().getEntryEntity("m_entryentity");
        StringJoiner sj = new StringJoiner("、");
        for (int i = 0; i < m_entry.size(); i++) {
            DynamicObject entryRow = m_entry.get(i);
            DynamicObject dynamicObject = entryRow.getDynamicObject("kitresource");
            if(Objects.nonNull(dynamicObject) && resourceIds.contains(dynamicObject.get("id"))){
                // Row numbers are stored 1-based for the message; deleteMEntryRow subtracts 1 to
                // get back to indices.
                sj.add(String.valueOf(i+1));
            }
        }
        if (sj.length() > 0){
            // Cancelling here means nothing is deleted until the user answers the prompt.
            args.setCancel(true);
            String msg = ResManager.loadKDString("当前操作将同步删除产品明细中与资源相关的第 %s 行，是否继续？", "ProLineRulesDefEditPlugin_0", "mmc-pfcs-formplugin", new Object[0]);
            msg = String.format(msg, sj);
            // The page cache carries the row list from this request to the later confirmation
            // callback.
            this.getPageCache().put(DO_DELETE_RESOURCE,sj.toString());
            this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(DO_DELETE_RESOURCE, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String callBackId = evt.getCallBackId();
        // Acts only on Yes for this callback id; on No nothing is deleted and the cached list
        // stays until the next prompt overwrites it.
        if (StringUtils.equals(callBackId, DO_DELETE_RESOURCE) && result == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(DO_DELETE_RESOURCE, "1");
            // The replay carries the flag so beforeDoOperation does not prompt again; the matching
            // product rows are removed right after.
            this.getView().invokeOperation("deleteresourceentry",operateOption);
            deleteMEntryRow();
        }
    }

    /**
     * Turns the cached 1-based list back into indices, for example "1、3" into [0, 2], and deletes
     * them in one call. The cache key is removed in every case, even when nothing was cached.
     */
    private void deleteMEntryRow() {
        String str = this.getPageCache().get(DO_DELETE_RESOURCE);
        if(StringUtils.isNotEmpty(str)){
            String[] split = str.split("、");
            int[] index = new int[split.length];
            for(int i =0;i<split.length;i++){
                index[i] = Integer.parseInt(split[i])-1;
            }
            this.getModel().deleteEntryRows("m_entryentity",index);
        }
        this.getPageCache().remove(DO_DELETE_RESOURCE);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        // Adding or deleting product rows changes the preview; a delete can also remove the last
        // reference to a resource, so the resource entry is resynced.
        if(StringUtils.equals(key,"m_newentry") || StringUtils.equals(key,"m_deleteentry")){
            this.setPEntryentity();
            if (StringUtils.equals(key, "m_deleteentry")) {
                handlerKitResourceUpdate();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change in the set is read, and its row index is used for every branch
        // below.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Line, product and priority feed the preview query, so edits to them rebuild it.
        if(StringUtils.equals(proName,"prolinenum") ){
            this.setPEntryentity();
        }else if(StringUtils.equals(proName,"protype")){
            clearType(rowIndex);
        }else if(StringUtils.equals(proName,"pronum")){
            pronumChange(newValue, rowIndex);
            this.setPEntryentity();
        }else if(StringUtils.equals(proName,"prolineprio")){
            this.setPEntryentity();
        }else if(StringUtils.equals(proName,"beattime")){
            BigDecimal beatTime = (BigDecimal) newValue;
            String timeUnit = (String) this.getModel().getValue("timeunit",rowIndex);
            if(beatTime != null && timeUnit != null){
                dealBeatTime(beatTime, timeUnit, rowIndex);
            }
        }else if(StringUtils.equals(proName,"properiod")){
            BigDecimal proPeriod = (BigDecimal) newValue;
            String cycleUnit = (String) this.getModel().getValue("periodunit",rowIndex);
            if(proPeriod != null && cycleUnit != null){
                dealProPeriod(proPeriod, cycleUnit, rowIndex);
            }
        }else if(StringUtils.equals(proName,"timeunit")){
            BigDecimal beatTime = (BigDecimal) this.getModel().getValue("beattime",rowIndex);
            String timeUnit = (String) newValue;
            if(beatTime != null && timeUnit != null){
                dealBeatTime(beatTime, timeUnit, rowIndex);
            }
        }else if(StringUtils.equals(proName,"periodunit")){
            BigDecimal proPeriod = (BigDecimal) this.getModel().getValue("properiod",rowIndex);
            String cycleUnit = (String) newValue;
            if(proPeriod != null && cycleUnit != null){
                dealProPeriod(proPeriod, cycleUnit, rowIndex);
            }
        }else if (StringUtils.equals(proName, "kitresource")) {
            handlerKitResourceUpdate();
        }
    }

    /**
     * Makes resource_entryentity hold exactly one row per distinct kitresource id in the product
     * rows. Resource rows whose id is not needed are deleted, and ids still left in the set
     * afterwards get new rows. Example: product resources {5, 8}, resource rows [5, 9]: index 1
     * (id 9) is deleted and one row for 8 is appended.
     */
    private void handlerKitResourceUpdate() {
        DynamicObjectCollection m_entry = this.getModel().getEntryEntity("m_entryentity");
        Set<Long> resourceids = m_entry.stream().filter(entryRow -> entryRow.get("kitresource") != null)
                .map(entryRow -> entryRow.getLong("kitresource_id")).collect(Collectors.toSet());
        DynamicObjectCollection resourceEntry = this.getModel().getEntryEntity("resource_entryentity");
        List<Integer> deleteIndex = new ArrayList<>();
        if (resourceEntry != null) {
            for (int i = 0; i < resourceEntry.size(); i++) {
                DynamicObject row = resourceEntry.get(i);
                long resourceID = row.getLong("resource_id");
                if (!resourceids.contains(resourceID)) {
                    deleteIndex.add(i);
                }
                // Removing the id after the check means a second resource row with the same id no
                // longer finds it and is deleted, so duplicates collapse to one row.
                resourceids.remove(resourceID);
            }
        }
        if (deleteIndex.size() > 0) {
            // All indices are collected first and deleted in one call, so none shift while the
            // list is built.
            this.getModel().deleteEntryRows("resource_entryentity", deleteIndex.stream().mapToInt(Integer::intValue).toArray());
        }
        if (resourceids.size() > 0) {
            // New rows are created in one batch and filled in the set's iteration order.
            int[] indexs = this.getModel().batchCreateNewEntryRow("resource_entryentity", resourceids.size());
            int i = 0;
            for (Long resourceID : resourceids) {
                this.getModel().setValue("resource", resourceID, indexs[i++]);
            }
        }
    }

    /**
     * Scales both values with calTimeVal before comparing. If the beat exceeds a positive period,
     * the period is cleared without a message. Example: beat 2 with unit "B" gives 120, period 100
     * with unit "C" stays 100; 120 > 100, so the period is cleared.
     */
    private void dealBeatTime(BigDecimal beatTime, String timeUnit, int rowIndex) {
        beatTime = calTimeVal(beatTime, timeUnit);
        BigDecimal proPeriod = (BigDecimal) this.getModel().getValue("properiod",rowIndex);
        // An empty or non-positive period, or one without a unit, is left alone.
        if(proPeriod != null && proPeriod.compareTo(BigDecimal.ZERO) > 0){
            String cycleUnit = (String) this.getModel().getValue("periodunit",rowIndex);
            if(cycleUnit != null && beatTime.compareTo(calTimeVal(proPeriod, cycleUnit)) > 0){
                // The clear is written in init mode, which does not raise the normal change
                // handling; updateView then refreshes the cell.
                this.getModel().beginInit();
                this.getModel().setValue("properiod",null,rowIndex);
                this.getModel().endInit();
                this.getView().updateView("properiod",rowIndex);
            }
        }
    }

    /**
     * Rejects a new period shorter than the scaled beat time: it shows the warning and clears the
     * period. Example: beat 1 with unit "A" gives 3600, period 30 with unit "B" gives 1800; 3600 >
     * 1800, so the period is rejected. A period of zero or less, or a beat without a unit, is
     * never rejected here.
     */
    private void dealProPeriod(BigDecimal proPeriod, String cycleUnit, int rowIndex) {
        proPeriod = calTimeVal(proPeriod, cycleUnit);
        BigDecimal beatTime = (BigDecimal) this.getModel().getValue("beattime",rowIndex);
        if(beatTime != null && beatTime.compareTo(BigDecimal.ZERO) > 0){
            String timeUnit = (String) this.getModel().getValue("timeunit",rowIndex);
            if(timeUnit != null && calTimeVal(beatTime, timeUnit).compareTo(proPeriod) > 0 && proPeriod.compareTo(BigDecimal.ZERO) > 0){
                this.getView().showTipNotification(ResManager.loadKDString("“生产周期”需大于等于“节拍/批量时长”，请重新输入。","ProLineRulesDefEditPlugin_1", "mmc-pfcs-formplugin", new Object[0]));
                this.getModel().beginInit();
                this.getModel().setValue("properiod",null,rowIndex);
                this.getModel().endInit();
                this.getView().updateView("properiod",rowIndex);
            }
        }
    }

    /**
     * Scales a time value so values in different unit codes compare on one base: "A" is multiplied
     * by 3600, "B" by 60, and "C" or any other code is returned unchanged.
     */
    private BigDecimal calTimeVal(BigDecimal time,String unit){
        switch (unit){
            case "A":
                time = time.multiply(new BigDecimal(3600));
                break;
            case "B":
                time = time.multiply(new BigDecimal(60));
                break;
            case "C":
                break;
            default:
        }
        return time;
    }
    /**
     * Changing a row's product type empties that row's product name and base unit in init mode,
     * then redraws the whole product entry.
     */
    private void clearType(int rowIndex) {
        this.getView().getModel().beginInit();
        this.getView().getModel().setValue("proname",null,rowIndex);
        this.getView().getModel().setValue("baseunit",null,rowIndex);
        this.getView().getModel().endInit();
        this.getView().updateView("m_entryentity");
    }

    /**
     * Clearing the product empties its name. For bd_material rows the base unit is copied from
     * that material's baseunit, read with one query by id. Other product types leave the unit
     * untouched.
     */
    private void pronumChange(Object newValue, int rowIndex) {
        if(newValue == null){
            this.getView().getModel().setValue("proname",null,rowIndex);
        }else {
            Object protype = this.getView().getModel().getValue("protype",rowIndex);
            if(protype != null && StringUtils.equals((String)protype,"bd_material")){
                Object materialId = ((DynamicObject)newValue).get("id");
                DynamicObject material = QueryServiceHelper.queryOne("bd_material","id,baseunit",new QFilter[]{new QFilter("id","=",materialId)});
                this.getView().getModel().setValue("baseunit",material.get("baseunit"),rowIndex);
            }
        }
    }

    /**
     * 行单击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // After the default handling, the preview is rebuilt for the new selection.
        RowClickEventListener.super.entryRowClick(evt);
        this.setPEntryentity();
    }

    //选择多行时，按所选行的原index顺序展示
    private  void setPEntryentity(){
        //清空pEntryentity分录
        this.getView().getModel().deleteEntryData("p_entryentity");
        //判断是否选择产品明细
        EntryGrid entryGrid = this.getControl("m_entryentity");
        // endIndex serves as the row count for the "all selected" test and for list capacity.
        int endIndex = entryGrid.getEntryData().getEndIndex();
        EntryGrid.GridState entryGS = entryGrid.getEntryState();
        int[] selectedRows = entryGS.getSelectedRows();
        //都没选或者选的等于总数
        List<DynamicObject> selectEntry;
        // Selecting nothing and selecting every row both fall back to all rows in entry order.
        if(selectedRows.length == 0 || selectedRows.length == endIndex){
            selectEntry = new ArrayList<>(endIndex);
            DynamicObjectCollection m_entryentity = this.getView().getModel().getEntryEntity("m_entryentity");
            selectEntry.addAll(m_entryentity);
        }else {
            selectEntry = new ArrayList<>(selectedRows.length);
            for (int selectedRow : selectedRows) {
                DynamicObject entryDO = this.getView().getModel().getEntryRowEntity("m_entryentity", selectedRow);
                selectEntry.add(entryDO);
            }
        }
        //收集物料类型的产品ID
        List<Long> materialIds = new ArrayList<>(endIndex);
        for (DynamicObject obj : selectEntry) {
            // An empty product reads as id 0 and is excluded.
            long id = obj.getLong("pronum.id");
            String protype = obj.getString("protype");
            if (StringUtils.equals(protype, "bd_material") && id>0) {
                materialIds.add(id);
            }
        }
        if (selectEntry.stream().noneMatch(obj -> obj.getLong("pronum.id") > 0)) {
            return;
        }
        // Maps each material id to the control-group and group ids found for it, used both in the
        // query and in the per-row group match.
        Map<Long,List<Long>> materialMap = materialIds.isEmpty() ? new HashMap<>(16) : getMaterialMap(materialIds);
        List<Long> pronumIds = selectEntry.stream().map(obj -> obj.getLong("pronum.id")).filter(obj -> obj > 0).collect(Collectors.toList());
        List<String> protype = selectEntry.stream().map(obj -> obj.getString("protype")).filter(Objects::nonNull).collect(Collectors.toList());
        Object createorg = this.getView().getModel().getValue("createorg_id");
        //拼装条件
        QFilter qFilter = new QFilter("m_entryentity.pronum.id", "in", pronumIds);
        for (Map.Entry<Long, List<Long>> idMap : materialMap.entrySet()) {
            List<Long> ids = idMap.getValue();
            qFilter.or("m_entryentity.pronum.id", "in", ids);
        }
        qFilter.or("m_entryentity.protype","in",protype);
        qFilter.and("status","=","C");
        qFilter.and("createorg","=",createorg);
        qFilter.and("enable","=","1");
        // Excluding this bill keeps its own saved rows from repeating the editable mirror rows.
        qFilter.and("id","!=",this.getView().getModel().getValue("id"));
        DynamicObjectCollection proLineRuleDef = QueryServiceHelper.query("pfcs_prolineruledef", "id,prolinenum,m_entryentity.protype,m_entryentity.pronum,m_entryentity.prolineprio,m_entryentity.effectperiod_startdate,m_entryentity.effectperiod_enddate", new QFilter[]{qFilter});
        //先处理本身
        //再处理基础的子产品
        int mindex = 0;
        for (DynamicObject entry:selectEntry) {
            int rowNo = mindex++;
            long pronumId = entry.getLong("pronum.id");
            String protypeMes = entry.getString("protype");
            //跳过产品或产品类型为空的行
            if (pronumId != 0 && StringUtils.isNotEmpty(protypeMes)) {
                // The mirror row uses this bill's own prolinenum rather than one from a queried
                // rule.
                int[] entryIndex = this.getView().getModel().batchCreateNewEntryRow("p_entryentity", 1);
                for (int index : entryIndex) {
                    this.getView().getModel().setValue("protype1", entry.get("protype"), index);
                    this.getView().getModel().setValue("pronum1", entry.get("pronum"), index);
                    this.getView().getModel().setValue("productlinenum", this.getView().getModel().getValue("prolinenum"), index);
                    // Priority and dates are set in init mode and then redrawn; the two date
                    // halves are written separately but refreshed under effectperiod1.
                    this.getView().getModel().beginInit();
                    this.getView().getModel().setValue("prolineprio1", entry.get("prolineprio"), index);
                    this.getView().getModel().setValue("effectperiod1_startdate",entry.get("effectperiod_startdate"),index);
                    this.getView().getModel().setValue("effectperiod1_enddate",entry.get("effectperiod_enddate"),index);
                    this.getView().getModel().endInit();
                    this.getView().updateView("prolineprio1", index);
                    this.getView().updateView("effectperiod1", index);
                    // With a selection the index field holds the source row's original index, for
                    // example selected rows [1, 4] give 1 and 4. Without one it holds 0, 1, 2 in
                    // order.
                    if(selectedRows.length > 0){
                        this.getView().getModel().setValue("index",selectedRows[rowNo],index);
                    }else {
                        this.getView().getModel().setValue("index",rowNo,index);
                    }
                }
                //先处理本身的特有规则
                List<DynamicObject> protypeMes1 = proLineRuleDef.stream().filter(obj -> obj.getLong("m_entryentity.pronum") == pronumId && StringUtils.equals(obj.getString("m_entryentity.protype"), protypeMes)).collect(Collectors.toList());
                if(protypeMes1.size() > 0){
                    int[] indexs = this.getView().getModel().batchCreateNewEntryRow("p_entryentity", protypeMes1.size());
                    for(int i = 0;i<protypeMes1.size();i++){
                        int index = indexs[i];
                        DynamicObject proLineRule = protypeMes1.get(i);
                        this.getView().getModel().setValue("protype1", entry.get("protype"), index);
                        this.getView().getModel().setValue("pronum1", entry.get("pronum"), index);
                        this.getView().getModel().setValue("productlinenum", proLineRule.get("prolinenum"), index);
                        this.getView().getModel().setValue("prolineprio1", proLineRule.get("m_entryentity.prolineprio"), index);
                        this.getView().getModel().setValue("effectperiod1_startdate",proLineRule.get("m_entryentity.effectperiod_startdate"),index);
                        this.getView().getModel().setValue("effectperiod1_enddate",proLineRule.get("m_entryentity.effectperiod_enddate"),index);
                        // Rows from other bills are locked and greyed so only the mirror row's
                        // priority stays editable.
                        this.getView().setEnable(false,  index, "prolineprio1");
                        setColor(index);
                    }
                }
                if (StringUtils.equals(protypeMes, "bd_material")) {//通过物料找物料控制组、物料分组
                    List<Long> ids = materialMap.get(pronumId);
                    // Group rules are matched on product id alone, and their own product type and
                    // product are shown instead of this row's.
                    List<DynamicObject> protypeMes2 = proLineRuleDef.stream().filter(obj -> ids.contains(obj.getLong("m_entryentity.pronum"))).collect(Collectors.toList());
                    if(protypeMes2.size() > 0){
                        int[] indexs = this.getView().getModel().batchCreateNewEntryRow("p_entryentity", protypeMes2.size());
                        for(int i = 0;i<protypeMes2.size();i++){
                            int index = indexs[i];
                            DynamicObject proLineRule = protypeMes2.get(i);
                            this.getView().getModel().setValue("protype1", proLineRule.get("m_entryentity.protype"), index);
                            this.getView().getModel().setValue("pronum1", proLineRule.get("m_entryentity.pronum"), index);
                            this.getView().getModel().setValue("productlinenum", proLineRule.get("prolinenum"), index);
                            this.getView().getModel().setValue("prolineprio1", proLineRule.get("m_entryentity.prolineprio"), index);
                            this.getView().getModel().setValue("effectperiod1_startdate",proLineRule.get("m_entryentity.effectperiod_startdate"),index);
                            this.getView().getModel().setValue("effectperiod1_enddate",proLineRule.get("m_entryentity.effectperiod_enddate"),index);
                            this.getView().setEnable(false,  index, "prolineprio1");
                            setColor(index);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs two queries. bd_materialmftinfo adds each positive material-control id under its
     * masterid, and bd_material adds each material's group id. Example: material 10 with control
     * 200 and group 300 gives {10: [200, 300]}. The group id is added without the positive check
     * the control id gets.
     */
    private Map<Long, List<Long>> getMaterialMap(List<Long> materialIds) {
        Map<Long, List<Long>> idMap = new HashMap<>(16);
        DynamicObjectCollection ctrlGroups = QueryServiceHelper.query("bd_materialmftinfo", "id,mftcontrolentry.materialcontrol,masterid.id",new QFilter[]{new QFilter("masterid.id","in",materialIds)});
        for (DynamicObject ctrlGroup: ctrlGroups) {
            long masterid = ctrlGroup.getLong("masterid.id");
            long controlId = ctrlGroup.getLong("mftcontrolentry.materialcontrol");
            if(controlId > 0){
                setMapValue(idMap, controlId, masterid);
            }
        }
        DynamicObjectCollection currentGroupIds = QueryServiceHelper.query("bd_material", "id,group.id", new QFilter[]{new QFilter("id", "in", materialIds)});
        for (DynamicObject currentGroupId: currentGroupIds) {
            long masterid = currentGroupId.getLong("id");
            long groupId = currentGroupId.getLong("group.id");
            setMapValue(idMap, groupId, masterid);
        }
        return idMap;
    }

    /**
     * Appends to the list for this material, creating it on first use; repeated ids are kept.
     */
    private void setMapValue(Map<Long, List<Long>> idMap, long itemId, long masterid) {
        List<Long> longs = idMap.computeIfAbsent(masterid,y->new ArrayList<>());
        longs.add(itemId);
    }

    /**
     * Greys the six visible fields of one preview row, sending all styles to the grid in one call.
     */
    private void setColor(int index) {
        AbstractGrid grid = (AbstractGrid) this.getControl("p_entryentity");
        ArrayList<CellStyle> csList = new ArrayList<>(10);
        csList.add(setFieldColor("protype1","#808080",index));
        csList.add(setFieldColor("pronum1","#808080",index));
        csList.add(setFieldColor("productlinenum","#808080",index));
        csList.add(setFieldColor("prolineprio1","#808080",index));
        csList.add(setFieldColor("effectperiod1","#808080",index));
        csList.add(setFieldColor("productlinename","#808080",index));
        grid.setCellStyle(csList);
    }


    /**
     * Builds the style for a single cell, given by field key and row index, with only the text
     * color set.
     */
    private CellStyle setFieldColor(String filed,String color,int index){
        CellStyle cs = new CellStyle();
        cs.setFieldKey(filed);
        cs.setForeColor(color);
        cs.setRow(index);
        return cs;
    }
}
