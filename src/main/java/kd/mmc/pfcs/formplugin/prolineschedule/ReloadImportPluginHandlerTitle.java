/*
 * When new data is created, sets the title label to the localized resource
 * ReloadImportPluginHandlerTitle_0, leaving forms without a title control unchanged.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 重载导入插件的动态表单
 */
public class ReloadImportPluginHandlerTitle extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Label title = (Label) this.getControl("title");
        if (title != null) {
            String tit = ResManager.loadKDString("排产计划","ReloadImportPluginHandlerTitle_0","mmc-pfcs-formplugin");
            title.setText(tit);
        }
    }
}
