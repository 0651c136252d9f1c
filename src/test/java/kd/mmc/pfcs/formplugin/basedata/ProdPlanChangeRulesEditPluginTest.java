/*
 * Opens change rule 3001 and checks the before and after product fields. Names are filled on bind,
 * and a type change clears both product and name. A product after the change may not equal the
 * product before, whichever side is edited; the refused value is cleared with an error line.
 */
package kd.mmc.pfcs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import standin.Host;
import standin.Store;

class ProdPlanChangeRulesEditPluginTest {
    private Host host;
    private IDataModel model;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/seed.json");
        host.run("open pfcs_prodplanchangerule pk=3001");
        model = host.view().getModel();
    }

    @Test
    void namesAreFilledOnBind() {
        assertEquals("螺丝", model.getValue("preproname", 0));
        assertEquals("紧固件", model.getValue("preproname", 1));
        assertEquals("垫片", model.getValue("afterproname", 1));
    }

    @Test
    void typeChangeClearsProductAndName() {
        host.run("set afterprotype bd_materialgroup 0");
        assertNull(model.getValue("afterpronum", 0));
        assertNull(model.getValue("afterproname", 0));
    }

    @Test
    void theSameProductOnBothSidesIsRefused() {
        host.run("set afterpronum M1 0");
        assertTrue(host.output().contains("[error] 换产后产品不允许与换产前产品相同。"));
        assertNull(model.getValue("afterpronum", 0));
        // Row 1 is switched to material first, so that M3, its after product, can be chosen and
        // refused. M2 is then kept and its name filled.
        host.run("set preprotype bd_material 1");
        host.run("set prepronum M3 1");
        assertTrue(host.output().contains("[error] 换产前产品不允许与换产后产品相同。"));
        assertNull(model.getValue("prepronum", 1));
        host.run("set prepronum M2 1");
        assertEquals("螺母", model.getValue("preproname", 1));
        assertEquals("M2", Store.text(model.getValue("prepronum", 1)));
    }
}
