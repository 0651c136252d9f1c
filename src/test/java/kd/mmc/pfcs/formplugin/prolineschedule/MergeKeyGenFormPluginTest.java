/*
 * Runs the merge key form against the plans loaded from manual.json. It checks that confirming
 * rebuilds every stored plan's mergekey from the chosen fields and closes the form.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;

class MergeKeyGenFormPluginTest {

    @Test
    void okRecomputesTheMergeKeyOfEveryRecordFromTheFieldsAndCloses() {
        Host host = new Host();
        run(host, "data src/test/resources/manual.json", "open pfcs_mergekeygen", "set fixobject pfcs_schedulplan_s",
                "set mergefield materiel,scheduleline,shitfclass", "click btnok");
        assertTrue(host.output().contains("[closed] pfcs_mergekeygen"));
        // Worked example: the values 1, 71 and 51 of materiel, scheduleline and shitfclass give
        // "1_71_51_". Each field follows mergefield order and is followed by an underscore.
        assertEquals(List.of("1_71_51_", "2_72_51_", "1_71_52_"), standin.Store.get().rows("pfcs_schedulplan_s").values().stream()
                .map(p -> (String) p.get("mergekey")).collect(Collectors.toList()));
    }
}
