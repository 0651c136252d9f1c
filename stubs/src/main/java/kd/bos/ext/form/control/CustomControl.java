// Stand-in for the platform's custom control: the data a plugin sends to it, kept on the view so that
// the host shows it.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {

    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(Map<String, Object> data) {
        ((FormView) getView()).controlState(getKey()).put("data", data);
    }
}
