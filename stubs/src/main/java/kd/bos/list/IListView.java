// Stand-in for the platform's list view, as list plugins see it.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    /** The main orgs chosen in the filter panel. */
    List<Long> getSelectedMainOrgIds();

    /** Loads the list's rows again. */
    void refresh();
}
