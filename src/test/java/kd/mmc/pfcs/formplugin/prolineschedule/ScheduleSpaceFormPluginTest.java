/*
 * Exercises the main workspace that hosts the tab forms. It covers the close confirmation, which
 * closes every opened tab and deletes rule copies whose param no longer exists. It also covers
 * switching tabs: the first visit opens the tab's form in its panel, and unsaved rows on the left
 * tab lead to a save question.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

class ScheduleSpaceFormPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/workspace.json");
        host.run("open pfcs_productlineschedule");
    }

    @Test
    void closingAsksAndYesClosesEveryTabAndDropsRuleCopiesOfParamsGone() {
        // Seeds a rule copy whose paramid 999 matches no stored param, so it is the one expected
        // to be deleted on close.
        Store.get().seed(JSON.parseObject("{\"pfcs_prolineruleset\": [{\"id\": 9, \"baseid\": 1001, \"paramid\": 999}]}"));
        host.run("view pfcs_proplanparamset");
        host.run("item tbmain bar_save");
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap2");
        host.output().clear();
        host.run("close");
        host.run("confirm no");
        // Answering no leaves everything open and prints nothing beyond the question.
        assertEquals(List.of("[confirm] 是否确认退出？"), host.output());
        host.run("view pfcs_pdctlineschedulerule");
        host.run("op closepage");
        host.run("confirm yes");
        // Closing from a tab form asks the same question. Yes closes the param and rule tabs and
        // the workspace, and deletes copy 9.
        assertTrue(host.output().containsAll(List.of("[confirm] 是否确认退出？", "[closed] pfcs_proplanparamset", "[deleted] pfcs_prolineruleset [9]",
                "[closed] pfcs_pdctlineschedulerule", "[closed] pfcs_productlineschedule")));
    }

    /**
     * Reads row 0's dayoutput from the rule tab and then returns to the workspace, so the caller's
     * later commands run there again.
     */
    private String ruleDayOutput() {
        host.run("view pfcs_pdctlineschedulerule");
        String value = Store.text(host.view().model().getValue("dayoutput", 0));
        host.run("view pfcs_productlineschedule");
        return value;
    }

    @Test
    void aFirstVisitOpensATabAndLeavingUnsavedRowsAsks() {
        host.run("view pfcs_proplanparamset");
        host.run("item tbmain bar_save");
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap2");
        // The rule form is opened as page3 inside flexpanelap2 only when its tab is first visited.
        assertTrue(host.output().contains("[form] opened pfcs_pdctlineschedulerule page3 InContainer in flexpanelap2 {}"));
        host.run("view pfcs_pdctlineschedulerule");
        host.run("set dayoutput 120 0");
        host.run("view pfcs_productlineschedule");
        host.output().clear();
        host.run("tab tabap tabpageap3");
        assertEquals(List.of("[confirm] 当前页签存在未保存的修改，是否保存？"), host.output());
        // While the question is still open the unsaved 120 stays in the grid.
        assertEquals("120", ruleDayOutput());
        host.run("confirm yes");
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[saved] pfcs_prolineruleset")));
        host.run("view pfcs_pdctlineschedulerule");
        host.run("set dayoutput 130 0");
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap3");
        host.output().clear();
        host.run("confirm no");
        // Answering no discards 130 and reloads the saved 120, and the switch then opens the
        // calendar form as page4.
        assertEquals("120", ruleDayOutput());
        assertTrue(host.output().get(host.output().size() - 1).startsWith("[form] opened pfcs_productandcal page4 InContainer"));
    }
}
