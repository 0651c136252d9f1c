/*
 * Drives the parameter form of the product-line schedule through Host text commands over
 * workspace.json, then checks what the view shows and what Store holds. Each test gets a fresh
 * Host from seed and reaches the parameter view through openParam. It then issues set, confirm and
 * item commands and compares output lines. The shows helper clears the output before asking, so
 * each assertion sees only the requested fields, in the given order.
 */
package kd.mmc.pfcs.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import standin.Host;
import standin.Store;

class CalParamTuneEditPluginTest {
    /**
     * Replaced before every test, so no form state or output carries over from one test to the
     * next.
     */
    private Host host;

    @BeforeEach
    void seed() {
        host = new Host();
        host.run("data src/test/resources/workspace.json");
    }

    private void openParam() {
        host.run("open pfcs_productlineschedule");
        host.run("view pfcs_proplanparamset");
    }

    /**
     * The field name is the second space-separated word of each expected line, so "[value]
     * plandays = 5" asks for plandays. All names go into one show command, and the output must
     * equal the list exactly, in count and order. Every expected line needs at least one space
     * after its tag.
     */
    private void shows(String... lines) {
        host.output().clear();
        host.run("show " + String.join(" ", List.of(lines).stream().map(l -> l.split(" ")[1]).toList()));
        assertEquals(List.of(lines), host.output());
    }

    @Test
    void newParamTakesTheRequestOrgsDefaultSchemeAndToday() {
        openParam();
        // Uses the local clock, so both the default plan date and its lower bound must be the day
        // the test runs.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        shows("[value] produceorg = ORG1", "[value] proplansch = PS1", "[value] plandays = 5",
                "[value] proplandate = " + today + " {min=" + today + "}");
        // Before any save, the schedule view's tab page and adjust tab are expected to be
        // disabled.
        host.run("view pfcs_productlineschedule");
        shows("[control] tabpageap2 {enable=false}", "[control] adjusttab {visible=true, enable=false}");
    }

    @Test
    void aRequestOrgThatDoesNotProduceGivesTheLowestProducingOne() {
        // Request org 200 has no production role in this data, so the form falls back and still
        // shows ORG1 with PS1.
        Store.get().context().put("org", 200);
        openParam();
        shows("[value] produceorg = ORG1", "[value] proplansch = PS1");
    }

    @Test
    void schemesListedByStrategyOrOrgAndAChangeAsksFirst() {
        openParam();
        host.run("f7 proplansch");
        assertTrue(host.output().contains("[f7] rows [PS1, PS3]"));
        host.run("set proplansch PS3");
        // Answering no restores PS1 and its 5 plan days. Answering yes to the same change takes
        // PS3's 7 days and granularity A.
        host.run("confirm no");
        shows("[value] proplansch = PS1", "[value] plandays = 5");
        host.run("set proplansch PS3");
        host.run("confirm yes");
        shows("[value] proplansch = PS3", "[value] plandays = 7", "[value] granularity = A");
    }

    @Test
    void anotherOrgTakesItsDefaultSchemeAndBatchGranularityHidesTheAdjustTab() {
        openParam();
        host.run("set produceorg ORG2");
        host.run("confirm yes");
        shows("[value] proplansch = PS2", "[value] plandays = 3", "[value] granularity = B");
        host.run("view pfcs_productlineschedule");
        // ORG2's default scheme PS2 carries granularity B, and with it the adjust tab is hidden as
        // well as disabled.
        shows("[control] adjusttab {visible=false, enable=false}");
    }

    @Test
    void anotherOrgsSchemeDeclinedKeepsTheOldSchemesParameters() {
        openParam();
        host.run("set produceorg ORG2");
        host.run("confirm no");
        // Declining keeps PS1's plan days of 5 and granularity C even though the org has changed.
        shows("[value] proplansch = PS1", "[value] plandays = 5", "[value] granularity = C");
    }

    @Test
    void saveFillsCreateOrgEnablesTheTabsAndDropsAChangedParamsCalendar() {
        openParam();
        host.run("item tbmain bar_save");
        // The key of the first save is reused below to seed a calendar row that points at this
        // parameter.
        Object paramId = host.view().model().getDataEntity().getPkValue();
        shows("[value] createorg = ORG1", "[value] ischange = false");
        assertEquals("U1", Store.text(Store.get().load("pfcs_proplanparamset", paramId).get("creator")));
        host.run("view pfcs_productlineschedule");
        shows("[control] tabpageap2 {enable=true}", "[control] tabpageap5 {enable=true}");
        // Calendar row 9 is linked to the saved parameter, so changing plandays and saving again
        // must delete it.
        Store.get().seed(JSON.parseObject("{\"pfcs_prodctcalandcapacity\": [{\"id\": 9, \"billno\": \"71_2027-03-01\", \"paramid\": " + paramId + "}]}"));
        host.run("view pfcs_proplanparamset");
        host.run("set plandays 4");
        host.run("item tbmain bar_save");
        assertTrue(host.output().contains("[deleted] pfcs_prodctcalandcapacity [9]"));
    }

    @Test
    void aDeniedSaveStops() {
        // With this permission item denied, the save ends with an error line and a cancel line as
        // the last two outputs, and no parameter row is written.
        Store.get().context().put("deniedPermItems", List.of("5H7P5=7KDPDE"));
        openParam();
        host.run("item tbmain bar_save");
        assertEquals(List.of("[error] 当前账号无\"保存\"权限，请联系管理处理。", "[op] save cancelled"), host.output().subList(host.output().size() - 2, host.output().size()));
        assertEquals(0, Store.get().rows("pfcs_proplanparamset").size());
    }
}
