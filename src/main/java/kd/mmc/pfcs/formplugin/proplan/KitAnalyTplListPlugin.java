/*
 * Removes every list filter on productiondomain before the list loads, so templates appear
 * whatever production domain they have, while all other filters still apply.
 */
package kd.mmc.pfcs.formplugin.proplan;

import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class KitAnalyTplListPlugin extends AbstractListPlugin {

    /**
     *配齐分析模板列表去掉生产域过滤条件
     */

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        qFilters.removeIf(obj -> StringUtils.equals("productiondomain" , obj.getProperty()));
    }

}
