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
    void theStoredThresholdsShowARedBelowGreenIsRefusedOkReturnsThemAndSaveReplacesTheStoredOne() {
        Host host = ManualScheduleFlow.openAdjustTab();
        host.output().clear();
        run(host, "view pfcs_manual_schedule", "op countcolorsetting", "show entryentity", "set forewarnto 30 0", "set forewarnto 95 0",
                "click btnok");
        assertEquals(List.of("[op] countcolorsetting ok", "[form] opened pfcs_countcolorsetting page8 Modal {forewarnto=90, forewarnbetween=40}",
                "[row] entryentity 0: forewarnbetween=40 forewarnto=90 normalthreshold=<40 warnthreshold=>90", "[error] 绿色阈值不能大于红色阈值",
                "[closed] pfcs_countcolorsetting returned {\"forewarnto\":95,\"forewarnbetween\":40}", "[op] torefresh ok"), host.output().subList(0, 6));
        assertTrue(host.output().contains("[success] 刷新成功。"));
        Store.get().delete("pfcs_countcolorsetting", null);
        run(host, "view pfcs_manual_schedule", "op countcolorsetting", "show entryentity", "set forewarnbetween 50 0", "op save");
        assertTrue(host.output().contains("[form] opened pfcs_countcolorsetting page11 Modal {}"));
        assertTrue(host.output().contains("[row] entryentity 0: forewarnbetween=80 forewarnto=100 normalthreshold=<80 warnthreshold=>100"));
        assertEquals("50", Store.text(Store.get().load("pfcs_countcolorsetting", null).get(0).get("entryentity.forewarnbetween")));
    }
}
