// Stand-in for the platform's list plugin base: a form plugin that also sees the list's filters.
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    /** The list's filter panel is built: its columns' choices and defaults may change. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** A filter-panel field opens its lookup list. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The rows the user selected in the list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    /** The main orgs chosen in the list's filter panel. */
    public List<Long> getSelectedMainOrgIds() {
        return ((ListView) getView()).mainOrgIds();
    }
}
