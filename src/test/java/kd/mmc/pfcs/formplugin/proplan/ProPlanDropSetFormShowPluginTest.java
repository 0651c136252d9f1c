/*
 * Saves a parameter through the product-line schedule, moves to tab tabpageap5 and the plan
 * handler view, and searches plans 701 to 703 so entryentity holds three rows. The tests then
 * drive drop, cancel drop, drop settings and tracing, and read results back through rows and the
 * Store. Order matters: an edited row must be saved with tosave before it can be dropped.
 */
package kd.mmc.pfcs.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ProPlanDropSetFormShowPluginTest {
    private Host host;

    @BeforeEach
    void openPlans() {
        host = new Host();
        host.run("data src/test/resources/workspace.json");
        host.run("open pfcs_productlineschedule");
        host.run("view pfcs_proplanparamset");
        host.run("item tbmain bar_save");
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap5");
        host.run("view pfcs_scheduleplanhandler");
        host.run("op searchplan searchIDS=701,702,703");
    }

    /**
     * For each entry row, joins the text of the named fields with single spaces. Blank values
     * leave empty parts, so "SP2  B " means a blank pushqty and a blank targetbillno.
     */
    private List<String> rows(String... fields) {
        return host.view().model().getEntryEntity("entryentity").stream()
                .map(r -> List.of(fields).stream().map(f -> Store.text(r.get(f))).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    @Test
    void dropRefusesUnsavedRowsElseDropsAndRefreshesThePushColumns() {
        // Editing remark on row 2 without saving makes the drop stop with a tip and a cancel line.
        host.run("set remark x 2");
        host.run("row entryentity 2");
        host.run("op drop");
        assertTrue(host.output().containsAll(List.of("[tip] 请先保存所选择的数据。", "[op] drop cancelled")));
        host.run("op tosave");
        host.run("row entryentity 2");
        host.run("op drop");
        assertTrue(host.output().contains("[message] 共投放1条数据，成功1条，失败0条。"));
        // the refreshed push columns flag the row as edited
        assertEquals("SP2 30 C MO000002 true", rows("billno", "pushqty", "biztype", "targetbillno", "ismodify").get(2));
        // The row is saved again before the cancel, as the drop marked it edited.
        host.run("op tosave");
        host.run("row entryentity 2");
        // Cancelling the drop clears the push columns, resets biztype to B, and deletes the
        // created order, leaving only MO000001. On unscheduled order 602 it puts 30 back as locked
        // and sets pushnum to 0.
        host.run("op canceldrop");
        assertTrue(host.output().containsAll(List.of("[success] 反投放成功。", "[op] tofresh ok")));
        assertEquals("SP2  B ", rows("billno", "pushqty", "biztype", "targetbillno").get(2));
        assertEquals(List.of("MO000001"), Store.get().rows("pom_mftorder").values().stream().map(o -> o.get("billno")).collect(Collectors.toList()));
        assertEquals("30 0", Store.text(Store.get().load("pfcs_unscheduledorders", 602L).get("entryentity.locknum")) + " "
                + Store.text(Store.get().load("pfcs_unscheduledorders", 602L).get("entryentity.pushnum")));
        // A second cancel on the same row must fail because the plan is no longer in the dropped
        // state; only the last output line is checked.
        host.run("row entryentity 2");
        host.run("op canceldrop");
        assertTrue(host.output().get(host.output().size() - 1).endsWith("反投放失败排产计划（编号：SP2）反投放失败，提示：当前单据状态不等于“已投放”。"));
    }

    @Test
    void dropSettingsSetTheTarget() {
        host.run("op dropset");
        // The dialog opens modal with org 100 and pom_mftorder. Closing with a JSON result
        // switches the target to prop_mftorder for the next drop.
        assertTrue(host.output().contains("[form] opened pfcs_dropsetting page4 Modal {org=100, entity=pom_mftorder}"));
        host.run("close {\"org\": 100, \"entity\": \"prop_mftorder\"}");
        host.run("row entryentity 2");
        host.run("op drop");
        assertEquals(1, Store.get().rows("prop_mftorder").size());
        assertEquals("SP2 C MO000001", rows("billno", "biztype", "targetbillno").get(2));
    }

    @Test
    void traceUpAndDownOpenTheSourceAndTargetListsAndNoneGivesATip() {
        // Rows 1 and 2 trace up to one source order, 602, and down to one target, 801. Row 0 has
        // no target, so tracing down ends with a tip after the operation succeeds.
        host.run("row entryentity 1,2");
        host.run("op trackup");
        assertTrue(host.output().contains("[list] pfcs_unscheduledorders where [id in [602]]: [UO2]"));
        host.run("view pfcs_scheduleplanhandler");
        host.run("op trackdown");
        assertTrue(host.output().contains("[list] pom_mftorder where [id in [801]]: [MO000001]"));
        host.run("view pfcs_scheduleplanhandler");
        host.run("row entryentity 0");
        // Cleared so that the assertion below can demand exactly these two lines.
        host.output().clear();
        host.run("op trackdown");
        assertEquals(List.of("[op] trackdown ok", "[tip] 当前选择的数据无下游单据。"), host.output());
    }
}
