/*
 * Exercises the pending order tab, where getorder lists the org's released orders, one grid row
 * per order entry. Edits to assigned quantity, line and date are checked when made and again on
 * save, against order totals, rules, workdays and the schedule period. The tab's operations
 * (split, schedule, delete, clear line, refresh) refuse unsaved or unfit rows. On success they
 * update the stored order entries and can open the plan tab with the new plans.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class UnScheduleOrderFormPluginTest {
    private Host host;

    /**
     * Saving the param with proplandate 2027-03-04 sets the first schedule day and allows
     * getorder.
     */
    @BeforeEach
    void fetch() {
        host = new Host();
        host.run("data src/test/resources/workspace.json");
        host.run("open pfcs_productlineschedule");
        host.run("view pfcs_proplanparamset");
        host.run("set proplandate 2027-03-04");
        host.run("item tbmain bar_save");
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap4");
        host.run("view pfcs_pendingprdctnordershd");
        host.run("op getorder");
    }

    private List<String> rows(String... fields) {
        return host.view().model().getEntryEntity("orderentry").stream()
                .map(r -> List.of(fields).stream().map(f -> Store.text(r.get(f))).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    /**
     * Reads the stored entries of one order, not the grid, so these checks see what the save
     * wrote.
     */
    private List<String> entries(long orderId, String... fields) {
        return Store.get().load("pfcs_unscheduledorders", orderId).getDynamicObjectCollection("entryentity").stream()
                .map(r -> List.of(fields).stream().map(f -> Store.text(r.get(f))).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    private void run(String... lines) {
        for (String line : lines) {
            host.run(line);
        }
    }

    /**
     * Grid row 3 is PO3's entry. Its dataid is the stored order's id, which later splits do not
     * change.
     */
    private long po3() {
        return host.view().model().getEntryEntity("orderentry").get(3).getLong("dataid");
    }

    @Test
    void getorderShowsTheOrgsReleasedOrdersAndEnablesTheAdjustTab() {
        assertTrue(host.output().contains("[success] 获取成功。"));
        // UO1 has two entries: 60 on L1 and 40 with no line. The order's ctxid refers to the
        // pfcs_caculate_log record written by getorder.
        assertEquals(List.of("UO1 60 L1", "UO1 40 ", "UO2 30 ", "PO3 50 "), rows("billno", "assaginedqty", "appointline"));
        assertEquals(Store.get().rows("pfcs_caculate_log").keySet().iterator().next(), Store.get().load("pfcs_unscheduledorders", 601L).get("ctxid"));
        host.run("view pfcs_productlineschedule");
        host.run("show adjusttab");
        assertTrue(host.output().contains("[control] adjusttab {visible=true, enable=true}"));
    }

    @Test
    void handAddedOrdersShowOnlyWithTheAppParameter() {
        // The seeded order has datasource B. It stays hidden until the app parameter
        // shownosourceorder is true, and then it is listed first.
        Store.get().seed(JSON.parseObject("{'pfcs_unscheduledorders': [{'id': 609, 'billno': 'UO9', 'productorg': 100, 'datasource': 'B'}]}"));
        host.run("op getorder");
        assertEquals(List.of("UO1", "UO1", "UO2", "PO3"), rows("billno"));
        Store.get().context().put("appParams", JSON.parseObject("{'shownosourceorder': true}"));
        host.run("op getorder");
        assertEquals(List.of("UO9", "UO1", "UO1", "UO2", "PO3"), rows("billno"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aBadAssignedQtyRevertsAndSaveRefusesBadDatesLinesWorkdaysAndQtys() {
        run("set assaginedqty 120 1", "set assaginedqty 10 2");
        // Row 1 at 120 pushes UO1's assigned total above the order quantity, and row 2 at 10 falls
        // below what UO2 already has scheduled, locked or released. Both edits are reverted to 40
        // and 30.
        assertTrue(host.output().containsAll(List.of("[tip] 对应待排订单的分配数量总和不能超过订单数量。", "[tip] 分配数量不能小于已排未锁数量+锁定数量+投放数量。")));
        assertEquals(List.of("40", "30"), rows("assaginedqty").subList(1, 3));
        run("set appointline L2 1", "set appointschedudate 2027-03-01 3", "set appointline L1 3", "set appointschedudate 2027-03-06 1");
        // a plan of UO2 locked elsewhere: the tab hears of it through updatanumber
        ((List<Map<String, Object>>) Store.get().rows("pfcs_unscheduledorders").get(602L).get("entryentity")).get(0).put("locknum", 40);
        run("op updatanumber scheduleids=602", "set describe x 2");
        host.output().clear();
        host.run("op tosave");
        // One message lists every fault. UO1's row 1 (L2, 2027-03-06) both fails rule matching and
        // falls on a day L2 does not work. UO2's 30 is under the lock of 40, and PO3's 2027-03-01
        // falls before the period that starts 2027-03-04. The save is then cancelled.
        assertEquals(List.of("[error] 保存失败：单据编号:UO1，指定生产线匹配排产规则失败； 单据编号:UO1，指定生产线对应的指定排产日期不是工作日。 "
                + "单据编号:UO2，分配数量不可小于已排未锁数量、锁定数量、投放数量之和。 单据编号:PO3，指定排产日期未在排产周期内。", "[op] tosave cancelled"), host.output());
        ((List<Map<String, Object>>) Store.get().rows("pfcs_unscheduledorders").get(602L).get("entryentity")).get(0).put("locknum", 30);
        // Lowering the lock to 30 fits UO2 again. PO3's 50 is split as 30 on L1, plus an added
        // entry row of 20 on L2 with no date.
        run("op updatanumber scheduleids=602", "set appointline L1 1", "set appointschedudate 2027-03-05 1", "set appointschedudate 2027-03-05 3",
                "set assaginedqty 30 3", "row orderentry 3", "op addentryrow", "set assaginedqty 20 4", "set appointline L2 4", "op tosave");
        assertTrue(host.output().contains("[success] 保存成功。"));
        // Each saved entry starts with its assigned quantity fully unscheduled.
        assertEquals(List.of("30 30 L1 2027-03-05", "20 20 L2 "), entries(po3(), "assaginedqty", "unscheduledqty", "appointline", "appointschedudate"));
        assertEquals(List.of("false"), rows("ismodify").stream().distinct().collect(Collectors.toList()));
    }

    @Test
    void splitRefusesUnsavedOrUnfitRowsElseGivesTheRestALine() {
        run("set assaginedqty 30 3", "set appointline L1 3", "row orderentry 3", "op splitline");
        assertTrue(host.output().contains("[error] 选中数据存在未保存的修改，请先保存。"));
        // With L1 but no date, PO3 does not meet the split condition.
        run("op tosave", "row orderentry 3", "op splitline");
        assertTrue(host.output().contains("[error] 执行失败，单据编号[PO3]不满足分线条件。"));
        run("set appointschedudate 2027-03-05 3", "op tosave", "row orderentry 3", "op splitline");
        assertTrue(host.output().contains("[success] 分线成功。"));
        // The split keeps 30 on L1 and gives the 20 with no line the calculated line L2, set in
        // calcline, while appointline stays empty.
        assertEquals(List.of("30 L1 ", "20  L2"), entries(po3(), "assaginedqty", "appointline", "calcline"));
        assertEquals(List.of("PO3 30 L1 ", "PO3 20  L2"), rows("billno", "assaginedqty", "appointline", "calcline").subList(3, 5));
    }

    @Test
    @SuppressWarnings("unchecked")
    void scheduleRefusesUnsavedChangedOrLinelessRowsElseMakesThePlansTabFiveShows() {
        run("row orderentry 3", "op producted");
        assertTrue(host.output().contains("[error] 排产失败，待排产订单[PO3]生产线不存在。"));
        run("set appointline L2 3", "row orderentry 3", "op producted");
        assertTrue(host.output().contains("[error] 选中数据存在未保存的修改，请先保存。"));
        run("set appointline L1 1", "op tosave");
        ((List<Map<String, Object>>) Store.get().rows("pfcs_unscheduledorders").get(601L).get("entryentity")).get(1).put("assaginedqty", 35);
        run("row orderentry 1,3", "op producted");
        assertTrue(host.output().contains("[error] 排产失败，单据编号[UO1]的数据已更新，请刷新后重试。"));
        run("op tofresh", "row orderentry 3", "op producted");
        assertTrue(host.output().contains("[success] 排产成功。"));
        // The newest stored plan is taken as the one just made.
        DynamicObject plan = Store.get().load("pfcs_schedulplan_s", Store.get().rows("pfcs_schedulplan_s").keySet().stream().reduce((a, b) -> b).get());
        // L2's CS2 DAY shift lasts 8 hours, so the plan runs 08:00 to 16:00 on the first period
        // day and holds all 50.
        assertEquals("PCJH000001 L2 2027-03-04 2027-03-04 08:00:00 2027-03-04 16:00:00 50 A A PO3", List.of("billno", "scheduleline", "scheduledate",
                "starttime", "endtime", "scheduleqty", "biztype", "datasource", "sourceorderbillno").stream().map(f -> Store.text(plan.get(f))).collect(Collectors.joining(" ")));
        // Scheduling moves PO3's 50 from unscheduled to scheduled-unlocked.
        assertEquals(List.of("0 50"), entries(po3(), "unscheduledqty", "scheduledunlockqty"));
        assertTrue(host.output().contains("[form] opened pfcs_scheduleplanhandler page4 InContainer in flexpanelap5 {searchids=" + plan.getPkValue() + "}"));
        host.run("view pfcs_scheduleplanhandler");
        assertEquals(plan.getPkValue(), host.view().model().getEntryEntity("entryentity").get(0).getLong("dataid"));
    }

    @Test
    void deleteRefusesScheduledRowsAndRebalancesClearLineRefreshAndTheLineLookup() {
        run("row orderentry 0,1", "op deleterow");
        // UO1's entries already carry scheduled quantity, so deleting them is refused.
        assertTrue(host.output().contains("[error] 待排产订单第[1]行，已排未锁数量、锁定数量、投放数量任一大于0时，不允许删除。"));
        run("set assaginedqty 30 3", "set appointline L1 3", "row orderentry 3", "op addentryrow", "set assaginedqty 20 4", "set appointline L2 4", "op tosave");
        run("row orderentry 3", "op deleterow");
        assertTrue(host.output().contains("[success] 删除成功。"));
        // Deleting the 30 entry on L1 leaves the 20 on L2 plus a 30 entry with no line.
        assertEquals(List.of("20 L2", "30 "), entries(po3(), "assaginedqty", "appointline"));
        run("row orderentry 1,3", "op clearline");
        assertTrue(host.output().contains("[success] 清空生产线成功。"));
        // Clear line empties appointline on both of PO3's entries.
        assertEquals(List.of("", ""), entries(po3(), "appointline"));
        run("set describe y 1", "op tofresh");
        assertTrue(host.output().contains("[confirm] 存在修改没有保存，刷新会丢失这次修改内容，是否继续？"));
        run("confirm yes", "f7 appointline 0", "f7 appointline 2");
        // The line lookup passes the cusWorkCenterFilter param. Row 0 is limited to 71, and row 2
        // may use 71 or 72.
        assertTrue(host.output().containsAll(List.of("[f7] appointline lists mpdm_workcentre where [id in [71]] with params [cusWorkCenterFilter]",
                "[f7] appointline lists mpdm_workcentre where [id in [71, 72]] with params [cusWorkCenterFilter]")));
    }

    @Test
    void deletingALinedAndAnUnlinedEntryTogetherKeepsTheOrdersQty() {
        run("set assaginedqty 30 3", "set appointline L1 3", "row orderentry 3", "op addentryrow", "set assaginedqty 20 4", "op tosave");
        long po3 = po3();
        run("row orderentry 3,4", "op deleterow");
        assertTrue(host.output().contains("[success] 删除成功。"));
        // The 30 on L1 and the 20 with no line merge back into one 50 entry with no line, fully
        // unscheduled.
        assertEquals(List.of("50 50 "), entries(po3, "assaginedqty", "unscheduledqty", "appointline"));
    }

    @Test
    void scheduleWithoutComputeParamSaysSo() {
        run("set appointline L2 3", "op tosave");
        // With no stored param, scheduling ends in a KDBizException asking for the compute param
        // to be set first.
        Store.get().rows("pfcs_proplanparamset").clear();
        run("row orderentry 3", "op producted");
        assertTrue(host.output().contains("[exception] kd.bos.exception.KDBizException: 未找到运算参数或排产计划方案，请先设置运算参数。"));
    }
}
