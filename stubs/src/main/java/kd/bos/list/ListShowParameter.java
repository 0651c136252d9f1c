// Stand-in for the platform's list opening parameters: of a lookup (F7) list, or of a list shown with
// its filter or the records a link query names.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean multiSelect;
    private boolean hasRight;
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The filter of the list's group tree. */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    /** The records the list shows. */
    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    /** The records the list shows, as a link query hands them on. */
    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection linkQueryPkIdCollection) {
        this.linkQueryPkIdCollection = linkQueryPkIdCollection;
    }
}
