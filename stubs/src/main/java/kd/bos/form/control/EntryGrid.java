// Stand-in for the platform's entry grid: its selected rows and its row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    /** A grid a plugin makes at run time, given its key and view afterwards. */
    public EntryGrid() {
    }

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

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> cellClickListeners() {
        return cellClickListeners;
    }

    /** The grid's entry is its key. */
    public void setEntryKey(String entryKey) {
        setKey(entryKey);
    }

    /** The field controls of the grid's columns, those of its column groups too. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        collectFieldEdits(getItems(), edits);
        return edits;
    }

    private static void collectFieldEdits(List<Control> items, List<FieldEdit> edits) {
        for (Control item : items) {
            if (item instanceof FieldEdit) {
                edits.add((FieldEdit) item);
            } else if (item instanceof Container) {
                collectFieldEdits(((Container) item).getItems(), edits);
            }
        }
    }
}
