/*
 * Each test opens a KernelPage over its own temporary folder in try-with-resources, drives it with
 * raw `send` lines or the `post` helper, and waits on regular expressions over what the page
 * receives. Later steps reuse ids that earlier awaits capture as group 1, so the steps in a test
 * must run in the order written. Some results are checked only after the page is closed, by
 * reading files the kernel wrote into the folder. The regexes escape literal braces and brackets.
 * Where a message value is itself a JSON string, they also match the backslash-escaped quotes
 * inside it.
 */
package com.huawei.snap.chat.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

/**
 * Kernel settings from the chat page, from the host start: a scheduled (cron) task is created, listed, updated, fired
 * (its prompt runs in a new kernel session, whose run the task's logs show), and deleted; a custom agent is created,
 * listed, read, updated, switched off and deleted; the sandbox network policy chosen is kept in the kernel and read back;
 * a personal preference is added, changed and deleted, the page getting the kernel's list after each; commands allowed
 * on the page run in the kernel without asking; the experience config is kept; a memory file imported into the kernel
 * is in the memory prompt; a command whitelisted on the page runs without asking; with the code graph switched on, the
 * page's local index starts the project's code graph in the kernel and gets its progress until it is completed; the
 * kernel plug-in installed from the page is shown installed, also when the page asks again (its agents, with the model
 * of the cloud's OMO agent written to oh-my-opencode.json, are in the restarted kernel's config), and its extracted
 * dist/index.js is in the kernel's config.
 */
