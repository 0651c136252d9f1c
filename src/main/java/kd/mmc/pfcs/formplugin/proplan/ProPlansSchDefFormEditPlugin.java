/*
 * Edits a scheduling plan definition. It narrows the F7 lookups for the order, priority and
 * production-line fields, and stores the condition from the orderfilter grid as JSON in
 * filtersave_tag on save or submit, restoring it after binding. It keeps planlockdays within
 * 0..plandays and rebuilds entryentity from mrp_resource_dataconfig whenever a model is picked.
 * When opened with inContainerOpen equal to pfcs_schparamadjust, it shows only the parameter
 * fields and snapshots the stored values into the page cache before a save. After a successful
 * save it compares that snapshot with the saved entity, returns the changed field keys to the
 * parent, and closes.
 */
package kd.mmc.pfcs.formplugin.proplan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;

/**
 * Implements BeforeF7SelectListener so the form can register itself on its basedata fields.
 */
public class ProPlansSchDefFormEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Each of the four fields routes to beforeF7Select, which branches on the control key.
        BasedataEdit newordermodel = this.getControl("newordermodel");
        newordermodel.addBeforeF7SelectListener(this);
        BasedataEdit ordermodel = this.getControl("ordermodel");
        ordermodel.addBeforeF7SelectListener(this);
        BasedataEdit requirepriomodel = this.getControl("requirepriomodel");
        requirepriomodel.addBeforeF7SelectListener(this);
        BasedataEdit productline = this.getControl("productline");
        productline.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        // Filters added to this list parameter's filter list apply to the opened F7 list in every
        // open path.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equals(key, "ordermodel")) {//未排产工单
            // 获取pfcs_unscheduledorders实体唯一编码
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[]{
                    new QFilter("number", "=", "pfcs_unscheduledorders")});
            // 构建动态实体为工单的F7过滤条件
            QFilter qFilter = new QFilter("businessentity.id", "=", dynamicObject.get("id"));

            // 根据应用范围过滤
            if ("getLookUpList".equals(evt.getSourceMethod())) {
                // Only a typed-in lookup (getLookUpList) also gets the business-type filter, which
                // uses the app id the form was opened under.
                evt.addCustomQFilter(new QFilter("businesstype", "=", getView().getFormShowParameter().getAppId()));
            }
            // The entity restriction is added for both typed lookups and the list popup.
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);

        } else if (StringUtils.equals(key, "newordermodel")) {//未排产订单
            // 获取pfcs_unscheduledorders实体唯一编码
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[]{
                    new QFilter("number", "=", "pfcs_unscheduledorders")});
            // 构建动态实体为工单的F7过滤条件
            QFilter qFilter = new QFilter("businessentity.id", "=", dynamicObject.get("id"));

            // 根据应用范围过滤为订单
            if ("getLookUpList".equals(evt.getSourceMethod())) {
                // This branch uses the fixed business type "03" instead of the form's app id.
                evt.addCustomQFilter(new QFilter("businesstype", "=", "03"));
            }
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        } else if (StringUtils.equals(key, "requirepriomodel")) {
            // 获取pfcs_unscheduledorders实体唯一编码
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[]{
                    new QFilter("number", "=", "pfcs_unscheduledorders")});
            // 构建需求单据为该实体的F7过滤条件
            QFilter qFilter = new QFilter("demandbill.id", "=", dynamicObject.get("id"));

            // Priority models match on demandbill rather than businessentity, and get no
            // business-type filter.
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);

        } else if (StringUtils.equals(key, "productline")) {//排产产线
            // produceorg_id holds the selected organization's primary key.
            Long produceOrgId = (Long) this.getModel().getValue("produceorg_id");
            // With no organization (id 0), the lines are not narrowed to those with rules.
            if (produceOrgId != 0) {
                evt.addCustomQFilter(getProductLineF7Filter(produceOrgId));
            }
            //生产线F7过滤 制造产品 和委外产品
            QFilter qFilter = new QFilter("product_type", "in", new String[]{"A", "B"});
            // The product-type condition (A or B) is not added as a list filter here; instead it
            // is handed over as a Base64-serialized custom parameter named cusWorkCenterFilter.
            listShowParameter.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(qFilter));
        }

    }

    /**
     * Builds the organization's line filter through ScheduleBenchHelper with empty extra lists and
     * reads prolinenum from matching pfcs_prolineruledef rows. The distinct values become an id-in
     * filter; for example, rules with prolinenum 11, 11 and 12 give id in {11, 12}.
     */
    private QFilter getProductLineF7Filter(Long produceOrgId) {
        QFilter lineFilter = ScheduleBenchHelper.getLineFilter(produceOrgId, Collections.emptyList(), Collections.emptyList());
        DynamicObjectCollection capacityColl = QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum", new QFilter[]{lineFilter});
        Set<Long> workCenterIds = capacityColl.stream().map(x -> x.getLong("prolinenum")).collect(Collectors.toSet());
        QFilter BillQFilter = new QFilter("id", "in", workCenterIds);

        return BillQFilter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = this.getControl("orderfilter");
        // The grid is bound to pfcs_unscheduledorders before data binding, so afterBindData can
        // restore a saved condition against that entity.
        if (filterGrid != null) {
            filterGrid.setEntityNumber("pfcs_unscheduledorders");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Save and submit both store the current grid condition first, so it is in the model
        // before the operation writes data.
        if (StringUtils.equals(operate.getOperateKey(), "save") || StringUtils.equals(operate.getOperateKey(), "submit")) {
            FilterCondition filter = getFilter();
            serializationFilter(filter);
            // 容器模式下，采集保存前的参数快照，用于保存后比对检测变更字段
            if (isInContainerMode()) {
                try {
                    // A new record has id 0, so no snapshot is taken, and collectChangedFields
                    // then returns an empty list.
                    long id = (Long) getModel().getValue("id");
                    if (id > 0) {
                        // Only the five compared fields are loaded from the stored record.
                        DynamicObject oldDyn = BusinessDataServiceHelper.loadSingle(id, "pfcs_prodschedulplandef",
                                "produceorg, productline, proplandate, plandays, parentplan");
                        if (oldDyn != null) {
                            Map<String, Object> oldValues = new HashMap(8);
                            oldValues.put("produceorg_id", oldDyn.getLong("produceorg_id"));
                            // productline is a multi-select basedata field, so the stored ids come
                            // from fbasedataid_id with zeros dropped.
                            oldValues.put("productline_ids", oldDyn.getDynamicObjectCollection("productline").stream()
                                    .map(x -> x.getLong("fbasedataid_id")).filter(x -> x != 0).collect(Collectors.toList()));
                            // The date is kept as its toString text (empty when null), so the
                            // later comparison is a string match.
                            oldValues.put("proplandate", oldDyn.getDate("proplandate") != null
                                    ? oldDyn.getDate("proplandate").toString() : "");
                            oldValues.put("plandays", oldDyn.getInt("plandays"));
                            oldValues.put("parentplan", oldDyn.getLong("parentplan"));
                            // The snapshot lives in the page cache under _oldParamValues until
                            // collectChangedFields reads and removes it; any exception in this
                            // block skips the snapshot and lets the save continue.
                            getPageCache().put("_oldParamValues", SerializationUtils.toJsonString(oldValues));
                        }
                    }
                } catch (Exception e) {
                    // 忽略，不影响保存流程
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // 容器模式保存成功后，退出容器
        if (isInContainerMode() && StringUtils.equals(args.getOperateKey(), "save")
                && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            // 计算本次保存变更的参数字段列表，返回给父页面
            List<String> changeFields = collectChangedFields();
            // The parent receives a JSON array of field keys such as ["productline","plandays"],
            // or [] when nothing was detected.
            String changeFieldJson = SerializationUtils.toJsonString(changeFields);
            this.getView().returnDataToParent(changeFieldJson);
            this.getView().close();
        }
    }

    /**
     * 判断当前表单是否从排程参数调整容器打开
     */
    private boolean isInContainerMode() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String inContainerOpen = (String) formShowParameter.getCustomParam("inContainerOpen");
        // Any other or missing inContainerOpen value means normal mode.
        return "pfcs_schparamadjust".equals(inContainerOpen);
    }

    /**
     * 比较保存前后数据实体的变化，从而确定本次变更的字段
     *
     * @return 变更字段标识列表(对应前端控件key)
     */
    private List<String> collectChangedFields() {
        List<String> changeFields = new ArrayList<>(10);
        try {
            String oldJson = getPageCache().get("_oldParamValues");
            // Removing the snapshot right away means a second save without a fresh snapshot
            // reports nothing instead of comparing against stale values.
            getPageCache().remove("_oldParamValues");
            // A blank snapshot (new record or failed capture) yields an empty list.
            if (StringUtils.isBlank(oldJson)) {
                return changeFields;
            }

            JSONObject oldMap = JSON.parseObject(oldJson);

            // 取保存后最新的数据实体，与旧值对比
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            // 生产组织
            if (oldMap.getLong("produceorg_id") != dataEntity.getLong("produceorg_id")) {
                changeFields.add("produceorg");
            }
            // 排产产线(多选基础资料，比较集合)
            List<Long> oldLineIds = oldMap.getJSONArray("productline_ids") != null
                    ? oldMap.getJSONArray("productline_ids").toJavaList(Long.class) : new ArrayList<>();
            // The line ids are compared as sets, so order and duplicates are ignored; for example,
            // old [5, 7] and new {7, 5} count as unchanged.
            Set<Long> oldLines = new HashSet<>(oldLineIds);
            Set<Long> newLines = dataEntity.getDynamicObjectCollection("productline").stream()
                    .map(x -> x.getLong("fbasedataid_id")).filter(x -> x != 0).collect(Collectors.toSet());
            if (!oldLines.equals(newLines)) {
                changeFields.add("productline");
            }
            // 排产起始日期
            String oldDate = oldMap.getString("proplandate");
            Object newDateObj = dataEntity.getDate("proplandate");
            // A null date on either side maps to "", so two empty dates compare equal.
            String newDate = newDateObj != null ? newDateObj.toString() : "";
            if (!StringUtils.equals(oldDate != null ? oldDate : "", newDate)) {
                changeFields.add("proplandate");
            }
            // 计划编制天数
            if (oldMap.getIntValue("plandays") != dataEntity.getInt("plandays")) {
                // getIntValue yields 0 when the key is absent, matching an unset plandays.
                changeFields.add("plandays");
            }
            // 父计划排程方案
            if (oldMap.getLongValue("parentplan") != dataEntity.getLong("parentplan")) {
                changeFields.add("parentplan");
            }
        } catch (Exception e) {
            // 异常时返回空列表，不影响保存流程
        }
        // The keys follow a fixed order: produceorg, productline, proplandate, plandays,
        // parentplan. If an exception occurs midway, the keys found before it are still returned.
        return changeFields;
    }

    private void serializationFilter(FilterCondition filter) {
        // With no grid present, filtersave_tag is left untouched.
        if (filter != null) {
            String filterJson = SerializationUtils.toJsonString(filter);
            this.getModel().setValue("filtersave_tag", filterJson);
        }
    }

    private FilterCondition getFilter() {
        FilterGrid filter = (FilterGrid) this.getView().getControl("orderfilter");
        if (filter != null) {
            // The condition is read from the grid's live state, so unsaved edits in the grid are
            // captured.
            FilterGrid.FilterGridState filterGridState = filter.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            return filterCondition;
        } else {
            return null;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 绑定计划编制天数
        bindPlanDaysLogic();

        // This reads back the JSON that serializationFilter wrote into filtersave_tag.
        FilterCondition filterCondition = getFilterDataFormCache();
        FilterGrid filterGrid = this.getControl("orderfilter");
        if (filterGrid != null && filterCondition != null) {
            filterGrid.SetValue(filterCondition);
            filterGrid.getFilterGridState();
        }
    }

    private FilterCondition getFilterDataFormCache() {
        String data = (String) this.getModel().getValue("filtersave_tag");
        // Empty text means no condition was saved, so the grid keeps its default.
        if (StringUtils.isNotEmpty(data)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(data, FilterCondition.class);
            return filterCondition;
        }
        return null;
    }

    /**
     * Shows the fields for the current mode, then caps planlockdays to the range 0..plandays using
     * the same item shape as propertyChanged. Unlike propertyChanged, it lowers an oversized
     * planlockdays silently; for example, plandays 10 and planlockdays 15 become 10 and 10.
     */
    void bindPlanDaysLogic() {
        loadCustomControl();
        Integer plandays = getModel() != null ? (Integer) getModel().getValue("plandays") : null;
        if (plandays == null) {
            // A missing plandays is treated as 0, so the allowed range becomes 0..0.
            plandays = 0;
        }
        Map<String, Object> item = new HashMap(2);
        item.put("min", 0);
        item.put("max", plandays);
        item.put("maxm", "]");
        Map<String, Object> params = new HashMap(2);
        params.put("item", item);
        this.getView().updateControlMetadata("planlockdays", params);
        // 计算控件计划编制天数和计划锁定天数最大值
        Integer planlockdays = getModel() != null ? (Integer) getModel().getValue("planlockdays") : null;
        if (plandays != null && planlockdays != null && plandays < planlockdays) {
            this.getView().getModel().setValue("planlockdays", plandays);
        }
    }

    private void loadCustomControl() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String inContainerOpen = (String) formShowParameter.getCustomParam("inContainerOpen");
        // Container mode shows the organization, line, date and panel fields and hides the
        // identity, status and control fields; normal mode swaps the two sets.
        if (null != inContainerOpen && "pfcs_schparamadjust".equals(inContainerOpen)) {//编辑排程参数方案界面打开
            this.getView().setVisible(Boolean.TRUE, new String[]{
                    "produceorg", "productline", "proplandate",
                    "flexpanelap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{
                    "createorg", "number", "name", "remark",
                    "isdefaultsche", "isdefaultsche", "isdefaultsche", "status", "enable",
                    "ctrlstrategy", "titleapanel", "bar_otherinfo"});
        } else {//正常界面打开
            this.getView().setVisible(Boolean.FALSE, new String[]{
                    "produceorg", "productline", "proplandate",
                    "flexpanelap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{
                    "createorg", "number", "name", "remark",
                    "isdefaultsche", "isdefaultsche", "isdefaultsche", "status", "enable",
                    "ctrlstrategy", "titleapanel", "bar_otherinfo"});
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String proName = e.getProperty().getName();
        // Only the first change-set entry's new value is used.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(proName, "planlockdays")) {//计划锁定天数
            // 判断plandays是否已经录入 决定是否继续录入planlockdays
            Object plandays = getModel().getValue("plandays");
            // A positive planlockdays without plandays is cleared with a tip; zero or null is
            // accepted.
            if (plandays == null && newValue != null && (Integer) newValue > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入计划编制天数。", "ProPlansSchDefFormEditPlugin_1", "mmc-pfcs-formplugin"));
                getModel().setValue("planlockdays", null);
            }
        } else if (StringUtils.equals(proName, "plandays")) {//计划编制天数
            if (newValue == null) {
                // Clearing plandays sets the planlockdays range to 0..0.
                newValue = 0;
            }
            Map<String, Object> item = new HashMap(2);
            item.put("min", 0);
            item.put("max", newValue);
            item.put("maxm", "]");
            Map<String, Object> params = new HashMap(2);
            params.put("item", item);
            this.getView().updateControlMetadata("planlockdays", params);
            // plandays变化时，计算控件计划编制天数和计划锁定天数最大值
            Integer planlockdays = (Integer) getModel().getValue("planlockdays");
            Integer plandays = (Integer) newValue;
            // For example, changing plandays to 5 while planlockdays is 8 shows a tip and lowers
            // planlockdays to 5.
            if (plandays != null && planlockdays != null && plandays < planlockdays) {
                this.getView().showTipNotification(ResManager.loadKDString("计划锁定天数不能大于计划编制天数。", "ProPlansSchDefFormEditPlugin_2", "mmc-pfcs-formplugin"));
                getModel().setValue("planlockdays", newValue);
            }
        } else if (StringUtils.equals(proName, "ordermodel") || StringUtils.equals(proName, "newordermodel")) {
            if (newValue != null) {
                // 选择模型后，按模型重新带出数据来源分录
                getModel().deleteEntryData("entryentity");
                DynamicObject model = (DynamicObject) newValue;
                QFilter cgnumberfilter = new QFilter("cgnumber", "=", model.get("id"));
                DynamicObjectCollection resourceDataconfig = QueryServiceHelper.query("mrp_resource_dataconfig",
                        "id,number,name", new QFilter[]{cgnumberfilter});
                if (resourceDataconfig != null && resourceDataconfig.size() > 0) {
                    List<Object> ids = resourceDataconfig.stream().map(obj -> obj.get("id")).collect(Collectors.toList());
                    List<String> nameds = resourceDataconfig.stream().map(obj -> obj.getString("name")).collect(Collectors.toList());
                    // Because the entry was just emptied, the returned row indexes run from 0 to
                    // n-1 and line up with the ids and names lists; for example, three configs
                    // fill rows 0, 1 and 2.
                    final int[] indexs = getModel().batchCreateNewEntryRow("entryentity", resourceDataconfig.size());
                    for (int index : indexs) {
                        getModel().setValue("datasourcenum", ids.get(index), index);
                        getModel().setValue("sourcedocumenttype", nameds.get(index), index);
                    }
                }
            } else {
                // Clearing the model clears the data-source rows as well.
                getModel().deleteEntryData("entryentity");
            }
        }
    }
}
