/*
 * Checks that the openradar operation on the solution list, with rows 0 and 1 selected, opens the
 * radar map form modally and passes their ids 1201 and 1202 as solutionids.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

class ScheduleSolutionListPluginTest {

    @Test
    void openradarOpensTheRadarMapWithTheSelectedSolutions() {
        Host host = new Host();
        host.run("data src/test/resources/dialogs.json");
        host.run("list pfcs_schedule_solution");
        host.run("row list 0,1");
        host.run("op openradar");
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[form] opened pfcs_radar_map") && l.contains("Modal {solutionids=[1201, 1202]}")));
    }
}
