/*
 * Checks the calendar adjust dialog on record 1100 of dialogs.json. Choosing a class system fills
 * in a day's shifts, shift times are held as seconds from midnight, and workhour sums the hours of
 * the shifts.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ScheduleCalendarAdjustFormPluginTest {

    @Test
    void aClassSystemFillsTheDaysShiftsAndEditedTimesGiveTheHours() {
        Host host = new Host();
        host.run("data src/test/resources/dialogs.json");
        host.run("open pfcs_schedule_capaadjust pk=1100");
        host.run("row calendarentity 0");
        // Class 41 gives DAY 28800–57600, which is 8 hours, and NIGHT 72000–21600, which crosses
        // midnight for 10 hours, so workhour is 18.
        host.run("set classsystem 41 0");
        List<String> shifts = host.view().model().getEntryEntity("classentity").stream().map(r -> Store.text(r.get("shiftwork")) + " "
                + r.get("workstarttime") + "-" + r.get("workendtime") + " " + Store.text(r.get("timenum")) + " " + r.get("iscross"))
                .collect(Collectors.toList());
        assertEquals(List.of("DAY 28800-57600 8 false", "NIGHT 72000-21600 10 true"), shifts);
        assertEquals("18", Store.text(host.view().model().getValue("workhour", 0)));
        // DAY ending at 79200 gives 79200−28800=50400 s, or 14 hours. NIGHT ending at 36000 gives
        // 86400−72000+36000=50400 s, also 14 hours and still crossing midnight, for 28 in all.
        host.run("set workendtime 79200 0");
        host.run("set workendtime 36000 1");
        assertEquals("14 false 14 true 28", Store.text(host.view().model().getValue("timenum", 0)) + " "
                + host.view().model().getValue("iscross", 0) + " " + Store.text(host.view().model().getValue("timenum", 1)) + " "
                + host.view().model().getValue("iscross", 1) + " " + Store.text(host.view().model().getValue("workhour", 0)));
        host.run("row calendarentity 1");
        // A rest day holds no shifts, while day 0 still shows its two.
        host.run("set isworkday false 1");
        assertEquals(0, host.view().model().getEntryEntity("classentity").size());
        host.run("row calendarentity 0");
        assertEquals(2, host.view().model().getEntryEntity("classentity").size());
    }
}
