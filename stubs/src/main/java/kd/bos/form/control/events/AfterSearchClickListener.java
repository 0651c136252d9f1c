// Stand-in for the platform's listener of a filter panel's search.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent evt);
}