class KernelSettingsTest {
    @Test
    void aCronTaskIsCreatedListedUpdatedFiredAndDeleted(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            // The cron fields go through `post`, which escapes the quotes so the whole object
            // travels as one string value.
            post(page, "createCronTasks", "{\"name\":\"Nightly\",\"prompt\":\"write cron.txt: ran\",\"agentID\":\"CodeAgent\","
                + "\"schedule\":\"0 0 * * *\"}");
            // The task id is taken from the create answer: "cron_" plus word characters, captured
            // as group 1. The update, fire, log and delete messages all need it.
            String id = page.await("\"type\":\"returnCreateCronTasks\",\"value\":\\{\"task\":\\{.*\"id\":\"(cron_\\w+)\".*"
                + "\"success\":true").group(1);
            post(page, "getCronTasks", "{\"hasLogs\":false,\"excludeDeleted\":true,\"pageSize\":10,\"pageNum\":1}");
            // A total of exactly 1 holds because the folder is new for each test and
            // `excludeDeleted` is set.
            page.await("\"type\":\"returnCronTasks\",\"value\":\\{\"total\":1,\"success\":true,.*\"name\":\"Nightly\"");
            // The update sends no schedule and changes only the prompt. The prompt decides what
            // the fired run writes, so the file check at the end shows the update took effect.
            post(page, "updateCronTasks", "{\"id\":\"" + id + "\",\"name\":\"Nightly\",\"prompt\":\"write cron.txt: ran again\","
                + "\"agentID\":\"CodeAgent\"}");
            page.await("\"type\":\"returnUpdateCronTasks\",.*\"prompt\":\"write cron.txt: ran again\".*\"success\":true");
            post(page, "fireCronTasks", "{\"ids\":[\"" + id + "\"]}");
            page.await("\"type\":\"returnFireCronTasksInfo\",\"value\":\\{\"success\":true");
            // The fire answer is awaited only for `success`, so this pause gives the kernel
            // session time to run the prompt before its logs are requested.
            Thread.sleep(3000);
            post(page, "getCronTaskLogs", "{\"taskId\":\"" + id + "\",\"pageSize\":10,\"pageNum\":1}");
            // The log entry must name this task id and carry status `completed`; a log of some
            // other task does not match.
            page.await("\"type\":\"returnCronTaskLogs\",.*\"taskId\":\"" + id + "\",.*\"status\":\"completed\"");
            post(page, "deleteCronTask", "{\"ids\":[\"" + id + "\"]}");
            page.await("\"type\":\"returnDeleteCronTask\",\"value\":\\{\"success\":true");
            post(page, "getCronTasks", "{\"hasLogs\":false,\"excludeDeleted\":true,\"pageSize\":10,\"pageNum\":1}");
            // After the delete, the same listing query must report a total of 0, because deleted
            // tasks are excluded.
            page.await("\"type\":\"returnCronTasks\",\"value\":\\{\"total\":0,");
        }
        // This is read after the page closes. "ran again" is the text of the updated prompt, so it
        // shows that the fired run used the update rather than the first prompt.
        assertEquals("ran again", Files.readString(folder.resolve("cron.txt")));
    }

    @Test
    void aCustomAgentIsCreatedListedUpdatedSwitchedOffAndDeleted(@TempDir Path folder) throws Exception {
        // The name and scope together identify the agent, and this fragment is spliced into every
        // message of the test. The agent messages carry `value` as a JSON object, not a string, so
        // they are sent raw rather than through `post`.
        String agent = "\"name\":\"reviewer\",\"scope\":\"project\"";
        try (KernelPage page = new KernelPage(folder)) {
            page.send("post SnapChat {\"type\":\"createAgent\",\"value\":{" + agent + ",\"description\":\"Reviews code\"}}");
            page.await("\"type\":\"returnCreateAgentResult\",.*\"description\":\"Reviews code\"");
            page.send("post SnapChat {\"type\":\"getAgentList\",\"value\":\"{}\"}");
            page.await("\"type\":\"returnCustomAgentList\",\"value\":\\{\"total\":1,.*\"name\":\"reviewer\"");
            // The update names the agent it replaces through `oldName` and `oldScope` at the top
            // level. Its answer is awaited under the same `returnCreateAgentResult` type as the
            // create answer.
            page.send("post SnapChat {\"type\":\"updateAgent\",\"oldName\":\"reviewer\",\"oldScope\":\"project\",\"value\":{"
                + agent + ",\"description\":\"Reviews all code\"}}");
            page.await("\"type\":\"returnCreateAgentResult\",.*\"description\":\"Reviews all code\"");
            page.send("post SnapChat {\"type\":\"toggleAgentStatus\",\"value\":{" + agent + ",\"disable\":true}}");
            page.await("\"type\":\"returnToggleAgentResult\",.*\"enabled\":false");
            page.send("post SnapChat {\"type\":\"getAgentDetail\",\"value\":{" + agent + "}}");
            // The two lookaheads check the description and the disabled flag independently, so the
            // test does not depend on the order of the fields in the detail answer.
            page.await("\"type\":\"returnAgentDetail\",(?=.*\"description\":\"Reviews all code\")(?=.*\"enabled\":false)");
            page.send("post SnapChat {\"type\":\"deleteAgent\",\"value\":{" + agent + "}}");
            page.await("\"type\":\"returnDeleteAgentResult\",\"value\":\\{\"success\":true");
            page.send("post SnapChat {\"type\":\"getAgentList\",\"value\":\"{}\"}");
            page.await("\"type\":\"returnCustomAgentList\",\"value\":\\{\"total\":0,");
        }
    }

    @Test
    void theNetworkPolicyIsKeptInTheKernel(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            page.send("post SnapChat {\"type\":\"updateNetworkPolicy\",\"value\":\"strict\"}");
            // The pattern is anchored and matches the whole page message, so an answer with extra
            // fields or another value fails.
            page.await("^\\[js] window.postMessageForJava\\(\\{\"type\":\"returnNetworkPolicy\",\"value\":\"strict\"}\\);");
            page.send("post SnapChat {\"type\":\"getNetworkPolicy\",\"value\":\"\"}");
            // An empty get must return the policy set earlier, which shows it was kept rather than
            // only echoed.
            page.await("^\\[js] window.postMessageForJava\\(\\{\"type\":\"returnNetworkPolicy\",\"value\":\"strict\"}\\);");
        }
    }

    @Test
    void aPreferenceIsAddedChangedAndDeleted(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            post(page, "preferencesOperate", "{\"action\":\"add\",\"type\":\"personal\",\"preference\":{\"content\":\"Use tabs\"}}");
            // The add is answered with the whole preference list. The new entry's id
            // ("preferences_" plus word characters) is captured for the modify and delete steps.
            String id = page.await("\"type\":\"returnPreferencesList\",\"value\":\\{\"result\":\"success\",\"data\":\\[\\{.*"
                + "\"id\":\"(preferences_\\w+)\",.*\"content\":\"Use tabs\"").group(1);
            post(page, "preferencesOperate", "{\"action\":\"modify\",\"type\":\"personal\",\"preference\":{\"id\":\"" + id
                + "\",\"content\":\"Use spaces\"}}");
            page.await("\"type\":\"returnPreferencesList\",.*\"id\":\"" + id + "\",.*\"content\":\"Use spaces\"");
            post(page, "preferencesOperate", "{\"action\":\"delete\",\"type\":\"personal\",\"preference\":{\"id\":\"" + id
                + "\"}}");
            // An empty `data` array shows that the deleted preference was the only entry.
            page.await("\"type\":\"returnPreferencesList\",\"value\":\\{\"result\":\"success\",\"data\":\\[],");
        }
    }

    @Test
    void commandsAllowedOnThePageRunWithoutAsking(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            post(page, "updateSecurityPolicy", "{\"permission\":\"executeCommand\",\"action\":\"allow\"}");
            page.await("\"type\":\"returnAutoApproval\"");
            page.send("post SnapChat {\"type\":\"getSecurityPolicy\",\"value\":\"\"}");
            // The security policy value is itself a JSON string, so its quotes show up as
            // backslash-quote. In the Java source, `\\\\\"` becomes the regex `\\\"`, which
            // matches a backslash followed by a quote.
            page.await("\"type\":\"returnSecurityPolicy\",.*\"value\":\"\\{\\\\\"mode\\\\\":\\\\\"always_allow");
            // The first two arguments are empty, as in the other agent tests that start a new chat
            // without extra fields.
            page.ask("", "", "run: echo hi > b.txt");
            page.await("\"name\":\"execute_command\",.*\"type\":\"agentToolCall.agent\"");
            page.await("\"status\":\"completed\"},.*\"type\":\"agentMessageDone.agent\"");
        }
        // `echo` ends its output with a newline, hence "hi\n".
        assertEquals("hi\n", Files.readString(folder.resolve("b.txt")));
    }

    @Test
    void theExperienceConfigIsKept(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            post(page, "setExperienceConfig", "{\"enabled\":true,\"autoOptimize\":false}");
            page.await("\"type\":\"returnSetExperienceConfig\",.*\"status\":\"SUCCESS\"");
            page.send("post SnapChat {\"type\":\"getExperienceConfig\",\"value\":\"\"}");
            // Here `data` comes before `type` in the answer. The `[^}]*` lookaheads keep both key
            // checks inside the `data` object, in either order.
            page.await("\"data\":\\{(?=[^}]*\"autoOptimize\":false)(?=[^}]*\"enabled\":true)[^}]*},\"type\":\"returnExperienceConfig\"");
        }
    }

    @Test
    void anImportedMemoryIsInTheMemoryPrompt(@TempDir Path folder) throws Exception {
        // `writeString` returns the path it wrote. Its full path goes into `filePath` as it
        // stands.
        Path memory = Files.writeString(folder.resolve("MEMORY.md"), "Prefer records over classes\n");
        try (KernelPage page = new KernelPage(folder)) {
            post(page, "importMemory", "{\"filePath\":\"" + memory + "\"}");
            page.await("\"result\":\"success\",\"type\":\"returnImportMemory\"");
            page.send("post SnapChat {\"type\":\"getMemoryTemplate\",\"value\":\"\"}");
            // In the regex, `\\\\n` matches a backslash followed by n, which is how the newline
            // inside the JSON prompt string appears.
            page.await("\"type\":\"returnMemoryTemplate\",.*\"prompt\":\"Remember the following:\\\\n- Prefer records over classes");
        }
    }

    @Test
    void aWhitelistedCommandRunsWithoutAsking(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            // The whitelist entry is "echo " with a trailing space. The answer must echo it back
            // exactly.
            post(page, "whiteListOperate", "{\"action\":\"add\",\"commands\":[\"echo \"]}");
            page.await("whiteListOperate resp : \\{\"commands\":\\[\"echo \"]}");
            post(page, "whiteListOperate", "{\"action\":\"query\"}");
            page.await("\\{\"type\":\"returnWhiteList\",\"value\":\"\\{\\\\\"commands\\\\\":\\[\\\\\"echo \\\\\"]}\"}");
            page.ask("", "", "run: echo hi > w.txt");
            page.await("\"status\":\"completed\"},.*\"type\":\"agentMessageDone.agent\"");
        }
        assertEquals("hi\n", Files.readString(folder.resolve("w.txt")));
    }

    @Test
    void theLocalIndexBuildsTheCodeGraphAndReportsItsProgress(@TempDir Path folder) throws Exception {
        // One source file gives the project something to index.
        Files.writeString(folder.resolve("Main.java"), "class Main {\n}\n");
        try (KernelPage page = new KernelPage(folder)) {
            // The awaits that follow show that the page load makes the kernel report local tool
            // permission and a code graph status of `close`.
            page.send("post SnapChat {\"type\":\"webLoadComplete\",\"value\":\"\"}");
            page.await("get local tool permission resp : \\{\"permission\":true}");
            page.await("get codegraph status resp : \\{\"status\":\"close\"}");
            post(page, "updateCodegraphStatus", "{\"open\":true}");
            page.await("^\\[notification] .*Codebase local index enable restart tip");
            page.send("post SnapChat {\"type\":\"initLocalIndex\",\"value\":\"\"}");
            // The result value is a JSON string. The lookaheads require both `show` and `open` to
            // be true within its first object.
            page.await("\"type\":\"initLocalIndexResult\",.*\"value\":\"\\{(?=[^}]*show\\\\\":true)(?=[^}]*open\\\\\":true)");
            page.await("\"type\":\"returnIndexProgress\",.*\"value\":\"\\{\\\\\"progress\\\\\":\\\\\"completed");
        }
    }

    @Test
    void theKernelPluginIsInstalledFromThePage(@TempDir Path folder) throws Exception {
        try (KernelPage page = new KernelPage(folder)) {
            page.send("post SnapChat {\"type\":\"installPlugin\",\"value\":\"\"}");
            // A second `getPluginList` must report the same installed state as the answer to the
            // install.
            page.await("\"type\":\"returnPluginList\",\"value\":\\[\\{.*\"isInstall\":true");
            page.send("post SnapChat {\"type\":\"getPluginList\",\"value\":\"\"}");
            page.await("\"type\":\"returnPluginList\",\"value\":\\[\\{.*\"isInstall\":true");
        }
        // The kernel's home lies under the test folder, so the config files are read from
        // `folder/home` after the page closes.
        assertTrue(Files.readString(folder.resolve("home/.config/opencode/oh-my-opencode.json"))
            .contains("\"model\": \"inferhub-provider/omo-coder\""));
        // The first entry of `globalConfig.plugin` in the kernel's config must be the path of the
        // extracted plug-in.
        String plugin = JSON.parseObject(Files.readString(folder.resolve("home/.local/share/.snap/kernel-stand-in.json")))
            .getJSONObject("globalConfig").getJSONArray("plugin").getString(0);
        // `Pattern.quote` makes the folder path match literally. `[^/]+` allows exactly one
        // directory name after "omo-", followed by `/dist/index.js`. The path is the failure
        // message.
        assertTrue(plugin.matches(Pattern.quote(folder.resolve("home/.snap/omo-").toString()) + "[^/]+/dist/index\\.js"), plugin);
        assertTrue(Files.readString(Path.of(plugin)).contains("export default async function"));
    }

    /**
     * The value is wrapped as a JSON string, with each quote escaped. For example, `{"open":true}`
     * is sent as `"{\"open\":true}"`.
     */
    private static void post(KernelPage page, String type, String value) {
        page.send("post SnapChat {\"type\":\"" + type + "\",\"value\":\"" + value.replace("\"", "\\\"") + "\"}");
    }
}
