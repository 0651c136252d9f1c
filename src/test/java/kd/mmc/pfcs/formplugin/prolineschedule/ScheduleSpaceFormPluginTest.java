package kd.mmc.pfcs.formplugin.prolineschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ScheduleSpaceFormPluginTest {
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/workspace.json");
        host.run("open pfcs_productlineschedule");
    }

    @Test
    void closingAsksAndYesClosesEveryTab() {
        host.output().clear();
        host.run("close");
        host.run("confirm no");
        assertEquals(List.of("[confirm] 是否确认退出？"), host.output());
        host.run("close");
        host.run("confirm yes");
        assertTrue(host.output().containsAll(List.of("[closed] pfcs_proplanparamset", "[closed] pfcs_productlineschedule")));
    }
}
