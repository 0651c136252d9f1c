/*
 * Opens scheduling plan definition 6002 and checks the order model lookup. Choosing a model
 * rebuilds the data source entry from it: two rows for MODEL1, one for MODEL3, none when the model
 * is cleared.
 */
package kd.mmc.pfcs.formplugin.basedata.dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

class POCSchDefFormEditPluginTest {

    @Test
    void orderModelLookupIsNarrowedAndTheModelFillsTheDataSources() {
        Host host = new Host();
        host.run("data src/test/resources/seed.json");
        host.run("open pfcs_pocscheduleplandef pk=6002");
        host.run("f7 ordermodel");
        assertTrue(host.output().contains("[f7] rows [MODEL1, MODEL2]"));
        // Run with extra arguments, the same lookup narrows to MODEL1 alone.
        host.run("f7 ordermodel 0 MODEL");
        assertTrue(host.output().contains("[f7] rows [MODEL1]"));
        host.run("set ordermodel MODEL1");
        assertEquals(2, host.view().getModel().getEntryEntity("entryentity").size());
        assertEquals("计划订单", host.view().getModel().getValue("sourcedocumenttype", 1));
        host.run("set ordermodel MODEL3");
        assertEquals(1, host.view().getModel().getEntryEntity("entryentity").size());
        assertEquals(513L, host.view().getModel().getValue("datasourcenum_id", 0));
        host.run("set ordermodel null");
        assertEquals(0, host.view().getModel().getEntryEntity("entryentity").size());
    }
}
