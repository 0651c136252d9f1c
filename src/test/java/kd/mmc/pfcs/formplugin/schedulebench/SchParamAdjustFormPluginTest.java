/*
 * Tests the plan adjust dialog opened from the bench by paramadjust. Its tree lists the org's
 * plans and, for a chosen plan, shows the user's copy of it, a pfcs_prodschedulplandef row whose
 * parentplan is the plan, embedded in flexpanelap3. The copy is made on first use, and the dialog
 * offers to sync a stale one. Saving the embedded record closes the dialog, and the bench then
 * reinits or refreshes depending on what changed.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

class SchParamAdjustFormPluginTest {
    private Host host;

    private void adjust() {
        host = new Host();
        host.run("data src/test/resources/dialogs.json");
        host.run("open pfcs_schedulebench_main paramId=950 userOptId=5");
        host.run("op paramadjust");
    }

    private List<DynamicObject> copies(long planId) {
        return Store.get().load("pfcs_prodschedulplandef", new QFilter[]{new QFilter("parentplan", "=", planId)});
    }

    /**
     * Looks only at the last opened pfcs_prodschedulplandef form and checks that it was embedded
     * in flexpanelap3 with the given pk.
     */
    private String shown(long pk) {
        return host.output().stream().filter(l -> l.startsWith("[form] opened pfcs_prodschedulplandef")).reduce((a, b) -> b).orElse("")
                .contains("in flexpanelap3 pk=" + pk + " ") ? "shown" : "not shown";
    }

    @Test
    void theTreeListsTheOrgsAuditedEnabledPlansDefaultFirstAndTheBenchRecordOpensEmbedded() {
        adjust();
        host.run("show treeviewap");
        // Only 901, 902 and 905 appear, with 901 first and focused, and bench record 950 is shown
        // at once.
        assertTrue(host.output().contains("[control] treeviewap {nodes=[901 标准方案, 902 快速方案, 905 均衡方案], focus=901}"));
        assertEquals("shown", shown(950));
    }

    @Test
    void aPlanWithoutTheUsersCopyIsCopiedOnceAndShown() {
        adjust();
        // 905 has no copy yet, so one is made with number S5_U1 and the plan's settings, owned by
        // user 1 for ORG1 and not stale.
        host.run("node treeviewap 905");
        DynamicObject copy = copies(905).get(0);
        assertEquals("S5_U1 均衡方案_张三 1 ORG1 ORG1 false 6 B 4 true", copy.getString("number") + " " + copy.getString("name") + " "
                + copy.getLong("user") + " " + Store.text(copy.get("produceorg")) + " " + Store.text(copy.get("createorg")) + " "
                + copy.getBoolean("isstale") + " " + copy.getInt("plandays") + " " + copy.getString("granularity") + " "
                + copy.getInt("demandleadtime") + " " + copy.getBoolean("isusebatchpro"));
        // The copy also gets the plan's entries: 2 entry rows, color thresholds <=80 and >100, and
        // 6 analysis rows, the first with proportion 40.
        assertEquals("2 <=80 >100 6 40", copy.getDynamicObjectCollection("entryentity").size() + " "
                + copy.getString("colorentity.normalthreshold") + " " + copy.getString("colorentity.warnthreshold") + " "
                + copy.getDynamicObjectCollection("analysisentry").size() + " " + Store.text(copy.get("analysisentry.proportion")));
        assertEquals("shown", shown(copy.getLong("id")));
        // Clicking 905 again reuses the copy instead of making a second one.
        host.run("node treeviewap 905");
        assertEquals(1, copies(905).size());
    }

    @Test
    void aStaleCopyIsAskedAboutYesCopiesThePlanAgainNoShowsItAsItIs() {
        adjust();
        // Copy 952 is stale; answering no shows it unchanged, still with 2 plan days and still
        // stale.
        host.run("node treeviewap 902");
        host.run("confirm no");
        assertEquals("shown 2 true", shown(952) + " " + Store.get().load("pfcs_prodschedulplandef", 952L).getInt("plandays") + " "
                + Store.get().load("pfcs_prodschedulplandef", 952L).getBoolean("isstale"));
        // Leaving and returning to 902 asks again; yes overwrites the copy with the plan's values
        // (3 plan days, lead time 1), clears stale and shows a tip.
        host.run("node treeviewap 901");
        host.run("node treeviewap 902");
        host.run("confirm yes");
        DynamicObject copy = Store.get().load("pfcs_prodschedulplandef", 952L);
        assertEquals("shown 3 false 1", shown(952) + " " + copy.getInt("plandays") + " " + copy.getBoolean("isstale") + " "
                + copy.getInt("demandleadtime"));
        assertTrue(host.output().contains("[tip] 快照已同步更新"));
    }

    @Test
    void savingTheEmbeddedRecordClosesBothAndReloadsOrRefreshesTheBench() {
        adjust();
        // Changing plandays makes the dialog return ["plandays"], and the bench reinits.
        host.run("view pfcs_prodschedulplandef");
        host.run("set plandays 4");
        host.run("op save");
        assertTrue(host.output().containsAll(List.of("[closed] pfcs_schparamadjust returned \"[\\\"plandays\\\"]\"", "[op] reinit ok")));
        host.run("op paramadjust");
        host.run("view pfcs_prodschedulplandef");
        host.output().clear();
        host.run("set productline 72");
        host.run("op save");
        host.run("show treeviewap");
        assertTrue(host.output().containsAll(List.of("[op] dorefresh ok", "[control] treeviewap {nodes=[72 装配线B], focus=72}")));
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[op] reinit")));
    }

    @Test
    void syncingAStaleCopyKeepsItsOwnNumberAndNameAndDropsRowsThePlanNoLongerHas() {
        adjust();
        // Gives the stored copy an entry row of its own; the sync drops it while keeping the
        // copy's number S2_U1 and its own name.
        Store.get().rows("pfcs_prodschedulplandef").get(952L).put("entryentity", List.of(java.util.Map.of("isjoincal", true)));
        host.run("node treeviewap 902");
        host.run("confirm yes");
        DynamicObject copy = Store.get().load("pfcs_prodschedulplandef", 952L);
        assertEquals("S2_U1 快速方案_张三 0", copy.getString("number") + " " + copy.getString("name") + " "
                + copy.getDynamicObjectCollection("entryentity").size());
    }
}
