package kd.mmc.pfcs.formplugin.schedulebench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.Store;

class ManualScheduleSetFormPluginTest {
    private Host host;

    /** The dialog opened from the bench's schedule table of line 71, for a day and a shift. */
    private void set(String params) {
        host = new Host();
        host.run("data src/test/resources/dialogs.json");
        host.run("open pfcs_schedulebench_main paramId=950 userOptId=5");
        String table = host.view().getPageCache().get("71");
        host.run("open pfcs_bench_schedule_set parent=" + table + " seq:int=1 pageId=page1 orgIdStr=100 paramIdStr=950 " + params);
    }

    /** Each field's value, with "!" when it is locked. */
    private String fields() {
        return Arrays.stream(new String[]{"materiel", "unit", "resource", "scheduleqty", "starttime", "endtime", "remark"})
                .map(f -> Store.text(host.view().model().getValue(f)) + (Boolean.FALSE.equals(host.view().controlState(f).get("enable")) ? "!" : ""))
                .collect(Collectors.joining(" "));
    }

    @Test
    void aNewPlanTakesTheSelectedMaterialLockedItsOnlyResourceAndTheDaysShiftTimes() {
        set("headId=2026-12-15 cid=51 selectMes:text={\"mId\":\"1\",\"treeId\":\"71\",\"orderId\":\"601\"}");
        // A new plan on 12-15 shift 51 locks material and unit, fills R1 as the only resource,
        // starts at quantity 0 and runs 28800 to 57600, that is 08:00 to 16:00.
        assertEquals("M1! PCS! R1 0 28800 57600 ", fields());
        set("headId=2026-12-15 cid=52 selectMes:text={\"mId\":\"2\",\"treeId\":\"72\",\"orderId\":\"\"} starttime=20:00:00 endtime=bad");
        // Start 20:00:00 gives 72000, the unparsable end gives 86399, i.e. 23:59:59, together with
        // a parse tip, and the resource stays empty.
        assertEquals("M2! PCS!  0 72000 86399 ", fields());
        assertTrue(host.output().contains("[tip] 解析时间字符串失败。详情请查看日志"));
    }

    @Test
    void anEditedPlanKeepsItsValuesAndLocksWhatItsOrderAndStatusFix() {
        set("headId=2026-12-14 cid=51 editPlanId=701 editScheduleStr:text={\"orderId\":601,\"materialId\":1,\"resourceId\":81,\"unitId\":11,"
                + "\"scheduleQty\":24,\"beginDate\":\"2026-12-14T08:00:00\",\"endDate\":\"2026-12-14T12:00:00\",\"remark\":\"急单\",\"bizType\":\"A\"}");
        // An edited plan with an order keeps its quantity 24, times 08:00 to 12:00 and remark,
        // with only material and unit locked.
        assertEquals("M1! PCS! R1 24 28800 43200 急单", fields());
        set("headId=2026-12-14 cid=51 editPlanId=702 editScheduleStr:text={\"orderId\":0,\"materialId\":2,\"unitId\":11,\"scheduleQty\":5,"
                + "\"beginDate\":\"2026-12-14T09:00:00\",\"endDate\":\"2026-12-14T10:00:00\",\"bizType\":\"B\"}");
        // Plan 702 with biztype B and no order locks every field; 32400 and 36000 are 09:00 and
        // 10:00.
        assertEquals("M2! PCS! ! 5! 32400! 36000! !", fields());
    }

    @Test
    void theLookupsListTheLinesRuleMaterialsTheMaterialsUnitsAndTheResourcesOfItsRules() {
        set("headId=2026-12-15 cid=51 selectMes:text={\"mId\":\"2\",\"treeId\":\"72\",\"orderId\":\"\"}");
        // Each lookup filters by org 100: materials by id, units by id, and resources by id, where
        // the resource list shows R1 and R2.
        host.run("f7 materiel");
        host.run("f7 unit");
        host.run("f7 resource");
        // After the material is cleared, the resource lookup filters on an empty id list.
        host.run("set materiel null");
        host.run("f7 resource");
        assertTrue(host.output().containsAll(List.of("[f7] materiel lists bd_material where [id in [2], createorg = 100]",
                "[f7] unit lists bd_measureunits where [createorg = 100, id in [11]]", "[f7] rows [R1, R2]",
                "[f7] resource lists pfcs_scheduleresource where [createorg = 100, id in []]")));
    }

    @Test
    void okChecksTheQuantityThenHandsThePlanToTheBenchThroughTheAppCache() {
        set("headId=2026-12-15 cid=51 selectMes:text={\"mId\":\"1\",\"treeId\":\"71\",\"orderId\":\"601\"}");
        host.run("set scheduleqty 80");
        host.run("click btnok");
        // 80 exceeds the 76 the order still has on the line, so OK stops with a tip; 20 passes and
        // the dialog closes returning the model with opKey add.
        assertTrue(host.output().contains("[tip] 本次排产增加数量“80”大于订单在该产线的剩余数量“76”。"));
        host.run("set scheduleqty 20");
        host.run("click btnok");
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[closed] pfcs_bench_schedule_set returned {\"model\":") && l.contains("\"opKey\":\"add\"")));
        // Back on the bench page, the progress control's tick brings the plan in, and it follows
        // the two existing rows as SP000001 on L1, 08:00 to 16:00, 20 of R1 for UO1.
        host.run("view page1");
        host.run("progress progressbarap");
        assertEquals("SP000001 L1 2026-12-15 08:00:00 2026-12-15 16:00:00 20 R1 UO1", host.view().model().getEntryEntity("planstoreentity").stream()
                .skip(2).map(p -> Store.text(p.get("planbillno1")) + " " + Store.text(p.get("planscheduleline1")) + " " + Store.text(p.get("planstarttime1"))
                        + " " + Store.text(p.get("planendtime1")) + " " + Store.text(p.get("planscheduleqty1")) + " " + Store.text(p.get("resource1"))
                        + " " + Store.text(p.get("sourceorderbillno1"))).collect(Collectors.joining()));
    }

    @Test
    void aNewPlanOnARestDayKeepsTheTimesAndOkHandsItOver() {
        set("headId=2026-12-16 cid=51 selectMes:text={\"mId\":\"1\",\"treeId\":\"71\",\"orderId\":\"601\"}");
        // 12-16 is a rest day, so both times stay 0, yet OK still closes the dialog with the
        // model.
        assertEquals("M1! PCS! R1 0 0 0 ", fields());
        host.run("set scheduleqty 20");
        host.run("click btnok");
        assertTrue(host.output().stream().anyMatch(l -> l.startsWith("[closed] pfcs_bench_schedule_set returned {\"model\":")));
    }
}
