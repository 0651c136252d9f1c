/*
 * Builds a manual scheduling calendar form whose entry grid gets a set of columns for each fill
 * dimension and shift, with capacity load rate and remaining capacity shown as stacked column
 * headers. When the form loads, loadCustomControlMetas fetches the organisation's work calendars
 * and computes load rates, stores both on the show parameter and sends the column layout to the
 * client. beforeBindData later rebuilds the same layout from the stored load rates instead of
 * computing them again. getEntityType adds entry properties and onGetControl hands out editors, so
 * all three must derive the same field keys. New rows get a 1-based plan date sequence. Extension
 * header groups come from the schedule workbench extension point.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.util.ExceptionUtils;
import kd.mmc.pfcs.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.pfcs.common.model.FillDimensionModel;
import kd.mmc.pfcs.common.model.ManualSchedulPlanCalResultModel;
import kd.mmc.pfcs.common.model.ManualScheduleShowParamModel;
import kd.mmc.pfcs.common.model.ManualShiftModel;
import kd.mmc.pfcs.common.model.ManualWorkCalendarModel;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchService;
import kd.mmc.pfcs.mservice.plan.ScheduleWorkbenchServiceImpl;

public class ManualScheduleCalendarFormPlugin extends ManualScheduleDetailBasePlugin {
    /**
     * Key of the entry field that holds the row's sequence number. registerEntityType adds a text
     * property with this name only when a dimension's form id equals it, and afterAddRow fills it
     * for new rows.
     */
    protected static String PLANDATE = "plandate";

    /**
     * Extension point name given to PluginProxy together with ScheduleWorkbenchServiceImpl as the
     * default implementation, in each of the three extension-group lookups below.
     */
    private static final String PFCS_SCHEDULEWORKBENCH_EXT = "PFCS_SCHEDULEWORKBENCH_EXT";

    /**
     * 注册事件
     *
     * @param e 事件源
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 创建一个新的数据实体
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);

        FormShowParameter showParameter = getView().getFormShowParameter();
        List<ManualWorkCalendarModel> manualWorkCalendarModel = getManualWorkCalendarModel(showParameter);
        // The calendar entity is built from the model's entity type, the parsed show parameters
        // and the work calendar list taken from the same show parameter, and is set as the form's
        // data before unenabled plans are handled.
        DynamicObject calendarDy = SchedulePlanHelper.initManualWorkCalendarDy(getModel().getDataEntityType(),
                new ManualScheduleShowParamModel(showParameter), manualWorkCalendarModel);

        // 给当前的动态对象设置数据
        e.setDataEntity(calendarDy);
        // 处理无效计划
        dealUnEnablePlan(calendarDy);
    }

    /**
     * 动态加载自定义控件
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The event source is the show parameter. The custom params stored on it here are the same
        // ones that beforeBindData and getCapacityLoadRateMap read back later through
        // getView().getFormShowParameter().
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        // 获取行政组织
        Long paramId = getParamId(showParameter);
        // 获取工作日历
        List<ManualWorkCalendarModel> calendarModels = SchedulePlanHelper.getWorkCalendatModelByOrgId(paramId);
        // The calendars are kept as JSON on the show parameter so that later events can use them
        // without querying the organisation again.
        showParameter.setCustomParam("ManualWorkCalendarModel", SerializationUtils.toJsonString(calendarModels));
        Map<String, Object> mapEntry = new HashMap<>();
        List<FillDimensionModel> dimensionList = getFillDimensionList(showParameter);
        // Load rates are computed only here. handleWeekDimension looks them up by keys built from
        // the open node id, the form id and the shift id. The map is cached in Base64 form so that
        // beforeBindData shows the same figures.
        Map<String, ManualSchedulPlanCalResultModel> capacityLoadRate = getPageCapacityLoadRate(showParameter, dimensionList,
                new ManualScheduleShowParamModel(showParameter));
        showParameter.setCustomParam("CapacityLoadRate", SerializationUtils.serializeToBase64(capacityLoadRate));
        // Only the "columns" part of the generated grid metadata is passed on, attached under the
        // id entryentity.
        EntryAp entryAp = createEntryAp(dimensionList, capacityLoadRate, new ManualScheduleShowParamModel(showParameter));
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);

        // 获取原分录实体
        MainEntityType oldMainType = e.getOriginalEntityType();
        // Properties are added to a clone of the original entity type, and the clone is set as the
        // new type. If cloning fails, the error is rethrown as a KDBizException that carries the
        // stack trace text.
        MainEntityType newMainType = null;
        try {
            // 深度克隆
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            ErrorCode errorCode = new ErrorCode("Exception", ExceptionUtils.getExceptionStackTraceMessage(cloneNotSupportedException));
            throw new KDBizException(cloneNotSupportedException, errorCode);
        }

        if (null != newMainType) {
            // The per-shift and plan date properties are registered on the clone before it is
            // handed back, so each dynamic editor has a backing field.
            registerEntityType(newMainType);
            e.setNewEntityType(newMainType);
        }
    }

    /**
     * 数据绑定前
     * 支持动态加载自定义控件Entrygrid的Columns
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Runs the same column build as loadCustomControlMetas, but reads the cached load rate map
        // instead of computing it again. This keeps the header figures identical to those sent
        // when the form loaded.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<FillDimensionModel> dimensionList = getFillDimensionList(formShowParameter);

        Map<String, ManualSchedulPlanCalResultModel> capacityLoadRateMap = getCapacityLoadRateMap(formShowParameter);
        EntryAp dynamicEntryAp = createEntryAp(dimensionList, capacityLoadRateMap, new ManualScheduleShowParamModel(formShowParameter));
        // 获取分录表格控件
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");


        // createEntryAp adds only groups at the top level. For each group, every direct child (a
        // field or a nested group) is built into a runtime control, bound to this view and added
        // to the grid. Deeper levels are not walked here.
        for (ControlAp<?> item : dynamicEntryAp.getItems()) {
            if (item instanceof EntryFieldAp) {
                Control fieldEdit = item.buildRuntimeControl();
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add((Control) fieldEdit);
            } else if (item instanceof EntryFieldGroupAp) {
                for (ControlAp<?> controlAp : ((EntryFieldGroupAp) item).getItems()) {
                    Control fieldEdit = controlAp.buildRuntimeControl();
                    fieldEdit.setView(this.getView());
                    entryGrid.getItems().add((Control) fieldEdit);
                }
            }

        }

    }

    /**
     * 动态加载自定义控件
     *
     * @param e 事件参数
     */
    public void onGetControl(OnGetControlArgs e) {
        // The key decides the branch. For entryentity a whole grid is assembled. For any other
        // key, the dimensions and shifts are scanned for an editor whose rebuilt key equals the
        // requested key.
        String key = e.getKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 维度字段
        List<FillDimensionModel> dimensionList = getFillDimensionList(formShowParameter);
        if ("entryentity".equals(key)) {
            EntryGrid entryGrid = new EntryGrid();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);
            // Takes the control already on the event, or else searches the form tree for
            // entryentity.
            EntryGrid oGrid = (EntryGrid) e.getControl();
            if (oGrid == null) {
                oGrid = (EntryGrid) findControl();
            }
            // The editors are appended to the original grid's item list. Afterwards all of that
            // grid's items are copied into the new grid, which replaces the control on the event.
            for (FillDimensionModel fillDimension : dimensionList) {
                if (fillDimension.getField() instanceof TextAreaField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = fillDimension.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextAreaEdit textAreaEdit = new TextAreaEdit();
                            // The text area key is the full form id, the shift id and
                            // SHOW_END_FLAG. registerEntityType gives the property the same name,
                            // and addWorkingDayGroups gives the column the same name. For example,
                            // form id "a_b" with shift 7 gives "a_b_7" followed by the flag.
                            textAreaEdit.setKey(fillDimension.getFormId() + "_" + shiftModel.getShiftId() + SHOW_END_FLAG);
                            textAreaEdit.setEntryKey("entryentity");
                            textAreaEdit.setView(this.getView());
                            textAreaEdit.setFireEvtUp(Boolean.TRUE);
                            oGrid.getItems().add((Control) textAreaEdit);
                        }
                    }
                } else if (fillDimension.getField() instanceof TextField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = fillDimension.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextEdit fieldEdit = new TextEdit();
                            // Text field keys use only the part of the form id before the first
                            // underscore. Form id "a_b" with shift 7 gives "a_7" followed by
                            // STORE_END_FLAG. A form id without an underscore is used whole.
                            String[] split = fillDimension.getFormId().split("_");
                            String dateOrLineKey = split[0];
                            fieldEdit.setKey(dateOrLineKey + "_" + shiftModel.getShiftId() + STORE_END_FLAG);
                            fieldEdit.setEntryKey("entryentity");
                            fieldEdit.setView(this.getView());
                            fieldEdit.setFireEvtUp(Boolean.TRUE);
                            oGrid.getItems().add((Control) fieldEdit);
                        }
                    }
                    // The plan date dimension also gets its own editor keyed by PLANDATE, matching
                    // the plain text property that registerEntityType adds.
                    if (PLANDATE.equals(fillDimension.getFormId())) {
                        TextEdit fieldEdit = new TextEdit();
                        fieldEdit.setKey(fillDimension.getFormId());
                        fieldEdit.setEntryKey("entryentity");
                        fieldEdit.setView(this.getView());
                        oGrid.getItems().add((Control) fieldEdit);
                    }
                }
            }
            entryGrid.getItems().addAll(oGrid.getItems());
            e.setControl(entryGrid);
        } else {
            // Every shift of every dimension is checked. When more than one key matches, the last
            // match set on the event is the one that stays.
            for (FillDimensionModel fillDimensionModel : dimensionList) {
                String formId = fillDimensionModel.getFormId();
                if (fillDimensionModel.getField() instanceof TextAreaField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = fillDimensionModel.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextAreaEdit textAreaEdit = new TextAreaEdit();
                            String matchKey = formId + "_" + shiftModel.getShiftId() + SHOW_END_FLAG;
                            // The candidate key is built exactly as in the entryentity branch, so
                            // a request for any registered text area property finds its editor.
                            if (!key.equals(matchKey)) continue;
                            textAreaEdit.setKey(key);
                            textAreaEdit.setEntryKey("entryentity");
                            textAreaEdit.setView(this.getView());
                            textAreaEdit.setFireEvtUp(Boolean.TRUE);
                            e.setControl(textAreaEdit);
                        }
                    }
                } else if (fillDimensionModel.getField() instanceof TextField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = fillDimensionModel.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextEdit fieldEdit = new TextEdit();
                            String[] split = formId.split("_");
                            String dateOrLineKey = split[0];
                            String matchKey = dateOrLineKey + "_" + shiftModel.getShiftId() + STORE_END_FLAG;
                            // The same first-segment rule as above: for form id "a_b" and shift 7,
                            // only a request for "a_7" followed by STORE_END_FLAG is answered.
                            if (!key.equals(matchKey)) continue;
                            fieldEdit.setKey(key);
                            fieldEdit.setEntryKey("entryentity");
                            fieldEdit.setView(this.getView());
                            fieldEdit.setFireEvtUp(Boolean.TRUE);
                            e.setControl(fieldEdit);
                        }
                    }
                    if (PLANDATE.equals(formId) && key.equals(formId)) {
                        TextEdit fieldEdit = new TextEdit();
                        fieldEdit.setKey(formId);
                        fieldEdit.setEntryKey("entryentity");
                        fieldEdit.setView(this.getView());
                        fieldEdit.setFireEvtUp(Boolean.TRUE);
                        e.setControl(fieldEdit);
                    }
                }
            }
        }
    }

    /**
     * 添加行
     *
     * @param e 事件参数
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp prop = e.getEntryProp();
        String key = prop.getName();
        if (StringUtils.equals(key, "entryentity")) {
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                // Row indexes start at zero, so the sequence starts at 1: a row added at index 0
                // gets 1 and a row at index 4 gets 5. Only rows added to entryentity are numbered.
                this.getModel().setValue(PLANDATE, rowDataEntity.getRowIndex() + 1, rowDataEntity.getRowIndex());
            }
        }
    }

    /**
     * 创建一个EntryAp
     *
     * @param dimensionList     维度列表
     * @param paramModel        维度
     * @param capacityLoadRate  产能负荷率
     * @return EntryAp
     */
    private EntryAp createEntryAp(List<FillDimensionModel> dimensionList, Map<String, ManualSchedulPlanCalResultModel> capacityLoadRate, ManualScheduleShowParamModel paramModel) {
        // Builds grid metadata with one top-level header group per dimension, hides the sequence
        // column and sets order-and-filter to 1. An empty dimension list yields a grid with no
        // columns.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        entryAp.setShowSeq(Boolean.FALSE);
        entryAp.setOrderAndFilter(1);
        if (dimensionList.size() > 0) {
            for (FillDimensionModel fillDimension : dimensionList) {
                String name = fillDimension.getName();
                // Dimensions whose name contains STORE_END_FLAG get no column group here.
                if (name.contains(STORE_END_FLAG)) {
                    continue;
                }
                // Week columns carry per-shift load figures and colours. Other dimensions get
                // fixed header labels and a single sequence column.
                if (fillDimension.getIsWeekColumn()) {
                    handleWeekDimension(entryAp, fillDimension, capacityLoadRate, paramModel);
                } else {
                    handleNormalDimension(entryAp, fillDimension, paramModel);
                }
            }
        }
        return entryAp;
    }

    /**
     * Adds one property to the entryentity type for each shift of each dimension, using the same
     * key rules as onGetControl: a text area dimension gives formId_shiftId plus SHOW_END_FLAG,
     * and a text dimension gives the first form id segment with the shift id plus STORE_END_FLAG.
     * A dimension without a work calendar adds no shift properties. The plan date dimension also
     * adds a plain text property.
     */
    private void registerEntityType(MainEntityType newMainType) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        List<FillDimensionModel> dimensionList = getFillDimensionList(formShowParameter);
        if (dimensionList.size() > 0) {
            for (FillDimensionModel dimension : dimensionList) {
                String formId = dimension.getFormId();
                if (dimension.getField() instanceof TextAreaField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = dimension.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextAreaProp textAreaProp = new TextAreaProp();
                            textAreaProp.setName(formId + "_" + shiftModel.getShiftId() + SHOW_END_FLAG);
                            entryType.addProperty(textAreaProp);
                        }
                    }
                } else if (dimension.getField() instanceof TextField) {
                    ManualWorkCalendarModel manualWorkCalendarModel = dimension.getManualWorkCalendarModel();
                    if (null != manualWorkCalendarModel) {
                        List<ManualShiftModel> shiftModels = manualWorkCalendarModel.getShiftModels();
                        for (ManualShiftModel shiftModel : shiftModels) {
                            TextProp fieldProp = new TextProp();
                            // For example, form id "a_b" and shift 7 give the property "a_7"
                            // followed by STORE_END_FLAG, which is the key onGetControl answers
                            // for this field.
                            String[] split = formId.split("_");
                            String dateOrLineKey = split[0];
                            fieldProp.setName(dateOrLineKey + "_" + shiftModel.getShiftId() + STORE_END_FLAG);
                            entryType.addProperty(fieldProp);
                        }
                    }
                    if (PLANDATE.equals(formId)) {
                        TextProp fieldProp = new TextProp();
                        fieldProp.setName(formId);
                        entryType.addProperty(fieldProp);
                    }
                }
            }
        }
    }


    /**
     * 处理周维度列
     *
     * @param entryAp           实体Ap
     * @param fillDimension     维度
     * @param capacityLoadRate  产能负荷率
     * @param paramModel        维度
     */
    private void handleWeekDimension(EntryAp entryAp, FillDimensionModel fillDimension,
                                     Map<String, ManualSchedulPlanCalResultModel> capacityLoadRate, ManualScheduleShowParamModel paramModel) {
        // 创建主分组，名称为字段的名称
        EntryFieldGroupAp mainGroup = createFieldGroup(fillDimension.getFormId(), fillDimension.getName());

        // 获取一个默认的工作日历
        ManualWorkCalendarModel calendarModel = fillDimension.getManualWorkCalendarModel();
        // 如果有工作日历,添加详细数据和班次字段;
        if (calendarModel != null) {
            // On a non-working day the dimension gets one fixed set of header groups. There are no
            // shift columns and no load rate lookup.
            if (!calendarModel.getWorkDay()) {
                // 如果是非工作日，则添加非工作日分组
                // 构造键
                String key = paramModel.getOpenNodeId() + "_" + fillDimension.getFormId();
                // The key order depends on how the workbench was opened. The line open type puts
                // the open node id first; otherwise the form id comes first. The per-shift keys
                // below follow the same rule.
                if (!paramModel.isLineOpenType()) {
                    key = fillDimension.getFormId() + "_" + paramModel.getOpenNodeId();
                }
                // Outside day model, the non-working day column has an empty title. In day model
                // it shows the dimension name.
                String fieldName = "";
                if (paramModel.isDayModel()) {
                    fieldName = fillDimension.getName();
                }
                addNonWorkingDayGroups(mainGroup, fillDimension.getFormId(), fieldName, key);
            } else {
                // Each shift gets its own load rate group, and its key adds the shift id. For
                // example, node 5, form "f" and shift 7 give "5_f_7" when opened by line, and
                // "f_5_7" otherwise.
                for (ManualShiftModel shiftModel : calendarModel.getShiftModels()) {
                    long shiftId = shiftModel.getShiftId();
                    // 构造键
                    String key = paramModel.getOpenNodeId() + "_" + fillDimension.getFormId() + "_" + shiftId;
                    if (!paramModel.isLineOpenType()) {
                        key = fillDimension.getFormId() + "_" + paramModel.getOpenNodeId() + "_" + shiftId;
                    }
                    // When the map has no entry for the key, or a figure in it is null, that
                    // figure stays "0".
                    ManualSchedulPlanCalResultModel manualSchedulPlanCalResultModel = capacityLoadRate.getOrDefault(key, null);
                    String loadRate = "0";
                    String remainCapacity = "0";
                    // Non-zero values are rounded half up to two places, so 87.456 shows as
                    // "87.46" and 12.5 as "12.50". A value equal to zero at any scale shows as
                    // "0".
                    if (manualSchedulPlanCalResultModel != null && manualSchedulPlanCalResultModel.getLoadRate() != null) {
                        loadRate = manualSchedulPlanCalResultModel.getLoadRate().compareTo(BigDecimal.ZERO) == 0 ?
                                "0" : manualSchedulPlanCalResultModel.getLoadRate().setScale(2, RoundingMode.HALF_UP).toString();
                    }
                    if (manualSchedulPlanCalResultModel != null && manualSchedulPlanCalResultModel.getRemainCapacity() != null) {
                        remainCapacity = manualSchedulPlanCalResultModel.getRemainCapacity().compareTo(BigDecimal.ZERO) == 0 ?
                                "0" : manualSchedulPlanCalResultModel.getRemainCapacity().setScale(2, RoundingMode.HALF_UP).toString();
                    }
                    // The column title is the shift name. In day model it is replaced by the
                    // dimension name.
                    String fieldName = shiftModel.getShiftName();
                    if (paramModel.isDayModel()) {
                        fieldName = fillDimension.getName();
                    }
                    addWorkingDayGroups(mainGroup, fillDimension.getFormId() + "_" + shiftId, fieldName, loadRate, remainCapacity, key);
                }
            }
            // In day model the dimension-name header level is dropped. Only the first child group
            // is added: the first shift's load rate group, or the non-working day group.
            if (paramModel.isDayModel()) {
                mainGroup = (EntryFieldGroupAp) mainGroup.getItems().get(0);
            }
        }
        // 将主分组添加到EntryAp中
        entryAp.getItems().add(mainGroup);
    }

    /**
     * 处理普通维度
     *
     * @param entryAp        实体Ap
     * @param paramModel     维度
     * @param fillDimension  维度字段
     */
    private void handleNormalDimension(EntryAp entryAp, FillDimensionModel fillDimension, ManualScheduleShowParamModel paramModel) {
        // 创建主分组，名称为字段的名称
        EntryFieldGroupAp mainGroup = createFieldGroup(fillDimension.getFormId(), fillDimension.getName());

        // 产能负荷率
        EntryFieldGroupAp loadRateGroup = createFieldGroup(fillDimension.getFormId(),
                ResManager.loadKDString("产能负荷率", "ManualScheduleCalendarFormPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
        // The header levels nest as follows: dimension name, then the capacity load rate label,
        // then the remaining capacity (hours) label, then any extension groups, then the
        // sequence/shift column. All three groups use the dimension's form id as both id and key.
        mainGroup.getItems().add(loadRateGroup);

        // 剩余产能小时
        EntryFieldGroupAp remainingCapacityGroup = createFieldGroup(fillDimension.getFormId(),
                ResManager.loadKDString("剩余产能（小时）", "ManualScheduleCalendarFormPlugin_1", "mmc-pfcs-formplugin", new Object[0]));
        loadRateGroup.getItems().add(remainingCapacityGroup);
        // This column is keyed by the bare form id. It is read-only for new and edited rows, and
        // at 130px it is wider than the 125px shift columns.
        EntryFieldAp shiftField = createTextField(fillDimension.getFormId(), ResManager.loadKDString("生产顺序\\班次", "ManualScheduleCalendarFormPlugin_2", "mmc-pfcs-formplugin", new Object[0]));
        // In day model the title names the dimension after the sequence label, instead of the word
        // for shift.
        if (paramModel.isDayModel()){
            shiftField.setName(new LocaleString(ResManager.loadKDString("生产顺序", "ManualScheduleCalendarFormPlugin_3", "mmc-pfcs-formplugin", new Object[0]) + "\\" + fillDimension.getName()));
        }
        shiftField.setLock("new,edit");
        setWidth(shiftField, "130px");

        // The extension groups may be null or empty. In that case setExtGroup places the column
        // directly under the remaining capacity group.
        List<EntryFieldGroupAp> normalDimension = getNormalDimension();

        setExtGroup(normalDimension, remainingCapacityGroup, shiftField);

        // Day model drops the top dimension-name level, so the load rate label group becomes the
        // top-level group.
        if (paramModel.isDayModel()) {
            mainGroup = loadRateGroup;
        }

        // 将主分组添加到EntryAp中
        entryAp.getItems().add(mainGroup);
    }

    /**
     * 添加非工作日分组
     *
     * @param mainGroup  主分组
     * @param formId     表单ID
     * @param fieldName  字段名称
     * @param key        键
     */
    private void addNonWorkingDayGroups(EntryFieldGroupAp mainGroup, String formId, String fieldName, String key) {
        // Non-working days show fixed headers of "0%" load and "0" remaining capacity. Both groups
        // are keyed by the form id alone.
        EntryFieldGroupAp loadRateGroup = createFieldGroup(formId, "0%");
        EntryFieldGroupAp remainingCapacityGroup = createFieldGroup(formId, "0");
        // Extension groups are requested with the node/form key that handleWeekDimension built for
        // this day.
        List<EntryFieldGroupAp> nonWorkingDayGroups = getDayGroups(key);
        // A single locked text area keyed by the form id stands for the whole day. Unlike working
        // days, it has no per-shift key.
        EntryFieldAp shiftField = createTextAreaField(formId, fieldName);
        shiftField.setLock("new,edit");
        mainGroup.getItems().add(loadRateGroup);
        loadRateGroup.getItems().add(remainingCapacityGroup);
        setExtGroup(nonWorkingDayGroups, remainingCapacityGroup, shiftField);
    }

    /**
     * 获取非工作日扩展分组
     *
     * @param key  key
     * @return List<EntryFieldGroupAp>
     */
    protected List<EntryFieldGroupAp> getDayGroups(String key) {
        // Each call creates a new proxy with ScheduleWorkbenchServiceImpl as the default and asks
        // it for the non-working day groups for this key.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        // The callback's result is captured in the reference. If the callback never runs, null is
        // returned, and setExtGroup treats null like an empty list.
        AtomicReference<List<EntryFieldGroupAp>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent((service) -> {
            List<EntryFieldGroupAp> entryFieldGroupAps = service.addNonWorkingDayGroups(key);
            reference.set(entryFieldGroupAps);
            return reference.get();
        });
        return reference.get();
    }

    /**
     * 获取当前周日期分组
     *
     * @param key  key
     * @return List<EntryFieldGroupAp>
     */
    protected List<EntryFieldGroupAp> getWeekDayGroups(String key) {
        // Uses the same proxy pattern as getDayGroups, asking for the groups placed under a
        // working-day shift for its node/form/shift key.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<List<EntryFieldGroupAp>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent((service) -> {
            List<EntryFieldGroupAp> entryFieldGroupAps = service.addHandleWeekDimension(key);
            reference.set(entryFieldGroupAps);
            return reference.get();
        });
        return reference.get();
    }

    /**
     * 获取普通维度
     *
     * @return List<EntryFieldGroupAp>
     */
    protected List<EntryFieldGroupAp> getNormalDimension() {
        // Uses the same proxy pattern with no key, so the extension groups do not depend on which
        // normal dimension is being built. A new list is requested for each dimension.
        PluginProxy<ScheduleWorkbenchService> pluginProxy = PluginProxy.create(new ScheduleWorkbenchServiceImpl(), ScheduleWorkbenchService.class, PFCS_SCHEDULEWORKBENCH_EXT, null);
        AtomicReference<List<EntryFieldGroupAp>> reference = new AtomicReference<>();
        pluginProxy.callReplaceIfPresent((service) -> {
            List<EntryFieldGroupAp> entryFieldGroupAps = service.addHandleNormalDimension();
            reference.set(entryFieldGroupAps);
            return reference.get();
        });
        return reference.get();
    }

    /**
     * 将扩展分组逐级嵌套到剩余产能分组下，最末级挂班次字段
     */
    private void setExtGroup(List<EntryFieldGroupAp> weekDayGroups, EntryFieldGroupAp remainingCapacityGroup, EntryFieldAp shiftField) {
        // Chains the groups into one vertical header path under the remaining capacity group, with
        // the field at the bottom. Groups A and B give remaining capacity, then A, then B, then
        // the field. With no groups, the field sits directly under remaining capacity.
        if (weekDayGroups != null && weekDayGroups.size() > 0) {
            remainingCapacityGroup.getItems().add(weekDayGroups.get(0));
            // Each group except the last gets the next group as its child, and the last group
            // takes the field. A single group therefore holds the field directly.
            for (int i = 0; i < weekDayGroups.size(); i++) {
                EntryFieldGroupAp currentGroup = weekDayGroups.get(i);
                if (i < weekDayGroups.size() - 1) {
                    EntryFieldGroupAp nextGroup = weekDayGroups.get(i + 1);
                    currentGroup.getItems().add(nextGroup);
                } else {
                    currentGroup.getItems().add(shiftField);
                }
            }
        } else {
            remainingCapacityGroup.getItems().add(shiftField);
        }
    }

    /**
     * 添加工作日分组
     *
     * @param mainGroup          主分组
     * @param formId             表单ID
     * @param shiftName          班次名称
     * @param loadRate           负载率
     * @param remainingCapacity  剩余产能小时
     * @param key                键
     */
    private void addWorkingDayGroups(EntryFieldGroupAp mainGroup, String formId, String shiftName, String loadRate, String remainingCapacity, String key) {

        // The warning thresholds come from the inherited colour settings. If either one is
        // missing, the load rate header keeps its default colour.
        Map<String, BigDecimal> countColorSetting = getCountColorSetting();
        BigDecimal forewarnbetween = countColorSetting.get("forewarnbetween");
        BigDecimal forewarnto = countColorSetting.get("forewarnto");

        // 产能负荷率
        EntryFieldGroupAp loadRateGroup = createFieldGroup(formId + LOADRATE_FLAG, loadRate + "%");
        // The header text is the rate followed by "%". loadRate is "0" or a plain decimal string
        // produced by handleWeekDimension, so new BigDecimal can parse it.
        if (null != forewarnbetween && null != forewarnto) {
            BigDecimal loadRateDecimal = new BigDecimal(loadRate);
            // The bands work as follows: below forewarnbetween is normal, from forewarnbetween to
            // forewarnto inclusive is warning, and above forewarnto is overload. With thresholds
            // of 80 and 100, a rate of 79.99 is normal, 80 and 100 are warning, and 100.01 is
            // overload.
            if (loadRateDecimal.compareTo(forewarnbetween) < 0) {
                loadRateGroup.setTableHeaderCellBackColor("#BDE7D5"); // 正常
            } else if (loadRateDecimal.compareTo(forewarnbetween) >= 0 && loadRateDecimal.compareTo(forewarnto) <= 0) {
                loadRateGroup.setTableHeaderCellBackColor("#FFE6C5"); // 预警
            } else if (loadRateDecimal.compareTo(forewarnto) > 0) {
                loadRateGroup.setTableHeaderCellBackColor("#FED2D2"); // 超载
            }
        }

        // 剩余产能小时
        EntryFieldGroupAp remainingCapacityGroup = createFieldGroup(formId + REMAININGCAPACITY_FLAG, remainingCapacity);
        // 班次字段
        EntryFieldAp shiftField = createTextAreaField(formId + SHOW_END_FLAG, shiftName);
        // 存储生产顺序
        EntryFieldAp shiftValueField = createTextField(formId + STORE_END_FLAG, shiftName + STORE_END_FLAG);
        setWidth(shiftValueField, "125px");

        // 获取当前周日期分组
        List<EntryFieldGroupAp> weekDayGroups = getWeekDayGroups(key);

        // 将次级分组添加到主分组中
        mainGroup.getItems().add(loadRateGroup);

        // 将剩余产能小时分组添加到次级分组中
        loadRateGroup.getItems().add(remainingCapacityGroup);

        // formId here already ends with the shift id, so the text area key formId + SHOW_END_FLAG
        // matches the property that registerEntityType adds. The text area ends up at the deepest
        // level under any week-day groups.
        setExtGroup(weekDayGroups, remainingCapacityGroup, shiftField);
    }

    /**
     * 创建一个字段分组
     *
     * @param formId  表单ID
     * @param name    字段名称
     * @return EntryFieldGroupAp
     */
    private EntryFieldGroupAp createFieldGroup(String formId, String name) {
        // The same string is used as both id and key, so groups built from the same form id share
        // both.
        EntryFieldGroupAp group = new EntryFieldGroupAp();
        group.setId(formId);
        group.setKey(formId);
        group.setName(new LocaleString(name));
        return group;
    }

    /**
     * 创建一个文本字段
     *
     * @param formId  表单ID
     * @param name    字段名称
     * @return EntryFieldAp
     */
    private EntryFieldAp createTextField(String formId, String name) {
        // The view element and its TextField share the same id. The column fires update events and
        // its text is centered.
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(formId);
        fieldAp.setKey(formId);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        fieldAp.setTextAlign("center");
        TextField textField = new TextField();
        textField.setId(formId);
        fieldAp.setField(textField);
        return fieldAp;
    }

    /**
     * 创建一个多行文本字段
     *
     * @param formId  表单ID
     * @param name    字段名称
     * @return EntryFieldAp
     */
    private EntryFieldAp createTextAreaField(String formId, String name) {
        // Works like createTextField but is backed by a TextAreaField and fixed at 125px wide.
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(formId);
        fieldAp.setKey(formId);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        fieldAp.setTextAlign("center");
        setWidth(fieldAp, "125px");
        TextAreaField textField = new TextAreaField();
        textField.setId(formId);
        fieldAp.setField(textField);
        return fieldAp;
    }

    /**
     * 获取产能负荷率
     *
     * @param showParameter 显示参数
     * @return 产能负荷率
     */
    @SuppressWarnings("unchecked")
    private Map<String, ManualSchedulPlanCalResultModel> getCapacityLoadRateMap(FormShowParameter showParameter) {
        // Reads back the Base64 map that loadCustomControlMetas stored on the show parameter. It
        // holds only the figures cached then; nothing is recalculated here.
        String paramString = (String) showParameter.getCustomParam("CapacityLoadRate");
        return (Map<String, ManualSchedulPlanCalResultModel>) SerializationUtils.deSerializeFromBase64(paramString);
    }

    /**
     * 查找控件
     */
    private Control findControl() {
        // Starts at the form root and looks for the entryentity control. Returns null when no such
        // control exists.
        FormRoot root = (FormRoot) getView().getRootControl();
        return findControl("entryentity", root.getItems());

    }

    /**
     * 递归查找控件
     */
    private Control findControl(String key, List<Control> items) {
        // Depth-first search: each control is checked before the children of a container, and the
        // first match found is returned.
        for (Control ctl : items) {
            if (key.equals(ctl.getKey()))
                return ctl;
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container) ctl).getItems());
                if (subCtl != null)
                    return subCtl;
            }
        }
        return null;
    }


    /**
     * 设置控件宽度
     * @param fieldAp 控件
     * @param width 宽度
     */
    private void setWidth(EntryFieldAp fieldAp, String width) {
        // The width is stored as a LocaleString holding a CSS-style size such as "125px".
        fieldAp.setWidth(new LocaleString(width));
    }

}
