/*
 * Exercises the line scheduling rule tab. It lists one row per rule entry for the org's active
 * lines, and a search narrows the list. A changed beat can clear the period. On save, the current
 * param gets its own pfcs_prolineruleset copy of each rule; later saves update those copies and
 * later loads read them. Search and refresh ask before unsaved edits are dropped.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class ProductLineScheduleRuleFormPluginTest {
    private Host host;

    /**
     * Each test saves the param first and then opens the rule tab through the main form's
     * tabpageap2. The rule copies made on save are tied to that saved param.
     */
    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/workspace.json");
        host.run("open pfcs_productlineschedule");
        host.run("view pfcs_proplanparamset");
        host.run("item tbmain bar_save");
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap2");
        host.run("view pfcs_pdctlineschedulerule");
    }

    /**
     * One string per grid row, with the listed fields joined by spaces.
     */
    private List<String> rows(String... fields) {
        return host.view().model().getEntryEntity("entryentity").stream()
                .map(r -> List.of(fields).stream().map(f -> Store.text(r.get(f))).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    @Test
    void rulesOfTheOrgsActiveLinesAndASearchNarrowsThem() {
        // Rule 1001 holds two entries (L1 with M1 and M2) and rule 1002 holds one. Before any
        // save, no row is a copy.
        assertEquals(List.of("L1 M1 1001 false", "L1 M2 1001 false", "L2 M2 1002 false"), rows("prolinenum", "pronum", "dataid", "iscopy"));
        host.run("search filtercontainerap prolinenum.number=L2");
        assertEquals(List.of("L2 M2"), rows("prolinenum", "pronum"));
    }

    @Test
    void unsavedRowsMakeSearchAndRefreshAsk() {
        host.run("set dayoutput 120 0");
        host.output().clear();
        host.run("search filtercontainerap prolinenum.number=L2");
        host.run("op tofresh");
        assertEquals(List.of("[confirm] 存在修改没有保存，查询数据会丢失这次修改内容，是否继续？", "[op] tofresh ok",
                "[confirm] 存在修改没有保存，刷新会丢失这次修改内容，是否继续？"), host.output());
        host.run("confirm yes");
        // the refresh keeps the search's conditions
        assertEquals(List.of("L2 80 false"), rows("prolinenum", "dayoutput", "ismodif"));
    }

    @Test
    void aBeatAboveThePeriodClearsThePeriod() {
        host.run("set beattime 3 0");
        host.run("set properiod 0.25 1");
        assertTrue(host.output().contains("[tip] ”生产周期“需大于等于”节拍/批量时长“，请重新输入。"));
        // Row 0's beat of 3 cleared its period, and row 1's period of 0.25 was also cleared with
        // the tip. Both rows are left modified, while row 2 keeps 1.
        assertEquals(List.of(" true", " true", "1 false"), rows("properiod", "ismodif"));
    }

    @Test
    void unitLookupHoldsTheProductsUnits() {
        host.run("f7 prounit 0");
        assertTrue(host.output().contains("[f7] rows [PCS, BOX]"));
    }

    @Test
    void saveMakesThisParamsCopiesAndThenUpdatesThem() {
        host.run("set dayoutput 120 0");
        host.run("op tosave");
        // Two copies are stored, one for each source rule (1001 and 1002), not one for each of the
        // three grid rows.
        assertEquals(2, Store.get().rows("pfcs_prolineruleset").size());
        List<String> copies = rows("dataid", "iscopy", "ismodif");
        // After the save every row points at a copy, marked iscopy and not modified, so row 0's
        // dataid is no longer 1001.
        assertTrue(copies.stream().allMatch(r -> r.endsWith(" true false")) && !copies.get(0).startsWith("1001"));
        DynamicObject copy = Store.get().load("pfcs_prolineruleset", host.view().model().getEntryEntity("entryentity").get(0).getLong("dataid"));
        // The copy keeps its source rule in baseid, carries status A and holds the edited
        // dayoutput of 120.
        assertEquals("A 1001 120", copy.getString("status") + " " + copy.getLong("baseid") + " " + Store.text(copy.get("m_entryentity.dayoutput")));
        host.run("set dayoutput 130 0");
        host.run("op tosave");
        assertEquals(2, Store.get().rows("pfcs_prolineruleset").size());
        // Saving again writes 130 into the existing copy, not into a third record.
        assertEquals("130", Store.text(Store.get().load("pfcs_prolineruleset", copy.getPkValue()).get("m_entryentity.dayoutput")));
        host.run("op tofresh");
        assertEquals(List.of("130 true", "50 true", "80 true"), rows("dayoutput", "iscopy"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCopyWithMoreEntriesThanItsRuleShowsThemAll() {
        host.run("op tosave");
        long copyId = host.view().model().getEntryEntity("entryentity").get(2).getLong("dataid");
        ((List<Map<String, Object>>) Store.get().rows("pfcs_prolineruleset").get(copyId).get("m_entryentity"))
                .add(JSON.parseObject("{\"id\": 9, \"protype\": \"bd_material\", \"pronum\": 1, \"dayoutput\": 70}"));
        host.run("op tofresh");
        assertEquals(List.of("L1 M1 true", "L1 M2 true", "L2 M2 true", "L2 M1 true"), rows("prolinenum", "pronum", "iscopy"));
    }

    @Test
    void aSearchWithoutConditionsAsksBeforeDroppingEdits() {
        host.run("set dayoutput 120 0");
        host.run("search filtercontainerap");
        assertTrue(host.output().contains("[confirm] 存在修改没有保存，刷新会丢失这次修改内容，是否继续？"));
        // Without conditions the search shows the refresh question, and until it is answered row 0
        // keeps 120 and its modified flag.
        assertEquals("120 true", rows("dayoutput", "ismodif").get(0));
    }

    @Test
    void aBeatOnARowWithoutPeriodUnitKeepsThePeriod() {
        host.run("set periodunit null 0");
        host.run("set beattime 3 0");
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        // With periodunit cleared, a beat of 3 raises no exception and row 0 keeps its period of
        // 2. Compare the test above, where the same beat clears the period.
        assertEquals(List.of("3 2"), rows("beattime", "properiod").subList(0, 1));
    }
}
