/*
 * Opens the drop-setting dialog before each test from the schedule plan list filtered to org 200.
 * The tests check its prefilled values, the target-entity lookup, what OK returns, and how a saved
 * setting steers the next drop. They rely on proplan.json rows, such as existing setting 801.
 */
package kd.mmc.pfcs.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ProPlanDropSetEditPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/proplan.json");
        host.run("list pfcs_schedulplan_s productorg=200");
        host.run("op dropset");
    }

    @Test
    void theDialogIsPrefilledAndOffersOnlyOrderEntities() {
        host.run("show");
        host.run("f7 targetentity");
        assertTrue(host.output().contains("[value] org = ORG2"));
        assertTrue(host.output().contains("[value] targetentity = mrp_planorder"));
        assertTrue(host.output().contains("[f7] rows [pom_mftorder, prop_mftorder]"));
    }

    @Test
    void okReturnsOrgAndEntityOnlyWhenBothAreSet() {
        // With the target entity cleared, OK must leave the dialog open. Only after both org and
        // entity are set does it close and return them as JSON.
        host.run("set targetentity null");
        host.run("click btnok");
        assertFalse(host.output().stream().anyMatch(l -> l.startsWith("[closed]")));
        host.run("set targetentity prop_mftorder");
        host.run("click btnok");
        assertTrue(host.output().contains("[closed] pfcs_dropsetting returned {\"org\":200,\"entity\":\"prop_mftorder\"}"));
    }

    @Test
    void aSavedSettingReplacesTheOrgsOthersAndTheNextDropUsesIt() {
        host.run("set targetentity prop_mftorder");
        host.run("op save");
        // Saving removes the org's earlier setting 801, so exactly one setting row remains.
        assertTrue(host.output().contains("[deleted] pfcs_dropsetting [801]"));
        assertEquals(1, Store.get().rows("pfcs_dropsetting").size());
        host.run("close");
        // After the dialog closes, list row 0 is dropped and must create its order in
        // prop_mftorder, the entity just saved.
        host.run("row list 0");
        host.run("op drop");
        assertTrue(host.output().contains("[message] 共投放1条数据，成功1条，失败0条。"));
        assertEquals(1, Store.get().rows("prop_mftorder").size());
    }
}
