// Stand-in for the platform's date field control: its earliest allowed date, shown by the host.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class DateEdit extends Control {

    public DateEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setMinDate(Date date) {
        ((FormView) getView()).controlState(getKey()).put("min", date);
    }
}
