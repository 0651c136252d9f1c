/*
 * Drives the manual schedule calendar view through Host text commands and checks the lines it
 * prints: a new plan started from a cell, and the existing plan of an order. Each test starts from
 * the adjust tab opened by ManualScheduleFlow.openAdjustTab, with the calendar view active and its
 * output cleared.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ManualScheduleSetFormPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = ManualScheduleFlow.openAdjustTab();
        host.run("view pfcs_manual_schedule_cal");
        // Clearing here means the output holds only each test's own commands, so the first test's
        // subList(2, 9) skips exactly its two leading lines.
        host.output().clear();
    }

    @Test
    void aNewPlanTakesTheShiftsTimesAndLooksUpTheLinesMaterialsAndTheMaterialsUnits() {
        // The cell key "27/3/8_51_show" is used as it stands. The materiel lookup offers ids 1 and
        // 3 of org 100, and the unit lookup offers only unit 11 of the chosen material. Choosing
        // M1 and confirming gives the tip that M1 already has a plan on that line, shift and date.
        run(host, "op newentry", "dbl entryentity 1 27/3/8_51_show", "show starttime endtime", "f7 materiel", "set materiel 1", "f7 unit", "click btnok");
        assertEquals(List.of("[value] starttime = 28800", "[value] endtime = 61200", "[f7] materiel lists bd_material where [id in [1, 3], createorg = 100]",
                "[f7] rows [M1, M3]", "[f7] unit lists bd_measureunits where [createorg = 100, id in [11]]", "[f7] rows [PCS]",
                "[tip] 物料M1在该生产线、班次、日期已有排产计划，不能重复排产。"), host.output().subList(2, 9));
    }

    @Test
    void anOrdersPlanLoadsWithItsMaterialAndUnitLockedAndMayNotRiseAboveTheOrders() {
        // The plan loads with 60, so setting 100 is an increase of 40. That is more than the
        // order's 30 still unscheduled, so the tip appears.
        run(host, "dbl entryentity 0 27/3/8_51_show", "show materiel unit scheduleqty starttime endtime", "set scheduleqty 100", "click btnok");
        assertTrue(host.output().containsAll(List.of("[value] materiel = M1 {enable=false}", "[value] unit = PCS {enable=false}",
                "[value] scheduleqty = 60", "[value] starttime = 28800", "[value] endtime = 45000", "[tip] 排产数量增加40，超出订单未排产数量30。")));
    }
}
