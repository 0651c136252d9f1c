// Stand-in for the platform's entry grid: its selected rows and its row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> rowClickListeners() {
        return rowClickListeners;
    }

    public int[] getSelectRows() {
        return ((FormView) getView()).selectedRows(getKey());
    }

    public GridState getEntryState() {
        return new GridState(getSelectRows());
    }

    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).size());
    }

    /** Selects a row, as the user does: it becomes the entry's current row. */
    public void selectRows(int row) {
        ((FormView) getView()).selectRows(getKey(), new int[]{row});
    }

    /** The grid shows its first page: here it shows all rows at once. */
    public void setPageIndex(int pageIndex) {
    }

    /** A plugin selects rows and puts the focus on one: no row click fires. */
    public void selectRows(int[] rows, int focus) {
        ((FormView) getView()).select(getKey(), rows, focus);
    }

    /** A column's property (its header text...), kept on the view as the column's control state. */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        ((FormView) getView()).controlState(fieldKey).put(property, value);
    }
}
