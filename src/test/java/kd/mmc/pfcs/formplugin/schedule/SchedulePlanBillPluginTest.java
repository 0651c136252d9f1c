/*
 * Opens schedule plan 701 from proplan.json and checks drop and drop settings, date bounds, the
 * quantity limit, the resets and lookups driven by material, and the close prompt. setting writes
 * application parameters into the Store context. In datesKeepTheirOrder it is called before the
 * plan opens; in the quantity test it comes just before the value is set.
 */
package kd.mmc.pfcs.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import standin.Host;
import standin.Store;

class SchedulePlanBillPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/proplan.json");
    }

    private void openPlan(long id) {
        host.run("open pfcs_schedulplan_s pk=" + id);
    }

    /**
     * Replaces the whole appParams entry with a one-key object, so a later call drops any key set
     * earlier.
     */
    private void setting(String key, Object value) {
        JSONObject params = new JSONObject();
        params.put(key, value);
        Store.get().context().put("appParams", params);
    }

    @Test
    void dropAndDropSettingsWorkOnTheOpenPlan() {
        openPlan(701);
        host.run("op drop");
        assertTrue(host.output().contains("[message] 共投放1条数据，成功1条，失败0条。"));
        assertEquals("C", Store.get().load("pfcs_schedulplan_s", 701L).getString("biztype"));
        host.run("op dropset");
        assertTrue(host.output().contains("[form] opened pfcs_dropsetting page3 Modal {org=100, entity=pom_mftorder}"));
    }

    @Test
    void datesKeepTheirOrder() {
        // With validation type A, scheduledate may not precede today, starttime may not precede
        // the schedule date, and endtime may not precede starttime. A new schedule date clears
        // both times and moves endtime's minimum to that date.
        setting("scheduledatevalidatetype", "A");
        openPlan(701);
        host.run("show scheduledate");
        host.run("show starttime");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(host.output().contains("[value] scheduledate = 2026-12-15 {min=" + today + "}"));
        assertTrue(host.output().contains("[value] starttime = 2026-12-15 08:00:00 {min=2026-12-15}"));
        host.run("set starttime 2026-12-15T09:00:00");
        host.run("show endtime");
        assertTrue(host.output().contains("[value] endtime = 2026-12-15 17:00:00 {min=2026-12-15 09:00:00}"));
        host.run("set scheduledate 2026-12-16");
        assertNull(host.view().model().getValue("starttime"));
        assertNull(host.view().model().getValue("endtime"));
        host.run("show endtime");
        assertTrue(host.output().contains("[value] endtime =  {min=2026-12-16}"));
    }

    @Test
    void clearingTheScheduleDateKeepsTheTimes() {
        openPlan(701);
        // Clearing the schedule date must raise no exception and leave the start time as it was.
        host.run("set scheduledate null");
        assertTrue(host.output().stream().noneMatch(l -> l.startsWith("[exception]")));
        assertEquals("2026-12-15 08:00:00", Store.text(host.view().model().getValue("starttime")));
    }

    @Test
    void scheduleQuantityAboveTheOrderIsRefusedUnlessAllowed() {
        openPlan(701);
        // 50 exceeds the order quantity, so it is refused and 30 stays. Once
        // allowscheduleqtyoverlimit is true, the same value is accepted.
        host.run("set scheduleqty 50");
        assertTrue(host.output().contains("[tip] 排产数量不允许超过订单数量。"));
        assertEquals(30, host.view().model().getDataEntity().getBigDecimal("scheduleqty").intValue());
        setting("allowscheduleqtyoverlimit", true);
        host.output().clear();
        host.run("set scheduleqty 50");
        assertFalse(host.output().contains("[tip] 排产数量不允许超过订单数量。"));
        assertEquals(50, host.view().model().getDataEntity().getBigDecimal("scheduleqty").intValue());
    }

    @Test
    void aMaterialChangeClearsTheLineAndUnit() {
        openPlan(701);
        // Changing the material clears both the line and the unit.
        host.run("set materiel M2");
        assertNull(host.view().model().getValue("scheduleline"));
        assertNull(host.view().model().getValue("unit"));
    }

    @Test
    void lookupsFollowTheMaterialLineAndOrg() {
        openPlan(701);
        host.run("f7 scheduleline");
        host.run("f7 unit");
        host.run("f7 resource");
        assertTrue(host.output().contains("[f7] scheduleline lists mpdm_workcentre where [id in [71]] with params [cusWorkCenterFilter]"));
        assertTrue(host.output().contains("[f7] rows [PCS, BOX]"));
        assertTrue(host.output().contains("[f7] resource lists pfcs_scheduleresource where [id in [81]] with tree [id in [91]]"));
        host.run("set materiel M2");
        host.run("set scheduleline L2");
        host.run("f7 resource");
        assertTrue(host.output().contains("[f7] rows [R3]"));
    }

    @Test
    void aChangedMaterialLooksUpItsResourcesOnAnyLine() {
        // With M2 and no line chosen, resources from any line are offered, here R2 and R3.
        openPlan(701);
        host.run("set materiel M2");
        host.run("f7 resource");
        assertTrue(host.output().contains("[f7] rows [R2, R3]"));
    }

    @Test
    void closingAsksOnlyAfterAUserChange() {
        openPlan(701);
        // Changing biztype and lock still closes without a prompt, while changing scheduleqty
        // makes close ask for confirmation.
        host.run("set biztype C");
        host.run("set lock true");
        host.run("close");
        assertTrue(host.output().contains("[closed] pfcs_schedulplan_s"));
        openPlan(701);
        host.run("set scheduleqty 20");
        host.run("close");
        assertTrue(host.output().contains("[confirm] 检测到您有更改内容，是否不保存直接退出？"));
    }
}
