// Stand-in for the platform's custom control: the data a plugin sends to it.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Map<String, Object> data;

    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }
}
