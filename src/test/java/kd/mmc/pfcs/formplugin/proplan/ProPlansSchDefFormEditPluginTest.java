/*
 * Opens scheduling plan definition 902 from proplan.json. The tests check the lookups for order
 * models, the priority model and product lines; the entry rows rebuilt from an order model; the
 * bounds between lock days and plan days; the kept order filter; and hidden parameter fields on
 * the normal form.
 */
package kd.mmc.pfcs.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ProPlansSchDefFormEditPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/proplan.json");
        host.run("open pfcs_prodschedulplandef pk=902");
    }

    @Test
    void lookupsAreNarrowedToTheUnscheduledOrderModelsAndTheOrgsLines() {
        // The trailing MODEL is search text; the query below shows it as a number-like condition
        // added to the business entity and type filter.
        host.run("f7 ordermodel 0 MODEL");
        host.run("f7 newordermodel 0 MODEL");
        host.run("f7 requirepriomodel");
        host.run("set produceorg 100");
        host.run("f7 productline");
        assertTrue(host.output().contains("[f7] ordermodel lists mrp_resourceregister_cf where [businessentity.id = 'pfcs_unscheduledorders', businesstype = 'pfcs', number like '%MODEL%']"));
        assertTrue(host.output().contains("[f7] rows [MODEL1]"));
        assertTrue(host.output().contains("[f7] rows [MODEL2]"));
        assertTrue(host.output().contains("[f7] rows [PRI1]"));
        assertTrue(host.output().contains("[f7] productline lists mpdm_workcentre where [id in [71, 72]] with params [cusWorkCenterFilter]"));
    }

    @Test
    void aModelRebuildsTheDataSources() {
        // MODEL1 yields two data-source rows, and clearing the model removes them all.
        host.run("set ordermodel MODEL1");
        assertEquals(2, host.view().model().getEntryEntity("entryentity").size());
        assertEquals("计划订单", host.view().model().getValue("sourcedocumenttype", 1));
        host.run("set ordermodel null");
        assertEquals(0, host.view().model().getEntryEntity("entryentity").size());
    }

    @Test
    void lockDaysFollowThePlanDays() {
        // Lock days of 6 followed by plan days of 5 clamps lock days to 5, shows a tip, and sets a
        // maximum of 5 on the field. Setting plan days first would not trigger this.
        host.run("set planlockdays 6");
        host.run("set plandays 5");
        host.run("show planlockdays");
        assertTrue(host.output().contains("[tip] 计划锁定天数不能大于计划编制天数。"));
        assertTrue(host.output().contains("[value] planlockdays = 5 {meta={\"item\":{\"max\":5,\"maxm\":\"]\",\"min\":0}}}"));
        // With no plan days, a lock-days value is refused with a tip and left null.
        host.run("set plandays null");
        host.run("set planlockdays 2");
        assertTrue(host.output().contains("[tip] 请先输入计划编制天数。"));
        assertNull(host.view().model().getValue("planlockdays"));
    }

    @Test
    void theOrderFilterIsKeptWithThePlan() {
        host.run("show orderfilter");
        assertTrue(host.output().contains("[control] orderfilter {entity=pfcs_unscheduledorders, condition={\"filterRow\":[{\"fieldName\":\"billno\",\"value\":\"UO1\"}]}}"));
        // The new filter is submitted and the plan reopened, so UO2 showing afterwards proves the
        // filter was stored with the plan.
        host.run("set orderfilter {\"filterRow\":[{\"fieldName\":\"billno\",\"value\":\"UO2\"}]}");
        host.run("op submit");
        host.run("open pfcs_prodschedulplandef pk=902");
        host.run("show orderfilter");
        assertTrue(host.output().contains("[control] orderfilter {entity=pfcs_unscheduledorders, condition={\"filterRow\":[{\"fieldName\":\"billno\",\"value\":\"UO2\"}]}}"));
    }

    @Test
    void theNormalFormHidesTheParameterFields() {
        // On the normal form, both the parameter panel and produceorg are hidden, and produceorg
        // is empty.
        host.run("show flexpanelap");
        host.run("show produceorg");
        assertTrue(host.output().contains("[control] flexpanelap {visible=false}"));
        assertTrue(host.output().contains("[value] produceorg =  {visible=false}"));
    }
}
