// Stand-in for the platform's list view: the stored rows of an entity that the list's filters let
// through, the user's selection of them, and the list plugins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Metadata;
import standin.Store;

public class ListView extends FormView implements IListView {
    private final List<QFilter> filters;
    private List<DynamicObject> rows = new ArrayList<>();
    private int[] selected = new int[0];

    public ListView(Metadata meta, String pageId, FormShowParameter showParameter, List<QFilter> filters) {
        super(meta, pageId, showParameter, meta.listPlugins);
        this.filters = filters;
    }

    /**
     * preOpenForm, registerListener, the filter panel, setFilter with the panel's choices, then the
     * rows.
     */
    @Override
    public void open(DynamicObject data) {
        plugins.forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(this)));
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        initFilterContainer();
        SetFilterEvent setFilter = new SetFilterEvent(filters);
        for (AbstractFormPlugin p : plugins) {
            ((AbstractListPlugin) p).setFilter(setFilter);
        }
        load();
    }

    /**
     * The filter panel's columns (the metadata's "filters") as the plugins build them: a column the
     * user chose no value in filters the list by its default values.
     */
    private void initFilterContainer() {
        List<FilterColumn> columns = new ArrayList<>();
        for (String field : meta.filters) {
            columns.add(new CommonFilterColumn(field, choices(field)));
        }
        if (columns.isEmpty()) {
            return;
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
        for (AbstractFormPlugin p : plugins) {
            ((AbstractListPlugin) p).filterContainerInit(args);
        }
        for (FilterColumn c : columns) {
            CommonFilterColumn column = (CommonFilterColumn) c;
            Host.print("[filter] " + column.getFieldName() + " " + column.getComboItems() + " default " + column.getDefaultValues());
            if (filters.stream().noneMatch(f -> f.getProperty().equals(column.getFieldName())) && !column.getDefaultValues().isEmpty()) {
                filters.add(new QFilter(column.getFieldName(), "in", new ArrayList<>(column.getDefaultValues())));
            }
        }
    }

    /** The choices of a reference column: the stored records, by name. */
    private List<ComboItem> choices(String field) {
        List<ComboItem> items = new ArrayList<>();
        DynamicProperty p = field(field);
        if (p != null && "ref".equals(p.kind())) {
            for (DynamicObject o : Store.get().load(p.target(), new QFilter[0])) {
                String name = o.getDataEntityType().has("name") ? o.getString("name") : Store.text(o);
                items.add(new ComboItem(new LocaleString(name), String.valueOf(o.getPkValue())));
            }
        }
        return items;
    }

    /** A filter-panel field's lookup list, as the plugins narrow it; other fields as on a form. */
    @Override
    public void f7(String key, int row, String typed) {
        if (!meta.filters.contains(key)) {
            super.f7(key, row, typed);
            return;
        }
        // The field's lookup is only worked out and printed here, while the platform opens a
        // lookup form from which the user picks a record; nothing the user could pick comes back
        // to the filter panel.
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(key);
        for (AbstractFormPlugin p : plugins) {
            ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
        }
        List<QFilter> lookup = new ArrayList<>(e.getCustomQFilters());
        if (typed != null) {
            lookup.add(new QFilter("number", "like", "%" + typed + "%"));
        }
        String entity = field(key).target();
        Host.print("[f7] " + key + " lists " + entity + " where " + lookup);
        List<String> found = new ArrayList<>();
        for (DynamicObject o : Store.get().load(entity, lookup.toArray(new QFilter[0]))) {
            found.add(Store.text(o));
        }
        Host.print("[f7] rows " + found);
    }

    @Override
    public void refresh() {
        load();
    }

    private void load() {
        // Every matching row is loaded at once, while the platform's list fetches its rows a page
        // at a time.
        rows = Store.get().load(meta.id, filters.toArray(new QFilter[0]));
        selected = new int[0];
        List<String> shown = new ArrayList<>();
        rows.forEach(r -> shown.add(Store.text(r)));
        Host.print("[list] " + meta.id + " where " + filters + ": " + shown);
    }

    /** The user selects list rows by their position. */
    public void select(int[] indexes) {
        selected = indexes;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selected) {
            c.add(new ListSelectedRow(rows.get(i).getPkValue()));
        }
        return c;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return "billlistap".equals(key) ? (T) new BillList(key, this) : super.getControl(key);
    }

    /** The main orgs chosen in the filter panel: the values of the filters on the main org field. */
    public List<Long> mainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (QFilter f : filters) {
            if (f.getProperty().equals(meta.mainOrg)) {
                Collection<?> values = f.getValue() instanceof Collection ? (Collection<?>) f.getValue() : List.of(f.getValue());
                values.forEach(v -> ids.add(Long.valueOf(v.toString())));
            }
        }
        return ids;
    }

    @Override
    public List<Long> getSelectedMainOrgIds() {
        return mainOrgIds();
    }

    @Override
    protected List<Object> operatedPks() {
        List<Object> pks = new ArrayList<>();
        getSelectedRows().forEach(r -> pks.add(r.getPrimaryKeyValue()));
        return pks;
    }

    @Override
    protected void doOperation(FormOperate op) {
        // Only "refresh" does anything here (it reloads the rows); every other operation type is
        // passed over, while the platform runs the operation.
        if ("refresh".equals(op.getType())) {
            load();
        }
    }
}
