/*
 * Runs the master plan detail calculation from its list over mps.json. getdata needs a default
 * scheme for the current org; otherwise it gives a tip and writes no log. With one, a calculation
 * log opens modally, and closing it refreshes the list. Both detail rows then carry the log id as
 * calcno and no lock is left.
 */
package kd.mmc.pfcs.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class MasterPlanDetailListPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/mps.json");
    }

    @Test
    void withoutADefaultSchemeNothingRuns() {
        // Org 200 has no default scheme in this data.
        Store.get().context().put("org", 200);
        host.run("list pfcs_masterplandetail");
        host.run("op getdata");
        assertTrue(host.output().contains("[tip] The current organization has not configured a default scheme."));
        assertTrue(Store.get().rows("pfcs_caculate_log").isEmpty());
    }

    @Test
    void theCalculationShowsItsLogAndClosingItRefreshesTheDetails() {
        host.run("list pfcs_masterplandetail");
        host.run("op getdata");
        // Only one log exists after a single run, so its id is the first key.
        Object logId = Store.get().rows("pfcs_caculate_log").keySet().iterator().next();
        assertTrue(host.output().contains("[form] opened pfcs_caculate_log page2 Modal pk=" + logId + " {}"));
        host.run("show calculatestatus");
        assertTrue(host.output().contains("[value] calculatestatus = A"));
        host.output().clear();
        host.run("close");
        assertTrue(host.output().get(1).startsWith("[list] pfcs_masterplandetail where []: ["));
        assertEquals(List.of(logId.toString(), logId.toString()),
                Store.get().rows("pfcs_masterplandetail").values().stream().map(r -> r.get("calcno")).toList());
        assertTrue(Store.get().locks().isEmpty());
    }
}
