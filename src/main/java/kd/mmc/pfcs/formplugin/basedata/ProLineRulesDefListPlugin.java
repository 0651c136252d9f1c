/*
 * Hooks the list's pre-open event but leaves it empty, so the list opens with its default
 * behavior.
 */
package kd.mmc.pfcs.formplugin.basedata;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class ProLineRulesDefListPlugin extends AbstractListPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
    }
}
