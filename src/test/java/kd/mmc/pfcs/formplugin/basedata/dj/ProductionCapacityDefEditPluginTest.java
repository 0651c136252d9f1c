/*
 * Drives the production capacity definition form through Host script lines against the seeded
 * data, then reads the entry rows back through the form's model. open builds a new Host and
 * reopens record 8001 before every test, so each test starts from the seeded rows. The tests cover
 * three things: how a shift system fills a row's day hours, how an expiry date that is not after
 * the effective date is refused and cleared, and how an exchange rule spreads to the rows that
 * share a line cell.
 */
package kd.mmc.pfcs.formplugin.basedata.dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import standin.Host;
import standin.Store;

class ProductionCapacityDefEditPluginTest {
    /**
     * Only whether the output contains this line is checked, never its position, so other output
     * lines do not affect these tests.
     */
    private static final String TIP = "[tip] 生效时间必须小于失效时间。";
    private Host host;
    private IDataModel model;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/seed.json");
        host.run("open pfcs_productioncapacitydef pk=8001");
        model = host.view().getModel();
    }

    @Test
    void shiftSystemFillsTheDayHours() {
        host.run("set shiftwork S2 1");
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, so a
        // stored 15.50 would fail against 15.5.
        assertEquals(0, new BigDecimal("15.5").compareTo((BigDecimal) model.getValue("dayhours", 1)));
        host.run("set shiftwork null 1");
        assertNull(model.getValue("dayhours", 1));
    }

    @Test
    void expiryBeforeTheEffectiveDateIsRefusedAndCleared() {
        // No tip appears here because the row has no effective date yet to compare against.
        host.run("set expirydate 2026-03-01 0");
        assertFalse(host.output().contains(TIP));
        // An effective date later than the expiry is refused by clearing the other field, the
        // expiry, rather than the value just typed.
        host.run("set effectivedate 2026-04-01 0");
        assertTrue(host.output().contains(TIP));
        assertNull(model.getValue("expirydate", 0));
        // With the effective date now set, an earlier expiry typed directly is cleared as well.
        host.run("set expirydate 2025-12-01 0");
        assertNull(model.getValue("expirydate", 0));
    }

    @Test
    void anExchangeRuleSpreadsOverItsCellAndARowJoiningACellTakesIt() {
        // Row 1 takes CR2 from row 0, so the two rows share a line cell.
        host.run("set exchangerule CR2 0");
        assertEquals("CR2", Store.text(model.getValue("exchangerule", 1)));
        // Row 0 keeps CR2, so row 2 lies in another cell. Row 2 is the only row given CR1, so the
        // CR1 that row 3 picks up on joining CELL-B can only come from row 2's cell.
        host.run("set exchangerule CR1 2");
        assertEquals("CR2", Store.text(model.getValue("exchangerule", 0)));
        host.run("set sharedlinecell CELL-B 3");
        assertEquals("CR1", Store.text(model.getValue("exchangerule", 3)));
        // Leaving the cell also drops the rule the row took from it.
        host.run("set sharedlinecell null 3");
        assertNull(model.getValue("exchangerule", 3));
    }

    @Test
    void anExchangeRuleOnARowWithoutCellStaysOnThatRow() {
        // The new row 4 has no cell, so neither its rule nor row 3's reaches the other row.
        host.run("op newentry");
        host.run("set exchangerule CR1 4");
        host.run("set exchangerule CR2 3");
        assertEquals("CR1", Store.text(model.getValue("exchangerule", 4)));
        assertEquals("CR2", Store.text(model.getValue("exchangerule", 3)));
    }
}
