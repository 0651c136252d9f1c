package kd.mmc.pfcs.formplugin.prolineschedule;

import standin.Host;
import standin.Store;

/** The workspace as the user brings it to the adjust tab: parameter saved, calendar saved, orders fetched. */
final class ManualScheduleFlow {
    private ManualScheduleFlow() {
    }

    static Host openAdjustTab() {
        Host host = new Host();
        run(host, "data src/test/resources/manual.json", "open pfcs_productlineschedule", "view pfcs_proplanparamset",
                "set proplandate 2027-03-08", "item tbmain bar_save", "view pfcs_productlineschedule", "tab tabap tabpageap3",
                "view pfcs_productandcal", "op tosave", "view pfcs_productlineschedule", "tab tabap tabpageap4",
                "view pfcs_pendingprdctnordershd", "op getorder", "view pfcs_productlineschedule", "tab tabap adjusttab");
        return host;
    }

    static void run(Host host, String... lines) {
        for (String line : lines) {
            host.run(line);
        }
    }

    /** A value of the current view's entry row, as the user sees it. */
    static String value(Host host, String field, int row) {
        return Store.text(host.view().model().getValue(field, row)).replace("\n", " ");
    }
}
