/*
 * Runs the set-default operation on the list of scheduling plan definitions and reads from the
 * store which records are flagged as default, starting from P01 and P06. Only a single selected
 * row that is audited, enabled and not yet default is accepted. A confirm appears when the org
 * already has an enabled default, and not when it has none or only a disabled one.
 */
package kd.mmc.pfcs.formplugin.basedata.dj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

class POCSchPlanDefListPluginTest {
    private static final String NOT_ALLOWED = "[tip] 请选择已审核且可用且默认方案等于否的数据执行“设置默认方案”操作。";
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/seed.json");
        host.run("list pfcs_pocscheduleplandef");
    }

    /**
     * Numbers of the records whose stored flag is set, read from the store rather than from the
     * list rows.
     */
    private List<String> defaults() {
        return Store.get().load("pfcs_pocscheduleplandef", new QFilter[]{new QFilter("isdefaultsche", "=", "1")})
                .stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    private void setDefault(String rows) {
        host.run("row list " + rows);
        host.run("op setdefault");
    }

    @Test
    void withAnEnabledDefaultItAsksAndYesMovesTheDefault() {
        setDefault("1");
        assertTrue(host.output().contains("[confirm] 当前组织已经设置默认方案（编码：P01），是否需要设置新的默认方案？"));
        host.run("confirm yes");
        assertEquals(List.of("P02", "P06"), defaults());
        assertTrue(host.output().contains("[op] refresh ok"));
    }

    @Test
    void answeringNoLeavesTheDefault() {
        setDefault("1");
        host.run("confirm no");
        assertEquals(List.of("P01", "P06"), defaults());
    }

    @Test
    void answeringNoBesideADisabledDefaultDoesNotFlagThePlan() {
        DynamicObject p04 = Store.get().load("pfcs_pocscheduleplandef", 6004L);
        p04.set("isdefaultsche", true);
        Store.get().save(p04);
        setDefault("1");
        host.run("confirm no");
        // After the "no", P02 is still unflagged, and the flag stored on P04 is no longer listed.
        assertEquals(List.of("P01", "P06"), defaults());
    }

    @Test
    void noSelectedRowIsRefused() {
        host.run("op setdefault");
        assertEquals(List.of("[tip] 仅允许选择1条数据执行“设置默认方案”操作。", "[op] setdefault cancelled"), host.output().subList(host.output().size() - 2, host.output().size()));
    }

    @Test
    void withNoDefaultOrADisabledOneThePlanBecomesTheDefaultAtOnce() {
        // P07 replaces P06 and P05 becomes a default at once, with no question asked for either.
        setDefault("6");
        setDefault("4");
        assertEquals(List.of("P01", "P05", "P07"), defaults());
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[confirm]")));
    }

    @Test
    void severalRowsOrAPlanThatMayNotBeDefaultAreRefused() {
        setDefault("0,1");
        assertTrue(host.output().contains("[tip] 仅允许选择1条数据执行“设置默认方案”操作。"));
        for (String row : new String[]{"0", "2", "3"}) {
            // Output is cleared before each row so that the whole output can be compared: just the
            // tip and the cancel.
            host.output().clear();
            setDefault(row);
            assertEquals(List.of(NOT_ALLOWED, "[op] setdefault cancelled"), host.output());
        }
        assertEquals(List.of("P01", "P06"), defaults());
        DynamicObject p02 = Store.get().load("pfcs_pocscheduleplandef", 6002L);
        assertEquals(false, p02.getBoolean("isdefaultsche"));
    }
}
