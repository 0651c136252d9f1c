// Stand-in for the platform's tab container: the current tab page and the listeners of a tab page
// being shown. Showing a page, by the user or by a plugin, fires tabSelected; a page a plugin shows
// while a tabSelected is under way does not fire it again.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;
    private boolean selecting;

    public Tab(String key, IFormView view, String firstTab) {
        super(key, view);
        this.currentTab = firstTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void activeTab(String tabKey) {
        select(tabKey);
    }

    /** The user, or a plugin, shows a tab page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        ((FormView) getView()).controlState(getKey()).put("active", tabKey);
        if (selecting) {
            return;
        }
        selecting = true;
        try {
            TabSelectEvent e = new TabSelectEvent(this, tabKey);
            for (TabSelectListener l : new ArrayList<>(listeners)) {
                l.tabSelected(e);
            }
        } finally {
            selecting = false;
        }
    }
}
