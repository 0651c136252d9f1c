// Stand-in for the platform's filter grid: the entity it filters and the condition the user set,
// kept on the view so that the host shows them.
package kd.bos.form.control;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class FilterGrid extends Control {

    public FilterGrid(String key, IFormView view) {
        super(key, view);
    }

    public void setEntityNumber(String entityNumber) {
        ((FormView) getView()).controlState(getKey()).put("entity", entityNumber);
    }

    public void SetValue(FilterCondition condition) {
        ((FormView) getView()).controlState(getKey()).put("condition", SerializationUtils.toJsonString(condition));
    }

    public FilterGridState getFilterGridState() {
        Object condition = ((FormView) getView()).controlState(getKey()).get("condition");
        return new FilterGridState(condition == null ? new FilterCondition() : SerializationUtils.fromJsonString((String) condition, FilterCondition.class));
    }

    public static class FilterGridState {
        private final FilterCondition filterCondition;

        public FilterGridState(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }
    }
}
