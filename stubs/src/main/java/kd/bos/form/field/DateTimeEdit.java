// Stand-in for the platform's date-time field control.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class DateTimeEdit extends DateEdit {

    public DateTimeEdit(String key, IFormView view) {
        super(key, view);
    }
}
