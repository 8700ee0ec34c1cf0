package com.huawei.codeelf.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

/**
 * Job: telemetry: after sign-in the plug-in's logs and traces go to the OTLP endpoint, each export signed with the
 * signed-in user's temporary credentials (the stand-in refuses an export whose signature does not check).
 */
class TelemetryTest {
    @Test
    void exportsSignedLogsAndTraces(@TempDir Path folder) throws Exception {
        // Sign-in comes first because every export is signed with the signed-in user's
        // credentials. Opening the tool window then produces logs and traces to export.
        List<String> lines = HostRun.run(folder, "login", "wait 300", "browser", "wait 4000",
            "toolwindow huawei.codespiritToolWindow", "wait 3000");
        String output = String.join("\n", lines);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/mammoth-opentelemetry/v1/logs")),
            output);
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/mammoth-opentelemetry/v1/traces")),
            output);
        // An export refused, for example for a signature that does not check, shows as "Failed to
        // export".
        assertFalse(lines.stream().anyMatch(line -> line.contains("Failed to export")), output);
    }
}
