/*
 * A form plugin with no overrides, so the form keeps the default behaviour of AbstractFormPlugin.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ScheduleDatailFormPlugin extends AbstractFormPlugin {
}
