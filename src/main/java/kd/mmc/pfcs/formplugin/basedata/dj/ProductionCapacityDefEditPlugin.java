/*
 * Keeps the capacity definition's entry rows consistent as fields change. propertyChanged walks
 * every change in the set and routes it by field. A shift work fills the row's daily hours, and
 * date edits make sure effective is not after expiry. An exchange rule is copied to all rows with
 * the same shared line cell, and a shared line cell pulls in the exchange rule already used by
 * rows with that value. Copies between rows run in init mode, so they do not re-enter
 * propertyChanged for each row they touch.
 */
package kd.mmc.pfcs.formplugin.basedata.dj;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ProductionCapacityDefEditPlugin extends AbstractFormPlugin {
    /**
     * Key of the entry collection read from the selected shift work object; its rows hold the
     * worktime values summed into dayhours.
     */
    public static final String CLASSSYSTEMENTRYENTITY = "entryentity";
    public static final String WORKTIME_S = "worktime";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 字段名
        String fieldName = e.getProperty().getName();
        // 变化集合
        ChangeData[] changeSet = e.getChangeSet();
        // Every change in the set is processed, so a multi-row edit updates each affected row.
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            if (StringUtils.equals("shiftwork", fieldName)) { // 班制，自动计算出单天时数
                autoCalDayHours(newValue, rowIndex);
            } else if (StringUtils.equals("effectivedate", fieldName) || StringUtils.equals("expirydate", fieldName)) { // 生效时间校验 && 失效时间校验
                // Clearing a date passes null, which skips the check.
                if (newValue instanceof Date) {
                    checkDateValue(newValue, rowIndex, fieldName);
                }
            } else if (StringUtils.equals("exchangerule", fieldName)) { // 换产规则，保证同一条线体下面换产规则是同一个，不能有多个
                setSameSharedLineExchangeRule(newValue, rowIndex);
            } else if (StringUtils.equals("sharedlinecell", fieldName)) { // 如果选择了一个线体，但是该线体已经在其他网络中设置了换产规则，则自动带出
                setExchangeRuleBySharedLine(newValue, rowIndex);
            }
        }
    }

    /**
     * desc: 自动计算出单天时数
     *
     * @param newValue
     * @param rowIndex
     * @return void
     */
    private void autoCalDayHours(Object newValue, int rowIndex) {
        if (newValue instanceof DynamicObject) {
            DynamicObject shiftWork = (DynamicObject) newValue;
            DynamicObjectCollection shiftWorkEntrys = shiftWork.getDynamicObjectCollection(CLASSSYSTEMENTRYENTITY);
            BigDecimal workTime = BigDecimal.ZERO;
            for (DynamicObject shiftWorkEntry : shiftWorkEntrys) {
                workTime = workTime.add(shiftWorkEntry.getBigDecimal(WORKTIME_S));
            }
            getModel().setValue("dayhours", workTime, rowIndex);
        } else {
            getModel().setValue("dayhours", null, rowIndex);
        }
    }

    /**
     * desc: 生效时间校验
     *
     * @param newValue
     * @param rowIndex
     * @param fieldName
     * @return void
     */
    private void checkDateValue(Object newValue, int rowIndex, String fieldName) {
        if (StringUtils.equals("effectivedate", fieldName)) {
            Object expiryDate = getModel().getValue("expirydate", rowIndex);
            // An expiry earlier than the new effective date compares below zero, so expiry is
            // blanked and a tip is shown.
            if (expiryDate instanceof Date && ((Date) expiryDate).compareTo((Date) newValue) < 0) {
                String resMsg = ResManager.loadKDString("生效时间必须小于失效时间。", "ProductionCapacityDefEditPlugin_0", "mmc-pfcs-formplugin", new Object[0]);
                getView().showTipNotification(resMsg);
                getModel().setValue("expirydate", null, rowIndex);
            }
        } else {
            Object effectiveDate = getModel().getValue("effectivedate", rowIndex);
            if (effectiveDate instanceof Date && ((Date) effectiveDate).compareTo((Date) newValue) > 0) {
                String resMsg = ResManager.loadKDString("生效时间必须小于失效时间。", "ProductionCapacityDefEditPlugin_0", "mmc-pfcs-formplugin", new Object[0]);
                getView().showTipNotification(resMsg);
                getModel().setValue("expirydate", null, rowIndex);
            }
        }
    }

    /**
     * desc: 保证同一条线体下面换产规则是同一个，不能有多个
     *
     * @param newValue
     * @param rowIndex
     * @return void
     */
    private void setSameSharedLineExchangeRule(Object newValue, int rowIndex) {
        DynamicObject exchangeRule = (DynamicObject) newValue;
        // The shared line cell is read as plain text, so rows match by exact string.
        String sharedLineCell = (String) getModel().getValue("sharedlinecell", rowIndex);
        if (StringUtils.isEmpty(sharedLineCell)) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            if (StringUtils.equals(sharedLineCell, entry.getString("sharedlinecell"))) {
                getModel().beginInit();
                getModel().setValue("exchangerule", exchangeRule, i);
                getModel().endInit();
                getView().updateView("exchangerule", i);
            }
        }
    }

    /**
     * desc: 如果选择了一个线体，但是该线体已经在其他网络中设置了换产规则，则自动带出
     *
     * @param newValue
     * @param rowIndex
     * @return void
     */
    private void setExchangeRuleBySharedLine(Object newValue, int rowIndex) {
        if (newValue instanceof String && StringUtils.isNotEmpty((String) newValue)) {
            String sharedLineCell = (String) newValue;
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                if (StringUtils.equals(sharedLineCell, entry.getString("sharedlinecell"))) {
                    DynamicObject exchangeRule = entry.getDynamicObject("exchangerule");
                    getModel().beginInit();
                    getModel().setValue("exchangerule", exchangeRule, rowIndex);
                    getModel().endInit();
                    getView().updateView("exchangerule", rowIndex);
                }
            }
        } else {
            // An empty or non-text value clears the edited row's rule outside init mode, unlike
            // the copies above.
            getModel().setValue("exchangerule", null, rowIndex);
        }
    }

}
