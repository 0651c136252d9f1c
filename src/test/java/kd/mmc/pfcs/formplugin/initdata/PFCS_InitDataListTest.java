/*
 * Runs the list of production scheduling init data against data loaded from mps.json and checks
 * three things: the org filter, the creation of the init rows (init_config) and the init
 * operation. The init operation creates the calculation configs, business plans, schedule scheme
 * and priority type, and asks for confirmation first when conflicting ones already exist. stored
 * reads results back from Store as one field of every row of an entity. initAll gives the init
 * tests a fixed starting point.
 */
package kd.mmc.pfcs.formplugin.initdata;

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

class PFCS_InitDataListTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/mps.json");
    }

    /**
     * An empty filter array loads every row of the entity; the assertions compare whole lists, so
     * they depend on the order Store returns rows in.
     */
    private static List<String> stored(String entity, String field) {
        return Store.get().load(entity, new QFilter[0]).stream().map(o -> Store.text(o.get(field))).collect(Collectors.toList());
    }

    /**
     * The three rows must first exist through init_config before rows 0 to 2 can be selected; the
     * output is cleared so that after this call it holds only what init printed.
     */
    private void initAll() {
        host.run("list pfcs_initdata");
        host.run("op init_config");
        host.run("row list 0,1,2");
        host.output().clear();
        host.run("op init");
    }

    @Test
    void theOrgColumnListsPermittedEnabledOrgsOfThePlanView() {
        // The default follows the context org when that org is offered: 200 is among 100 and 200,
        // giving default 200, while 500 is not and falls back to 100.
        Store.get().context().put("org", 200);
        host.run("list pfcs_initdata");
        assertTrue(host.output().contains("[filter] org [总厂=100, 分厂=200] default [200]"));
        host.run("f7 org");
        assertTrue(host.output().contains("[f7] rows [ORG1, ORG2, ORG3, ORG5]"));
        Store.get().context().put("org", 500);
        host.run("list pfcs_initdata");
        assertTrue(host.output().contains("[filter] org [总厂=100, 分厂=200] default [100]"));
    }

    @Test
    void baseInitMakesTheOrgsRowsAndNeedsOneOrg() {
        host.run("list pfcs_initdata");
        host.run("op init_config");
        assertEquals(List.of("求解方案", "资源模块", "计划与配置"), stored("pfcs_initdata", "inittype"));
        assertTrue(host.output().contains("[op] refresh ok"));
        host.output().clear();
        // Choosing two orgs makes init_config refuse and cancel; the tip and the cancel line are
        // the fourth and fifth lines printed since the clear.
        host.run("list pfcs_initdata org=100,200");
        host.run("op init_config");
        assertEquals(List.of("[tip] 请选择“生产组织”。", "[op] init_config cancelled"), host.output().subList(3, 5));
        // Still three rows: the refused run added none, and the earlier run's rows were not
        // duplicated.
        assertEquals(3, Store.get().rows("pfcs_initdata").size());
    }

    @Test
    void initWithoutConfigsMakesThemAtOnce() {
        initAll();
        // With no existing configs there is nothing to confirm, so init writes everything straight
        // away.
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[confirm]")));
        assertTrue(host.output().contains("[success] 初始化成功。"));
        assertEquals(List.of("JSFA_SCHEDULE_BRANCE", "JSFA_SCHEDULE_CAL", "JSFA_SCHEDULE_GETORDER"), stored("mrp_calplanconfig", "number"));
        // Every selected row, all three, moves to status B after a successful init.
        assertEquals(List.of("B", "B", "B"), stored("pfcs_initdata", "initstatus"));
        // The schedule scheme's number is FCS_ followed by the org number, here ORG1.
        DynamicObject scheme = Store.get().load("pfcs_prodschedulplandef", new QFilter[]{new QFilter("number", "=", "FCS_ORG1")}).get(0);
        assertEquals("pfcs_unscheduledorders", scheme.getString("ordermodel.businessentity"));
        assertEquals("pfcs", scheme.getString("ordermodel.businesstype"));
        assertEquals("FCS_ReqPriority", Store.text(scheme.get("requirepriomodel")));
    }

    @Test
    void initAsksOnceAboutExistingConfigsAndYesKeepsOnlyTheSharedOne() {
        // The conflict data is loaded on top of the base data, and the three conflicts are joined
        // into one confirm line, so init asks only once.
        host.run("data src/test/resources/mps_conflicts.json");
        initAll();
        assertTrue(host.output().contains("[confirm] 当前组织下计算方案配置存在编码为“JSFA_SCHEDULE_CAL”且控制策略与初始化不同的数据，无法初始化操作。"
                + " 当前组织下业务方案配置存在编码为“SCHEDULE_CAL”的私有数据，是否重新生成？"
                + " 组织“ORG4”下“需求优先级类型定义”存在编码为“FCS_ReqPriority”的全局共享数据，是否重新生成？"));
        // Answering no writes nothing, and the private SCHEDULE_CAL plan stays the only business
        // plan.
        host.run("confirm no");
        assertEquals(List.of("SCHEDULE_CAL"), stored("mrp_businessplan", "number"));
        host.run("op init");
        // Answering yes keeps the existing calculation config 701 and adds the two missing ones
        // after it, while the private business plan 702 is replaced by a new SCHEDULE_CAL.
        host.run("confirm yes");
        assertEquals(List.of("JSFA_SCHEDULE_CAL", "JSFA_SCHEDULE_BRANCE", "JSFA_SCHEDULE_GETORDER"), stored("mrp_calplanconfig", "number"));
        assertTrue(Store.get().rows("mrp_calplanconfig").containsKey(701L));
        assertEquals(List.of("SCHEDULE_CAL", "SCHEDULE_BRANCH", "SCHEDULE_GETORDER"), stored("mrp_businessplan", "number"));
        assertTrue(!Store.get().rows("mrp_businessplan").containsKey(702L));
        // The shared ORG4 priority type is kept, and a new one for ORG1 is added after it.
        assertEquals(List.of("ORG4", "ORG1"), stored("mrp_priority_type", "createorg"));
        assertTrue(host.output().contains("[success] 初始化成功。"));
    }
}
