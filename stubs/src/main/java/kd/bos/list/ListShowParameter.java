// Stand-in for the platform's list opening parameters, as a lookup (F7) list gets them.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private final ListFilterParameter treeFilterParameter = new ListFilterParameter();

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The filter of the list's group tree. */
    public ListFilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
