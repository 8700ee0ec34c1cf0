package com.huawei.snap.chat.components;

import static com.huawei.snap.chat.components.ChatWindowTest.OPEN;
import static com.huawei.snap.chat.components.ChatWindowTest.SIGN_IN;
import static com.huawei.snap.chat.components.ChatWindowTest.pageMessages;
import static com.huawei.snap.chat.components.ChatWindowTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * The chat window's side jobs, from the host start: the page opens the complaint form and a web page in dialogs;
 * the page's telemetry reports a stalled frame to the telemetry service; a theme switch reaches the page, and the
 * startup activity's trust listener reloads the chat when the user trusts the project.
 */
class ChatWindowEventsTest {
    @Test
    void thePageOpensTheComplaintFormAndAWebPageInDialogs(@TempDir Path folder) throws Exception {
        // The complaint posted here carries no sign-in and no history list, and the web dialog
        // gets a plain page URL.
        List<String> lines = run(folder, OPEN, "wait 2500",
            "post SnapChat {\"type\":\"userComplaint\",\"value\":\"{\\\"answer\\\":\\\"a\\\"}\"}", "wait 1500",
            "post SnapChat {\"type\":\"jumpToWebDialog\",\"value\":\"http://snap/index.html#/help\"}", "wait 1500");
        String output = String.join("\n", lines);
        // The complaint dialog's title is a single space, while the web dialog's is empty; both
        // are matched exactly.
        int complaint = lines.indexOf("[dialog] ShowComplainInterfaceDialog \" \" -> ok");
        // The complaint page is served from a local server on a free port and must load before its
        // dialog is closed, with the light theme by default.
        assertTrue(complaint > 0 && lines.subList(0, complaint).stream().anyMatch(line -> line.matches(
            "\\[browser] loaded http://127\\.0\\.0\\.1:\\d+/complain\\?next=1&theme=light .*")), output);
        int web = lines.indexOf("[dialog] ShowWebDialog \"\" -> ok");
        // The help page must load after the complaint dialog and before the web dialog is closed.
        assertTrue(web > complaint && lines.subList(complaint, web).stream()
            .anyMatch(line -> line.startsWith("[browser] loaded http://snap/index.html#/help ")), output);
    }

    @Test
    void aStalledFrameThePageReportsIsSentToTheTelemetryService(@TempDir Path folder) throws Exception {
        String track = "post SnapChat {\"type\":\"webviewEventTracking\",\"value\":\"{\\\"type\\\":\\\"%s\\\"%s}\"}";
        // The stall is sent after the page's DOMContentLoaded and load events, and its stallMs
        // sits inside the escaped inner JSON.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500", String.format(track, "DOMContentLoaded", ""),
            String.format(track, "load", ""), String.format(track, "rafStall", ",\\\"stallMs\\\":1500"), "wait 1000");
        String output = String.join("\n", lines);
        // The page's load events end the global loading state on the page.
        assertTrue(lines.contains("[js] window.postMessageForJava({\"type\":\"globalLoadingFinish\"});"), output);
        // one of the exported log batches (the body printed after the request, up to the next log line) holds the
        // exception event with the stall
        assertTrue(Arrays.stream(output.split("\\[cloud] POST /api/mammoth-opentelemetry/v1/logs")).skip(1)
            .map(batch -> batch.split("\n\\[[\\w -]+] ")[0])
            .anyMatch(batch -> batch.contains("plugin.webview.exception") && batch.contains("rafStall")), output);
    }

    @Test
    void aThemeSwitchReachesThePageAndTrustingTheProjectReloadsTheChat(@TempDir Path folder) throws Exception {
        List<String> lines = run(folder, OPEN, "wait 2500", "post SnapChat {\"type\":\"getLoginUser\"}", "wait 500",
            "theme dark", "wait 500", "trust", "wait 2500");
        String output = String.join("\n", lines);
        // The first themeChange the page gets after the switch carries the new theme name.
        assertEquals("dark", pageMessages(lines).stream().filter(m -> "themeChange".equals(m.getString("type")))
            .findFirst().orElseThrow(() -> new AssertionError(output)).getString("value"));
        // Only lines after the trust command count, so the first load of the page cannot satisfy
        // the check.
        List<String> after = lines.subList(lines.indexOf("[command] trust"), lines.size());
        // Trusting disposes the chat browser and loads the chat page again.
        assertTrue(after.contains("[browser] disposed http://snap/index.html#/SnapChat")
            && after.stream().anyMatch(line -> line.startsWith("[browser] loaded http://snap/index.html#/SnapChat ")), output);
        // The trust listener also creates the project's .snap/agents folder.
        assertTrue(Files.isDirectory(folder.resolve(".snap/agents")), output);
    }
}
