/*
 * Checks that the plan tab's filter dialog saves the condition as a pfcs_planfilterset record of
 * the current user. Opening the dialog again loads that record and shows its condition on the
 * grid.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class PlanFilterSetFormPluginTest {

    @Test
    void theSavedFilterIsTheUsersAndTheFilterSetOfThePlanTabShowsItAgain() {
        Host host = ManualScheduleFlow.openAdjustTab();
        run(host, "view pfcs_productlineschedule", "tab tabap tabpageap5", "view pfcs_scheduleplanhandler");
        host.output().clear();
        // The first filterset opens the dialog with pk=null because no filter is stored yet. After
        // saving record 1000057, the second filterset opens with that pk and shows the same
        // filterRow JSON, bound to pfcs_schedulplan_s.
        run(host, "op filterset", "set filtergridap {\"filterRow\":[{\"fieldName\":\"scheduleline.number\",\"value\":\"L2\"}]}", "op save",
                "op filterset", "show filtergridap");
        assertEquals(List.of("[op] filterset ok", "[form] opened pfcs_planfilterset page9 Modal pk=null {}", "[saved] pfcs_planfilterset [1000057]",
                "[op] save ok", "[success] 过滤条件保存成功。", "[closed] pfcs_planfilterset", "[op] filterset ok",
                "[form] opened pfcs_planfilterset page10 Modal pk=1000057 {}",
                "[control] filtergridap {entity=pfcs_schedulplan_s, condition={\"filterRow\":[{\"fieldName\":\"scheduleline.number\",\"value\":\"L2\"}]}}"),
                host.output());
        assertEquals(1L, Store.get().rows("pfcs_planfilterset").get(1000057L).get("user"));
    }
}
