/*
 * Tests of the capacity adjust dialog on record 1100, opened through adjust from the bench on 950
 * with dialogs.json loaded. They cover the unit and line lookups, and how beat and production
 * period edits clear a period that is shorter than the beat. They also cover how saving the dialog
 * handles unsaved bench data and a denied save permission, and the bench refresh that follows on
 * close.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ScheduleCapacityAdjustFormPluginTest {
    private Host host;

    /** The bench on 950, with its first order's priority changed when the bench is to hold unsaved data. */
    private void adjust(boolean benchModified) {
        host = new Host();
        host.run("data src/test/resources/dialogs.json");
        host.run("open pfcs_schedulebench_main paramId=950 userOptId=5");
        if (benchModified) {
            host.run("set priority 9 0");
        }
        host.run("op capacityadjust");
    }

    /**
     * The production period of the first row as text, which is empty once cleared.
     */
    private String period() {
        return Store.text(host.view().model().getValue("productperiod", 0));
    }

    @Test
    void theUnitLookupListsTheProductsUnitsAndTheLineLookupsCarryTheWorkCentreFilter() {
        adjust(false);
        // The unit lookup offers the product's units 11 and 12, shown as PCS and BOX, and both
        // line lookups pass cusWorkCenterFilter.
        host.run("f7 prounit 0");
        host.run("f7 ruleproline 0");
        host.run("f7 calendarproductline 0");
        assertTrue(host.output().containsAll(List.of("[f7] prounit lists bd_measureunits where [id in [11, 12]]", "[f7] rows [PCS, BOX]",
                "[f7] ruleproline lists mpdm_workcentre where [] with params [cusWorkCenterFilter]",
                "[f7] calendarproductline lists mpdm_workcentre where [] with params [cusWorkCenterFilter]")));
    }

    @Test
    void aPeriodShorterThanTheBeatIsClearedSilentlyForBeatEditsAndWithATipForPeriodEdits() {
        adjust(false);
        // A beat of 50 keeps the period at 1, but switching the time unit to A clears the period
        // without a tip.
        host.run("set beattime 50 0");
        assertEquals("1", period());
        host.run("set timeunit A 0");
        assertEquals("", period());
        // With a beat of 1 and period unit B, a period of 2 and then 30 is cleared while 60 is
        // kept; the period tip appears twice over the whole test.
        host.run("set beattime 1 0");
        host.run("set productperiod 2 0");
        host.run("set periodunit B 0");
        assertEquals("", period());
        host.run("set productperiod 30 0");
        assertEquals("", period());
        host.run("set productperiod 60 0");
        assertEquals("60", period());
        assertEquals(2, host.output().stream().filter(l -> l.equals("[tip] ”生产周期“需大于等于”节拍/批量时长“，请重新输入。")).count());
    }

    @Test
    void saveAsksToSaveTheBenchFirstWhenItHoldsChangesAndClosingRefreshesIt() {
        adjust(false);
        // With an unchanged bench, save writes 1100, closing returns "saved", and the bench runs
        // dorefresh.
        host.run("op save");
        host.run("close");
        assertTrue(host.output().containsAll(List.of("[saved] pfcs_schedule_capaadjust [1100]", "[tip] 保存成功。",
                "[closed] pfcs_schedule_capaadjust returned \"saved\"", "[op] dorefresh ok")));
        adjust(true);
        // Declining the bench save still saves the dialog but leaves the bench's priority at 1.
        host.run("op save");
        host.run("confirm no");
        assertEquals(1, Store.get().load("pfcs_unscheduledorders", 601L).getInt("priority"));
        assertTrue(host.output().contains("[saved] pfcs_schedule_capaadjust [1100]"));
        adjust(true);
        // With the listed permission item denied, a yes cancels the bench save with a permission
        // error, and nothing is saved.
        Store.get().context().put("deniedPermItems", List.of("5H7P5=7KDPDE"));
        host.output().clear();
        host.run("op save");
        host.run("confirm yes");
        assertTrue(host.output().containsAll(List.of("[op] save cancelled", "[error] 当前账号无\"保存\"权限，请联系管理处理。")));
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[saved]")));
        Store.get().context().remove("deniedPermItems");
        // Once the item is allowed again, the same yes saves the bench priority of 9 and the
        // dialog.
        host.run("op save");
        host.run("confirm yes");
        assertEquals(9, Store.get().load("pfcs_unscheduledorders", 601L).getInt("priority"));
        assertTrue(host.output().contains("[saved] pfcs_schedule_capaadjust [1100]"));
    }

    @Test
    void aBeatEditBesideAPeriodWithoutUnitKeepsThePeriod() {
        adjust(false);
        // A beat edit with no period unit raises no exception and leaves the period at 1.
        host.run("set periodunit null 0");
        host.run("set beattime 5000 0");
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        assertEquals("1", period());
    }
}
