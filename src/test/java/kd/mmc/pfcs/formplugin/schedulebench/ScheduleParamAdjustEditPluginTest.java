/*
 * Tests of the parameter edit form, opened over the bench on 950 (org 100) with dialogs.json
 * loaded. Opening restores the order filter and colours each parameter that differs from the
 * linked plan, and the page cache's diffStats counts those parameters. Org and plan changes ask
 * for confirmation before loading other values, and the diff, refresh and save-as-new buttons work
 * on the linked parent plan. Save returns the changed keys to the bench, saving the bench first
 * when asked.
 */
package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class ScheduleParamAdjustEditPluginTest {
    private Host host;

    /** The bench on 950 (org 100) and the edit form of a record opened from it. */
    private void edit(long pk, String params) {
        host = new Host();
        host.run("data src/test/resources/dialogs.json");
        host.run("open pfcs_schedulebench_main paramId=950 userOptId=5");
        host.run("open pfcs_schparamadjustedit pk=" + pk + " paramId=" + pk + " parent=page1 " + params);
    }

    /**
     * Joins the header fields' text with single spaces, so an empty field leaves only its
     * separator.
     */
    private String values(String... fields) {
        return Arrays.stream(fields).map(f -> Store.text(host.view().model().getValue(f))).collect(Collectors.joining(" "));
    }

    /**
     * The meta state of a control, which holds its background colour under bc.
     */
    private String colour(String field) {
        return host.view().controlState(field).get("meta").toString();
    }

    @Test
    void openingRestoresTheFilterAndMarksTheParametersThatDifferFromThePlan() {
        edit(950, "");
        // The record's filter is shown in orderfilter. Only demandleadtime, which is 3 here
        // against the plan's 2, is coloured #FFF9E6, and diffStats counts one customised item.
        assertEquals("{entity=pfcs_unscheduledorders, condition={\"filterRow\":[{\"compareType\":\"106\",\"fieldName\":\"schedustatus\","
                + "\"value\":[{\"value\":\"D\"}]}]}}", host.view().controlState("orderfilter").toString());
        assertEquals("{bc=#FFF9E6} {bc=#FFFFFF} {bc=#FFFFFF} {bc=#FFFFFF}", colour("demandleadtime") + " " + colour("isautochangeline") + " "
                + colour("newordermodel") + " " + colour("requirepriomodel"));
        assertEquals("基于方案：标准方案 | 已自定义：1项", host.view().getPageCache().get("diffStats"));
        // Setting the plan's own value of 2 turns the field white and brings the count to 0.
        host.run("set demandleadtime 2");
        assertEquals("{bc=#FFFFFF} 基于方案：标准方案 | 已自定义：0项", colour("demandleadtime") + " " + host.view().getPageCache().get("diffStats"));
        // Record 952's plan has been updated since, so opening that record gives a tip to refresh
        // from the plan.
        edit(952, "");
        assertTrue(host.output().contains("[tip] 排产计划方案已被管理员更新，建议点击【从方案刷新】同步最新参数。"));
    }

    @Test
    void thePlanLookupListsTheOrgsPlansAndTheLineLookupItsRuleLines() {
        edit(950, "");
        host.run("f7 proplansch");
        host.run("f7 productline");
        assertTrue(host.output().containsAll(List.of("[f7] proplansch lists pfcs_prodschedulplandef where [createorg = 100]",
                "[f7] productline lists mpdm_workcentre where [id in [71, 72, 73, 74]] with params [cusWorkCenterFilter]")));
    }

    @Test
    void aGreenThresholdAboveTheRedOneIsRefused() {
        edit(950, "");
        // A green value of 120 and a red value of 50, which is below the green 80, are both
        // refused and rolled back; a red value of 90 is kept.
        host.run("set forewarnbetween 120 0");
        host.run("set forewarnto 50 0");
        host.run("set forewarnto 90 0");
        assertEquals(2, host.output().stream().filter(l -> l.equals("[error] 绿色阈值不能大于红色阈值")).count());
        assertEquals("80 90", values("forewarnbetween", "forewarnto"));
    }

    @Test
    void anOrgChangeIsRefusedForAnOpenBenchAskedOtherwiseAndLoadsTheUsersRecordOrTheDefaultPlan() {
        // Record 954 is on ORG3 with line L3; org 100 is refused because its bench is already
        // open.
        edit(954, "");
        host.run("set produceorg 100");
        assertTrue(host.output().contains("[tip] 已打开过该组织排产工作台。"));
        // A no keeps ORG3. A yes loads org 200's values from plan S3 (903), with 7 plan days,
        // granularity A and no lines.
        host.run("set produceorg 200");
        host.run("confirm no");
        assertEquals("ORG3 [L3]", values("produceorg", "productline"));
        host.run("set produceorg 200");
        host.run("confirm yes");
        assertEquals("ORG2 S3 903 7 A []", values("produceorg", "proplansch", "parentplan", "plandays", "granularity", "productline"));
        // For record 950, a yes to org 300 loads record S6_U1 with ORG3 and line L3.
        edit(950, "");
        host.run("set produceorg 300");
        host.run("confirm yes");
        assertEquals("S6_U1 ORG3 [L3]", values("number", "produceorg", "productline"));
    }

    @Test
    void aPlanChangeCopiesItsParametersOnYesAndClearingThePlanClearsThem() {
        edit(950, "");
        // A no keeps plan S1 (parent 901, lead time 3), while a yes copies plan 905's values into
        // the form.
        host.run("set proplansch 905");
        host.run("confirm no");
        assertEquals("S1 901 3", values("proplansch", "parentplan", "demandleadtime"));
        host.run("set proplansch 905");
        host.run("confirm yes");
        assertEquals("S5 905 4 true 6 B", values("proplansch", "parentplan", "demandleadtime", "isusebatchpro", "plandays", "granularity"));
        // Clearing the plan empties the parent and the copied parameters.
        host.run("set proplansch null");
        assertEquals("     ", values("proplansch", "parentplan", "demandleadtime", "isusebatchpro", "plandays", "planlockdays"));
    }

    @Test
    void refreshDiffAndSaveAsNewPlanWorkOnTheLinkedPlan() {
        edit(950, "");
        // The diff lists isautochangeline and demandleadtime as differing. Refresh with yes takes
        // the plan's true, 2 and 5, after which the diff reports no differences.
        host.run("set isautochangeline false");
        host.run("click btnviewdiff");
        assertTrue(host.output().contains("[message] 【差异对比】 isautochangeline: 快照=false / 方案=true demandleadtime: 快照=3 / 方案=2"));
        host.run("click btnrefreshfromplan");
        host.run("confirm yes");
        assertEquals("true 2 5", values("isautochangeline", "demandleadtime", "plandays"));
        host.run("click btnviewdiff");
        assertTrue(host.output().contains("[message] 【差异对比】 当前快照与组织方案完全一致，无差异。"));
        // Save as new plan creates a plan on ORG1 with user 0, the current values, the default
        // flag off, enable "1" and a name starting with 自定义方案_, and links it as parentplan.
        host.run("click btnsaveasnewplan");
        host.run("confirm yes");
        DynamicObject plan = Store.get().load("pfcs_prodschedulplandef", host.view().model().getValue("parentplan"));
        assertEquals("ORG1 0 true 2 5 false 1", Store.text(plan.get("createorg")) + " " + plan.getLong("user") + " " + plan.getBoolean("isautochangeline")
                + " " + plan.getInt("demandleadtime") + " " + plan.getInt("plandays") + " " + plan.getBoolean("isdefaultsche") + " " + plan.getString("enable"));
        assertTrue(plan.getString("name").startsWith("自定义方案_") && host.output().contains("[tip] 另存为新方案成功。"));
        // Without a parent plan, refresh only gives a tip that nothing is linked.
        host.run("set parentplan null");
        host.run("click btnrefreshfromplan");
        assertTrue(host.output().contains("[tip] 当前快照未关联组织方案，无法刷新。"));
    }

    @Test
    void saveReturnsTheChangedKeysAndSavesTheBenchFirstWhenAsked() {
        edit(950, "");
        // With nothing changed, save closes the form and returns an empty key list.
        host.run("op save");
        assertTrue(host.output().contains("[closed] pfcs_schparamadjustedit returned \"[]\""));
        host.run("view page1");
        // The bench gets an unsaved priority and the form is reopened with dataIsModify=true.
        // After plandays and the filter are changed, save with yes returns plandays and
        // filtersave_tag.
        host.run("set priority 7 0");
        host.run("open pfcs_schparamadjustedit pk=950 paramId=950 parent=page1 dataIsModify=true");
        host.run("set plandays 4");
        host.run("set orderfilter {\"filterRow\":[{\"compareType\":\"106\",\"fieldName\":\"schedustatus\",\"value\":[{\"value\":\"A\"}]}]}");
        host.run("op save");
        host.run("confirm yes");
        assertTrue(host.output().contains("[closed] pfcs_schparamadjustedit returned \"[\\\"plandays\\\",\\\"filtersave_tag\\\"]\""));
        // Record 950 keeps user 1 and ORG1 and stores 4 plan days and the new filter, and the
        // bench's priority of 7 is saved.
        DynamicObject record = Store.get().load("pfcs_prodschedulplandef", 950L);
        assertEquals("4 1 ORG1 7", record.getInt("plandays") + " " + record.getLong("user") + " " + Store.text(record.get("createorg")) + " "
                + Store.get().load("pfcs_unscheduledorders", 601L).getInt("priority"));
        assertTrue(record.getString("filtersave_tag").contains("\"value\":\"A\""));
    }

    @Test
    void refreshFromADeletedPlanChangesNothing() {
        edit(950, "");
        // With parent plan 901 removed from the store, refresh raises no exception and the lead
        // time stays 3.
        Store.get().rows("pfcs_prodschedulplandef").remove(901L);
        host.run("click btnrefreshfromplan");
        host.run("confirm yes");
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        assertEquals("3", values("demandleadtime"));
    }
}
