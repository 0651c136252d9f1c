/*
 * Tests the main manual scheduling form: opening it, its tabs, its refresh, saving and closing.
 * Opening copies the window's plans into the temp record and lists the orders per merge key, with
 * one column per day. Switching tabs opens the sub forms or refreshes them. Refresh asks first
 * when edits are unsaved. Save turns the temp rows into plans, writes the quantity changes back to
 * the orders, and rolls everything back when it fails. Each test starts from the workspace at the
 * adjust tab.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.run;
import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

class ManualScheduleFormPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = ManualScheduleFlow.openAdjustTab();
    }

    @Test
    void openingCopiesTheWindowsPlansAndListsTheOrdersPerMergeKeyWithADayColumnEach() {
        // Opening the workspace places the adjust form, carrying the parameter id, and the line
        // form into their containers.
        assertTrue(host.output().containsAll(List.of("[form] opened pfcs_manual_schedule page5 InContainer in adjustflex {paramIdStr=1000039}",
                "[form] opened pfcs_manual_schedu_line page6 InContainer in producelinetab {openType=line}")));
        run(host, "view pfcs_manual_schedule", "show entryentity");
        // For row 0 the scheduled 70 is the 60 of 27/3/8 plus the 10 of 27/3/9; for row 1 it is
        // the 20 of 27/3/9.
        assertTrue(host.output().containsAll(List.of(
                "[row] entryentity 0: materiel=M1 materielname= schedustatus=A orderqty=100 unscheduledqty=30 sourceunit=PCS demanddate=2027-03-09 "
                        + "schduleqty=70 scheduledunlockqty=60 locknum=0 pushnum=10 mergekey=1_11_ 27/3/8=60 27/3/9=10 27/3/10=0[#fb2323] 27/3/11=0[#fb2323]",
                "[row] entryentity 1: materiel=M2 materielname= schedustatus=C orderqty=30 unscheduledqty=10 sourceunit=PCS demanddate=2027-03-08 "
                        + "schduleqty=20 scheduledunlockqty=0 locknum=20 pushnum=0 mergekey=2_11_ 27/3/8=0 27/3/9=20[#fb2323] 27/3/10=0[#fb2323] 27/3/11=0[#fb2323]")));
        // One temp entry row is made for each of the three stored plans 701 to 703.
        assertEquals(3, ((List<?>) Store.get().rows("pfcs_scheduleplan_manual").values().iterator().next().get("entryentity")).size());
    }

    @Test
    void theDateTabOpensTheDayTreeAndBackOnTheLineTabItsCalendarRefreshes() {
        host.output().clear();
        // The date tab opens the calendar by date with the first day as its node.
        run(host, "view pfcs_manual_schedule", "tab tabap datetab", "show tabap");
        assertTrue(host.output().contains("[form] opened pfcs_manual_schedule_cal page9 InContainer in flexdetail {openType=date, paramIdStr=1000039, "
                + "granularity=A, openNodeId=27/3/8}"));
        host.output().clear();
        // Each of the two tab switches prints one refresh line.
        run(host, "tab tabap producelinetab", "tab tabap mattab");
        assertEquals(List.of("[op] dorefresh ok", "[op] dorefresh ok"), host.output());
    }

    @Test
    void aRowDoubleClickListsItsMergeKeysOrders() {
        host.output().clear();
        run(host, "view pfcs_manual_schedule", "dbl entryentity 1");
        // The orders listed are filtered by the row's merge key and the context id, giving only
        // UO2.
        assertTrue(host.output().get(1).startsWith("[list] pfcs_unscheduledorders where [(mergekey = '2_11_' and ctxid = "));
        assertTrue(host.output().get(1).endsWith(": [UO2]"));
    }

    /**
     * Adds 5 on L1's night shift and clears the 60 day plan without saving, so row 0's scheduled
     * quantity becomes 70 + 5 − 60 = 15.
     */
    private void typeFiveIntoL1sFirstNight() {
        run(host, "view pfcs_manual_schedule", "row entryentity 0", "view pfcs_manual_schedule_cal", "set 27/3/8_52_show 5 0",
                "set 27/3/8_51_show null 0", "view pfcs_manual_schedule");
    }

    @Test
    void refreshWithUnsavedCellsAsksAndOnlyYesRebuilds() {
        typeFiveIntoL1sFirstNight();
        host.output().clear();
        // Answering no cancels the refresh, and the unsaved 15 stays.
        run(host, "op torefresh", "confirm no", "show schduleqty 0");
        assertEquals(List.of("[confirm] 存在未保存的修改，刷新将丢失本次修改内容，是否继续？", "[op] torefresh cancelled", "[value] schduleqty = 15"),
                host.output().subList(0, 3));
        // Answering yes rebuilds from the stored plans, back to 70.
        run(host, "op torefresh", "confirm yes");
        assertTrue(host.output().contains("[success] 刷新成功。"));
        assertEquals("70", value(host, "schduleqty", 0));
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveTurnsTheTempRowsIntoPlansAndLeavingTheTabAsksFirst() {
        typeFiveIntoL1sFirstNight();
        // Leaving the adjust tab with unsaved edits asks first; answering yes saves them.
        run(host, "view pfcs_productlineschedule", "tab tabap tabpageap4");
        host.output().clear();
        host.run("confirm yes");
        assertTrue(host.output().containsAll(List.of("[deleted] pfcs_schedulplan_s [701]", "[success] 保存成功。")));
        Map<String, Object> plan = Store.get().rows("pfcs_schedulplan_s").values().stream().filter(p -> "PCJH000001".equals(p.get("billno"))).findFirst().get();
        assertEquals(List.of(71L, 52L, "C", "1_11_", "5"), List.of(plan.get("scheduleline"), plan.get("shitfclass"), plan.get("datasource"),
                plan.get("mergekey"), Store.text(plan.get("scheduleqty"))));
        host.run("view pfcs_manual_schedule_cal");
        // The cell's stored data now points at the new plan id, and after the save no temp row
        // keeps a row status.
        assertTrue(value(host, "27/3/8_52_store", 0).contains("\"planId\":" + plan.get("id") + ",") && value(host, "27/3/8_51_show", 0).isEmpty());
        assertEquals(false, Store.get().rows("pfcs_scheduleplan_manual").values().stream().flatMap(t -> ((List<Map<String, Object>>) t.get("entryentity")).stream())
                .anyMatch(r -> r.get("rowstatus") != null && !"".equals(r.get("rowstatus"))));
        // Answering no on leaving discards the edit and refreshes, so 27/3/9 shows 10 rather than
        // 13.
        run(host, "view pfcs_manual_schedule_cal", "set 27/3/9_51_show 3 0", "view pfcs_productlineschedule", "tab tabap tabpageap5");
        host.output().clear();
        run(host, "confirm no", "view pfcs_manual_schedule");
        assertEquals(List.of("[op] torefresh ok", "10"), List.of(host.output().get(0), value(host, "27/3/9", 0)));
    }

    /** UO1's entries as unscheduled/scheduled-unlocked quantities. */
    @SuppressWarnings("unchecked")
    private static List<String> orderQtys() {
        // Reads UO1 (id 601) straight from Store, one unscheduled/scheduled-unlocked pair per
        // entry in entry order.
        return ((List<Map<String, Object>>) Store.get().rows("pfcs_unscheduledorders").get(601L).get("entryentity")).stream()
                .map(e -> Store.text(e.get("unscheduledqty")) + "/" + Store.text(e.get("scheduledunlockqty"))).toList();
    }

    @Test
    void saveWritesTheQtyChangesBackToTheOrdersAnOrderlessMergeKeyPlanEarliestDemandFirst() {
        // The first save adds 10 in total, so unscheduled drops from 30 to 20 and
        // scheduled-unlocked rises from 60 to 70. The 5 added to the existing plan stays on its
        // entry, and the orderless 5 is booked on the second entry. The second save gives that 5
        // back, leaving 30/0.
        run(host, "view pfcs_manual_schedule", "row entryentity 0", "view pfcs_manual_schedule_cal", "set 27/3/8_51_show 65 0",
                "set 27/3/8_52_show 5 0", "view pfcs_manual_schedule", "op tosave");
        assertEquals(List.of("-5/65", "25/5"), orderQtys());
        run(host, "view pfcs_manual_schedule_cal", "set 27/3/8_52_show null 0", "view pfcs_manual_schedule", "op tosave");
        assertEquals(List.of("-5/65", "30/0"), orderQtys());
    }

    @Test
    @SuppressWarnings("unchecked")
    void aSaveThatFailsRollsEverythingBack() {
        typeFiveIntoL1sFirstNight();
        // The injected row has no materiel, so the save throws, and the exception is the last
        // output line.
        Map<String, Object> temp = Store.get().rows("pfcs_scheduleplan_manual").values().iterator().next();
        ((List<Map<String, Object>>) temp.get("entryentity")).add(JSON.parseObject("{\"id\": 9, \"rowstatus\": \"A\", \"datasource\": \"C\", \"scheduleline\": 72, "
                + "\"scheduledate\": \"2027-03-08\", \"scheduleqty\": 1}"));
        host.output().clear();
        host.run("op tosave");
        assertTrue(host.output().get(host.output().size() - 1).startsWith("[exception] kd.bos.exception.KDBizException: 保存失败:请填写“materiel”。"));
        // All three plans survive, including 701, which the unsaved edit had cleared.
        assertEquals(List.of(701L, 702L, 703L), List.copyOf(Store.get().rows("pfcs_schedulplan_s").keySet()));
        // The temp rows keep their statuses C, A and A, the injected row's A among them.
        assertEquals(List.of("C", "A", "A"), ((List<Map<String, Object>>) temp.get("entryentity")).stream().filter(r -> r.get("rowstatus") != null)
                .map(r -> r.get("rowstatus")).toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void anOrderOfTwoEntriesAllDroppedShowsDroppedItsQuantityCountedOnce() {
        // Making UO1's second entry fully pushed before the drop gives 10 + 60 + 30 = 100 pushed,
        // equal to orderqty, so the row shows status D without counting any quantity twice.
        Map<String, Object> second = ((List<Map<String, Object>>) Store.get().rows("pfcs_unscheduledorders").get(601L).get("entryentity")).get(1);
        second.put("unscheduledqty", 0);
        second.put("pushnum", 30);
        run(host, "view pfcs_manual_schedule_cal", "cell entryentity 0 27/3/8_51_show", "view pfcs_manual_schedule", "op lock", "op drop");
        assertEquals(List.of("100", "100", "D"), List.of(value(host, "orderqty", 0), value(host, "pushnum", 0), value(host, "schedustatus", 0)));
    }

    @Test
    void closingThePageAsksTheWorkspaceToExit() {
        host.output().clear();
        // closepage completes and then the workspace asks to confirm the exit.
        run(host, "view pfcs_manual_schedule", "op closepage");
        assertEquals(List.of("[op] closepage ok", "[confirm] 是否确认退出？"), host.output());
    }
}
