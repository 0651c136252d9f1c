/*
 * Tests the bench entry page. It fills org, scheme, plan days and lines from the user's latest
 * record and saves edits to that record as they are made. Picking another scheme makes the user's
 * own record for it, and the schedule op opens the bench for the record and closes the entry.
 * Records are read back by user 1 and parent scheme.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

class ScheduleBenchEntryFormPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/bench.json");
        host.run("open pfcs_schedulebench_entry");
    }

    /**
     * The user-1 record copied from the given scheme; get(0) throws if none exists.
     */
    private static DynamicObject record(long schemeId) {
        return Store.get().load("pfcs_prodschedulplandef", new QFilter[]{new QFilter("user", "=", 1L), new QFilter("parentplan", "=", schemeId)})
                .get(0);
    }

    @Test
    void theUsersLatestRecordFillsThePageWithoutItsUnruledLine() {
        host.run("show");
        // The shown values come from the latest record, and its stored lines are L1 and L2.
        assertTrue(host.output().containsAll(List.of("[value] productorg = ORG1", "[value] planscheme = S1", "[value] plandays = 5",
                "[value] productline = [L1, L2]")));
        assertEquals("[L1, L2]", Store.text(record(901).get("productline")));
        host.output().clear();
        // Org 200 switches to scheme S3 with no lines.
        host.run("set productorg 200");
        host.run("show planscheme productline");
        assertEquals(List.of("[value] planscheme = S3", "[value] productline = []"),
                host.output().stream().filter(l -> l.startsWith("[value]")).collect(Collectors.toList()));
    }

    @Test
    void editsSaveTheRecordAndANewSchemeGetsItsOwn() {
        // Each edit is saved to the record right away.
        host.run("set plandays 7");
        assertEquals(7, record(901).getInt("plandays"));
        // Scheme 904 gets its own record, S4_U1, copying granularity C, the warn threshold and six
        // analysis proportions.
        host.run("set planscheme 904");
        DynamicObject own = record(904);
        assertEquals("S4_U1", own.getString("number"));
        assertEquals("备用方案_张三", own.getString("name"));
        assertEquals("C", own.getString("granularity"));
        assertEquals(">100", own.getString("colorentity.warnthreshold"));
        assertEquals("[40, 20, 5, 25, 5, 5]", own.getDynamicObjectCollection("analysisentry").stream()
                .map(r -> r.getBigDecimal("proportion").intValue()).collect(java.util.stream.Collectors.toList()).toString());
        // The line lookup then offers L1 and L2.
        host.run("f7 productline");
        assertTrue(host.output().contains("[f7] rows [L1, L2]"));
    }

    @Test
    void aNewPageStartsTodaySoScheduleOpensTheBoard() {
        // Without a start date being set, schedule still closes the entry and raises no exception.
        host.run("op schedule");
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        assertTrue(host.output().contains("[closed] pfcs_schedulebench_entry"));
    }

    @Test
    void scheduleOpensOneBenchPerOrg() {
        // With no scheme schedule only tips; with 901 and a date the bench opens for record 950
        // and the entry closes.
        host.run("set planscheme null");
        host.run("op schedule");
        assertTrue(host.output().contains("[tip] 请选择排产计划方案。"));
        host.run("set planscheme 901");
        host.run("set startdate 2026-12-14");
        host.run("op schedule");
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[form] opened pfcs_schedulebench_main page2") && l.endsWith("paramId=950}")));
        assertTrue(host.output().contains("[closed] pfcs_schedulebench_entry"));
        // A second entry page for the same org is refused while that bench is open; after the
        // bench closes, schedule opens one again.
        host.run("open pfcs_schedulebench_entry");
        host.run("set startdate 2026-12-14");
        host.output().clear();
        host.run("op schedule");
        assertEquals("[tip] 已打开过该组织排产工作台，请切换组织。", host.output().get(0));
        host.run("view pfcs_schedulebench_main");
        host.run("close");
        host.run("view pfcs_schedulebench_entry");
        host.output().clear();
        host.run("op schedule");
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[form] opened pfcs_schedulebench_main")));
    }

    @Test
    void scheduleAfterTheRecordWasDeletedMakesANewOneAndWithoutOrgOrSchemeItAsks() {
        // With record 950 gone, schedule makes a new record S1_U1 for scheme 901; with org and
        // scheme both cleared it only tips.
        Store.get().rows("pfcs_prodschedulplandef").remove(950L);
        host.run("op schedule");
        assertEquals("S1_U1", record(901).getString("number"));
        assertTrue(host.output().contains("[closed] pfcs_schedulebench_entry"));
        host.run("open pfcs_schedulebench_entry");
        host.run("set productorg null");
        host.run("set planscheme null");
        host.run("op schedule");
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        assertTrue(host.output().contains("[tip] 请选择排产计划方案。"));
    }

    @Test
    void scheduleKeepsAChosenBusinessPlanAndDefaultsAnEmptyOne() {
        // A business plan already on the record (701) is kept, while the empty schedule business
        // plan is filled with a default id.
        Store.get().rows("pfcs_prodschedulplandef").get(950L).put("orderbusinessplan", 701L);
        host.run("op schedule");
        assertEquals("701 2475691030507404288", record(901).getLong("orderbusinessplan_id") + " " + record(901).getLong("schedulebusinessplan_id"));
    }
}
