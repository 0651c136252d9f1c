/*
 * Tests the main schedule bench opened on a record id. It covers loading orders, plans and day
 * columns, updating orders from a calculation, and scheduling selected orders onto lines shift by
 * shift. It also covers choosing among heuristic solutions, saving edits, and reloading after
 * parameter or capacity changes. Checks read the model's entries column by column, the plans Store
 * holds and Host's output lines.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;
import standin.Store;

class ScheduleBenchMianFormPluginTest {
    private Host host;

    private void open(long paramId) {
        host = new Host();
        host.run("data src/test/resources/bench.json");
        host.run("open pfcs_schedulebench_main paramId=" + paramId + " userOptId=5");
    }

    /**
     * One field of every row of an entry, rendered as text.
     */
    private List<String> column(String entry, String field) {
        return host.view().model().getEntryEntity(entry).stream().map(r -> Store.text(r.get(field))).collect(Collectors.toList());
    }

    /** The new plans: line, date, shift, quantity. */
    private static List<String> newPlans() {
        // New plans are told apart from seeded SP1 to SP4 by the SP0 prefix of generated numbers
        // such as SP000001; each result reads line number, date, shift id and quantity.
        return QueryServiceHelper.query("pfcs_schedulplan_s", "scheduleline,scheduledate,shitfclass,scheduleqty",
                new QFilter[]{new QFilter("billno", "like", "SP0%")}, null).stream()
                .map(p -> Store.text(Store.get().reference("mpdm_workcentre", p.get("scheduleline"))) + " " + Store.text(p.get("scheduledate"))
                        + " " + p.getLong("shitfclass") + " " + Store.text(p.get("scheduleqty")))
                .collect(Collectors.toList());
    }

    @Test
    void openingShowsTheRecordsOrdersPlansAndDays() {
        open(950);
        host.run("show productorgshow planscheme datedetail0 datedetail4 datedetail5 productlinetab");
        // Day columns 0 to 4 carry headers 12/14 to 12/18 and column 5 is hidden, so record 950
        // spans five days.
        assertTrue(host.output().containsAll(List.of("[value] productorgshow = ORG1", "[value] planscheme = S1",
                "[value] datedetail0 = 20 {header=12/14, visible=true}", "[value] datedetail4 = 0 {header=12/18, visible=true}",
                "[value] datedetail5 = 0 {visible=false}", "[control] productlinetab {visible=true}")));
        // Orders are split between two entries: UO1, UO2 and UO6 in orderentry and UO4 in
        // orderentry1.
        assertEquals(List.of("UO1", "UO2", "UO6"), column("orderentry", "orderbillno"));
        assertEquals(List.of("UO4"), column("orderentry1", "orderbillno1"));
        assertEquals(List.of("SP1", "SP2", "SP3", "SP4"), column("planstoreentity", "planbillno1"));
        assertEquals("25", Store.text(host.view().model().getValue("datedetail1", 0)));
        // The first order's datedetail2 cell is marked with colour #fb2323.
        assertEquals("[#fb2323]", host.view().marks("orderentry", 0).get("datedetail2").toString());
        // Record 951 hides the product line tab.
        open(951);
        host.run("show productlinetab");
        assertTrue(host.output().contains("[control] productlinetab {visible=false}"));
    }

    @Test
    void getorderLoadsTheCalculatedOrdersOfAJoinedScheme() {
        open(951);
        // After 951 opens, order 603's ctxid equals the id of the calculation log, and all six
        // orders show in one entry.
        long logId = QueryServiceHelper.queryOne("pfcs_calculate_log", "id", null).getLong("id");
        assertEquals(logId, Store.get().load("pfcs_unscheduledorders", 603L).getLong("ctxid"));
        assertEquals(List.of("UO1", "UO2", "UO3", "UO4", "UO5", "UO6"), column("orderentry", "orderbillno"));
        // A priority edit on the first row is saved when getorder is confirmed.
        host.run("set priority 5 0");
        host.run("op getorder");
        host.run("confirm yes");
        assertEquals(5, Store.get().load("pfcs_unscheduledorders", 601L).getInt("priority"));
        // A calculation log of scheme 902 in status B blocks getorder with an error.
        Store.get().seed(com.alibaba.fastjson.JSON.parseObject("{\"pfcs_calculate_log\": [{\"planscheme\": 902, \"calculatestatus\": \"B\"}]}"));
        host.run("op getorder");
        assertTrue(host.output().contains("[error] 排产计划方案（编号：S2）正在运算中，请稍后再试。"));
        // Denying the permission item blocks getorder with its own error.
        Store.get().context().put("deniedPermItems", List.of("5H7P7FAUD7T8"));
        host.run("op getorder");
        assertTrue(host.output().contains("[error] 当前账号无\"更新待排订单\"权限，请联系管理处理。"));
    }

    @Test
    void schedulePutsTheSelectedOrdersOnTheLinesShiftByShiftAndSavesThePlans() {
        open(950);
        // With no order selected, scheduling only tips.
        host.run("op schedule");
        assertTrue(host.output().contains("[tip] 请选择待排产订单进行排产。"));
        host.run("row orderentry 0,1");
        host.run("op schedule");
        // L1 early shift 12-14: 40 free minutes of 4 h at 10 min a piece; L2 has no beat for M1: the whole shift
        assertEquals(List.of("L1 2026-12-14 51 4", "L1 2026-12-14 52 24", "L1 2026-12-15 51 2", "L2 2026-12-14 51 25",
                "L2 2026-12-14 52 24", "L1 2026-12-15 51 6", "L1 2026-12-15 52 12", "L2 2026-12-15 51 8"), newPlans());
        DynamicObject order = Store.get().load("pfcs_unscheduledorders", 601L);
        // Order 601 ends with 0 unscheduled and 50 scheduled unlocked.
        assertEquals("0 50", Store.text(order.get("orderunscheduledqty")) + " " + Store.text(order.get("entryentity.scheduledunlockqty")));
        host.run("row orderentry 2");
        // Scheduling row 2 fails and points to the calculation log.
        host.run("op schedule");
        assertTrue(host.output().contains("[error] 排产失败，详细信息可在排产运算日志查询中查看。"));
    }

    @Test
    void heuristicStrategiesSaveTheBestSolutionOrTheOneTheUserPicks() {
        open(951);
        host.run("row orderentry 0,1");
        // The heuristic run stores three solutions rated 90.07, 90.07 and 82.31 and saves the
        // plans of the best one.
        host.run("op schedule");
        List<DynamicObject> solutions = Store.get().load("pfcs_schedule_solution", null);
        assertEquals(List.of("90.07", "90.07", "82.31"), solutions.stream().map(s -> Store.text(s.get("overallrating"))).collect(Collectors.toList()));
        assertEquals("L1 2026-12-15 51 6", newPlans().get(5));
        open(951);
        DynamicObject param = Store.get().load("pfcs_prodschedulplandef", 951L);
        // Strategy 3 opens the comparison form instead of saving, and closing it with the third
        // solution's pk saves that solution's plans.
        param.set("calcstrategy", "3");
        Store.get().save(param);
        host.run("row orderentry 0,1");
        host.run("op schedule");
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[form] opened pfcs_comparativeanalysis") && l.contains("overallrating")));
        assertTrue(newPlans().isEmpty());
        host.run("close " + Store.get().load("pfcs_schedule_solution", null).get(2).getPkValue());
        assertEquals("L2 2026-12-15 51 9", newPlans().get(5));
    }

    @Test
    void saveWritesOrdersAndDeletesTogetherAndRefreshAsksAboutEdits() {
        open(950);
        // One save writes order 601's priority and assigned quantity 55 and deletes order 602;
        // 601's unscheduled quantity then reads 25.
        host.run("row orderentry 0");
        host.run("set priority 7 0");
        host.run("tab tabap branchtab");
        host.run("set assaginedqty 55 0");
        host.run("row orderentry 1");
        host.run("op deleteorderentry");
        host.run("op save");
        assertTrue(host.output().containsAll(List.of("[deleted] pfcs_unscheduledorders [602]", "[success] 保存成功。")));
        DynamicObject order = Store.get().load("pfcs_unscheduledorders", 601L);
        assertEquals("7 55 25", order.getInt("priority") + " " + Store.text(order.get("entryentity.assaginedqty")) + " "
                + Store.text(order.get("entryentity.unscheduledqty")));
        // Saving clears every row's modify flag.
        assertEquals(List.of("false", "false"), column("orderentry", "orderismodify"));
        // Refreshing after an edit asks first: no drops the edit and shows the saved 7, while yes
        // saves 9.
        host.run("set priority 9 0");
        host.run("op dorefresh");
        host.run("confirm no");
        assertEquals(7, Store.get().load("pfcs_unscheduledorders", 601L).getInt("priority"));
        assertEquals("7", Store.text(host.view().model().getValue("priority", 0)));
        host.run("set priority 9 0");
        host.run("op dorefresh");
        host.run("confirm yes");
        assertEquals(9, Store.get().load("pfcs_unscheduledorders", 601L).getInt("priority"));
    }

    @Test
    void theBranchAndPlanTabsShowTheSelectedOrdersAndGuardIncompleteRows() {
        open(950);
        // Order 602's branch tab shows branch 6021, and order 601's plan tab shows SP1 to SP3.
        host.run("row orderentry 1");
        host.run("tab tabap branchtab");
        assertEquals(List.of("6021"), column("branchentry", "branchid"));
        host.run("row orderentry 0");
        host.run("tab tabap plantab");
        assertEquals(List.of("SP1", "SP2", "SP3"), column("planentity", "planbillno"));
        // A new incomplete plan row makes switching tab, changing order row and adding an order
        // each ask to continue; answering no leaves the orders as they were.
        host.run("op newplanentry");
        host.output().clear();
        host.run("tab tabap branchtab");
        host.run("confirm no");
        host.run("row orderentry 1");
        host.run("confirm no");
        host.run("op neworderentry");
        host.run("confirm no");
        assertEquals(3, host.output().stream().filter(l -> l.equals("[confirm] 排产计划明细中存在必录项未录入的数据，继续操作未录入完成的数据将丢失！是否继续？")).count());
        assertEquals(List.of("UO1", "UO2", "UO6"), column("orderentry", "orderbillno"));
    }

    @Test
    void paramAndCapacityAdjustReloadTheBench() {
        open(950);
        // Closing the param dialog with plandays reinits the bench, while closing it with
        // productline refreshes it.
        host.run("op paramadjust");
        host.output().clear();
        host.run("close \"[\\\"plandays\\\"]\"");
        assertTrue(host.output().contains("[op] reinit ok"));
        host.run("op paramadjust");
        host.output().clear();
        host.run("close \"[\\\"productline\\\"]\"");
        assertEquals("[op] dorefresh ok", host.output().get(1));
        // Capacity adjust saves a record for param 950, ORG1, ending 12-18, and opens it in a
        // drawer; a "saved" close refreshes the bench.
        host.run("op capacityadjust");
        DynamicObject adjust = Store.get().load("pfcs_schedule_capaadjust", null).get(0);
        assertEquals("950 ORG1 2026-12-18", adjust.getLong("paramid") + " " + Store.text(adjust.get("org")) + " " + Store.text(adjust.get("enddate")));
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[form] opened pfcs_schedule_capaadjust") && l.contains("PageDrawer")));
        host.output().clear();
        host.run("close \"saved\"");
        assertTrue(host.output().contains("[op] dorefresh ok"));
    }
}
