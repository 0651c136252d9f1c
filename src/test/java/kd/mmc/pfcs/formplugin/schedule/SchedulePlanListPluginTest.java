/*
 * Tests the drop operation of the schedule plan list. Each test loads rows from a JSON data file
 * into Store, opens the list through Host, selects rows by their list position and runs the drop.
 * It then checks Host's output lines and the rows Store holds afterwards. Refusals are checked by
 * message text and by the absence of any pom_mftorder row. Successful drops are checked on the new
 * order, the plan's write-back fields and the source unscheduled orders, and the last test covers
 * the dropset operation that opens the settings form.
 */
package kd.mmc.pfcs.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class SchedulePlanListPluginTest {
    private Host host;

    /**
     * Each test starts from the same loaded data with the list open, which the drop helper depends
     * on.
     */
    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/proplan.json");
        host.run("list pfcs_schedulplan_s");
    }

    /**
     * Clearing output first lets a test tell this drop's lines from earlier ones; rows is a
     * comma-separated list of positions, e.g. "0,1" selects the first two rows.
     */
    private void drop(String rows) {
        host.output().clear();
        host.run("row list " + rows);
        host.run("op drop");
    }

    private static DynamicObject plan(long id) {
        return Store.get().load("pfcs_schedulplan_s", id);
    }

    @Test
    void dropNeedsASelection() {
        // With no row selected the drop is cancelled after a tip, and the tip and the cancel line
        // are expected as the third and fourth output lines, in that order.
        host.run("op drop");
        assertEquals(List.of("[tip] 请选择数据进行投放。", "[op] drop cancelled"), host.output().subList(2, 4));
    }

    @Test
    void plansNotLockedOrWithoutQuantityAreRefused() {
        // Row 2 (SP3) alone fails the locked-status check and is reported as an error; with rows 2
        // and 3 together both reasons are joined into one failure message, first the status and
        // then a quantity not above 0.
        drop("2");
        assertTrue(host.output().contains("[error] 排产计划（编号：SP3）：业务状态等于已锁定时，才允许投放。"));
        drop("2,3");
        assertTrue(host.output().contains("[message] 投放失败。 排产计划（编号：SP3）：业务状态等于已锁定时，才允许投放。 排产计划（编号：SP4）：排产基本数量大于0时，才允许投放。"));
        // Nothing is made when every selected plan fails.
        assertEquals(0, Store.get().rows("pom_mftorder").size());
    }

    @Test
    void plansWithoutAPlanOrderMakeOrdersAndWriteBackTheirSourceOrders() {
        // Both plans pass, so two orders are made, the first numbered MO000001.
        drop("0,1");
        assertTrue(host.output().contains("[message] 共投放2条数据，成功2条，失败0条。"));
        assertEquals(2, Store.get().rows("pom_mftorder").size());
        DynamicObject sp1 = plan(701);
        // After the drop the plan's biztype is C, its pushed quantity is 30, and it records the
        // new order's number and pusher id 1.
        assertEquals("C", sp1.getString("biztype"));
        assertEquals(30, sp1.getBigDecimal("pushqty").intValue());
        assertEquals("MO000001", sp1.getString("targetbillno"));
        assertEquals(1L, sp1.getLong("pusher_id"));
        DynamicObject uo1 = Store.get().load("pfcs_unscheduledorders", 601L);
        // Source order 601 moves to status G with 30 pushed and none locked, while 602 ends in
        // status F, so the two source orders end in different statuses.
        assertEquals("G", uo1.getString("schedustatus"));
        assertEquals(30, uo1.getBigDecimal("entryentity.pushnum").intValue());
        assertEquals(0, uo1.getBigDecimal("entryentity.locknum").intValue());
        assertEquals("F", Store.get().load("pfcs_unscheduledorders", 602L).getString("schedustatus"));
    }

    @Test
    void aPlanOfAnAuditedPlanOrderGetsItsLineTimesAndPrepareTime() {
        drop("4");
        assertTrue(host.output().contains("[message] 共投放1条数据，成功1条，失败0条。"));
        DynamicObject order = Store.get().load("pom_mftorder", plan(705).getLong("targetbillid"));
        assertEquals("PO1", order.getString("treeentryentity.sourcebillnumber"));
        assertEquals(71L, order.getLong("treeentryentity.workcenter_id"));
        // 12-15 back two working days over the rest days 12-13 and 12-12
        assertEquals("2026-12-11 08:00:00", Store.text(order.get("treeentryentity.planpreparetime")));
        assertEquals("2026-12-15 12:00:00", Store.text(order.get("treeentryentity.planendtime")));
    }

    @Test
    void aPlanAboveTheSurplusIsReportedAndNotDropped() {
        // Rows 4 and 5 both draw on PO1; one drops and the other exceeds PO1's remaining quantity,
        // so only one order exists and plan 706 keeps biztype B.
        drop("4,5");
        assertTrue(host.output().contains("[message] 共投放2条数据，成功1条，失败1条。 排产基本数量超过计划订单（编号：PO1）的剩余待投放数量。"));
        assertEquals(1, Store.get().rows("pom_mftorder").size());
        assertEquals("B", plan(706).getString("biztype"));
    }

    @Test
    void planOrdersNotAuditedOfMixedTypesOrWithoutARuleAreRefused() {
        // Three refusals on the plan-order path: row 6's plan order is not audited, rows 4 and 7
        // mix order types, and row 7 alone has no conversion rule; none of them makes an order.
        drop("6");
        assertTrue(host.output().contains("[message] 投放失败。 计划订单（编号：PO2）单据状态不为已审核。 无有效的计划订单数据。"));
        drop("4,7");
        assertTrue(host.output().contains("[message] 投放失败。 只能同时投放订单类型相同的计划订单。 无有效的计划订单数据。"));
        drop("7");
        assertTrue(host.output().contains("[error] 不存在计划订单与所选目标单相应的转换规则，请重新选择转换规则。"));
        assertEquals(0, Store.get().rows("pom_mftorder").size());
    }

    @Test
    void aTypeMismatchRefusesLaterPlanOrdersToo() {
        // Seeds plan order PO4 of order type 01 and plan SP10 sourced from it; the list is opened
        // again so the new plan can be selected.
        Store.get().seed(com.alibaba.fastjson.JSON.parseObject("{\"mrp_planorder\": [{\"id\": 304, \"billno\": \"PO4\", \"material\": 1, "
                + "\"ordertype\": \"01\", \"proorpurorg\": 100, \"billstatus\": \"C\", \"orderqty\": 100, \"surplusdropqty\": 100}], "
                + "\"pfcs_schedulplan_s\": [{\"id\": 710, \"billno\": \"SP10\", \"productorg\": 100, \"materiel\": 1, \"scheduleline\": 71, "
                + "\"biztype\": \"B\", \"schedulebaseqty\": 10, \"starttime\": \"2026-12-17 08:00:00\", \"endtime\": \"2026-12-17 12:00:00\", "
                + "\"sourcebilltype\": \"mrp_planorder\", \"sourcebillid\": 304}]}"));
        host.run("list pfcs_schedulplan_s");
        // Adding a third plan after the mismatching pair still yields the mixed-type refusal, so
        // the later plan order is not dropped either.
        drop("4,7,9");
        assertTrue(host.output().contains("[message] 投放失败。 只能同时投放订单类型相同的计划订单。 无有效的计划订单数据。"));
        assertEquals(0, Store.get().rows("pom_mftorder").size());
    }

    @Test
    void aSettingNamingAnotherEntityFailsTheDrop() {
        // Row 8's drop setting names mrp_planorder as target, so the drop is refused with a tip,
        // plan 709 keeps biztype B and neither order entity gains a row.
        drop("8");
        assertTrue(host.output().contains("[tip] 投放目标单据（mrp_planorder）只能是生产工单或计划工单。"));
        assertEquals("B", plan(709).getString("biztype"));
        assertEquals(0, Store.get().rows("pom_mftorder").size() + Store.get().rows("prop_mftorder").size());
    }

    @Test
    void dropSettingsOpenForTheChosenOrgOrTheUsers() {
        // With no org filter the settings dialog opens modally for org 100 and target
        // pom_mftorder; after listing org 200 it opens on a new page for org 200 with target
        // mrp_planorder.
        host.run("op dropset");
        assertTrue(host.output().contains("[form] opened pfcs_dropsetting page2 Modal {org=100, entity=pom_mftorder}"));
        host.run("list pfcs_schedulplan_s productorg=200");
        host.run("op dropset");
        assertTrue(host.output().contains("[form] opened pfcs_dropsetting page4 Modal {org=200, entity=mrp_planorder}"));
    }
}
