/*
 * Saves a parameter, opens plan 701 in the handler view, and sets the kitting options to org 100
 * with template 861 through the modal dialog. Kitting analysis on row 0 must then stop with a
 * licence error and a cancel line.
 */
package kd.mmc.pfcs.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Host;

class ProPlanKitAnalyFormShowPluginTest {

    @Test
    void settingsOpenForTheParamsOrgAndTheAnalysisStopsAtTheLicence() {
        Host host = new Host();
        host.run("data src/test/resources/workspace.json");
        host.run("open pfcs_productlineschedule");
        host.run("view pfcs_proplanparamset");
        host.run("item tbmain bar_save");
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap5");
        host.run("view pfcs_scheduleplanhandler");
        host.run("op searchplan searchIDS=701");
        host.run("op proplankitanalyset");
        // Closing with this JSON hands the dialog's choice back to the handler as its return
        // value.
        host.run("close {\"org\": 100, \"kittinganalysiscon\": 861}");
        host.run("row entryentity 0");
        host.run("op kittinganalysis");
        assertTrue(host.output().containsAll(List.of("[form] opened pfcs_proplankitset page4 Modal {org=100, kittinganalysiscon=861}",
                "[error] 当前用户未购买“高级计划”特性。", "[op] kittinganalysis cancelled")));
    }
}
