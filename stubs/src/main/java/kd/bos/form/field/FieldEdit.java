// Stand-in for the platform's field control of a grid column: the field it edits.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String entryKey;
    private boolean fireEvtUp;

    public String getFieldKey() {
        return getKey();
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setFireEvtUp(boolean fireEvtUp) {
        this.fireEvtUp = fireEvtUp;
    }
}
