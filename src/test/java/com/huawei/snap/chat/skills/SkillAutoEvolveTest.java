/*
 * Switches skill auto-evolution on and off through settings messages in a host JVM and reads the
 * settings back in between, then checks the output. The update helper builds each settings message
 * from an on flag and a start and end time.
 */
package com.huawei.snap.chat.skills;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Skill auto-evolution settings from the chat page's settings messages: switching it on with a night time range goes
 * to the kernel's evolve daemon config (as hours) and is read back from there as a time range; then switched back off.
 */
class SkillAutoEvolveTest {
    @Test
    void theAutoEvolveSettingsAreKeptInTheKernel(@TempDir Path folder) throws Exception {
        List<String> lines = run(folder, "toolwindow huawei.codespiritToolWindow", "wait 3000",
            update(true, "01:00", "05:00"), "wait 1500",
            "post SnapChat {\"type\":\"getPluginConfigValue\"}", "wait 1500",
            update(false, "12:00", "18:00"), "wait 1500");
        String output = String.join("\n", lines);
        // "01:00" and "05:00" are expected to reach the config as the whole hours 1 and 5, with
        // the daemon set to start automatically.
        assertTrue(output.contains("{\"nightStartHour\":1,\"nightEndHour\":5,\"daemon\":{\"autostart\":true}}"), output);
        List<String> values = lines.stream().filter(line -> line.contains("\"type\":\"returnPluginConfigValue\"")).toList();
        // The test expects three replies, matching the three messages sent, so index 1 is the
        // reply to the read; the settings sit inside a string there, which is why the quotes are
        // escaped.
        assertTrue(values.size() == 3 && values.get(1).contains("enableSkillAutoEvolve\\\",\\\"value\\\":true")
            && values.get(1).contains("skillAutoEvolveTimeRange\\\",\\\"value\\\":{\\\"start\\\":\\\"01:00\\\",\\\"end\\\":\\\"05:00\\\"}"),
            output);
    }

    private static String update(boolean on, String start, String end) {
        // For update(true, "01:00", "05:00") the value is a list of two settings,
        // enableSkillAutoEvolve true and a time range from 01:00 to 05:00, which is then escaped
        // once more into the outer message.
        String value = "[{\"id\":\"enableSkillAutoEvolve\",\"value\":" + on + "},{\"id\":\"skillAutoEvolveTimeRange\","
            + "\"value\":{\"start\":\"" + start + "\",\"end\":\"" + end + "\"}}]";
        return "post SnapChat {\"type\":\"updatePluginConfigValue\",\"value\":\"" + value.replace("\"", "\\\"") + "\"}";
    }

    private static List<String> run(Path folder, String... commands) throws Exception {
        Path script = Files.writeString(folder.resolve("script.txt"), String.join("\n", commands) + "\nquit\n");
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "host.Host", folder.toString(), script.toString())
            .redirectErrorStream(true)
            .start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), output);
        return output.lines().toList();
    }
}
