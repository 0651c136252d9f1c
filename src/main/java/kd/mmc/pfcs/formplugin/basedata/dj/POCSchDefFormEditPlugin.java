/*
 * Restricts the order-model picker and builds the entry rows from the chosen model.
 * registerListener attaches this plugin to the ordermodel field's F7 selection, where the list is
 * filtered to records whose business entity is the pfcs_mp_demand_model entity object. When
 * ordermodel changes, the entry grid is wiped. For a non-null model it is then refilled with one
 * row per resource data configuration linked to that model.
 */
package kd.mmc.pfcs.formplugin.basedata.dj;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class POCSchDefFormEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit ordermodel = this.getControl("ordermodel");
        ordermodel.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

        if (StringUtils.equals(key, "ordermodel")) {
            // The entity object's id is looked up by its number on every selection and used as the
            // businessentity filter value.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[]{new QFilter("number", "=", "pfcs_mp_demand_model")});
            QFilter qFilter = new QFilter("businessentity.id", "=", dynamicObject.get("id"));
            // Lookup-style searches also get a fieldtype filter equal to the current form's app
            // id; this filter goes through the event, not the list filter parameter.
            if ("getLookUpList".equals(evt.getSourceMethod())) {
                evt.addCustomQFilter(new QFilter("fieldtype","=",this.getView().getFormShowParameter().getAppId()));
            }
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (StringUtils.equals(proName, "ordermodel")) {
            if (newValue != null) {
                // Existing rows are dropped first, so new rows start at index 0 and the returned
                // indexes double as positions in ids and nameds. For three configurations the
                // indexes are 0, 1 and 2, and row i takes the i-th id and name.
                this.getModel().deleteEntryData("entryentity");
                DynamicObject model=(DynamicObject)newValue;
                QFilter cgnumberfilter = new QFilter("cgnumber", "=",model.get("id"));
                DynamicObjectCollection resourceDataconfig = QueryServiceHelper.query("mrp_resource_dataconfig","id,number,name",new QFilter[]{cgnumberfilter});
                if (resourceDataconfig != null && resourceDataconfig.size() > 0) {
                    List<Object> ids = resourceDataconfig.stream().map(obj -> obj.get("id")).collect(Collectors.toList());
                    List<String> nameds = resourceDataconfig.stream().map(obj -> obj.getString("name")).collect(Collectors.toList());
                    int[] indexs = this.getModel().batchCreateNewEntryRow("entryentity",resourceDataconfig.size());
                    for (int index : indexs) {
                        this.getModel().setValue("datasourcenum",ids.get(index),index);
                        this.getModel().setValue("sourcedocumenttype",nameds.get(index),index);
                    }
                }
            } else {
                this.getModel().deleteEntryData("entryentity");
            }
        }
    }
}
