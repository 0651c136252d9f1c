// Stand-in for the platform's list plugin base: a form plugin that also sees the list's filters.
package kd.bos.list.plugin;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

    public void setFilter(SetFilterEvent e) {
    }

    /** The main orgs chosen in the list's filter panel. */
    public List<Long> getSelectedMainOrgIds() {
        return ((ListView) getView()).mainOrgIds();
    }
}
