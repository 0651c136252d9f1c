/*
 * Opens mutex rule 4001 and checks that the object name follows the object product. It is filled
 * on bind for both a material row and a group row, replaced when the product changes, and cleared
 * with a null product. A type change clears both product and name.
 */
package kd.mmc.pfcs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import standin.Host;

class ProdPlanMutexRulePluginTest {

    @Test
    void namesFollowTheProductAndTypeChangeClearsIt() {
        Host host = new Host();
        host.run("data src/test/resources/seed.json");
        host.run("open pfcs_prodplanmutexrule pk=4001");
        IDataModel model = host.view().getModel();
        assertEquals("螺丝", model.getValue("objproname", 0));
        assertEquals("紧固件", model.getValue("objproname", 1));
        host.run("set objpronum M2 0");
        assertEquals("螺母", model.getValue("objproname", 0));
        host.run("set objpronum null 0");
        assertNull(model.getValue("objproname", 0));
        host.run("set objprotype bd_material 1");
        assertNull(model.getValue("objpronum", 1));
        assertNull(model.getValue("objproname", 1));
    }
}
