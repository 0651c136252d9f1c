/*
 * Exercises the schedule plan tab. It loads the plans of the saved param plus those named in
 * searchIDS, adds rows and looks up their units and lines, and saves them with generated bill
 * numbers. Lock, unlock, delete and save move quantity between the source order entry's
 * unscheduled, scheduled-unlocked and locked figures. The tab also asks before refresh or hide
 * drops edits, and applies the user's saved filter. Imported plans are stored and then shown with
 * a merge key.
 */
package kd.mmc.pfcs.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class SchedulePlanFormPluginTest {
    private Host host;
    private Object paramId;

    @BeforeEach
    void saveParam() {
        host = new Host();
        host.run("data src/test/resources/workspace.json");
        host.run("open pfcs_productlineschedule");
        host.run("view pfcs_proplanparamset");
        host.run("item tbmain bar_save");
        // paramId is the key of the param saved here. Tests attach plans to it, and new plans are
        // stored with it.
        paramId = host.view().model().getDataEntity().getPkValue();
    }

    /**
     * Opens the plan tab through tabpageap5 and runs searchplan with the given comma-separated
     * plan ids. An empty string still runs the search.
     */
    private void openPlans(String searchIds) {
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap5");
        host.run("view pfcs_scheduleplanhandler");
        host.run("op searchplan searchIDS=" + searchIds);
    }

    private List<String> rows(String... fields) {
        return host.view().model().getEntryEntity("entryentity").stream()
                .map(r -> List.of(fields).stream().map(f -> Store.text(r.get(f))).collect(Collectors.joining(" "))).collect(Collectors.toList());
    }

    private static DynamicObject stored(String entity, long id) {
        return Store.get().load(entity, id);
    }

    @Test
    void plansOfTheParamAndOfTheSearchIdsShowAndNewRowsGetTheOrg() {
        // Plan 702 now belongs to the saved param, so it shows even though only 701 is searched.
        Store.get().rows("pfcs_schedulplan_s").get(702L).put("paramid", paramId);
        openPlans("701");
        assertEquals(List.of("SP1 false", "SP2 false"), rows("billno", "ismodify"));
        host.run("set remark x 1");
        host.run("op newentry");
        // Existing rows drop their last field (productorg) before comparing. The new row gets
        // productorg ORG1 and ismodify false, while row 1 is modified by its remark.
        assertEquals(List.of("SP1 false ", "SP2 true ", " false ORG1"), rows("billno", "ismodify", "productorg").stream()
                .map(r -> r.startsWith("SP") ? r.substring(0, r.lastIndexOf(' ') + 1) : r).collect(Collectors.toList()));
        host.run("f7 unit 2");
        host.run("set materiel M1 2");
        host.run("f7 unit 2");
        host.run("f7 scheduleline 2");
        // Without a material the unit lookup errors and is cancelled. After M1 it offers PCS and
        // BOX, and the line lookup offers only work centre 71.
        assertTrue(host.output().containsAll(List.of("[error] 请先录入物料。", "[f7] unit cancelled",
                "[f7] rows [PCS, BOX]", "[f7] scheduleline lists mpdm_workcentre where [id in [71]]")));
    }

    @Test
    void saveNumbersNewRowsUpdatesTheOthersAndClearsTheFlags() {
        openPlans("701");
        host.run("set scheduleqty 50 0");
        host.run("op newentry");
        host.run("set materiel M1 1");
        host.run("set scheduleqty 5 1");
        host.run("op tosave");
        assertTrue(host.output().contains("[success] 保存成功。"));
        // The new row is numbered PCJH000001, and after saving no row is left modified.
        assertEquals(List.of("SP1 false", "PCJH000001 false"), rows("billno", "ismodify"));
        long newId = host.view().model().getEntryEntity("entryentity").get(1).getLong("dataid");
        assertEquals("50", Store.text(stored("pfcs_schedulplan_s", 701).get("scheduleqty")));
        // SP1's source entry is a 60-unit order entry. Cutting SP1 from 60 to 50 moves 10 from
        // scheduled-unlocked back to unscheduled, giving "10 50".
        assertEquals("10 50", orderQtys());
        assertEquals("PCJH000001 5 U1 " + paramId, List.of("billno", "scheduleqty", "creator", "paramid").stream()
                .map(f -> Store.text(stored("pfcs_schedulplan_s", newId).get(f))).collect(Collectors.joining(" ")));
    }

    @Test
    void lockMovesTheQtyOnTheOrderAndUpdatesTheOrderTabAndUnlockReverses() {
        host.run("view pfcs_productlineschedule");
        host.run("tab tabap tabpageap4");
        host.run("view pfcs_pendingprdctnordershd");
        host.run("op tofresh fromParam=1");
        openPlans("701,702");
        host.run("row entryentity 0,1");
        host.run("op lock");
        // Selecting rows 0 and 1 fails as a whole because row 2's plan (SP2) is not in the
        // unlocked state.
        assertTrue(host.output().contains("[error] 执行失败，排产计划明细第[2]行数据的业务状态不为”未锁定“。"));
        host.run("row entryentity 0");
        host.run("op lock");
        assertTrue(host.output().contains("[success] 锁定成功。"));
        // SP2 was already locked. Locking SP1 sets biztype B and lock true, and records the locker
        // U1.
        assertEquals(List.of("SP1 B true", "SP2 B true"), rows("billno", "biztype", "lock"));
        assertEquals("B true U1", List.of("biztype", "lock", "locker").stream().map(f -> Store.text(stored("pfcs_schedulplan_s", 701).get(f))).collect(Collectors.joining(" ")));
        // Locking moves SP1's 60 from scheduledunlockqty to locknum on order 601, and unlocking
        // moves it back.
        assertEquals("0 60", Store.text(stored("pfcs_unscheduledorders", 601).get("entryentity.scheduledunlockqty")) + " "
                + Store.text(stored("pfcs_unscheduledorders", 601).get("entryentity.locknum")));
        host.run("op unlock");
        assertTrue(host.output().contains("[success] 解锁成功。"));
        assertEquals("A false", Store.text(stored("pfcs_schedulplan_s", 701).get("biztype")) + " " + Store.text(stored("pfcs_schedulplan_s", 701).get("lock")));
        assertEquals("60 0", Store.text(stored("pfcs_unscheduledorders", 601).get("entryentity.scheduledunlockqty")) + " "
                + Store.text(stored("pfcs_unscheduledorders", 601).get("entryentity.locknum")));
    }

    @Test
    void deleteDropsNewRowsDeletesUnlockedPlansAndRefusesLockedOnes() {
        openPlans("701,702");
        host.run("op newentry");
        host.run("row entryentity 0,1,2");
        host.run("op deleterow");
        // Of the three selected rows, the unsaved new row is dropped and SP1 (701) is deleted.
        // Locked SP2 is refused, so the confirm reports 2 succeeded and 1 failed.
        assertTrue(host.output().containsAll(List.of("[deleted] pfcs_schedulplan_s [701]",
                "[confirm] 本次删除成功2行数据，失败1行。 单据编码：SP2，不能删除已锁定数据。")));
        assertEquals(List.of("SP2"), rows("billno"));
        // Deleting SP1 returns its 60 to the order's unscheduled quantity.
        assertEquals("60 0", orderQtys());
    }

    /** UO1's source entry of SP1: unscheduled and scheduled-unlocked quantity. */
    private static String orderQtys() {
        return Store.text(stored("pfcs_unscheduledorders", 601).get("entryentity.unscheduledqty")) + " "
                + Store.text(stored("pfcs_unscheduledorders", 601).get("entryentity.scheduledunlockqty"));
    }

    @Test
    void refreshAndShowingPlansAskWhileRowsAreUnsavedAndTheUsersFilterApplies() {
        openPlans("701,702,703");
        host.run("set remark x 0");
        host.output().clear();
        host.run("op tofresh");
        host.run("confirm no");
        host.run("op displayplan");
        host.run("confirm no");
        // Each question appears after its op reports ok. Answering no to the display question
        // still leaves the grid empty.
        assertEquals(List.of("[op] tofresh ok", "[confirm] 存在修改没有保存，刷新会丢失这次修改内容，是否继续？",
                "[op] displayplan ok", "[confirm] 显示/隐藏排产计划将会丢失这次修改内容，是否保存？"), host.output());
        assertEquals(List.of(), rows("billno"));
        host.run("op getallplan");
        // getallplan lists SP3 and SP2 but not SP1.
        assertEquals(List.of("SP3", "SP2"), rows("billno"));
        host.run("op filterset");
        // The filter dialog opens on the user's stored filter record 951.
        assertTrue(host.output().contains("[form] opened pfcs_planfilterset page4 Modal pk=951 {}"));
    }

    @Test
    void importedPlansAreStoredThenShownWithAMergeKey() {
        openPlans("");
        host.run("op importdata");
        host.run("show title");
        host.run("import src/test/resources/workspace-plans.json");
        host.run("close");
        assertTrue(host.output().containsAll(List.of("[form] opened bos_importstart page4 Modal {BillFormId=pfcs_schedulplan_s, "
                + "ImportPlugin=kd.mmc.pfcs.formplugin.prolineschedule.SchedulePlanImportPlugin, ListName=page3}", "[control] title {text=排产计划}")));
        // Each row keeps billno and datasource, and its dataid is swapped for the mergekey of the
        // stored plan it points at.
        assertEquals(List.of("IMP1 B 1_11_", "IMP2 B 2_11_"), rows("billno", "datasource", "dataid").stream()
                .map(r -> r.substring(0, r.lastIndexOf(' ')) + " " + Store.text(stored("pfcs_schedulplan_s", Long.parseLong(r.substring(r.lastIndexOf(' ') + 1))).get("mergekey")))
                .collect(Collectors.toList()));
        // Every imported plan stores the list page id (page3), which was passed to the import form
        // as ListName.
        assertTrue(Store.get().rows("pfcs_schedulplan_s").values().stream().filter(r -> "B".equals(r.get("datasource")) && r.get("billno").toString().startsWith("IMP"))
                .allMatch(r -> "page3".equals(r.get("exportid"))));
    }
}
