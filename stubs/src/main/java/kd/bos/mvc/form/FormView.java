// Stand-in for the platform's form view: one open form with its model, controls, page cache and
// plugins. It fires the platform's events and prints what the user would see through standin.Host.
package kd.bos.mvc.form;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Donothing;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.radar.RadarChart;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Metadata;
import standin.Store;

public class FormView implements IFormView {
    protected final Metadata meta;
    protected final String pageId;
    protected final FormShowParameter showParameter;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected FormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private FormView parent;
    private Object returnData;
    /** per control key: what the plugins set on it beside its value (min, visible, meta) */
    private final Map<String, Map<String, Object>> controlStates = new LinkedHashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        private final Map<String, String> values = new HashMap<>();

        @Override
        public void put(Map<String, String> map) {
            values.putAll(map);
        }

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    };
    private final Map<String, int[]> selections = new HashMap<>();
    /** per toolbar key: the plugins its item clicks reach */
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new HashMap<>();
    /** entry, row, field: the marks the user sees on a cell (locked, a colour) */
    private final Map<String, Map<Integer, Map<String, Set<String>>>> marks = new HashMap<>();

    public FormView(Metadata meta, String pageId, FormShowParameter showParameter, List<String> pluginClasses) {
        this.meta = meta;
        this.pageId = pageId;
        this.showParameter = showParameter;
        for (String name : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + name + " can't be made", e);
            }
        }
    }

    public String getPageId() {
        return pageId;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /**
     * Binds the data to the view: initialize, registerListener, the new-data events for new data,
     * beforeBindData, then afterBindData. What the plugins set while the form opens is not a change
     * of the user's.
     */
    public void open(DynamicObject data) {
        model = new FormDataModel(this, runtimeData(data));
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        bind();
    }

    /** New data is created first (createNewData, afterCreateNewData); then the data is bound. */
    private void bind() {
        EventObject e = new EventObject(this);
        if (Store.pk(model.getDataEntity(true).getPkValue()) == null) {
            meta.defaultRows.forEach((entry, rows) -> model.batchCreateNewEntryRow(entry, rows));
            meta.currentUserFields.forEach(field -> model.getDataEntity().set(field, RequestContext.get().getCurrUserId()));
            meta.todayFields.forEach(field -> model.getDataEntity().set(field, LocalDate.now().toString()));
            BizDataEventArgs biz = new BizDataEventArgs(this);
            plugins.forEach(p -> p.createNewData(biz));
            if (biz.getDataEntity() != null) {
                model = new FormDataModel(this, biz.getDataEntity());
            }
            plugins.forEach(p -> p.afterCreateNewData(e));
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        clearChanges();
    }

    public void setParent(FormView parent) {
        this.parent = parent;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.get().view(pageId);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        Host.get().showForm(this, parameter);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public Object returnData() {
        return returnData;
    }

    /** A plugin closes its form: it closes at once, with no question about changes. */
    @Override
    public void close() {
        Host.get().close(this, true);
    }

    /** The change states of the form's record and of its entries' rows. */
    private List<DataEntityState> changeStates() {
        DynamicObject data = model.getDataEntity(true);
        List<DataEntityState> states = new ArrayList<>();
        states.add(data.getDataEntityState());
        for (DynamicProperty p : meta.type.properties().values()) {
            if ("entry".equals(p.kind())) {
                data.getDynamicObjectCollection(p.getName()).forEach(r -> states.add(r.getDataEntityState()));
            }
        }
        return states;
    }

    private void clearChanges() {
        changeStates().forEach(DataEntityState::clear);
    }

    /** Whether the user changed a field that still keeps its change mark. */
    public boolean isDataChanged() {
        return changeStates().stream().anyMatch(DataEntityState::isBizChanged);
    }

    /** Fires beforeClosed in the plugins. */
    public BeforeClosedEvent beforeClose() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        return e;
    }

    /** The form this one was opened from hears of its close through the plugin its callback names. */
    public void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        plugins.stream().filter(p -> p.getClass().getName().equals(callBack.getClassName())).forEach(p -> p.closedCallBack(e));
    }

    public void addItemClickListeners(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /** The user clicks a button: its click listeners hear of it. */
    public void click(String key) {
        Control c = getControl(key);
        if (!(c instanceof Button)) {
            throw new IllegalArgumentException(meta.id + " has no button " + key);
        }
        ((Button) c).clickListeners().forEach(l -> l.click(new EventObject(c)));
    }

    public Map<String, Object> controlState(String key) {
        return controlStates.computeIfAbsent(key, k -> new LinkedHashMap<>());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            controlState(key).put("visible", visible);
        }
        Host.print("[visible] " + visible + " " + Arrays.asList(keys));
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlState(key).put("meta", config);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        Host.print("[message] " + withDetail(msg, detail));
    }

    @Override
    public void showSuccessNotification(String msg) {
        Host.print("[success] " + msg);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public FormDataModel model() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (!controls.containsKey(key)) {
            DynamicProperty p = field(key);
            Control c = null;
            if (p != null && "entry".equals(p.kind())) {
                c = new EntryGrid(key, this);
            } else if (p != null && ("date".equals(p.kind()) || "datetime".equals(p.kind()))) {
                c = "date".equals(p.kind()) ? new DateEdit(key, this) : new DateTimeEdit(key, this);
            } else if (p != null) {
                c = "bd_measureunits".equals(p.target()) ? new UnitEdit(key, this)
                        : p.isRef() || "refs".equals(p.kind()) ? new BasedataEdit(key, this) : new Control(key, this);
            } else if ("Button".equals(meta.controls.get(key))) {
                c = new Button(key, this);
            } else if ("FilterGrid".equals(meta.controls.get(key))) {
                c = new FilterGrid(key, this);
            } else if ("Label".equals(meta.controls.get(key))) {
                c = new Label(key, this);
            } else if ("FilterContainer".equals(meta.controls.get(key))) {
                c = new FilterContainer(key, this);
            } else if ("RadarChart".equals(meta.controls.get(key))) {
                c = new RadarChart(key, this);
            } else if ("Tab".equals(meta.controls.get(key))) {
                c = new Tab(key, this, meta.controls.entrySet().stream().filter(t -> "TabPage".equals(t.getValue())).map(Map.Entry::getKey)
                        .findFirst().orElse(null));
            } else if ("ProgressBar".equals(meta.controls.get(key))) {
                c = new ProgressBar(key, this);
            } else if ("TreeView".equals(meta.controls.get(key))) {
                c = new TreeView(key, this);
            } else if ("Search".equals(meta.controls.get(key))) {
                c = new Search(key, this);
            } else if ("CustomControl".equals(meta.controls.get(key))) {
                c = new CustomControl(key, this);
            } else if ("CustomChart".equals(meta.controls.get(key))) {
                c = new CustomChart(key, this);
            } else if (meta.controls.containsKey(key)) {
                c = new Control(key, this);
            }
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            plugins.forEach(plugin -> plugin.onGetControl(args));
            c = args.getControl();
            controls.put(key, c);
        }
        return (T) controls.get(key);
    }

    /** A field (or entry) of the form, in the header or in an entry; null when there is none. */
    public DynamicProperty field(String key) {
        DynamicObjectType type = type();
        String entry = type.entryOf(key);
        return entry == null ? type.property(key) : type.entryProperty(entry).itemType().property(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            Set<String> cell = mark(type().entryOf(key), row, key);
            if (enable) {
                cell.remove("locked");
            } else {
                cell.add("locked");
            }
        }
    }

    /** The marks of one cell of an entry row. */
    public Set<String> mark(String entry, int row, String field) {
        return marks.computeIfAbsent(entry, k -> new HashMap<>()).computeIfAbsent(row, k -> new LinkedHashMap<>())
                .computeIfAbsent(field, k -> new LinkedHashSet<>());
    }

    public Map<String, Set<String>> marks(String entry, int row) {
        return marks.getOrDefault(entry, new HashMap<>()).getOrDefault(row, new LinkedHashMap<>());
    }

    /** Rows were removed from an entry: its selection and cell marks are gone. */
    public void clearEntryState(String entry) {
        selections.remove(entry);
        marks.remove(entry);
    }

    public int[] selectedRows(String entry) {
        return selections.getOrDefault(entry, new int[0]);
    }

    @Override
    public void showTipNotification(String msg) {
        Host.print("[tip] " + Host.line(msg));
    }

    @Override
    public void showErrorNotification(String msg) {
        Host.print("[error] " + Host.line(msg));
    }

    /** A message with its detail, as one printed line. */
    private static String withDetail(String msg, String detail) {
        return Host.line(detail).isEmpty() ? msg : msg + " " + Host.line(detail);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        Host.get().confirm(this, listener, msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** Runs an operation; its result fails when the operation is unknown or a plugin cancels it. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        OperationResult result = new OperationResult();
        String type = meta.operationType(operateKey);
        if (type == null) {
            Host.print("[op] " + operateKey + " failed: " + meta.id + " has no such operation");
            result.setSuccess(false);
            return result;
        }
        FormOperate op = "donothing".equals(type) ? new Donothing(operateKey, type, option) : new FormOperate(operateKey, type, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.print("[op] " + operateKey + " cancelled");
            result.setSuccess(false);
            return result;
        }
        if ("close".equals(type)) {
            Host.print("[op] " + operateKey + " ok");
            Host.get().close(this, false);
            return result;
        }
        doOperation(op);
        Host.print("[op] " + operateKey + " ok");
        result.getSuccessPkIds().addAll(operatedPks());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /** The records an operation ran on: the form's own record. */
    protected List<Object> operatedPks() {
        Object pk = model.getDataEntity(true).getPkValue();
        return Store.pk(pk) == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(pk));
    }

    /** The platform's own part of an operation, by its kind. */
    protected void doOperation(FormOperate op) {
        String entry = meta.operationEntry(op.getOperateKey());
        switch (op.getType()) {
            case "save":
                Host.print("[saved] " + meta.type.getName() + " [" + Store.get().save(model.getDataEntity(true)) + "]");
                clearChanges();
                break;
            case "newentry":
                int added = model.batchCreateNewEntryRow(entry, 1)[0];
                model.focus(entry, added);
                AfterAddRowEventArgs addRow = new AfterAddRowEventArgs(field(entry), new RowDataEntity[]{new RowDataEntity(added)});
                plugins.forEach(p -> p.afterAddRow(addRow));
                break;
            case "refresh":
                Object pk = Store.pk(model.getDataEntity(true).getPkValue());
                DynamicObject stored = pk == null ? null : Store.get().load(meta.id, pk);
                model = new FormDataModel(this, stored != null ? stored : new DynamicObject(meta.type));
                bind();
                break;
            case "deleteentry":
                int[] rows = selectedRows(entry).length > 0 ? selectedRows(entry) : new int[]{model.focusRow(entry)};
                if (model.getEntryEntity(entry).size() > rows[rows.length - 1]) {
                    BeforeDeleteRowEventArgs beforeDelete = new BeforeDeleteRowEventArgs(meta.type.property(entry), rows);
                    plugins.forEach(p -> p.beforeDeleteRow(beforeDelete));
                    if (!beforeDelete.isCancel()) {
                        model.deleteEntryRows(entry, rows);
                        AfterDeleteRowEventArgs afterDelete = new AfterDeleteRowEventArgs(meta.type.property(entry));
                        plugins.forEach(p -> p.afterDeleteRow(afterDelete));
                    }
                }
                break;
            default:
        }
    }

    public void firePropertyChanged(DynamicProperty property, int row, Object oldValue, Object newValue) {
        PropertyChangedArgs e = new PropertyChangedArgs(property, new ChangeData[]{new ChangeData(row, oldValue, newValue)});
        plugins.forEach(p -> p.propertyChanged(e));
    }

    /** The user edits a field: a reference is given by id or number, several by "id,id", "null" clears. */
    public void userSet(String key, String text, Integer row) {
        if (getControl(key) instanceof FilterGrid) {
            ((FilterGrid) getControl(key)).SetValue(SerializationUtils.fromJsonString(text, FilterCondition.class));
            return;
        }
        DynamicProperty p = field(key);
        if (p == null) {
            throw new IllegalArgumentException(meta.id + " has no field " + key);
        }
        String entry = type().entryOf(key);
        int at = row != null ? row : model.focusRow(entry);
        Object value = "null".equals(text) ? null : text;
        if (value != null && p.isRef() && !text.matches("\\d+")) {
            String entity = "ref".equals(p.kind()) ? p.target() : (String) model.getValue(p.target(), at);
            DynamicObject found = Store.get().query(entity, "id", new QFilter[]{new QFilter("number", "=", text)}, null).stream().findFirst().orElse(null);
            value = found == null ? null : found.getPkValue();
        }
        if (value != null && "refs".equals(p.kind())) {
            value = text.split(",");
        }
        if (entry != null) {
            model.focus(entry, at);
        }
        model.setValue(key, value, at);
    }

    /** The user selects entry rows: the grid's row click listeners hear of the last one. */
    public void selectRows(String entry, int[] rows) {
        selections.put(entry, rows);
        int last = rows.length == 0 ? 0 : rows[rows.length - 1];
        model.focus(entry, last);
        EntryGrid grid = getControl(entry);
        for (RowClickEventListener l : grid.rowClickListeners()) {
            l.entryRowClick(new RowClickEvent(grid, last));
        }
    }

    /**
     * The user opens a field's lookup list (or types text into the field, which looks it up by
     * number): the plugins narrow it, and the stored rows it then lists are printed.
     */
    public void f7(String key, int row, String typed) {
        DynamicProperty p = field(key);
        String entity = "itemclass".equals(p.kind()) ? (String) model.getValue(p.target(), row) : p.target();
        BasedataEdit edit = getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(entity);
        list.setAppId(showParameter.getAppId());
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, list, typed == null ? "click" : "getLookUpList");
        for (BeforeF7SelectListener l : edit.f7Listeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.print("[f7] " + key + " cancelled");
            return;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        if (typed != null) {
            filters.add(new QFilter("number", "like", "%" + typed + "%"));
        }
        List<QFilter> tree = list.getTreeFilterParameter().getQFilters();
        Host.print("[f7] " + key + " lists " + entity + " where " + filters
                + (tree.isEmpty() ? "" : " with tree " + tree)
                + (list.getCustomParams().isEmpty() ? "" : " with params " + list.getCustomParams().keySet()));
        List<String> found = new ArrayList<>();
        for (DynamicObject o : Store.get().load(entity, filters.toArray(new QFilter[0]))) {
            found.add(Store.text(o));
        }
        Host.print("[f7] rows " + found);
    }

    /** Prints header values, a field, or the rows of an entry with the marks of their cells. */
    public void show(String key) {
        DynamicProperty p = key == null ? null : field(key);
        if (p != null && "entry".equals(p.kind())) {
            showColumns(key);
            int i = 0;
            for (DynamicObject row : model.getEntryEntity(key)) {
                StringBuilder sb = new StringBuilder("[row] " + key + " " + i + ":");
                for (DynamicProperty f : p.itemType().properties().values()) {
                    if (!"id".equals(f.getName()) && !"entry".equals(f.kind())) {
                        Set<String> cell = marks(key, i).get(f.getName());
                        sb.append(' ').append(f.getName()).append('=').append(Host.line(Store.text(row.get(f.getName()))))
                                .append(cell == null || cell.isEmpty() ? "" : cell.toString());
                    }
                }
                Host.print(sb.toString());
                i++;
            }
        } else if (p != null) {
            Map<String, Object> state = controlStates.get(key);
            Host.print("[value] " + key + " = " + Store.text(model.getValue(key)) + (state == null ? "" : " " + text(state)));
        } else if (key != null) {
            Host.print("[control] " + key + " " + text(controlState(key)));
        } else {
            for (DynamicProperty f : meta.type.properties().values()) {
                if (!"entry".equals(f.kind())) {
                    show(f.getName());
                }
            }
        }
    }

    private static String text(Map<String, Object> state) {
        Map<String, String> shown = new LinkedHashMap<>();
        state.forEach((k, v) -> shown.put(k, v instanceof Map ? SerializationUtils.toJsonString(v) : Store.text(v)));
        return shown.toString();
    }

    @Override
    public String toString() {
        return meta.id + " " + pageId + " " + Arrays.asList(showParameter.getCustomParams());
    }

    /**
     * The user clicks a toolbar item: beforeItemClick fires in the plugins registered for the
     * toolbar; then the item runs its operation, the one named as the item without "bar_".
     */
    public void itemClick(String bar, String item) {
        BeforeItemClickEvent e = new BeforeItemClickEvent(getControl(bar), item);
        itemClickListeners.getOrDefault(bar, new ArrayList<>()).forEach(p -> p.beforeItemClick(e));
        String op = item.startsWith("bar_") ? item.substring(4) : item;
        if (!e.isCancel() && meta.operationType(op) != null) {
            invokeOperation(op);
        }
    }

    /** Whether the user can use a control: a disabled one does not react. */
    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(controlState(key).get("enable"));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            controlState(key).put("enable", enable);
        }
    }

    /** What a plugin set on another view's controls goes to the client: the stand-in has none. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** A plugin selects entry rows: no row click fires. */
    public void select(String entry, int[] rows, int focus) {
        selections.put(entry, rows);
        model.focus(entry, focus);
    }

    /** The user selects a tab page of a tab container. */
    public void selectTab(String tabKey, String pageKey) {
        ((Tab) getControl(tabKey)).select(pageKey);
    }

    /** One tick of a progress bar. */
    public void progress(String key) {
        ((ProgressBar) getControl(key)).tick();
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        Host.get().confirm(this, listener, withDetail(msg, detail));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        Host.get().confirm(this, null, msg);
    }

    /** The result of an operation a plugin ran: its message and the refused records' errors. */
    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        if (result.getMessage() != null) {
            sb.append(' ').append(Host.line(result.getMessage()));
        }
        result.getAllErrorOrValidateInfo().forEach(info -> sb.append(' ').append(Host.line(info.getMessage())));
        Host.print((result.isSuccess() ? "[success] 操作成功。" : "[error] 操作失败。") + sb);
    }

    /** A message of several lines, printed as one. */
    @Override
    public void showMessage(String msg) {
        Host.print("[message] " + Host.line(msg));
    }

    /** A confirm box whose answer comes back with a value of the caller's (the custom value). */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                            Map<Integer, String> btnNameMaps, String customVaule) {
        Host.get().confirm(this, listener, withDetail(msg, detail), customVaule);
    }

    /** the client metadata of the controls the plugins added at run time (loadCustomControlMetas) */
    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();

    /**
     * Before the data is made the plugins send the client the controls the metadata lacks
     * (loadCustomControlMetas) and may give the form a type of its own (getEntityType); new data
     * takes that type.
     */
    private DynamicObject runtimeData(DynamicObject data) {
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(showParameter);
        plugins.forEach(p -> p.loadCustomControlMetas(metas));
        customControlMetas.addAll(metas.getItems());
        GetEntityTypeEventArgs types = new GetEntityTypeEventArgs((MainEntityType) data.getDataEntityType());
        plugins.forEach(p -> p.getEntityType(types));
        return types.getNewEntityType() != null && Store.pk(data.getPkValue()) == null ? new DynamicObject(types.getNewEntityType()) : data;
    }

    /** The type of the form's data, with the fields the plugins gave it. */
    private DynamicObjectType type() {
        return model == null ? meta.type : model.getDataEntity().getDataEntityType();
    }

    /**
     * The values of the form are shown anew (the stand-in always shows the model as it is): the rows
     * come without the cell locks a plugin set on the rows shown before.
     */
    @Override
    public void updateView() {
        marks.values().forEach(rows -> rows.values().forEach(cells -> cells.values().forEach(cell -> cell.remove("locked"))));
    }

    /** The form's top container, holding the controls of its metadata and its entries' grids. */
    @Override
    public Control getRootControl() {
        FormRoot root = new FormRoot("root", this);
        List<String> keys = new ArrayList<>(meta.controls.keySet());
        type().properties().values().stream().filter(p -> "entry".equals(p.kind())).forEach(p -> keys.add(p.getName()));
        keys.stream().map(this::getControl).filter(c -> c != null).forEach(c -> root.getItems().add((Control) c));
        return root;
    }

    /**
     * The column headers of a grid the plugins built at run time, one line per top column: a group's
     * header (a plugin may have set another, and a colour) with its columns in brackets; hidden
     * columns left out.
     */
    @SuppressWarnings("unchecked")
    private void showColumns(String entry) {
        for (Map<String, Object> item : customControlMetas) {
            if (entry.equals(item.get("id"))) {
                for (Object column : (List<Object>) item.get("columns")) {
                    String header = header((Map<String, Object>) column);
                    if (!header.isEmpty()) {
                        Host.print("[column] " + entry + " " + header);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private String header(Map<String, Object> column) {
        Map<String, Object> state = controlStates.getOrDefault((String) column.get("key"), new HashMap<>());
        if (Boolean.FALSE.equals(state.get("visible"))) {
            return "";
        }
        Object color = state.containsKey("thcb") ? state.get("thcb") : column.get("backColor");
        StringBuilder sb = new StringBuilder(String.valueOf(state.getOrDefault("header", column.get("header"))));
        sb.append(color == null ? "" : "{" + color + "}").append(column.containsKey("lock") ? "(locked)" : "");
        List<String> children = new ArrayList<>();
        for (Object child : (List<Object>) column.getOrDefault("items", new ArrayList<>())) {
            String text = header((Map<String, Object>) child);
            if (!text.isEmpty()) {
                children.add(text);
            }
        }
        return children.isEmpty() ? sb.toString() : sb.append(children).toString();
    }

    /** The user clicks a cell of a grid: its row gets the focus, and the grid's cell click listeners hear of it. */
    public void cell(String gridKey, int row, String fieldKey) {
        EntryGrid grid = getControl(gridKey);
        model.focus(gridKey, row);
        CellClickEvent e = new CellClickEvent(grid, row, fieldKey);
        new ArrayList<>(grid.cellClickListeners()).forEach(l -> l.cellClick(e));
    }

    /** The user double-clicks a cell (or a row): it is clicked, then the cell and row double-click listeners hear of it. */
    public void doubleClick(String gridKey, int row, String fieldKey) {
        cell(gridKey, row, fieldKey);
        EntryGrid grid = getControl(gridKey);
        CellClickEvent e = new CellClickEvent(grid, row, fieldKey);
        new ArrayList<>(grid.cellClickListeners()).forEach(l -> l.cellDoubleClick(e));
        new ArrayList<>(grid.rowClickListeners()).forEach(l -> l.entryRowDoubleClick(new RowClickEvent(grid, row)));
    }

    /** The user runs a search in a search box. */
    public void search(String key, String text) {
        ((Search) getControl(key)).enter(text);
    }

    /** The user clicks a node of a tree. */
    public void node(String key, String nodeId) {
        ((TreeView) getControl(key)).click(nodeId);
    }
}
