// Stand-in for the platform's form root: the top container of a form's controls.
package kd.bos.form.container;

import kd.bos.form.IFormView;

public class FormRoot extends Container {

    public FormRoot(String key, IFormView view) {
        super(key, view);
    }
}
