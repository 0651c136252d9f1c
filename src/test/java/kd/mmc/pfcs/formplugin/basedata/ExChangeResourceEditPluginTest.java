/*
 * Opens exchange-resource record 2001 on the seed data and checks, through the "[f7] rows" line
 * each lookup writes, which resources the before- and after-resource lookups list.
 */
package kd.mmc.pfcs.formplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

class ExChangeResourceEditPluginTest {

    @Test
    void eachLookupLeavesOutTheResourceChosenOnTheOtherSide() {
        Host host = new Host();
        host.run("data src/test/resources/seed.json");
        host.run("open pfcs_exchangeresource pk=2001");
        host.run("f7 beforeresource 0");
        assertTrue(host.output().contains("[f7] rows [R1, R3]"));
        host.run("f7 afterresource 0");
        assertTrue(host.output().contains("[f7] rows [R2, R3]"));
        // Row 1's after lookup lists all three, so the exclusion depends on each row's own choice.
        host.run("f7 afterresource 1");
        assertTrue(host.output().contains("[f7] rows [R1, R2, R3]"));
    }
}
