/*
 * Handles the OK button of a small dialog: it reads fixobject and the comma-separated mergefield
 * value from the model, splits mergefield into a list of merge dimensions, passes both with a
 * filter to ManualScheduleHelper.updateMergeKeyByFilter, then closes the dialog.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.mmc.pfcs.business.helper.prolineschedule.ManualScheduleHelper;

/**
 * @description 手工排程的合并维度字段设置
 */
public class MergeKeyGenFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click never receives the btnok event.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        if (StringUtils.equals(btn.getKey(), "btnok")) {
            String fixObject = (String) getModel().getValue("fixobject");
            String mergeField = (String) getModel().getValue("mergefield");
            // String.split keeps inner empty items and spaces but drops trailing empty ones, so
            // "a, b," becomes ["a", " b"].
            String[] split = mergeField.split(",");
            List<String> mergeDimensionList
                    = Arrays.stream(split).collect(Collectors.toList());
            //填写要更新的范围
            QFilter qFilter = new QFilter("id", "is not null", null);
            // The filter id is not null matches every record that has an id, so the update is not
            // narrowed to any subset.
            ManualScheduleHelper.updateMergeKeyByFilter(qFilter, fixObject, mergeDimensionList);
            this.getView().close();
        }
    }
}
