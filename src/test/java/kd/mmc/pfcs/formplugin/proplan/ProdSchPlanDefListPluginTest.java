/*
 * Lists scheduling plan definitions from proplan.json. The tests check that the list filters on
 * user = 0 and that set-default accepts exactly one selected row. They also check that it asks
 * before replacing the org's current default S1.
 */
package kd.mmc.pfcs.formplugin.proplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class ProdSchPlanDefListPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/proplan.json");
        host.run("list pfcs_prodschedulplandef");
    }

    @Test
    void theListHidesUserSnapshots() {
        assertTrue(host.output().contains("[list] pfcs_prodschedulplandef where [user = 0]: [S1, S2]"));
    }

    @Test
    void setDefaultAsksBeforeMovingTheDefault() {
        // List row 1 is plan 902; answering yes moves the default flag from 901 to 902.
        host.run("row list 1");
        host.run("op setdefault");
        assertTrue(host.output().contains("[confirm] 当前组织已经设置默认方案（编码：S1），是否需要设置新的默认方案？"));
        host.run("confirm yes");
        assertEquals(false, Store.get().load("pfcs_prodschedulplandef", 901L).getBoolean("isdefaultsche"));
        assertEquals(true, Store.get().load("pfcs_prodschedulplandef", 902L).getBoolean("isdefaultsche"));
    }

    @Test
    void answeringNoBesideADisabledDefaultDoesNotFlagThePlan() {
        // Plan 903 is made disabled but flagged as default. Answering no then leaves 902 unflagged
        // and 901 still the default.
        DynamicObject s2u1 = Store.get().load("pfcs_prodschedulplandef", 903L);
        s2u1.set("enable", "0");
        s2u1.set("isdefaultsche", true);
        Store.get().save(s2u1);
        host.run("row list 1");
        host.run("op setdefault");
        host.run("confirm no");
        assertEquals(false, Store.get().load("pfcs_prodschedulplandef", 902L).getBoolean("isdefaultsche"));
        assertEquals(true, Store.get().load("pfcs_prodschedulplandef", 901L).getBoolean("isdefaultsche"));
    }

    @Test
    void noSelectedRowIsRefused() {
        // With no row selected, the operation is cancelled with a tip.
        host.run("op setdefault");
        assertTrue(host.output().contains("[tip] 仅允许选择1条数据执行“设置默认方案”操作。"));
        assertTrue(host.output().contains("[op] setdefault cancelled"));
    }
}
