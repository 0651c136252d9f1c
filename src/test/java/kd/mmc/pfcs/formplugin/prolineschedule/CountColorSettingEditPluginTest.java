/*
 * Opens the count colour setting dialog from the manual schedule workspace at the adjust tab and
 * follows one full edit. The edit checks the stored thresholds shown on open, the refusal of a
 * green threshold above the red one, a save that replaces the stored record, and OK handing the
 * values back to the workspace. After all stored settings are deleted, it checks the defaults
 * shown in their place.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class CountColorSettingEditPluginTest {

    @Test
    void theStoredThresholdsShowRedBelowGreenIsRefusedSaveReplacesTheStoredOneAndOkReturnsThem() {
        Host host = ManualScheduleFlow.openAdjustTab();
        host.output().clear();
        // 30 is refused because it lies below forewarnbetween 40. 95 is then accepted, and the
        // save writes record 1000057 and deletes the stored 901. OK returns both values as JSON,
        // and the workspace refreshes.
        run(host, "view pfcs_manual_schedule", "op countcolorsetting", "show entryentity", "set forewarnto 30 0", "set forewarnto 95 0",
                "op save", "click btnok");
        assertEquals(List.of("[op] countcolorsetting ok", "[form] opened pfcs_countcolorsetting page8 Modal {forewarnto=90, forewarnbetween=40}",
                "[row] entryentity 0: forewarnbetween=40 forewarnto=90 normalthreshold=<40 warnthreshold=>90", "[error] 绿色阈值不能大于红色阈值",
                "[saved] pfcs_countcolorsetting [1000057]", "[op] save ok", "[deleted] pfcs_countcolorsetting [901]",
                "[closed] pfcs_countcolorsetting returned {\"forewarnto\":95,\"forewarnbetween\":40}", "[op] torefresh ok"), host.output().subList(0, 9));
        assertTrue(host.output().contains("[success] 刷新成功。"));
        // Only one setting record is left, and it holds the 95.
        assertEquals("95", Store.text(Store.get().load("pfcs_countcolorsetting", null).get(0).get("entryentity.forewarnto")));
        // With nothing stored, the dialog opens with empty parameters and shows the thresholds 80
        // and 100.
        Store.get().delete("pfcs_countcolorsetting", null);
        run(host, "view pfcs_manual_schedule", "op countcolorsetting", "show entryentity");
        assertTrue(host.output().containsAll(List.of("[form] opened pfcs_countcolorsetting page11 Modal {}",
                "[row] entryentity 0: forewarnbetween=80 forewarnto=100 normalthreshold=<80 warnthreshold=>100")));
    }
}
