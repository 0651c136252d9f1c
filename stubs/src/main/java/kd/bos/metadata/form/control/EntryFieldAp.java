// Stand-in for the platform's grid column metadata: its field, width, lock and alignment.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextAreaEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.Field;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<FieldEdit> {
    private LocaleString width;
    private boolean fireUpdEvt;
    private Field<?> field;
    private String lock;
    private String textAlign;

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public void setField(Field<?> field) {
        this.field = field;
    }

    /** The states the column is locked in ("new,edit"). */
    public void setLock(String lock) {
        this.lock = lock;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    @Override
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit = field instanceof QtyField ? new QtyEdit() : field instanceof TextAreaField ? new TextAreaEdit()
                : field instanceof TextField ? new TextEdit() : new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }

    /**
     * Width and text alignment are kept but never reach the column, unlike the platform, which
     * sends them to the client.
     */
    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> column = super.createColumn();
        if (lock != null) {
            column.put("lock", lock);
        }
        return column;
    }
}
