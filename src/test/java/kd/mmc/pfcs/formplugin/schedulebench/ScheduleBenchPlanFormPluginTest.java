/*
 * Tests of the bench's plan entry. Each test starts from the bench on record 950 with the
 * bench.json fixture, the first order selected and the plan tab open. Plan rows are read through
 * value, and a plan's stored business type through store. The checks cover time and quantity
 * edits, how those edits move the branch and order quantities, and the lock, unlock, drop,
 * cancel-drop and trackdown operations, whose outcome depends on the plan's business type.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ScheduleBenchPlanFormPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/bench.json");
        host.run("open pfcs_schedulebench_main paramId=950 userOptId=5");
        host.run("row orderentry 0");
        host.run("tab tabap plantab");
    }

    private String value(String field, int row) {
        return Store.text(host.view().model().getValue(field, row));
    }

    /**
     * Reads the stored business type of a plan by id; the tests expect C after a drop and B after
     * a cancel-drop.
     */
    private String store(long planId) {
        return Store.get().load("pfcs_schedulplan_s", planId).getString("biztype");
    }

    @Test
    void planEditsAreCheckedAndMoveTheBranchAndOrderQuantities() {
        // The new plan row at index 3 gets ORG1, the number SP000001 and the added and
        // not-complete flags.
        host.run("op newplanentry");
        assertEquals("ORG1 SP000001 true true", value("planproductorg", 3) + " " + value("planbillno", 3) + " " + value("planisadd", 3) + " "
                + value("plannotcomplete", 3));
        // Each time that is out of order is rolled back, or the end is cleared when the start
        // passes it, so only the start of 10:30 survives, with an empty end.
        host.run("set planstarttime 2026-12-13T08:00:00 0");
        host.run("set planendtime 2026-12-13T23:00:00 0");
        host.run("set planendtime 2026-12-14T10:00:00 0");
        host.run("set planstarttime 2026-12-14T10:30:00 0");
        host.run("set planendtime 2026-12-14T09:00:00 0");
        assertTrue(host.output().containsAll(List.of("[tip] 计划开工时间不能早于排产日期，已自动回退。", "[tip] 计划完工时间不能早于排产日期，已自动回退。",
                "[tip] 计划开工时间晚于计划完工时间，已自动清空完工时间。", "[tip] 计划完工时间不能早于计划开工时间，已自动回退。")));
        assertEquals("2026-12-14 10:30:00 ", value("planstarttime", 0) + " " + value("planendtime", 0));
        // A quantity of 60 against the row's current 20 is an increase of 40, which is over the 30
        // the order has left on the line, so it is refused.
        host.run("set planscheduleqty 60 0");
        assertTrue(host.output().contains("[tip] 本次排产增加数量“40”大于订单在该产线的剩余数量“30”。"));
        // A quantity of 25 is an increase of 5. The line's unscheduled quantity goes from 30 to 25
        // and its scheduled-unlocked reads 25; the order's unscheduled quantity reads 50 with
        // status F.
        host.run("set planscheduleqty 25 0");
        assertEquals("25 true", value("planscheduleqty", 0) + " " + value("planismodify", 0));
        assertEquals("25 25 50 F", value("unscheduledqty1", 0) + " " + value("scheduledunlockqty1", 0) + " " + value("orderunscheduledqty", 0) + " "
                + value("orderschedustatus", 0));
        // Deleting plan row 0 (id 701) moves SP2 up and records 701. The line then shows 35
        // assigned, 25 unscheduled, 0 scheduled-unlocked and 0 in the day column.
        host.run("row planentity 0");
        host.run("op deleteplanentry");
        assertEquals("SP2", value("planbillno", 0));
        assertEquals("[701]", host.view().getPageCache().get("deletePlanIds"));
        assertEquals("35 25 0 0", value("assaginedqty1", 0) + " " + value("unscheduledqty1", 0) + " " + value("scheduledunlockqty1", 0) + " "
                + value("datedetail0", 0));
    }

    @Test
    void aQuantityChangeCountsInTheOrdersDayColumn() {
        // Raising row 0 to 50 puts 50 in the order's first day column, datedetail0.
        host.run("set planscheduleqty 50 0");
        assertEquals("50", value("datedetail0", 0));
    }

    @Test
    void lockUnlockDropCancelDropAndTrackdownFollowThePlanStatus() {
        // Row 1 is refused for a lock until it has been unlocked; once locked again it reads B
        // with locker U1, and trackdown is refused because it needs a dropped row.
        host.run("row planentity 1");
        host.run("op lock");
        assertTrue(host.output().contains("[tip] 请选择“业务状态”为“未锁定”的数据进行锁定。"));
        host.run("op unlock");
        host.run("op lock");
        assertEquals("B U1", value("planbiztype", 1) + " " + value("planlocker", 1));
        host.run("op trackdown");
        assertTrue(host.output().contains("[tip] 请选择“业务状态”为“已投放”的数据进行下查。"));
        // After the drop, the stored plan 702 is C. Row 2 is already dropped, so trackdown lists
        // its order 801.
        host.run("op drop");
        host.run("confirm yes");
        assertTrue(host.output().contains("[message] 共投放1条数据，成功1条，失败0条。"));
        assertEquals("C", store(702L));
        host.run("row planentity 2");
        host.run("op trackdown");
        assertTrue(host.output().contains("[list] pom_mftorder where [id in [801]]: [MO000001]"));
        // Back on the bench view, cancelling the drop of row 2 reports success, sets plan 703 back
        // to B and leaves a single pom_mftorder row.
        host.run("view pfcs_schedulebench_main");
        host.run("row planentity 2");
        host.run("op canceldrop");
        assertTrue(host.output().contains("[success] 反投放成功"));
        assertEquals("B", store(703L));
        assertEquals(0, Store.get().rows("pom_mftorder").size() - 1);
    }

    @Test
    void aRowCompletedOverTheLinesRemainderLosesItsQuantity() {
        // With the date cleared, the whole 60 counts as the increase against the remainder of 50
        // once a date is set again. The quantity is emptied, the row is marked not complete, and
        // no exception is logged.
        host.run("set planscheduledate null 0");
        host.run("set planscheduleqty 60 0");
        host.run("set planscheduledate 2026-12-14 0");
        assertTrue(host.output().contains("[tip] 本次排产增加数量“60”大于订单在该产线的剩余数量“50”。"));
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        assertEquals(" true", value("planscheduleqty", 0) + " " + value("plannotcomplete", 0));
    }
}
