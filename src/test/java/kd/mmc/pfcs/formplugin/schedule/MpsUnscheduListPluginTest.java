/*
 * Exercises the unscheduled orders list over mps.json, with compute parameter 91 passed as
 * paramIdStr. getdata turns plan orders into unscheduled orders, branch assigns a line, and
 * schedelerplan makes schedule plans; each run writes a calculation log. fetch loads and refreshes
 * the list. run selects rows and clears the output first, so assertions see only that operation's
 * lines.
 */
package kd.mmc.pfcs.formplugin.schedule;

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

class MpsUnscheduListPluginTest {
    /**
     * The exact single output line expected when no compute parameter is passed to the list.
     */
    private static final String NO_SCHEME = "[exception] kd.bos.exception.KDBizException: 未找到运算参数或排产计划方案，请先设置运算参数。";
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/mps.json");
    }

    private void fetch() {
        host.run("list pfcs_unscheduledorders paramIdStr=91");
        host.run("op getdata");
        host.run("op refresh");
    }

    private void run(String rows, String op) {
        host.run("row list " + rows);
        host.output().clear();
        host.run("op " + op);
    }

    /**
     * An empty filter array loads every unscheduled order.
     */
    private static List<DynamicObject> orders() {
        return Store.get().load("pfcs_unscheduledorders", new QFilter[0]);
    }

    /**
     * Newest log id; expects Long keys and at least one log, since getAsLong throws on an empty
     * stream.
     */
    private static long lastLog() {
        return Store.get().rows("pfcs_caculate_log").keySet().stream().mapToLong(id -> (Long) id).max().getAsLong();
    }

    @Test
    void getdataMakesTheOrgsPlanOrdersUnscheduledOrdersOnce() {
        host.run("list pfcs_unscheduledorders paramIdStr=91");
        // Running getdata twice still gives PO1 and PO2 only once. Each order is stamped with the
        // newest log as ctxid, starts with its full order quantity unscheduled, and no tip or
        // success line appears.
        host.run("op getdata");
        host.run("op getdata");
        assertEquals(List.of("PO1", "PO2"), orders().stream().map(o -> o.getString("billno")).collect(Collectors.toList()));
        for (DynamicObject order : orders()) {
            assertEquals(lastLog(), order.getLong("ctxid"));
            assertEquals(order.getBigDecimal("orderqty"), order.getBigDecimal("entryentity.unscheduledqty"));
        }
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[tip]") || l.startsWith("[success]")));
    }

    @Test
    void branchGivesTheFirstRuleLineAndMarksAnOrderWithoutOne() {
        fetch();
        // Order 0 branches to L2. Branching 0 and 1 together fails on order 1, which gets an
        // exception text while the log status becomes B.
        run("0", "branch");
        assertTrue(host.output().contains("[success] 分线成功。"));
        run("0,1", "branch");
        assertTrue(host.output().contains("[tip] 分线失败，详情请查看运算日志。"));
        assertEquals("L2", Store.text(orders().get(0).get("entryentity.calcline")));
        assertEquals("物料没有可用的产线规则。", orders().get(1).getString("entryentity.exception"));
        assertEquals("B", Store.get().load("pfcs_caculate_log", lastLog()).getString("calculatestatus"));
    }

    @Test
    void scheduleMakesPlansOfSplitOrdersOnly() {
        fetch();
        run("0", "branch");
        // Scheduling branched order 0 makes one plan with the log id as calcno, paramid 91, line
        // L2 and quantity 30, and leaves order 0 with zero unscheduled. Order 1, never branched,
        // fails and adds no plan.
        run("0", "schedelerplan");
        assertTrue(host.output().contains("[success] 排产成功。"));
        DynamicObject plan = Store.get().load("pfcs_schedulplan_s", new QFilter[0]).get(0);
        assertEquals(String.valueOf(lastLog()), plan.getString("calcno"));
        assertEquals(91L, plan.getLong("paramid"));
        assertEquals("L2", Store.text(plan.get("scheduleline")));
        assertEquals(30, plan.getBigDecimal("scheduleqty").intValue());
        assertEquals(0, orders().get(0).getBigDecimal("entryentity.unscheduledqty").signum());
        run("1", "schedelerplan");
        assertTrue(host.output().contains("[tip] 排产失败，详情请查看运算日志。"));
        assertEquals(1, Store.get().rows("pfcs_schedulplan_s").size());
    }

    @Test
    void withoutAComputeParamOrItsOrgNothingRuns() {
        // Without paramIdStr, each of the three operations outputs only the missing-scheme
        // exception.
        host.run("list pfcs_unscheduledorders");
        for (String op : new String[]{"getdata", "branch", "schedelerplan"}) {
            host.output().clear();
            host.run("op " + op);
            assertEquals(List.of(NO_SCHEME), host.output());
        }
        // Parameter 92 has no production org, so getdata throws and scheduling fails with a tip;
        // no orders are created and no lock remains.
        host.run("list pfcs_unscheduledorders paramIdStr=92");
        host.run("op getdata");
        assertTrue(host.output().contains("[exception] kd.bos.exception.KDBizException: 未找到运算参数的生产组织。"));
        host.run("op schedelerplan");
        assertTrue(host.output().contains("[tip] 排产失败，详情请查看运算日志。"));
        assertTrue(orders().isEmpty());
        assertTrue(Store.get().locks().isEmpty());
    }
}
