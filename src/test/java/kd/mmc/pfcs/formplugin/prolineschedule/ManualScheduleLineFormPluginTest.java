/*
 * Opening the workspace makes the line tree open the calendar for the first work centre, 71. The
 * test then follows the tree from the workspace, checking that a node click reopens the calendar
 * for that node and that search steps through the matching nodes. Once the matches are used up,
 * search prints a tip, and a search with no match prints another.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class ManualScheduleLineFormPluginTest {

    @Test
    void theWorkCentresOpenTheFirstCalendarAClickAnotherAndSearchStepsThroughTheMatches() {
        Host host = ManualScheduleFlow.openAdjustTab();
        assertTrue(host.output().contains("[form] opened pfcs_manual_schedule_cal page7 InContainer in flexdetail "
                + "{openType=line, paramIdStr=1000039, granularity=A, openNodeId=71}"));
        host.output().clear();
        // The click on 72 opens page8. "线" matches both lines, so the first search opens 71
        // (page9) and the second opens 72 (page10). The third search ends with the completed tip,
        // and "三号" matches nothing.
        run(host, "view page6", "show treeviewap", "node treeviewap 72", "search searchap 线", "search searchap 线", "search searchap 线",
                "search searchap 三号");
        assertEquals(List.of("[control] treeviewap {nodes=[71 一号线, 72 二号线], focus=71}",
                "[form] opened pfcs_manual_schedule_cal page8 InContainer in flexdetail {openType=line, paramIdStr=1000039, granularity=A, openNodeId=72}",
                "[form] opened pfcs_manual_schedule_cal page9 InContainer in flexdetail {openType=line, paramIdStr=1000039, granularity=A, openNodeId=71}",
                "[form] opened pfcs_manual_schedule_cal page10 InContainer in flexdetail {openType=line, paramIdStr=1000039, granularity=A, openNodeId=72}",
                "[tip] 已完成搜索。", "[tip] 已完成搜索，没有找到搜索项。"), host.output());
    }
}
