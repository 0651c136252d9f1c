/*
 * Tests the calendar grid pfcs_manual_schedule_cal. It covers the columns built per day and shift
 * with their load rate and remaining hours, the text shown in cells, quantities typed into cells,
 * plan deletion and the plan dialog opened by a double click. Each edit is checked in two places:
 * in the entry rows of the temp record pfcs_scheduleplan_manual, read by tempRows, and in row 0 of
 * the adjust view, read by adjustRow.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.run;
import static kd.mmc.pfcs.formplugin.prolineschedule.ManualScheduleFlow.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ManualScheduleDetailFormPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = ManualScheduleFlow.openAdjustTab();
        host.output().clear();
    }

    /** The temp rows: material, line and shift ids, day, sequence, quantity, base quantity, status, source. */
    @SuppressWarnings("unchecked")
    private List<String> tempRows() {
        // Takes the first temp record and turns each of its entry rows into one string, joining
        // the listed fields with spaces in that order, so the assertions depend on the field
        // order.
        Map<String, Object> temp = Store.get().rows("pfcs_scheduleplan_manual").values().iterator().next();
        return ((List<Map<String, Object>>) temp.get("entryentity")).stream().map(r -> List.of("materiel", "scheduleline", "shitfclass",
                "scheduledate", "scheduleseq", "scheduleqty", "schedulebaseqty", "rowstatus", "datasource").stream()
                .map(f -> Store.text(r.get(f))).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    /**
     * Reads row 0 of the adjust view and returns to the calendar view, so the test keeps editing
     * there.
     */
    private String adjustRow(String... fields) {
        host.run("view pfcs_manual_schedule");
        String row = List.of(fields).stream().map(f -> value(host, f, 0)).collect(Collectors.joining(" "));
        host.run("view pfcs_manual_schedule_cal");
        return row;
    }

    @Test
    void cellsPerDayAndShiftUnderTheirLoadAndRemainingHoursWithNonWorkingDaysAndLockedPlansLocked() {
        run(host, "view pfcs_manual_schedule_cal", "show entryentity", "op newentry");
        // The 60 pieces use 4.50 of the day shift's 9.00 hours on 27/3/8, so its load is 50.00%.
        // The non-working 27/3/10 shows one locked column, and 27/3/11 has no shift columns.
        assertEquals(List.of("[column] entryentity 一号线[产能负荷率[剩余产能（小时）[生产顺序\\班次(locked)]]]",
                "[column] entryentity 27/3/8 星期一[50.00%{#FFE6C5}[4.50[白班]], 0%{#BDE7D5}[8.00[夜班]]]",
                "[column] entryentity 27/3/9 星期二[0%{#BDE7D5}[9.00[白班]], 100.00%{#FED2D2}[0[夜班]]]",
                "[column] entryentity 27/3/10 星期三[0%[0[(locked)]]]", "[column] entryentity 27/3/11 星期四"), host.output().subList(0, 5));
        // The dropped plan's cell carries the locked mark.
        assertEquals(List.of("齿轮 60件", "齿轮 10件 已投放 [locked]"), List.of(value(host, "27/3/8_51_show", 0),
                value(host, "27/3/9_52_show", 0) + " " + host.view().mark("entryentity", 0, "27/3/9_52_show")));
        assertEquals("2", value(host, "plandate", 1));
    }

    @Test
    void aClickShowsTheBareQuantityAndTheLastCellGetsItsTextBack() {
        // A selected cell shows only the quantity, and selecting another cell restores the
        // previous cell's full text.
        run(host, "view pfcs_manual_schedule_cal", "cell entryentity 0 27/3/8_51_show");
        assertEquals("60", value(host, "27/3/8_51_show", 0));
        host.run("cell entryentity 0 27/3/9_51_show");
        assertEquals("齿轮 60件", value(host, "27/3/8_51_show", 0));
    }

    @Test
    void aQuantityInAnEmptyCellAddsAPlanOfTheSelectedOrderRowUnlessRefused() {
        // Four refusals are produced in turn: no order row selected, no line scheduling rule for
        // order row 1, a zero quantity, and M1 typed into a cell whose line, shift and date
        // already hold an M1 plan.
        run(host, "view pfcs_manual_schedule_cal", "set 27/3/8_52_show 5 0", "view pfcs_manual_schedule", "row entryentity 1",
                "view pfcs_manual_schedule_cal", "set 27/3/8_52_show 5 0", "view pfcs_manual_schedule", "row entryentity 0",
                "view pfcs_manual_schedule_cal", "set 27/3/8_52_show 0 0", "op newentry", "set 27/3/8_51_show 5 1");
        assertEquals(List.of("[tip] 请先在排程表格中选择需要排产的订单行。", "[tip] 根据产线和物料未找到对应的生产线排产规则定义。",
                "[tip] 请输入大于0的数字。", "[tip] 物料M1在该生产线、班次、日期已有排产计划，不能重复排产。"),
                host.output().stream().filter(l -> l.startsWith("[tip]")).collect(Collectors.toList()));
        // The refused entry leaves the new row's cell empty.
        assertEquals("", value(host, "27/3/8_51_show", 1));
        // Adding 5 fills the night shift to 100.00% and appends a fourth temp row with status A
        // and source C; the adjust row shows 60 + 5 = 65 for the day and 70 + 5 = 75 scheduled.
        host.run("set 27/3/8_52_show 5 0");
        assertEquals(List.of("齿轮 5件", "100.00%"), List.of(value(host, "27/3/8_52_show", 0),
                Store.text(host.view().controlState("27/3/8_52_loadrate").get("header"))));
        assertEquals("1 71 52 2027-03-08 1 5 5 A C", tempRows().get(3));
        assertEquals("65 75", adjustRow("27/3/8", "schduleqty"));
    }

    @Test
    void typingOverAPlanChangesItWithinTheOrdersAndABlankDeletesIt() {
        run(host, "view pfcs_manual_schedule_cal", "set 27/3/8_51_show 200 0");
        // 200 − 60 = 140 more would be scheduled, beyond the order's 30 unscheduled, so the edit
        // is refused and the cell keeps 60.
        assertTrue(host.output().contains("[tip] 排产数量增加140，超出订单未排产数量30。"));
        assertEquals("齿轮 60件", value(host, "27/3/8_51_show", 0));
        // 90 is 30 more, exactly the unscheduled amount, so it is accepted: the temp row gets
        // status B, and the adjust row shows 90 for the day and 70 + 30 = 100 scheduled.
        host.run("set 27/3/8_51_show 90 0");
        assertEquals(List.of("1 71 51 2027-03-08 1 90 60 B A", "90 100"), List.of(tempRows().get(0), adjustRow("27/3/8", "schduleqty")));
        // A blank marks the temp row C and empties the stored cell data, leaving 0 for the day and
        // 100 − 90 = 10 scheduled.
        host.run("set 27/3/8_51_show null 0");
        assertEquals(List.of("1 71 51 2027-03-08 1 90 60 C A", "", "0 10"), List.of(tempRows().get(0), value(host, "27/3/8_51_store", 0),
                adjustRow("27/3/8", "schduleqty")));
    }

    @Test
    void clearingAPlanRecomputesItsShiftsLoadAndRemainingHours() {
        // After the plan is removed, the day shift's load and remaining hours are recomputed back
        // to 0% and 9.00.
        run(host, "view pfcs_manual_schedule_cal", "set 27/3/8_51_show 90 0", "set 27/3/8_51_show null 0");
        assertEquals(List.of("0%", "9.00"), List.of(Store.text(host.view().controlState("27/3/8_51_loadrate").get("header")),
                Store.text(host.view().controlState("27/3/8_51_remaincap").get("header"))));
    }

    @Test
    void deletePlanMarksTheTempRowAndDropsANewOne() {
        // Three refusals come in turn: no cell selected, the empty cell 27/3/9_51, and the dropped
        // 27/3/9_52. The unsaved new 5 is then deleted, followed by the existing 60.
        run(host, "view pfcs_manual_schedule", "row entryentity 0", "view pfcs_manual_schedule_cal", "op deleteplan",
                "cell entryentity 0 27/3/9_51_show", "op deleteplan", "cell entryentity 0 27/3/9_52_show", "op deleteplan",
                "set 27/3/8_52_show 5 0", "cell entryentity 0 27/3/8_52_show", "op deleteplan", "cell entryentity 0 27/3/8_51_show", "op deleteplan");
        assertEquals(List.of("[tip] 请选中单元格。", "[tip] 请选中有计划的单元格。", "[tip] 删除的的单元格数据的业务状态不为”未锁定“。"),
                host.output().stream().filter(l -> l.startsWith("[tip]")).collect(Collectors.toList()));
        // Still three temp rows: the deleted new plan is dropped from the rows instead of being
        // marked.
        assertEquals(3, tempRows().size());
        assertEquals(List.of("C", "", "0 10"), List.of(tempRows().get(0).split(" ")[7], value(host, "27/3/8_51_show", 0), adjustRow("27/3/8", "schduleqty")));
    }

    @Test
    void aDoubleClickOpensThePlanDialogWhoseOkChangesThePlanOrAddsOneWithoutOrder() {
        // The dropped plan is not editable, and the plandate cell is refused as a non-working day.
        run(host, "view pfcs_manual_schedule_cal", "dbl entryentity 0 27/3/9_52_show", "dbl entryentity 0 plandate");
        assertEquals(List.of("[tip] 该计划不是未锁定状态，不可编辑。", "[tip] 非工作日不允许编辑。"), host.output());
        // OK on the 60 plan sets it to 70 with status B. On the empty 27/3/9_51 it adds a new
        // material 3 plan with source D, carrying no order and merge key 3.
        run(host, "dbl entryentity 0 27/3/8_51_show", "set scheduleqty 70", "click btnok", "dbl entryentity 0 27/3/9_51_show",
                "set materiel 3", "set unit 12", "set scheduleqty 2", "set remark 急件", "click btnok");
        assertEquals(List.of("齿轮 70件", "螺丝 2箱 急件"), List.of(value(host, "27/3/8_51_show", 0), value(host, "27/3/9_51_show", 0)));
        assertEquals(List.of("1 71 51 2027-03-08 1 70 60 B A", "3 71 51 2027-03-09 1 2 20 A D"), List.of(tempRows().get(0), tempRows().get(3)));
        assertTrue(value(host, "27/3/9_51_store", 0).contains("\"mergeKey\":\"3\""));
        assertEquals("70 80", adjustRow("27/3/8", "schduleqty"));
    }
}
