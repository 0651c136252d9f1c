/*
 * Exercises the calendar and capacity tab, with one row per line and day and a sub-grid of that
 * day's shifts. It covers how edited shift times recompute hours and the day total, how choosing a
 * class system refills the shifts, and how refresh asks before dropping edits. It also checks that
 * saving refuses overlapping shifts and otherwise stores one pfcs_prodctcalandcapacity record per
 * row, then updates those same records.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class ProductCalAndCapacityFormPluginTest {
    private Host host;

    /**
     * The param has to be saved with proplandate 2027-03-04 before the tab opens. That date starts
     * the five days 03-04 to 03-08 listed for each line.
     */
    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/workspace.json");
        host.run("open pfcs_productlineschedule");
        host.run("view pfcs_proplanparamset");
        host.run("set proplandate 2027-03-04");
        host.run("item tbmain bar_save");
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap3");
        host.run("view pfcs_productandcal");
    }

    /**
     * Flattens rows to "f1 f2" strings joined by ", ", and renders each value with Store.text.
     * Empty values give an empty slot, so a row can contain double spaces.
     */
    private static String text(List<DynamicObject> rows, String... fields) {
        return rows.stream().map(r -> List.of(fields).stream().map(f -> Store.text(r.get(f))).collect(Collectors.joining(" ")))
                .collect(Collectors.joining(", "));
    }

    private String grid(String entry, String... fields) {
        return text(host.view().model().getEntryEntity(entry), fields);
    }

    @Test
    void aRowPerLineAndDayWithTheCalendarsWorkdaysAndTheRulesShifts() {
        // Non-workdays (03-06 and 03-07) have no class system and 0 hours. Workdays take CS1 on L1
        // with 17 hours and CS2 on L2 with 8.
        assertEquals("L1 2027-03-04 true CS1 17, L1 2027-03-05 true CS1 17, L1 2027-03-06 false  0, L1 2027-03-07 false  0, "
                + "L1 2027-03-08 true CS1 17, L2 2027-03-04 true CS2 8, L2 2027-03-05 true CS2 8, L2 2027-03-06 false  0, "
                + "L2 2027-03-07 false  0, L2 2027-03-08 true CS2 8", grid("entryentity", "prolinenum", "date", "isworkday", "classsystem", "workhour"));
        host.run("row entryentity 0");
        // Hours come from times in seconds: DAY (61200 − 28800) / 3600 = 9. NIGHT crosses
        // midnight, so (86400 − 72000 + 14400) / 3600 = 8, with iscross true. Together they give
        // L1's day total of 17.
        assertEquals("DAY 28800 61200 9 false, NIGHT 72000 14400 8 true", grid("subentryentity", "shitfwork", "workstarttime", "workendtime", "timenum", "iscross"));
    }

    @Test
    void withoutASavedParamATip() {
        host.run("open pfcs_productandcal");
        assertTrue(host.output().contains("[tip] 请先保存运算参数调整。"));
    }

    @Test
    void shiftTimesGiveHoursAndTheDayTotalAndAClassSystemRefillsTheShifts() {
        host.run("row entryentity 0");
        host.run("set workendtime 64800 0");
        host.run("set workstarttime 79200 1");
        // Worked numbers: DAY (64800 − 28800) / 3600 = 10, and NIGHT (86400 − 79200 + 14400) /
        // 3600 = 6. The first day's workhour becomes 16 and is marked ismodif.
        assertEquals("10 false, 6 true", grid("subentryentity", "timenum", "iscross"));
        assertEquals("16 true", grid("entryentity", "workhour", "ismodif").split(", ")[0]);
        // Choosing CS2 on row 1 replaces that day's shifts with CS2's single 8-hour DAY shift and
        // marks the row modified.
        host.run("set classsystem CS2 1");
        assertEquals("8 true", grid("entryentity", "workhour", "ismodif").split(", ")[1]);
        assertEquals("DAY 8", grid("subentryentity", "shitfwork", "timenum"));
        host.run("op tofresh");
        assertTrue(host.output().contains("[confirm] 存在修改没有保存，刷新会丢失这次修改内容，是否继续？"));
        host.run("confirm ok");
        // Confirming the refresh reloads the first day from the calendar, so it shows 17 again
        // with ismodif false.
        assertEquals("17 false", grid("entryentity", "workhour", "ismodif").split(", ")[0]);
    }

    @Test
    void saveRefusesOverlappingShiftsElseStoresTheDaysAndThenUpdatesThem() {
        host.run("row entryentity 0");
        // A NIGHT start of 60000 falls before DAY's end at 61200, so shift rows 1 and 2 of day row
        // 1 overlap and nothing is stored.
        host.run("set workstarttime 60000 1");
        host.run("op tosave");
        assertTrue(host.output().contains("[error] 第1行日历详情的班次能力第[1, 2]行分录存在时间段重叠；"));
        assertEquals(0, Store.get().rows("pfcs_prodctcalandcapacity").size());
        host.run("set workstarttime 72000 1");
        host.run("op tosave");
        assertEquals(10, Store.get().rows("pfcs_prodctcalandcapacity").size());
        long first = host.view().model().getEntryEntity("entryentity").get(0).getLong("dataid");
        // The stored billno joins the line id 71 and the date with an underscore.
        assertEquals("71_2027-03-04 true CS1 17 DAY", text(List.of(Store.get().load("pfcs_prodctcalandcapacity", first)),
                "billno", "isworkday", "classsystem", "workhour", "entryentity.shitfwork"));
        host.run("set workendtime 64800 0");
        // The second save updates in place: the count stays 10, and the same record now holds 18 =
        // 10 + 8 hours.
        host.run("op tosave");
        assertEquals(10, Store.get().rows("pfcs_prodctcalandcapacity").size());
        assertEquals("18", Store.text(Store.get().load("pfcs_prodctcalandcapacity", first).get("workhour")));
        host.run("op tofresh");
        assertEquals("18 " + first, grid("entryentity", "workhour", "dataid").split(", ")[0]);
    }
}
