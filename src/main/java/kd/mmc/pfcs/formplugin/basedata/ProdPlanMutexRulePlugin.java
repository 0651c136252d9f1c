/*
 * Keeps each mutex-rule row's object product name aligned with its chosen product. After binding,
 * names are copied from product references that carry a name. On edits, a type change clears the
 * product and name, and a product change fills or clears the name. The reset on a type change runs
 * in init mode, so clearing objpronum does not re-enter propertyChanged.
 */
package kd.mmc.pfcs.formplugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProdPlanMutexRulePlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection exeEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : exeEntry) {
            DynamicObject objpronum = entry.getDynamicObject("objpronum");
            if (objpronum != null && objpronum.getDataEntityType().getProperties().containsKey("name")) {
                entry.set("objproname", (objpronum.get("name")));
            }
        }
        this.getView().updateView("entryentity");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change is read, so just the row at that index is updated.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if (StringUtils.equals(proName, "objprotype")) {
            getModel().beginInit();
            getModel().setValue("objpronum", null, rowIndex);
            getModel().setValue("objproname", null, rowIndex);
            getModel().endInit();
            this.getView().updateView("entryentity");
        } else if (StringUtils.equals(proName, "objpronum")) {
            DynamicObject objpronum = (DynamicObject) newValue;
            if (objpronum != null && objpronum.getDataEntityType().getProperties().containsKey("name")) {
                getModel().setValue("objproname", objpronum.get("name"), rowIndex);
            } else {
                getModel().setValue("objproname", null, rowIndex);
            }
            // Only the name cell of the edited row is redrawn, not the whole grid.
            this.getView().updateView("objproname",rowIndex);
        }
    }
}
