/*
 * Drives the kitting settings dialog, opened with an org and an optional template from
 * proplan.json. OK closes only when both are set. Default removes the org's stored setting and
 * returns the newest audited default template. Save keeps a single setting per org.
 */
package kd.mmc.pfcs.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ProPlanKittingAnalysisTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/proplan.json");
    }

    @Test
    void okReturnsTheChoiceOnlyWhenBothAreSet() {
        host.run("open pfcs_proplankitset org=100");
        // With only the org given, OK must not close the dialog.
        host.run("click btnok");
        assertFalse(host.output().stream().anyMatch(l -> l.startsWith("[closed]")));
        host.run("open pfcs_proplankitset org=100 kittinganalysiscon=853");
        host.run("show kittinganalysiscon");
        host.run("click btnok");
        assertTrue(host.output().contains("[value] kittinganalysiscon = KT3"));
        assertTrue(host.output().contains("[closed] pfcs_proplankitset returned {\"org\":100,\"kittinganalysiscon\":853}"));
    }

    @Test
    void defaultDropsTheOrgsSettingAndReturnsTheNewestAuditedDefault() {
        host.run("open pfcs_proplankitset org=100");
        // For org 100, default deletes stored setting 861 and returns template 852. For org 200,
        // only the close itself is checked, whatever it returns.
        host.run("click btndefault");
        assertTrue(host.output().contains("[deleted] pfcs_proplankitset [861]"));
        assertTrue(host.output().contains("[closed] pfcs_proplankitset returned {\"org\":100,\"kittinganalysiscon\":852}"));
        host.run("open pfcs_proplankitset org=200");
        host.run("click btndefault");
        assertTrue(host.output().contains("[closed] pfcs_proplankitset"));
    }

    @Test
    void saveReplacesTheOrgsSetting() {
        host.run("open pfcs_proplankitset org=100 kittinganalysiscon=853");
        host.run("op save");
        // After saving, exactly one setting row remains and it holds KT3.
        assertEquals(1, Store.get().rows("pfcs_proplankitset").size());
        assertEquals("KT3", Store.text(Store.get().load("pfcs_proplankitset", host.view().model().getDataEntity().getPkValue()).get("kittinganalysiscon")));
    }
}
