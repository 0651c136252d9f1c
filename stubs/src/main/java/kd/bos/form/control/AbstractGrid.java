// Stand-in for the platform's grid control: cell styles are kept on the view per row and field; its
// state holds the selected rows.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.mvc.form.FormView;

public class AbstractGrid extends Container {

    public AbstractGrid() {
    }

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle style : styles) {
            ((FormView) getView()).mark(getKey(), style.getRow(), style.getFieldKey()).add(style.getForeColor());
        }
    }

    public static class GridState {
        private final int[] selectedRows;

        public GridState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }
    }
}
