/*
 * Form plugin for a resource exchange form that stops its before and after resource fields from
 * selecting the same resource. It registers itself as the F7 lookup listener on both fields.
 * Before each lookup opens, it adds a filter that excludes the id currently chosen in the other
 * field of the same row.
 */
package kd.mmc.pfcs.formplugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public class ExChangeResourceEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    public ExChangeResourceEditPlugin() {
        super();
    }

    /**
     * 注册监听
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit beforeResource = this.getControl("beforeresource");
        // The null checks skip registration when the form has no control with that key.
        if (beforeResource != null) {
            beforeResource.addBeforeF7SelectListener(this);
        }
        BasedataEdit afterResource = this.getControl("afterresource");
        if (afterResource != null) {
            afterResource.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        final String name = evt.getProperty().getName();
        if (StringUtils.equals(name, "beforeresource")) {
            final String referField = StringUtils.equals(name, "beforeresource") ? "afterresource" : "beforeresource";
            // Reads the other field's stored id at the event's row, for example afterresource_id
            // when the before field is opened, so the lookup list then omits that id.
            final Object referResourceID = this.getModel().getValue(referField + "_id", evt.getRow());
            final QFilter filter = new QFilter("id", "!=", referResourceID);
            evt.getCustomQFilters().add(filter);
        } else if (StringUtils.equals(name, "afterresource")) {
            final String referField = StringUtils.equals(name, "beforeresource") ? "afterresource" : "beforeresource";
            final Object referResourceID = this.getModel().getValue(referField + "_id", evt.getRow());
            final QFilter filter = new QFilter("id", "!=", referResourceID);
            evt.getCustomQFilters().add(filter);
        }
    }
}
