// Stand-in for the platform's unit field control: a lookup of measure units.
package kd.bos.form.field;

import kd.bos.form.IFormView;

public class UnitEdit extends BasedataEdit {

    public UnitEdit(String key, IFormView view) {
        super(key, view);
    }
}
