/*
 * Tests the line tree of the schedule bench. Opening the bench with a record id fills treeviewap
 * with schedule lines and shows the focused line's schedule table, whose openId names the line.
 * Node clicks, searches, order selection and refresh operations are driven through Host and
 * checked on the tree's control state and on the last schedule table opened.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class ManualScheduleLineFormPluginTest {
    private Host host;

    private void open(long paramId) {
        host = new Host();
        host.run("data src/test/resources/dialogs.json");
        host.run("open pfcs_schedulebench_main paramId=" + paramId + " userOptId=5");
    }

    private String tree() {
        return host.view().controlState("treeviewap").toString();
    }

    /** The line of the schedule table shown last. */
    private String table() {
        // Takes the last "opened pfcs_schedule_table" output line and keeps only the digits after
        // openId=, so a line ending in "openId=72}" gives "72"; with no such line the result is
        // empty.
        return host.output().stream().filter(l -> l.startsWith("[form] opened pfcs_schedule_table")).reduce((a, b) -> b).orElse("")
                .replaceAll(".*openId=(\\d+)}", "$1");
    }

    @Test
    void theTreeHoldsTheRecordsLinesOrElseTheOrgsRuleLinesByNameAndANodeClickShowsItsTable() {
        open(950);
        assertEquals("{nodes=[71 装配线A, 72 装配线B], focus=71} 71", tree() + " " + table());
        host.run("node treeviewap 72");
        assertEquals("72", table());
        // The page cache maps a line id to its table's page id, and that page's show parameter
        // carries the same openId.
        assertEquals("72", host.view(host.view().getPageCache().get("72")).getFormShowParameter().getCustomParam("openId"));
        open(953);
        assertEquals("{nodes=[73 包装线, 71 装配线A, 72 装配线B], focus=73}", tree());
    }

    @Test
    void searchStepsThroughTheMatchingLines() {
        open(950);
        // The first search focuses the first match and the second moves on to 72; a third past the
        // last match and a search with no match each give their own tip.
        host.run("search searchap 装配");
        host.run("search searchap 装配");
        assertEquals("72", table());
        host.run("search searchap 装配");
        host.run("search searchap 包装");
        assertTrue(host.output().containsAll(List.of("[tip] 已完成搜索。", "[tip] 已完成搜索，没有找到搜索项。")));
    }

    @Test
    void oneSelectedOrderGreysOutTheLinesWithoutARuleForItsMaterial() {
        open(950);
        host.run("row orderentry 0");
        assertEquals("{nodes=[71 装配线A, 72 装配线B (disabled)], focus=71}", tree());
        host.run("node treeviewap 72");
        assertEquals("71", table());
        host.run("row orderentry 0,1");
        assertEquals("{nodes=[71 装配线A, 72 装配线B], focus=71}", tree());
    }

    @Test
    void refreshesReopenTheTableAndTheTableOpsReachItsCustomControl() {
        open(950);
        host.run("node treeviewap 72");
        host.output().clear();
        // A plain refresh reopens the focused line's table, inittree=1 also rebuilds the tree and
        // returns focus to 71, and reinit likewise goes back to 71.
        host.run("op dorefresh");
        assertEquals("72", table());
        host.run("op dorefresh inittree=1");
        assertEquals("71 {nodes=[71 装配线A, 72 装配线B], focus=71}", table() + " " + tree());
        host.run("node treeviewap 72");
        host.run("op reinit");
        assertEquals("71", table());
        host.run("op droptable");
        // The droptable op reaches table 71's productbyline control as data holding opkey and
        // optime.
        String data = host.view(host.view().getPageCache().get("71")).controlState("productbyline").get("data").toString();
        assertTrue(data.contains("opkey=droptable") && data.contains("optime="));
    }
}
