/*
 * Exercises lock, unlock, drop, cancel drop, the permission check and the drop setting of the
 * manual schedule business form, starting each test from the workspace at the adjust tab. These
 * operations act on the cell selected in the calendar view pfcs_manual_schedule_cal, so the
 * scripts switch to that view to select a cell and back to pfcs_manual_schedule to run the
 * operation. states pairs a stored plan's biztype with the text and mark of a cell.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.run;
import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ManualScheduleBusinessFormPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = ManualScheduleFlow.openAdjustTab();
    }

    /** The plan's state and the state the selected L1 cell shows. */
    private String states(long planId, String cell) {
        // Reads the cell in the calendar view and then returns to the business view, so the caller
        // can run the next operation without switching.
        run(host, "view pfcs_manual_schedule_cal");
        String shown = value(host, cell, 0) + " " + host.view().mark("entryentity", 0, cell);
        host.run("view pfcs_manual_schedule");
        return Store.text(Store.get().load("pfcs_schedulplan_s", planId).get("biztype")) + " | " + shown;
    }

    @Test
    void lockUnlockDropAndCancelDropActOnTheSelectedCellInTheRightState() {
        // Three refusals are produced in turn: lock with no cell selected, lock on the empty cell
        // 27/3/9_51, and unlock on a plan that is not locked.
        run(host, "view pfcs_manual_schedule", "op lock", "view pfcs_manual_schedule_cal", "cell entryentity 0 27/3/9_51_show",
                "view pfcs_manual_schedule", "op lock", "view pfcs_manual_schedule_cal", "cell entryentity 0 27/3/8_51_show",
                "view pfcs_manual_schedule", "op unlock");
        assertTrue(host.output().containsAll(List.of("[tip] 请先选择需要进行操作的单元格。", "[tip] 请选择有计划的单元格。",
                "[tip] 执行失败，选中的单元格数据的业务状态不为”已锁定“。")));
        host.run("op lock");
        assertTrue(host.output().containsAll(List.of("[op] updatanumber ok", "[success] 锁定成功。")));
        // Locking sets plan 701 to B and marks its cell; the order row moves to status C with all
        // 60 locked.
        assertEquals("B | 齿轮 60件 已锁定 [locked]", states(701, "27/3/8_51_show"));
        assertEquals(List.of("C", "60"), List.of(value(host, "schedustatus", 0), value(host, "locknum", 0)));
        host.run("op unlock");
        // Unlock brings the plan back to A and removes the cell's lock mark.
        assertEquals("A | 齿轮 60件 []", states(701, "27/3/8_51_show"));
        host.output().clear();
        // The plan is locked again before the drop, which creates one production order.
        run(host, "op lock", "op drop");
        assertTrue(host.output().contains("[message] 共投放1条数据，成功1条，失败0条。"));
        assertEquals(1, Store.get().rows("pom_mftorder").size());
        assertTrue(states(701, "27/3/8_51_show").endsWith("| 齿轮 60件 已投放 [locked]"));
        // Cancelling the drop of plan 703's 10 makes it locked again. UO1's locknum goes 0 + 60 −
        // 60 + 10 = 10, and its pushnum goes 10 + 60 − 10 = 60.
        run(host, "view pfcs_manual_schedule_cal", "cell entryentity 0 27/3/9_52_show", "view pfcs_manual_schedule", "op canceldrop");
        assertTrue(host.output().contains("[success] 反投放成功。"));
        assertEquals("B | 齿轮 10件 已锁定 [locked]", states(703, "27/3/9_52_show"));
        assertEquals("10 60", Store.text(Store.get().load("pfcs_unscheduledorders", 601L).get("entryentity.locknum")) + " "
                + Store.text(Store.get().load("pfcs_unscheduledorders", 601L).get("entryentity.pushnum")));
    }

    @Test
    void withoutThePermissionItemTheOperationIsRefused() {
        // With this permission item denied, lock is cancelled and prints exactly the error and the
        // cancel line.
        Store.get().context().put("deniedPermItems", List.of("5H7PCTICTV+G"));
        host.output().clear();
        run(host, "view pfcs_manual_schedule", "op lock");
        assertEquals(List.of("[error] 当前账号无\"锁定\"权限，请联系管理处理。", "[op] lock cancelled"), host.output());
    }

    @Test
    void dropSetOpensTheDropSettingOfTheParamsOrg() {
        host.output().clear();
        run(host, "view pfcs_manual_schedule", "op dropset");
        // The drop setting opens for the parameter's org 100 and the production order entity.
        assertEquals("[form] opened pfcs_dropsetting page8 Modal {org=100, entity=pom_mftorder}", host.output().get(1));
    }
}
