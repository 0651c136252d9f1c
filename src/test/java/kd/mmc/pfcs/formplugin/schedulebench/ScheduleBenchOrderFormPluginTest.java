/*
 * Tests of the schedule bench's order, branch and plan-store entries, driven through a Host that
 * takes one text command per call and collects tagged output lines. Each test starts from the
 * bench opened on record 950 with the bench.json fixture loaded, so the row numbers and ids in the
 * assertions refer to that fixture. Results are read back as text through Store.text, from the
 * page cache and from stored rows, and tips are matched by their exact text. Schedule-table
 * operations arrive as JSON through the app cache, and each is followed by the progress bar
 * command before anything is checked.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ScheduleBenchOrderFormPluginTest {
    private Host host;

    /**
     * Builds a new Host for each test and opens the bench only after the fixture data is loaded.
     */
    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/bench.json");
        host.run("open pfcs_schedulebench_main paramId=950 userOptId=5");
    }

    /**
     * Reads one entry field of one row as text; entry rows count from zero.
     */
    private String value(String field, int row) {
        return Store.text(host.view().model().getValue(field, row));
    }

    /**
     * Joins the named fields of each entry row with single spaces, one string per row, so a whole
     * row compares against one expected line such as "602 L2 5 0 5 true".
     */
    private List<String> rows(String entry, String... fields) {
        return host.view().model().getEntryEntity(entry).stream()
                .map(r -> List.of(fields).stream().map(f -> Store.text(r.get(f))).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    @Test
    void orderAndBranchEditsAreCheckedAndFlagged() {
        // Changing the material is refused while the order's branch rows hold a line, and a
        // quantity of 50 is refused as less than the total assigned. The quantity 120 is kept: the
        // material stays M1, the unscheduled quantity reads 75 and the row is flagged as modified.
        host.run("row orderentry 0");
        host.run("set ordermateriel M2 0");
        host.run("set orderqty 50 0");
        host.run("set orderqty 120 0");
        assertTrue(host.output().containsAll(List.of("[tip] 请清空该订单分线明细中的产线再进行更改物料。", "[tip] 订单数量小于总分配数量，请先更改分配数量。")));
        assertEquals("M1 120 75 true", value("ordermateriel", 0) + " " + value("orderqty", 0) + " " + value("orderunscheduledqty", 0) + " "
                + value("orderismodify", 0));
        // The unit lookup is limited to the unit with id 11.
        host.run("f7 ordersourceunit 0");
        assertTrue(host.output().contains("[f7] ordersourceunit lists bd_measureunits where [id in [11]]"));
        host.run("tab tabap branchtab");
        // On the branch tab, 5 is refused as below the branch's scheduled-unlocked, locked and
        // dropped quantities, and 130 as pushing the order's assigned total past its quantity of
        // 120. The value 70 is kept, the unscheduled quantity reads 40 and the row is flagged as
        // modified.
        host.run("set assaginedqty 5 0");
        host.run("set assaginedqty 130 0");
        host.run("set assaginedqty 70 0");
        assertTrue(host.output().containsAll(List.of("[tip] 分配数量不能小于已排未锁数量+锁定数量+投放数量。", "[tip] 对应待排订单的分配数量总和不能超过订单数量。")));
        assertEquals("70 40 true", value("assaginedqty", 0) + " " + value("unscheduledqty", 0) + " " + value("branchisModify", 0));
        host.run("f7 appointline 0");
        assertTrue(host.output().contains("[f7] appointline lists mpdm_workcentre where [id in [71], id not in [72]]"));
        // The new order row lands at index 3 with org ORG1, the first generated number UO000001,
        // the added and not-complete flags, and data source B.
        host.run("op neworderentry");
        assertEquals("ORG1 UO000001 true true B", value("orderproductorg", 3) + " " + value("orderbillno", 3) + " " + value("orderisadd", 3) + " "
                + value("ordernotcomplete", 3) + " " + value("orderdatasource", 3));
        // The new branch row at index 2 carries the number of the order just added.
        host.run("op newbranchentry");
        assertEquals("UO000001 true true", value("branchorderno", 2) + " " + value("branchisadd", 2) + " " + value("branchnotcomplete", 2));
        // The yes answer is entered before deleting the second order, and that order's id 602 ends
        // up in the page cache's deleteOrderIds.
        host.run("row orderentry 1");
        host.run("confirm yes");
        host.run("op deleteorderentry");
        assertEquals("[602]", host.view().getPageCache().get("deleteOrderIds"));
    }

    @Test
    void clearlineNeedsSelectedUnscheduledRows() {
        // With no branch row selected, clearline gives the first tip; branch row 0 of the first
        // order is then refused because it is already scheduled.
        host.run("row orderentry 0");
        host.run("tab tabap branchtab");
        host.run("op clearline");
        host.run("row branchentry 0");
        host.run("op clearline");
        assertTrue(host.output().containsAll(List.of("[tip] 请选择需要清空的数据行。", "[tip] 请选择未排产的数据行进行清空。")));
        // On the second order, a line set on branch row 0 is emptied by clearline.
        host.run("row orderentry 1");
        host.run("set appointline L2 0");
        host.run("row branchentry 0");
        host.run("op clearline");
        assertEquals("", value("appointline", 0));
    }

    @Test
    void theScheduleTablesOperationsArriveThroughTheAppCache() {
        host.run("appcache pfcs page1_save {\"opKey\":\"add\",\"orderId\":602,\"lineId\":72,\"planId\":9001,\"scheduleQty\":5,"
                + "\"date\":\"2026-12-15\",\"classId\":52,\"scheduleSeq\":1}");
        host.run("progress progressbarap");
        // The new plan is the fifth store row, timed 13:00 to 17:00 by class 52, with business
        // type A and the added flag.
        assertEquals("SP000001 L2 2026-12-15 13:00:00 2026-12-15 17:00:00 5 A true", rows("planstoreentity", "planbillno1", "planscheduleline1",
                "planstarttime1", "planendtime1", "planscheduleqty1", "planbiztype1", "planisadd1").get(4));
        // A sixth branch store row is made for order 602 on L2, with 5 assigned, 0 unscheduled and
        // 5 scheduled-unlocked.
        assertEquals("602 L2 5 0 5 true", rows("branchstoreentry", "branchorderid1", "appointline1", "assaginedqty1", "unscheduledqty1",
                "scheduledunlockqty1", "branchisadd1").get(5));
        // The order's unscheduled quantity reads 45 with status B, and the 5 lands in datedetail1,
        // the column for the plan's day.
        assertEquals("45 B 5", value("orderunscheduledqty", 1) + " " + value("orderschedustatus", 1) + " " + value("datedetail1", 1));
        // The update moves the plan to the next day in class 51 with quantity 8. The lock then
        // sets its business type to B, and its start of 08:00 comes from class 51.
        host.run("appcache pfcs page1_save {\"opKey\":\"update\",\"orderId\":602,\"lineId\":72,\"planId\":9001,\"scheduleQty\":8,"
                + "\"date\":\"2026-12-16\",\"classId\":51,\"scheduleSeq\":1}");
        host.run("progress progressbarap");
        host.run("appcache pfcs page1_save {\"opKey\":\"lock\",\"orderId\":602,\"lineId\":72,\"planId\":9001,\"scheduleQty\":8}");
        host.run("progress progressbarap");
        assertEquals("2026-12-16 08:00:00 8 B", rows("planstoreentity", "planstarttime1", "planscheduleqty1", "planbiztype1").get(4));
        // One multi message unlocks the new plan and deletes plan 701 of order 601. Afterwards
        // SP1's row is gone, the new plan is back to A, and 701 is recorded in deletePlanIds.
        host.run("appcache pfcs page1_multi [{\"opKey\":\"unlock\",\"orderId\":602,\"lineId\":72,\"planId\":9001,\"scheduleQty\":8,"
                + "\"date\":\"2026-12-16\",\"classId\":51,\"resourceId\":0,\"scheduleSeq\":1},{\"opKey\":\"delete\",\"orderId\":601,\"lineId\":71,"
                + "\"planId\":701,\"scheduleQty\":20,\"date\":\"2026-12-14\",\"classId\":51,\"resourceId\":0,\"scheduleSeq\":1}]");
        host.run("progress progressbarap");
        assertEquals(List.of("SP2 B", "SP3 C", "SP4 A", "SP000001 A"), rows("planstoreentity", "planbillno1", "planbiztype1"));
        assertEquals("[701]", host.view().getPageCache().get("deletePlanIds"));
        // Dropping plan 702 asks for confirmation; on yes the message reports one drop with one
        // success, and the stored plan's business type becomes C.
        host.run("appcache pfcs page1_multi [{\"opKey\":\"drop\",\"orderId\":601,\"lineId\":71,\"planId\":702,\"scheduleQty\":10,"
                + "\"date\":\"2026-12-15\",\"classId\":51,\"resourceId\":0,\"scheduleSeq\":1}]");
        host.run("progress progressbarap");
        host.run("confirm yes");
        assertTrue(host.output().contains("[message] 共投放1条数据，成功1条，失败0条。"));
        assertEquals("C", Store.get().load("pfcs_schedulplan_s", 702L).getString("biztype"));
    }

    @Test
    void aPlanAddedOnADayWithoutItsShiftCountsInItsScheduledDaysColumn() {
        // L1 rests on 2026-12-16 (its calendar): no shift gives the plan its times
        host.run("appcache pfcs page1_save {\"opKey\":\"add\",\"orderId\":602,\"lineId\":71,\"planId\":9001,\"scheduleQty\":5,"
                + "\"date\":\"2026-12-16\",\"classId\":51,\"scheduleSeq\":1}");
        // The 5 still leaves the order at 45 unscheduled and lands in datedetail2, one column to
        // the right of the datedetail1 that the previous day's add fills in the other test.
        host.run("progress progressbarap");
        assertEquals("45 5", value("orderunscheduledqty", 1) + " " + value("datedetail2", 1));
    }

    @Test
    void aDeclinedBatchDropLetsTheNextBatchDropRun() {
        host.run("set priority 7 0"); // an unsaved edit: the drop asks to save first
        host.run("appcache pfcs page1_multi [{\"opKey\":\"drop\",\"orderId\":601,\"lineId\":71,\"planId\":702,\"scheduleQty\":10,"
                + "\"date\":\"2026-12-15\",\"classId\":51,\"resourceId\":0,\"scheduleSeq\":1}]");
        host.run("progress progressbarap");
        // Declining the save cancels the first drop. After op save the same drop message runs and
        // succeeds, so the decline leaves nothing that blocks the next batch.
        host.run("confirm no");
        host.run("op save");
        host.run("appcache pfcs page1_multi [{\"opKey\":\"drop\",\"orderId\":601,\"lineId\":71,\"planId\":702,\"scheduleQty\":10,"
                + "\"date\":\"2026-12-15\",\"classId\":51,\"resourceId\":0,\"scheduleSeq\":1}]");
        host.run("progress progressbarap");
        assertTrue(host.output().contains("[message] 共投放1条数据，成功1条，失败0条。"));
        assertEquals("C", Store.get().load("pfcs_schedulplan_s", 702L).getString("biztype"));
    }

    @Test
    void lockingAPlanOfAnOrderOutsideTheListMovesItsLineQuantityToLocked() {
        // Order 604 has no row in the order list; its branch store row, the fifth, ends with 0
        // scheduled-unlocked and 40 locked, and the first row of orderschedustatus1 reads C.
        host.run("appcache pfcs page1_save {\"opKey\":\"lock\",\"orderId\":604,\"lineId\":71,\"planId\":704,\"scheduleQty\":40}");
        host.run("progress progressbarap");
        assertEquals("604 0 40", rows("branchstoreentry", "branchorderid1", "scheduledunlockqty1", "locknum1").get(4));
        assertEquals("C", value("orderschedustatus1", 0));
    }
}
