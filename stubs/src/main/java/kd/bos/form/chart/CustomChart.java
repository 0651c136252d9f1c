// Stand-in for the platform's custom chart: its name and its chart option (categories and series),
// kept on the view so that the host shows them.
package kd.bos.form.chart;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class CustomChart extends Control {

    public CustomChart(String key, IFormView view) {
        super(key, view);
    }

    public void setName(LocaleString name) {
        ((FormView) getView()).controlState(getKey()).put("name", name.getLocaleValue());
    }

    public void setOption(Map<String, Object> option) {
        ((FormView) getView()).controlState(getKey()).put("option", option);
    }

    public void clearData() {
        ((FormView) getView()).controlState(getKey()).remove("option");
    }
}
