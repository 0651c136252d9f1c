/*
 * Drives the production-line rule form for record 1001 through text commands on a Host loaded with
 * the seed data, then checks the output lines it records and the values and marks in the form's
 * model. open runs before every test, so each test starts from a fresh host and an unchanged
 * record. column reads one field of an entry's rows as text in row order, and most assertions
 * compare such columns.
 */
package kd.mmc.pfcs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class ProLineRulesDefEditPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/seed.json");
        host.run("open pfcs_prolineruledef pk=1001");
    }

    private List<String> column(String entry, String field) {
        return host.view().model().getEntryEntity(entry).stream().map(r -> Store.text(r.get(field))).collect(Collectors.toList());
    }

    @Test
    void previewListsOwnRowsAndCompetingRulesOfTheOrgGreyedAndLocked() {
        // own rows M1, M2, M3; RULE2 shares M1, RULE3 the group of M1 and M2; RULE4-6 are of another
        // org, not audited or disabled
        assertEquals(List.of("L1", "L2", "L3", "L1", "L3", "L1"), column("p_entryentity", "productlinenum"));
        assertEquals(List.of("1", "3", "4", "2", "4", "1"), column("p_entryentity", "prolineprio1"));
        FormView view = host.view();
        assertTrue(view.marks("p_entryentity", 0).isEmpty());
        assertEquals("[locked, #808080]", view.marks("p_entryentity", 1).get("prolineprio1").toString());
        assertEquals("[#808080]", view.marks("p_entryentity", 2).get("productlinenum").toString());
    }

    @Test
    void previewFollowsTheSelectedRowAndTheProductChange() {
        // Selecting product row 1 narrows the preview to that row's material and group G1. Setting
        // row 1's product to M1 then reloads the preview without selecting the row again.
        host.run("row m_entryentity 1");
        assertEquals(List.of("M2", "G1"), column("p_entryentity", "pronum1"));
        assertEquals(List.of("1", "0"), column("p_entryentity", "index"));
        host.run("set pronum M1 1");
        assertEquals(List.of("M1", "M1", "G1"), column("p_entryentity", "pronum1"));
    }

    @Test
    void deletingResourcesThatProductsUseAsksFirstAndYesDeletesBoth() {
        host.run("row resource_entryentity 0");
        host.run("op deleteresourceentry");
        // The operation is cancelled while the question is open, so nothing is deleted before the
        // answer. The message names product rows 1 and 3, the rows that use R1.
        assertTrue(host.output().contains("[confirm] 当前操作将同步删除产品明细中与资源相关的第 1、3 行，是否继续？"));
        assertTrue(host.output().contains("[op] deleteresourceentry cancelled"));
        assertEquals(List.of("R1", "R2"), column("resource_entryentity", "resource"));
        // Yes removes R1 together with both product rows that use it, leaving M2.
        host.run("confirm yes");
        assertEquals(List.of("R2"), column("resource_entryentity", "resource"));
        assertEquals(List.of("M2"), column("m_entryentity", "pronum"));
    }

    @Test
    void answeringNoKeepsEveryRow() {
        host.run("row resource_entryentity 0");
        host.run("op deleteresourceentry");
        host.run("confirm no");
        assertEquals(List.of("R1", "R2"), column("resource_entryentity", "resource"));
        assertEquals(3, column("m_entryentity", "pronum").size());
    }

    @Test
    void resourceEntryKeepsOneRowPerDistinctKitresource() {
        // The resource entry holds one row per distinct kitresource of the product rows. A new row
        // with R3 adds R3, moving row 1 to R1 drops R2 once no row uses it, and deleting rows 0 to
        // 2 leaves only R3.
        host.run("op m_newentry");
        host.run("set protype bd_material 3");
        host.run("set pronum M1 3");
        host.run("set kitresource R3 3");
        assertEquals(List.of("R1", "R2", "R3"), column("resource_entryentity", "resource"));
        host.run("set kitresource R1 1");
        assertEquals(List.of("R1", "R3"), column("resource_entryentity", "resource"));
        host.run("row m_entryentity 0,1,2");
        host.run("op m_deleteentry");
        assertEquals(List.of("R3"), column("resource_entryentity", "resource"));
    }

    @Test
    void beatAboveThePeriodClearsThePeriodWithATipOnlyWhenThePeriodChanged() {
        // row 0: beat 2 min, period 1 h
        host.run("set beattime 120 0");
        assertNull(host.view().model().getValue("properiod", 0));
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[tip]")));
        host.run("set properiod 30 0");
        host.run("set periodunit C 0");
        assertTrue(host.output().contains("[tip] “生产周期”需大于等于“节拍/批量时长”，请重新输入。"));
        assertNull(host.view().model().getValue("properiod", 0));
    }

    @Test
    void aBeatEditBesideAPeriodWithoutUnitKeepsThePeriod() {
        // Without a period unit, a beat edit throws nothing and the period stays 1.
        host.run("set periodunit null 0");
        host.run("set beattime 3 0");
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        assertEquals("1", Store.text(host.view().model().getValue("properiod", 0)));
    }

    @Test
    void previewListsAGroupRowWhenNoMaterialRowIsSelected() {
        host.run("set protype bd_materialgroup 2");
        host.run("set pronum G1 2");
        host.run("row m_entryentity 2");
        assertEquals(List.of("G1", "G1"), column("p_entryentity", "pronum1"));
        assertEquals(List.of("L1", "L3"), column("p_entryentity", "productlinenum"));
    }

    @Test
    void productFillsTheBaseUnitAndTypeChangeClearsIt() {
        host.run("set pronum M2 0");
        assertEquals("KG", Store.text(host.view().model().getValue("baseunit", 0)));
        host.run("set protype bd_materialgroup 0");
        assertNull(host.view().model().getValue("baseunit", 0));
        assertNull(host.view().model().getValue("proname", 0));
    }

    @Test
    void lookupsAreNarrowed() {
        // Row 0's unit lookup lists PCS and BOX, the demand-level lookup only P1, and the line
        // lookup lists work centres with a custom filter parameter. Once row 2 is a group, its
        // unit lookup also lists KG.
        host.run("f7 baseunit 0");
        host.run("f7 demandlevel");
        host.run("f7 prolinenum");
        assertTrue(host.output().contains("[f7] rows [PCS, BOX]"));
        assertTrue(host.output().contains("[f7] rows [P1]"));
        assertTrue(host.output().contains("[f7] prolinenum lists mpdm_workcentre where [] with params [cusWorkCenterFilter]"));
        host.run("set protype bd_materialgroup 2");
        host.run("f7 baseunit 2");
        assertTrue(host.output().contains("[f7] rows [PCS, BOX, KG]"));
    }

    @Test
    void listOpensWithItsPluginJoined() {
        // The list shows all six rules under an empty filter, and its first plugin is the list
        // plugin.
        host.run("list pfcs_prolineruledef");
        assertTrue(host.output().contains("[list] pfcs_prolineruledef where []: [RULE1, RULE2, RULE3, RULE4, RULE5, RULE6]"));
        assertEquals(ProLineRulesDefListPlugin.class, host.view().plugins().get(0).getClass());
    }

}
