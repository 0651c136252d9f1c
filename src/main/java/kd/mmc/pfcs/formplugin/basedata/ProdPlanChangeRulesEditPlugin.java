/*
 * Keeps the before and after product names on each switch-rule row in step with the chosen
 * products, and stops a row from using the same product on both sides. After binding, names are
 * copied from the product references into the name fields. On edits, changing a product type
 * clears that side's product and name, while choosing a product runs checkSameNum before the name
 * is filled or cleared. Clearing writes sit between beginInit and endInit, so they raise no
 * further change events back into propertyChanged.
 */
package kd.mmc.pfcs.formplugin.basedata;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * className: ProdPlanChangeRulesEditPlugin
 * description: 产品切换信息维护
 */
public class ProdPlanChangeRulesEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Names are filled on every bind, and only when the referenced product type carries a name
        // property; rows without a product keep the name they already hold.
        DynamicObjectCollection exeEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : exeEntry) {
            DynamicObject prepronum = entry.getDynamicObject("prepronum");
            if (prepronum != null && prepronum.getDataEntityType().getProperties().containsKey("name")) {
                entry.set("preproname", (prepronum.get("name")));
            }
            DynamicObject afterpronum = entry.getDynamicObject("afterpronum");
            if (afterpronum != null && afterpronum.getDataEntityType().getProperties().containsKey("name")) {
                entry.set("afterproname", (afterpronum.get("name")));
            }
        }
        this.getView().updateView("entryentity");
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first change in the set is read, so a multi-row change updates just one row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (StringUtils.equals(proName, "preprotype")) {
            // Init mode keeps the reset from re-entering propertyChanged for prepronum; the
            // explicit updateView then redraws the entry grid.
            getModel().beginInit();
            getModel().setValue("prepronum", null, rowIndex);
            getModel().setValue("preproname", null, rowIndex);
            getModel().endInit();
            this.getView().updateView("entryentity");
        } else if (StringUtils.equals(proName, "afterprotype")) {
            getModel().beginInit();
            getModel().setValue("afterpronum", null, rowIndex);
            getModel().setValue("afterproname", null, rowIndex);
            getModel().endInit();
            this.getView().updateView("entryentity");
        } else if (StringUtils.equals(proName, "prepronum")) {
            // A null product makes checkSameNum return true, so the else branch runs and the cast
            // value is never dereferenced; a clash with the after product also lands in the else
            // branch and blanks the name.
            boolean isSameNum = checkSameNum(rowIndex, proName, newValue);
            DynamicObject prepronum = (DynamicObject) newValue;
            if (!isSameNum && prepronum.getDataEntityType().getProperties().containsKey("name")) {
                getModel().setValue("preproname", prepronum.get("name"), rowIndex);
            } else {
                getModel().setValue("preproname", null, rowIndex);
            }
        } else if (StringUtils.equals(proName, "afterpronum")) {
            boolean isSameNum = checkSameNum(rowIndex, proName, newValue);
            DynamicObject afterproname = (DynamicObject) newValue;
            if (!isSameNum && afterproname.getDataEntityType().getProperties().containsKey("name")) {
                getModel().setValue("afterproname", afterproname.get("name"), rowIndex);
            } else {
                getModel().setValue("afterproname", null, rowIndex);
            }
        }
    }

    /**
     * 校验分录中产品与产品是否相同
     */
    private boolean checkSameNum(int rowIndex, String proName, Object newValue) {
        if (newValue != null) {
            Long newId = ((DynamicObject) newValue).getLong("id");
            if (StringUtils.equals("prepronum", proName)) {
                // The other side is read through its _id property, so only primary keys are
                // compared.
                Long afterpronumId = (Long) getModel().getValue("afterpronum_id", rowIndex);
                if (afterpronumId != null
                        && afterpronumId.equals(newId)) {
                    getModel().beginInit();
                    getModel().setValue("prepronum", null, rowIndex);
                    getModel().endInit();
                    this.getView().updateView("entryentity");
                    this.getView().showErrorNotification(ResManager.loadKDString("换产前产品不允许与换产后产品相同。", "ProdPlanChangeRulesEditPlugin_1", "mmc-pfcs-formplugin", new Object[0]));
                    return true;
                }
            } else {
                Long prepronumId = (Long) getModel().getValue("prepronum_id", rowIndex);
                if (prepronumId != null && prepronumId.equals(newId)) {
                    getModel().beginInit();
                    getModel().setValue("afterpronum", null, rowIndex);
                    getModel().endInit();
                    this.getView().updateView("entryentity");
                    this.getView().showErrorNotification(ResManager.loadKDString("换产后产品不允许与换产前产品相同。", "ProdPlanChangeRulesEditPlugin_0", "mmc-pfcs-formplugin", new Object[0]));
                    return true;
                }
            }
        } else {
            return true;
        }
        return false;
    }
}
