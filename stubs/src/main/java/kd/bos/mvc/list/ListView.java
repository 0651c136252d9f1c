// Stand-in for the platform's list view: the stored rows of an entity that the list's filters let
// through, the user's selection of them, and the list plugins.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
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

    /** preOpenForm, registerListener, setFilter with the filter panel's choices, then the rows. */
    @Override
    public void open(DynamicObject data) {
        plugins.forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(this)));
        EventObject e = new EventObject(this);
        plugins.forEach(p -> p.registerListener(e));
        SetFilterEvent setFilter = new SetFilterEvent(filters);
        for (AbstractFormPlugin p : plugins) {
            ((AbstractListPlugin) p).setFilter(setFilter);
        }
        load();
    }

    private void load() {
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
                ids.add(Long.valueOf(f.getValue().toString()));
            }
        }
        return ids;
    }

    @Override
    protected List<Object> operatedPks() {
        List<Object> pks = new ArrayList<>();
        getSelectedRows().forEach(r -> pks.add(r.getPrimaryKeyValue()));
        return pks;
    }

    @Override
    protected void doOperation(FormOperate op) {
        if ("refresh".equals(op.getType())) {
            load();
        }
    }
}
