package kd.mmc.pfcs.formplugin.schedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Host;

class ScheduleComparativeAnalysisFormPluginTest {
    private static final String SCORES = "[{\"plandataid\":9001,\"overallrating\":87.456,\"delivery\":0.8537,\"changeover\":0.6},"
            + "{\"plandataid\":9002,\"overallrating\":80.04,\"delivery\":0.7,\"changeover\":0.95,\"loadbalance\":0.5}]";
    private Host host;

    @BeforeEach
    void open() {
        host = new Host();
        host.run("data src/test/resources/mps.json");
        host.run("open pfcs_comparativeanalysis scoredetail=" + SCORES);
    }

    @Test
    void theVersionsTheirRadarAndScoresAreShown() {
        assertTrue(host.output().contains("[form] opened pfcs_solutionvision page2 InContainer in flexpanelap_1 pk=9001 VIEW {}"));
        assertTrue(host.output().contains("[form] opened pfcs_solutionvision page3 InContainer in flexpanelap_2 pk=9002 VIEW {}"));
        assertTrue(host.output().contains("[visible] false [tabpageap_3, proportion_3, radio_3]"));
        assertTrue(host.output().contains("[chart] radarchartap axes [[交期达成 0-100, 换线次数 0-100, 产线负荷均衡 0-100]]"
                + " series [[版本一 [85.4, 60.0, 0.0], 版本二 [70.0, 95.0, 50.0]] {\"tooltip\":{\"trigger\":\"item\"}}]"));
        host.run("show itemtext entryentity");
        assertTrue(host.output().contains("[value] itemtext = 交期达成；换线次数；产线负荷均衡"));
        assertTrue(host.output().contains("[row] entryentity 0: analysisitem=交期达成 proportion_1=85.4 proportion_2=70 proportion_3=0"));
        assertTrue(host.output().contains("[row] entryentity 3: analysisitem=综合评分 proportion_1=87.5 proportion_2=80 proportion_3=0"));
    }

    @Test
    void okReturnsTheChosenVersion() {
        host.run("set radioval 2");
        host.run("op ok");
        assertTrue(host.output().contains("[closed] pfcs_comparativeanalysis returned 9002"));
    }
}
