/*
 * Manages a form where the user adjusts the computation parameters of a schedule-bench snapshot,
 * which is linked through parentplan to an organization-level plan in pfcs_prodschedulplandef.
 * Edits pass through propertyChanged, which does four things: it re-highlights parameters that
 * differ from the linked plan, keeps the green threshold from exceeding the red one, guards
 * organization switches with a per-user lock, and asks for confirmation before switching the
 * organization or the plan. Each confirmation comes back in confirmCallBack under its callback id,
 * with the old and new ids carried as JSON in the custom value. On save, the order filter is
 * serialized into filtersave_tag and the fields that differ from the stored parameter record are
 * computed. The parent bench may be saved first; on success the changed-field list goes back to
 * the parent and the form closes. The page cache holds state between these events under diffStats,
 * changeField, nosavevalidate and noCheckLock.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchHelper;
import kd.mmc.pfcs.business.helper.prolineschedule.ScheduleBenchLockUtils;

/**
 * 工作台运算参数调整编辑插件
 *
 */
public class ScheduleParamAdjustEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * setFieldHighlight uses these colors: the highlight marks a parameter field whose snapshot
     * value differs from the linked plan, and the default restores the plain look.
     */
    private static final String DIFF_HIGHLIGHT_COLOR = "#FFF9E6";
    private static final String DEFAULT_BG_COLOR = "#FFFFFF";

    /**
     * Points the filter grid at pfcs_unscheduledorders before binding, so the condition restored
     * in afterBindData refers to that entity's fields.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = this.getControl("orderfilter");
        if (filterGrid != null) {
            filterGrid.setEntityNumber("pfcs_unscheduledorders");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Restores the filter condition saved as JSON in filtersave_tag; when that field is empty
        // the grid keeps its initial state.
        FilterCondition filterCondition = this.getFilterDataFormCache();
        FilterGrid filterGrid = this.getControl("orderfilter");
        if (filterGrid != null && filterCondition != null) {
            filterGrid.SetValue(filterCondition);
            filterGrid.getFilterGridState();
        }

        // 检查快照是否过期并显示提示
        checkAndShowStaleTip();

        // 初始化差异统计和提示
        updateDiffStats();
    }

    /**
     * 检查快照是否过期并显示提示
     */
    private void checkAndShowStaleTip() {
        // Only Boolean.TRUE shows the tip, so a null isstale counts as not stale.
        Boolean isStale = (Boolean) this.getModel().getValue("isstale");
        if (Boolean.TRUE.equals(isStale)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("排产计划方案已被管理员更新，建议点击【从方案刷新】同步最新参数。",
                            "ScheduleParamAdjustEditPlugin_stale_tip", "mmc-pfcs-plugin"));
        }
    }

    /**
     * 更新差异统计信息（顶部文本 + 控件高亮）
     */
    private void updateDiffStats() {
        // Differences are counted only when a plan is linked and can still be found; otherwise the
        // stats carry an empty plan name and a count of 0.
        Object parentPlanId = this.getModel().getValue("parentplan");
        int diffCount = 0;
        String planName = "";
        DynamicObject planDyn = null;

        if (parentPlanId != null) {
            // 只查询运算参数字段和名称
            planDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                    "id,name,demandprolinerule,isautochangeline,isnocrosslinepro,isusebatchpro,isignorechangeloss,plandays,planlockdays,isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,newordermodel,requirepriomodel,granularity",
                    new QFilter[]{new QFilter("id", "=", parentPlanId)});
            if (planDyn != null) {
                planName = planDyn.getString("name");
                // Only the keys from getFields are compared, so plandays, planlockdays and
                // granularity are fetched but never counted. Objects.equals treats two nulls as
                // equal and null against a value as a difference; e.g. snapshot true against plan
                // false on isautochangeline raises diffCount from 0 to 1.
                List<String> opFields = getFields();
                for (String field : opFields) {
                    Object snapVal = getSnapVal(field);
                    Object planVal = planDyn.get(field);
                    if (!Objects.equals(snapVal, planVal)) {
                        diffCount++;
                    }
                }
            }
        }

        // 更新顶部统计文本
        String statsText = String.format(ResManager.loadKDString(
                "基于方案：%s | 已自定义：%d项",
                "ScheduleParamAdjustEditPlugin_diff_stats", "mmc-pfcs-plugin"),
                planName, diffCount);
        // The formatted text, e.g. plan name followed by a count of 2, is stored only in the page
        // cache under diffStats; this method does not write it to a control.
        this.getPageCache().put("diffStats", statsText);

        // 更新所有字段的差异高亮
        updateAllDiffHighlights(planDyn);
    }

    /**
     * 更新所有字段的差异高亮
     * 
     * 复用 updateDiffStats 中已查询的 planDyn，避免对同一方案反复 queryOne。
     */
    private void updateAllDiffHighlights(DynamicObject planDyn) {
        // A null planDyn resets every parameter field to the default color, which removes
        // highlights left from an earlier comparison once the plan link is gone or the plan no
        // longer exists.
        List<String> opFields = getFields();
        for (String field : opFields) {
            if (planDyn != null) {
                Object snapVal = getSnapVal(field);
                Object planVal = planDyn.get(field);
                setFieldHighlight(field, !Objects.equals(snapVal, planVal));
            } else {
                setFieldHighlight(field, false);
            }
        }
    }

    /**
     * 更新单个字段的差异高亮（改值时增量调用）
     */
    private void updateFieldDiffHighlight(String fieldName) {
        // Fetches only the edited field from the linked plan, so one edit costs one small query;
        // with no link or a deleted plan the highlight is cleared.
        Object parentPlanId = this.getModel().getValue("parentplan");
        if (parentPlanId == null) {
            setFieldHighlight(fieldName, false);
            return;
        }

        // 只查询当前字段
        DynamicObject planDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", fieldName,
                new QFilter[]{new QFilter("id", "=", parentPlanId)});
        if (planDyn == null) {
            setFieldHighlight(fieldName, false);
            return;
        }

        Object snapVal = getSnapVal(fieldName);
        Object planVal = planDyn.get(fieldName);
        setFieldHighlight(fieldName, !Objects.equals(snapVal, planVal));
    }

    /**
     * Sends a one-entry style map under key bc to the control whose key equals the field name,
     * choosing the highlight color on a difference and white otherwise.
     */
    private void setFieldHighlight(String fieldName, boolean isDiff) {
        String color = isDiff ? DIFF_HIGHLIGHT_COLOR : DEFAULT_BG_COLOR;
        Map<String, Object> style = new HashMap<>(2);
        style.put("bc", color);
        this.getView().updateControlMetadata(fieldName, style);
    }

    /**
     * 从 filtersave_tag 字段获取过滤条件数据
     */
    private FilterCondition getFilterDataFormCache() {
        // serializationFilter writes this JSON during save; a null or empty value returns null, so
        // afterBindData leaves the grid untouched.
        String data = (String) this.getModel().getValue("filtersave_tag");
        if (StringUtils.isNotEmpty(data)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(data, FilterCondition.class);
            return filterCondition;
        }
        return null;
    }

    /**
     * F7 选择前加过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Both lookups are narrowed only when produceorg_id is set and non-zero; otherwise the F7
        // list opens without these extra filters.
        String fieldKey = event.getProperty().getName();
        if (StringUtils.equals(fieldKey, "proplansch")) {
            Long produceOrgId = (Long) this.getModel().getValue("produceorg_id");
            if (produceOrgId != null && produceOrgId != 0) {
                // Limits plan choices to the pfcs_prodschedulplandef base data that the platform's
                // base data filter allows for this organization.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pfcs_prodschedulplandef",
                        produceOrgId);
                event.addCustomQFilter(baseDataFilter);
            }
        } else if (StringUtils.equals(fieldKey, "productline")) {
            Long produceOrgId = (Long) this.getModel().getValue("produceorg_id");
            if (produceOrgId != null && produceOrgId != 0) {
                event.addCustomQFilter(this.getProductLineF7Filter(produceOrgId));
                // The show parameter is cast to a list parameter, and the product_type condition
                // is attached as a custom parameter, serialized to Base64 under
                // cusWorkCenterFilter.
                ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
                if (listShowParameter != null) {
                    QFilter qFilter = new QFilter("product_type", "in", new String[]{"A", "B"});
                    listShowParameter.setCustomParam("cusWorkCenterFilter", SerializationUtils.serializeToBase64(qFilter));
                }
            }
        }
    }

    /**
     * Collects prolinenum from every line rule that the helper's organization filter matches, and
     * limits the lookup to those work center ids; repeated ids collapse in the set.
     */
    private QFilter getProductLineF7Filter(Long produceOrgId) {
        // 只能选择生产组织下产线规则中的产线
        QFilter lineFilter = ScheduleBenchHelper.getLineFilter(produceOrgId, Collections.emptyList(),
                Collections.emptyList());
        DynamicObjectCollection capacityColl = QueryServiceHelper.query("pfcs_prolineruledef", "prolinenum",
                new QFilter[]{lineFilter});
        Set<Long> workCenterIds = capacityColl.stream().map(x -> x.getLong("prolinenum"))
                .collect(Collectors.toSet());
        return new QFilter("id", "in", workCenterIds);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnsave");
        // 按钮点击监听
        this.addClickListeners("btnrefreshfromplan");
        this.addClickListeners("btnviewdiff");
        this.addClickListeners("btnsaveasnewplan");

        // This plugin is the F7 listener for both lookups, and beforeF7Select tells them apart by
        // property name; a control missing from the form is skipped.
        BasedataEdit proplansch = this.getControl("proplansch");
        if (proplansch != null) {
            proplansch.addBeforeF7SelectListener(this);
        }
        BasedataEdit productLine = this.getControl("productline");
        if (productLine != null) {
            productLine.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 关闭界面不再做数据修改校验，调整参数确定后会自动关闭页面
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
    }

    /**
     * Routes by control key to the three handlers; any other key falls through with no action
     * here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "btnrefreshfromplan")) {
            handleRefreshFromPlan();
        } else if (StringUtils.equals(key, "btnviewdiff")) {
            handleViewDiff();
        } else if (StringUtils.equals(key, "btnsaveasnewplan")) {
            handleSaveAsNewPlan();
        }
    }

    /**
     * 从方案刷新：用parentplan的原始排产计划方案运算参数覆盖当前快照
     */
    private void handleRefreshFromPlan() {
        // A refresh needs a linked plan, so a missing parentplan stops with a tip before any
        // dialog; the overwrite itself runs later in confirmCallBack under refreshFromPlanConfirm.
        Object parentPlanId = this.getModel().getValue("parentplan");
        if (parentPlanId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前快照未关联组织方案，无法刷新。",
                            "ScheduleParamAdjustEditPlugin_refresh_no_plan", "mmc-pfcs-plugin"));
            return;
        }
        // 确认对话框
        ConfirmCallBackListener listener = new ConfirmCallBackListener("refreshFromPlanConfirm", this);
        this.getView().showConfirm(
                ResManager.loadKDString("从方案刷新将覆盖当前自定义的运算参数，是否继续？",
                        "ScheduleParamAdjustEditPlugin_refresh_confirm", "mmc-pfcs-plugin"),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    }

    /**
     * 查看差异：弹窗展示与组织方案的字段对比（只读）
     */
    private void handleViewDiff() {
        // Unlike the stats and highlights, this path reports a deleted plan explicitly instead of
        // showing it as having no differences.
        Object parentPlanId = this.getModel().getValue("parentplan");
        if (parentPlanId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前快照未关联组织方案，无差异可查看。",
                            "ScheduleParamAdjustEditPlugin_diff_no_plan", "mmc-pfcs-plugin"));
            return;
        }

        // 从数据库加载组织方案的原始数据
        DynamicObject planDyn = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                "id,name,demandprolinerule,isautochangeline,isnocrosslinepro,isusebatchpro,isignorechangeloss,plandays,planlockdays,isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,newordermodel,requirepriomodel,granularity",
                new QFilter[]{new QFilter("id", "=", parentPlanId)});
        if (planDyn == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("关联的组织方案不存在或已被删除。",
                            "ScheduleParamAdjustEditPlugin_diff_plan_deleted", "mmc-pfcs-plugin"));
            return;
        }

        // Each differing field is listed by key as field: snapshot value / plan value, with null
        // printed as text; e.g. demandleadtime 3 against 5 adds one line for demandleadtime with 3
        // and 5.
        List<String> opFields = getFields();
        StringBuilder diffSb = new StringBuilder();
        String diffTitle = ResManager.loadKDString("【差异对比】\n",
                "ScheduleParamAdjustEditPlugin_diff_title", "mmc-pfcs-plugin");
        diffSb.append(diffTitle);

        for (String field : opFields) {
            Object snapVal = getSnapVal(field);
            Object planVal = planDyn.get(field);
            if (!Objects.equals(snapVal, planVal)) {
                diffSb.append(field).append(": ");
                diffSb.append(ResManager.loadKDString("快照=", "ScheduleParamAdjustEditPlugin_diff_snap", "mmc-pfcs-plugin"))
                        .append(snapVal == null ? "null" : snapVal);
                diffSb.append(" / ");
                diffSb.append(ResManager.loadKDString("方案=", "ScheduleParamAdjustEditPlugin_diff_plan", "mmc-pfcs-plugin"))
                        .append(planVal == null ? "null" : planVal);
                diffSb.append("\n");
            }
        }

        // 只有标题时表示无差异
        if (diffSb.length() == diffTitle.length()) {
            // The length equals the title's only when nothing was appended, because any difference
            // adds at least the field key.
            diffSb.append(ResManager.loadKDString("当前快照与组织方案完全一致，无差异。",
                    "ScheduleParamAdjustEditPlugin_diff_none", "mmc-pfcs-plugin"));
        }

        this.getView().showMessage(diffSb.toString());
    }

    /**
     * 另存为新方案
     */
    private void handleSaveAsNewPlan() {
        // Only opens the confirmation; saveAsNewPlan runs from confirmCallBack under
        // saveAsNewPlanConfirm, and unlike refresh no linked plan is needed.
        ConfirmCallBackListener listener = new ConfirmCallBackListener("saveAsNewPlanConfirm", this);
        this.getView().showConfirm(
                ResManager.loadKDString("另存为新方案将把当前快照参数保存为新的组织级方案，是否继续？",
                        "ScheduleParamAdjustEditPlugin_saveas_confirm", "mmc-pfcs-plugin"),
                MessageBoxOptions.YesNo, ConfirmTypes.Default, listener);
    }

    /**
     * Acts only on save. On every attempt, including the one re-invoked from saveConfirm, it
     * copies produceorg into createorg, stamps the current user, and writes the grid's current
     * filter into filtersave_tag before the change check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "save")) {
            DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("produceorg");
            this.getModel().setValue("createorg", orgDyn);
            this.getModel().setValue("user", RequestContext.get().getCurrUserId());
            FilterCondition filter = this.getFilter();
            this.serializationFilter(filter);
            // The opener passes dataIsModify either as a Boolean or as text; anything else goes
            // through String.valueOf, so null becomes the text null and parses to false.
            Object dataIsModifyParam = this.getView().getFormShowParameter().getCustomParam("dataIsModify");
            boolean dataIsModify;
            if (dataIsModifyParam instanceof Boolean) {
                dataIsModify = (Boolean) dataIsModifyParam;
            } else {
                dataIsModify = Boolean.parseBoolean(String.valueOf(dataIsModifyParam));
            }
            // confirmCallBack sets nosavevalidate only while it re-invokes save, which stops the
            // same dialog from opening a second time.
            String noSaveValidate = this.getPageCache().get("nosavevalidate");
            // The list is computed after filtersave_tag was refreshed, so filter edits are
            // included. It is cached because afterDoOperation returns it to the parent after a
            // successful save.
            List<String> changeField = this.getChangeField();
            this.getPageCache().put("changeField", SerializationUtils.toJsonString(changeField));

            // The dialog appears only when the bench has unsaved data, this is not the re-invoked
            // save, and at least one key field changed. The current save is then cancelled and
            // continues from saveConfirm.
            if (dataIsModify && StringUtils.isBlank(noSaveValidate) && CollectionUtils.isNotEmpty(changeField)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("saveConfirm", this);
                this.getView().showConfirm(
                        ResManager.loadKDString("此次更改将刷新工作台页面，工作台界面存在未保存数据，是否保存？",
                                "ScheduleParamAdjustEditPlugin_0", "mmc-pfcs-plugin"),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
            }
        }
    }

    /**
     * Compares the stored parameter record named by the paramId custom parameter with the form's
     * current data and returns the keys that differ. An unusable paramId (null, blank,
     * non-numeric, zero or negative) or a missing record returns an empty list, which also skips
     * the save confirmation.
     */
    private List<String> getChangeField() {
        List<String> changeFields = new ArrayList<>(10);
        Object paramIdObj = this.getView().getFormShowParameter().getCustomParam("paramId");
        if (paramIdObj == null) {
            return changeFields;
        }
        // 将 paramId 统一转为 Long
        Long paramId;
        // Accepts a Long, any other Number through longValue, or text that is trimmed and parsed;
        // e.g. Integer 42 and the string " 42 " both become 42L.
        if (paramIdObj instanceof Long) {
            paramId = (Long) paramIdObj;
        } else if (paramIdObj instanceof Number) {
            paramId = ((Number) paramIdObj).longValue();
        } else {
            String s = paramIdObj.toString().trim();
            if (s.isEmpty()) {
                return changeFields;
            }
            try {
                paramId = Long.parseLong(s);
            } catch (NumberFormatException ex) {
                return changeFields;
            }
        }
        if (paramId == null || paramId <= 0) {
            return changeFields;
        }
        DynamicObject paramDyn = BusinessDataServiceHelper.loadSingle("pfcs_prodschedulplandef",
                "produceorg, proplandate, productline, plandays, proplansch, orderbusinessplan, filtersave_tag, granularity",
                new QFilter[]{new QFilter("id", "=", paramId)});
        if (paramDyn == null) {
            return changeFields;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 比较组织、计划日期、产线和计划天数
        Set<Long> lineIds = paramDyn.getDynamicObjectCollection("productline").stream()
                .map(x -> x.getLong("fbasedataid_id")).filter(x -> x != 0).collect(Collectors.toSet());
        // getLong returns a primitive long, so != compares the id values rather than references.
        if (paramDyn.getLong("produceorg_id") != dataEntity.getLong("produceorg_id")) {
            changeFields.add("produceorg");
        }
        if (paramDyn.getDate("proplandate").compareTo(dataEntity.getDate("proplandate")) != 0) {
            changeFields.add("proplandate");
        }
        // Product lines are compared as sets of base data ids with zero ids dropped, so order and
        // repeats do not matter.
        Set<Long> newLineIds = dataEntity.getDynamicObjectCollection("productline").stream()
                .map(x -> x.getLong("fbasedataid_id")).filter(x -> x != 0).collect(Collectors.toSet());
        // e.g. stored {1,2} and current {2,3} have the same size, but removeAll leaves {1}, so
        // productline is reported; {1,2} against {2,1} reports nothing.
        if (lineIds.size() != newLineIds.size()) {
            changeFields.add("productline");
        } else {
            lineIds.removeAll(newLineIds);
            if (lineIds.size() != 0) {
                changeFields.add("productline");
            }
        }
        // getInt returns a primitive int, so plan day counts compare by value.
        if (paramDyn.getInt("plandays") != dataEntity.getInt("plandays")) {
            changeFields.add("plandays");
        }

        // 比较计划方案、订单业务方案、过滤条件和时间粒度
        if (paramDyn.getLong("proplansch_id") != dataEntity.getLong("proplansch_id")) {
            changeFields.add("proplansch");
        }
        if (paramDyn.getLong("orderbusinessplan_id") != dataEntity.getLong("orderbusinessplan_id")) {
            changeFields.add("orderbusinessplan");
        }
        // The form side holds the JSON just written from the grid in beforeDoOperation, so any
        // filter edit shows up here as a text difference.
        if (!StringUtils.equals(paramDyn.getString("filtersave_tag"), dataEntity.getString("filtersave_tag"))) {
            changeFields.add("filtersave_tag");
        }
        if (!StringUtils.equals(paramDyn.getString("granularity"), dataEntity.getString("granularity"))) {
            changeFields.add("granularity");
        }
        return changeFields;
    }

    /**
     * A null filter leaves filtersave_tag as it was instead of clearing it.
     */
    private void serializationFilter(FilterCondition filter) {
        if (filter != null) {
            String filterJson = SerializationUtils.toJsonString(filter);
            this.getModel().setValue("filtersave_tag", filterJson);
        }
    }

    /**
     * Reads the condition the user currently sees in the grid, or null when the form has no
     * orderfilter control.
     */
    private FilterCondition getFilter() {
        FilterGrid filter = this.getView().getControl("orderfilter");
        if (filter != null) {
            FilterGrid.FilterGridState filterGridState = filter.getFilterGridState();
            FilterCondition filterCondition = filterGridState.getFilterCondition();
            return filterCondition;
        }
        return null;
    }

    /**
     * 保存阶段通知工作台 关闭
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only a successful save hands the cached changeField JSON to the parent view and closes
        // the form; beforeClosed turns off the data-change check, so this close does not prompt. A
        // failed save leaves the form open.
        super.afterDoOperation(args);
        if (StringUtils.equals(args.getOperateKey(), "save") && args.getOperationResult().isSuccess()) {
            String changeField = this.getPageCache().get("changeField");
            this.getView().returnDataToParent(changeField);
            this.getView().close();
        }
    }

    /**
     * 字段值变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles all field edits: parameter fields refresh their diff state, and organization,
        // plan and the two thresholds get the guarded handling below.
        super.propertyChanged(e);
        String proName = e.getProperty().getName();

        // 差异实时比较与动态高亮
        if (getFields().contains(proName)) {
            // Refreshes the edited field's highlight and then the full stats, so diffStats follows
            // every parameter edit.
            updateFieldDiffHighlight(proName);
            updateDiffStats();
        }

        // Organization switches are guarded by a per-user lock on that organization's bench.
        if (StringUtils.equals(proName, "produceorg")) {
            ChangeData changeData = e.getChangeSet()[0];
            // While the old organization is written back, noCheckLock is set, so the nested
            // propertyChanged caused by that write skips the lock check and the confirmation.
            if (changeData.getNewValue() != null && StringUtils.isBlank(this.getPageCache().get("noCheckLock"))) {
                long produceOrgId = ((DynamicObject) changeData.getNewValue()).getLong("id");
                boolean isLock = ScheduleBenchLockUtils.judgeIsLock(RequestContext.get().getCurrUserId(), produceOrgId);
                if (isLock) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已打开过该组织排产工作台。", "ScheduleParamAdjustEditPlugin_1", "mmc-pfcs-plugin"));
                    this.getPageCache().put("noCheckLock", "true");
                    // The flag is removed right after the write-back, so the next real
                    // organization change is checked again.
                    this.getModel().setValue("produceorg", changeData.getOldValue());
                    this.getPageCache().remove("noCheckLock");
                    return;
                }
                // With a previous organization, the switch waits for the changeorg confirmation,
                // which carries both ids as strings in the JSON; the first selection applies at
                // once.
                if (changeData.getOldValue() != null) {
                    JSONObject json = new JSONObject();
                    json.put("newValId", ((DynamicObject) changeData.getNewValue()).get("id").toString());
                    json.put("oldValId", ((DynamicObject) changeData.getOldValue()).get("id").toString());
                    json.put("field", "produceorg");
                    ConfirmCallBackListener callBackListener = new ConfirmCallBackListener("changeorg", this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("切换组织将清空数据，是否确认切换？", "ScheduleParamAdjustEditPlugin_2",
                                    "mmc-pfcs-plugin"),
                            "", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBackListener, null, json.toJSONString());
                } else {
                    this.changeOrgSet(((DynamicObject) changeData.getNewValue()).getLong("id"));
                }
            }
        } else if (StringUtils.equals(proName, "proplansch")) {
            // Picking a plan copies its parameters, after a proplanschchange confirmation when a
            // plan was already chosen; clearing the plan wipes the parameters without asking.
            if (e.getChangeSet()[0].getNewValue() != null) {
                DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (e.getChangeSet()[0].getOldValue() != null) {
                    DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    JSONObject json = new JSONObject();
                    json.put("newValId", newVal.get("id"));
                    json.put("oldValId", oldVal.get("id"));
                    json.put("field", "proplansch");
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("proplanschchange", this);
                    this.getView().showConfirm(
                            ResManager.loadKDString("切换排产计划方案将按照新选择的排产计划方案更新运算参数，请确认切换？",
                                    "ScheduleParamAdjustEditPlugin_3", "mmc-pfcs-plugin"),
                            "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, json.toJSONString());
                } else {
                    this.setValueByPlanDef(newVal.get("id"));
                }
            } else {
                updatePageByClearScheme();
            }
        } else if (StringUtils.equals(proName, "forewarnbetween")) {
            // forewarnbetween must not exceed forewarnto, and a null on either side counts as
            // zero; e.g. entering 80 while forewarnto is 60 shows the error and restores the old
            // value.
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                newValue = BigDecimal.ZERO;
            }
            BigDecimal forewarnto = (BigDecimal) this.getModel().getValue("forewarnto");
            if (null == forewarnto) {
                forewarnto = BigDecimal.ZERO;
            }
            if (newValue.compareTo(forewarnto) > 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("绿色阈值不能大于红色阈值", "ScheduleParamAdjustEditPlugin_4",
                                "mmc-pfcs-plugin"));
                // Restores the previous value in the same row, which triggers propertyChanged
                // again with that value.
                this.getModel().setValue("forewarnbetween", e.getChangeSet()[0].getOldValue(),
                        e.getChangeSet()[0].getRowIndex());
            }
        } else if (StringUtils.equals(proName, "forewarnto")) {
            // The same rule checked from the red side: e.g. lowering forewarnto to 30 while
            // forewarnbetween is 50 puts forewarnto back.
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            if (null == newValue) {
                newValue = BigDecimal.ZERO;
            }
            BigDecimal forewarnbetween = (BigDecimal) this.getModel().getValue("forewarnbetween");
            if (null == forewarnbetween) {
                forewarnbetween = BigDecimal.ZERO;
            }
            if (forewarnbetween.compareTo(newValue) > 0) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("绿色阈值不能大于红色阈值", "ScheduleParamAdjustEditPlugin_4",
                                "mmc-pfcs-plugin"));
                this.getModel().setValue("forewarnto", e.getChangeSet()[0].getOldValue(),
                        e.getChangeSet()[0].getRowIndex());
            }
        }
    }

    /**
     * If the current user already has a parameter record for the organization, the model reloads
     * from it. Otherwise the form is reset in place between beginInit and endInit, with a view
     * refresh after each write.
     */
    private void changeOrgSet(long orgId) {
        QFilter qFilter = new QFilter("produceorg", "=", orgId);
        qFilter.and(new QFilter("user", "=", RequestContext.get().getCurrUserId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("pfcs_prodschedulplandef", "id",
                new QFilter[]{qFilter});
        if (dynamicObject != null) {
            ((BaseModel) this.getModel()).load(dynamicObject.get("id"));
            this.getView().updateView();
        } else {
            this.getModel().beginInit();
            DynamicObject proplansch = (DynamicObject) this.getModel().getValue("proplansch");
            // With no plan selected createorg_id is -1, so unless orgId is -1 the default plan
            // lookup runs; a plan already created by the new organization is kept.
            long createorg_id = proplansch == null ? -1 : proplansch.getLong("createorg_id");
            if (createorg_id != orgId) {
                // With no default plan for the organization, both the plan lookup and the
                // parentplan link are cleared.
                boolean isSet = setDefaultProplan();
                if (!isSet) {
                    this.getModel().setValue("proplansch", null);
                    this.getView().updateView("proplansch");
                    this.getModel().setValue("parentplan", null);
                    this.getView().updateView("parentplan");
                }
            }
            // Product lines are cleared on every switch that has no saved record, since the F7
            // offers only lines of the selected organization.
            this.getModel().setValue("productline", null);
            this.getView().updateView("productline");
            this.getModel().endInit();
        }
    }

    /**
     * 根据清空方案更新页面
     */
    private void updatePageByClearScheme() {
        // 清除运算参数
        List<String> fields = getFields();
        // The getFields parameters are cleared through the model before the beginInit block, while
        // parentplan is still set.
        clearField(fields);
        // 清空参数
        this.getModel().beginInit();
        // plandays, planlockdays and parentplan are not in getFields, so they are cleared
        // separately; parentplan goes last, which drops the snapshot's link to any organization
        // plan.
        this.getModel().setValue("planlockdays", null);
        this.getModel().setValue("plandays", null);
        this.getModel().setValue("parentplan", null);
        this.getModel().endInit();
        this.getView().updateView("planlockdays");
        this.getView().updateView("plandays");
        this.getView().updateView("parentplan");
    }

    /**
     * 弹框确认
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Continues the flows paused by showConfirm, dispatching on callback id. Apart from
        // saveConfirm, a branch acts only on Yes or No.
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        IDataModel dm = this.getModel();

        if (StringUtils.equals(callBackId, "proplanschchange")) {
            // The custom value is the JSON built in propertyChanged with newValId, oldValId and
            // field.
            JSONObject obj = (JSONObject) JSONObject.parse(e.getCustomVaule());
            if (MessageBoxResult.Yes.equals(result)) {
                Object newValueID = obj.get("newValId");
                // propertyChanged stores newValId only from a non-null new value, so the clear
                // branch runs only when the JSON lacks it.
                if (newValueID != null) {
                    setValueByPlanDef(newValueID);
                } else {
                    // 新值为空，表示清空方案
                    updatePageByClearScheme();
                }
            } else if (MessageBoxResult.No.equals(result)) {
                Object oldValId = obj.get("oldValId");
                // No puts the previous plan back between beginInit and endInit and refreshes only
                // that control; parameter values are not rewritten here.
                if (oldValId != null) {
                    this.getModel().beginInit();
                    dm.setValue("proplansch", oldValId);
                    this.getModel().endInit();
                    this.getView().updateView("proplansch");
                }
            }
        } else if (StringUtils.equals(callBackId, "changeorg")) {
            JSONObject obj = (JSONObject) JSONObject.parse(e.getCustomVaule());
            if (MessageBoxResult.Yes.equals(result)) {
                Object newValueID = obj.get("newValId");
                // newValId was stored as text for organizations, hence parsing it to a long before
                // switching.
                changeOrgSet(Long.parseLong(newValueID.toString()));
            } else if (MessageBoxResult.No.equals(result)) {
                // No restores the previous organization by id and refreshes only that control.
                Object oldValId = obj.get("oldValId");
                if (oldValId != null) {
                    this.getModel().beginInit();
                    dm.setValue("produceorg", oldValId);
                    this.getModel().endInit();
                    this.getView().updateView("produceorg");
                }
            }
        } else if (StringUtils.equals(callBackId, "saveConfirm")) {
            // Yes saves the parent bench first with unshowmsg set to 1. If that fails, its result
            // is shown and this form does not save; otherwise the parent view's pending actions
            // are sent.
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("unshowmsg", "1");
                OperationResult operationResult = this.getView().getParentView().invokeOperation("save", operateOption);
                if (!operationResult.isSuccess()) {
                    this.getView().showOperationResult(operationResult);
                    return;
                }
                this.getView().sendFormAction(this.getView().getParentView());
            }
            // Both Yes and a successful parent save end by re-invoking this form's save with
            // nosavevalidate set, so beforeDoOperation skips the dialog; the flag is removed
            // afterwards so later saves ask again.
            this.getPageCache().put("nosavevalidate", "true");
            this.getView().invokeOperation("save");
            this.getPageCache().remove("nosavevalidate");
        } else if (StringUtils.equals(callBackId, "refreshFromPlanConfirm")) {
            // 从方案刷新确认
            if (MessageBoxResult.Yes.equals(result)) {
                // parentplan is read when the answer arrives, not when the dialog opened.
                Object parentPlanId = this.getModel().getValue("parentplan");
                if (parentPlanId != null && QueryServiceHelper.exists("pfcs_prodschedulplandef",
                        new QFilter[]{new QFilter("id", "=", parentPlanId)})) {
                    // Copies the plan's parameters and sets parentplan to the same id again; the
                    // following isstale reset keeps afterBindData from showing the stale tip
                    // later.
                    setValueByPlanDef(parentPlanId);
                    // 重置过期标记
                    this.getModel().setValue("isstale", false);
                    // A full view refresh pushes all copied values and the cleared flag to the
                    // client before the stats are recomputed.
                    this.getView().updateView();
                    // 更新差异统计
                    updateDiffStats();
                    this.getView().showTipNotification(
                            ResManager.loadKDString("已从方案刷新，运算参数已同步。",
                                    "ScheduleParamAdjustEditPlugin_refresh_ok", "mmc-pfcs-plugin"));
                }
            }
        } else if (StringUtils.equals(callBackId, "saveAsNewPlanConfirm")) {
            // 另存为新方案确认
            if (MessageBoxResult.Yes.equals(result)) {
                // Runs only on Yes; any other answer leaves the snapshot as it is.
                saveAsNewPlan();
            }
        }
    }

    /**
     * 设置运算参数
     */
    private void setValueByPlanDef(Object planDefId) {
        // Copies every fetched property except id into the model under the same name, so the
        // select list decides what is copied: the getFields parameters plus plandays, planlockdays
        // and granularity.
        DynamicObject dym = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                "id,demandprolinerule,isautochangeline,isnocrosslinepro,isusebatchpro,isignorechangeloss,plandays,planlockdays,isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,newordermodel,requirepriomodel, granularity",
                new QFilter[]{new QFilter("id", "=", planDefId)});
        DataEntityPropertyCollection properties = dym.getDataEntityType().getProperties();
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (StringUtils.equals("id", name)) {
                // id 不需要
                continue;
            }
            // Each write goes through the model as an ordinary value change, so property-change
            // handling sees it.
            this.getModel().setValue(name, dym.get(name));
        }
        // 快照关联原始组织方案
        this.getModel().setValue("parentplan", planDefId);
    }

    /**
     * 运算参数字段获取
     */
    private List<String> getFields() {
        // A new list is built on every call, so a caller may change it without affecting others.
        // These eleven keys define a customized parameter for the stats, highlights, diff view,
        // clearing and save-as.
        List<String> fields = new ArrayList<>(10);
        fields.add("demandprolinerule");
        fields.add("isautochangeline");
        fields.add("isnocrosslinepro");
        fields.add("isusebatchpro");
        fields.add("isignorechangeloss");
        fields.add("isaddbybeat");
        fields.add("isallowlater");
        fields.add("isignoremaxtimes");
        fields.add("demandleadtime");
        fields.add("newordermodel");
        fields.add("requirepriomodel");
        return fields;
    }

    /**
     * 清除参数
     */
    private void clearField(List<String> fields) {
        // Writes null to each listed field through the model, in list order.
        for (String field : fields) {
            this.getModel().setValue(field, null);
        }
    }

    /**
     * 设置默认组织的计划方案、排产计划天数、计划锁定天数
     */
    private boolean setDefaultProplan() {
        // Looks for the organization's default plan: created by it, with isdefaultsche true,
        // status 'C' and enable "1". Without an organization it returns false at once.
        Object produceorg = this.getModel().getValue("produceorg");
        if (produceorg != null) {
            DynamicObject proOrg = (DynamicObject) produceorg;
            long id = proOrg.getLong("id");
            QFilter qFilter1 = new QFilter("createorg_id", "=", id);
            qFilter1.and("isdefaultsche", "=", Boolean.TRUE);
            qFilter1.and("status", "=", 'C');
            qFilter1.and("enable", "=", "1");
            DynamicObject proPlanSch = QueryServiceHelper.queryOne("pfcs_prodschedulplandef",
                    "id,demandprolinerule,isautochangeline,isnocrosslinepro,isusebatchpro,isignorechangeloss,plandays,planlockdays,isaddbybeat,isallowlater,isignoremaxtimes,demandleadtime,newordermodel,requirepriomodel,granularity",
                    new QFilter[]{qFilter1});
            if (proPlanSch != null) {
                // Sets the plan, then each parameter except id, then parentplan, with a view
                // refresh after each write. The caller runs this between beginInit and endInit.
                this.getModel().setValue("proplansch", proPlanSch.get("id"));
                this.getView().updateView("proplansch");
                DataEntityPropertyCollection properties = proPlanSch.getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    if (StringUtils.equals("id", name)) {
                        continue;
                    }
                    this.getModel().setValue(name, proPlanSch.get(name));
                    this.getView().updateView(name);
                }
                // 快照关联原始组织方案
                this.getModel().setValue("parentplan", proPlanSch.get("id"));
                this.getView().updateView("parentplan");
                // Sets min 0 and max equal to the plan's plandays on the planlockdays control,
                // together with maxm "]"; e.g. plandays 7 gives a max of 7.
                Map<String, Object> item = new HashMap<>(2);
                item.put("min", 0);
                item.put("max", proPlanSch.get("plandays"));
                item.put("maxm", "]");
                Map<String, Object> params = new HashMap<>(2);
                params.put("item", item);
                this.getView().updateControlMetadata("planlockdays", params);
                return true;
            }
        }
        // false means there is no organization or no default plan, which makes changeOrgSet clear
        // the plan and its link.
        return false;
    }

    /**
     * 另存为新方案：将当前快照参数保存为新的组织级排产计划方案
     */
    private void saveAsNewPlan() {
        // Builds a new plan from the snapshot: the current production organization as createorg,
        // the getFields parameters plus plandays, planlockdays and granularity, marked non-default
        // and enabled.
        DynamicObject newPlan = BusinessDataServiceHelper.newDynamicObject("pfcs_prodschedulplandef");
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("produceorg");
        // 创建组织取当前生产组织
        newPlan.set("createorg", orgDyn);
        // 复制运算参数字段
        List<String> opFields = getFields();
        for (String field : opFields) {
            newPlan.set(field, this.getModel().getValue(field));
        }
        newPlan.set("plandays", this.getModel().getValue("plandays"));
        newPlan.set("planlockdays", this.getModel().getValue("planlockdays"));
        newPlan.set("granularity", this.getModel().getValue("granularity"));
        // 新方案默认非默认选中
        newPlan.set("isdefaultsche", "0");
        newPlan.set("enable", "1");
        // 自动生成方案名称
        String newName = ResManager.loadKDString("自定义方案_", "ScheduleParamAdjustEditPlugin_saveas_prefix",
                "mmc-pfcs-plugin") + System.currentTimeMillis();
        // The name is the localized prefix followed by System.currentTimeMillis(), so saves made
        // at different milliseconds get different names.
        newPlan.set("name", newName);

        // 提交
        OperationResult result = OperationServiceHelper.executeOperate("save", "pfcs_prodschedulplandef",
                new DynamicObject[]{newPlan});
        // On success the id is read back from newPlan after the save and used for both parentplan
        // and proplansch. Since the parameters were copied from the snapshot, the recomputed diff
        // count is 0.
        if (result.isSuccess()) {
            // 保存成功，更新快照的parentplan指向新方案，并重置差异
            Object newPlanId = newPlan.get("id");
            this.getModel().setValue("parentplan", newPlanId);
            this.getModel().setValue("proplansch", newPlanId);
            this.getView().updateView();
            // 更新差异统计
            updateDiffStats();
            this.getView().showTipNotification(
                    ResManager.loadKDString("另存为新方案成功。",
                            "ScheduleParamAdjustEditPlugin_saveas_ok", "mmc-pfcs-plugin"));
        } else {
            // On failure the operation result is shown and the snapshot keeps its current plan
            // link.
            this.getView().showOperationResult(result);
        }
    }

    /**
     * 快照的运算参数值，基础资料取其主键，与方案查询的值一致
     */
    private Object getSnapVal(String field) {
        Object value = this.getModel().getValue(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
