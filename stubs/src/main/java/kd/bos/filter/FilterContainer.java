// Stand-in for the platform's filter panel: the form whose fields it offers, and the listeners of its
// search.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.mvc.form.FormView;

public class FilterContainer extends Control {
    private final List<AfterSearchClickListener> searchListeners = new ArrayList<>();

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    public void setBillFormId(String billFormId) {
        ((FormView) getView()).controlState(getKey()).put("billFormId", billFormId);
    }

    public void setNeedShareScheme(boolean needShareScheme) {
        ((FormView) getView()).controlState(getKey()).put("shareScheme", needShareScheme);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        searchListeners.add(listener);
    }

    /** The user searches with the panel's conditions. */
    public void search(SearchClickEvent e) {
        searchListeners.forEach(l -> l.click(e));
    }
}
