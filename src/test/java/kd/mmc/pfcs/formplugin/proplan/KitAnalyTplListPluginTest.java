/*
 * Lists kitting analysis templates with both a productiondomain and an org filter, then checks
 * that only the org filter reaches the query and that it yields KT1 and KT2 from seed.json.
 */
package kd.mmc.pfcs.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

class KitAnalyTplListPluginTest {

    @Test
    void theProductionDomainFilterIsDroppedAndTheOthersStay() {
        Host host = new Host();
        host.run("data src/test/resources/seed.json");
        host.run("list mpdm_kittinganalysiscon productiondomain=A org=100");
        assertTrue(host.output().contains("[list] mpdm_kittinganalysiscon where [org = '100']: [KT1, KT2]"));
    }
}
