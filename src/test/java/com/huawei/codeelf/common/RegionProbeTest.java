package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: the region probe with no region stored and neither region's host answering: the user is told the network is
 * unavailable, the network stays marked unreachable and the probe is tried again.
 */
class RegionProbeTest {
    private static final String PROBE = "com.huawei.codeelf.common.statusbar.CheckRegionStatus";

    @Test
    void warnsAndRetriesWhenNoRegionAnswers(@TempDir Path folder) throws Exception {
        // getReachableState is called after the wait, so the retries have already run.
        List<String> lines = HostRun.run(folder, "call " + PROBE + " checkRegion", "wait 2000",
            "call " + PROBE + " getReachableState");
        String output = String.join("\n", lines);
        int call = lines.indexOf("[call] checkRegion -> null");
        int warning = lines.indexOf("[notification] WARNING CodeArts Snap: The network is unavailable.");
        // The warning must come after the command and before checkRegion returns.
        assertTrue(lines.indexOf("[command] call " + PROBE + " checkRegion") < warning && warning < call, output);
        // At least two connect attempts after the call show that the probe was tried again.
        assertTrue(lines.subList(call, lines.size()).stream().filter(line -> line.contains("Connect address")).count() >= 2,
            output);
        assertTrue(lines.contains("[call] getReachableState -> false"), output);
    }
}
