/*
 * Runs the chat plug-in inside a scripted host and checks each user-facing job end to end. Each
 * test writes files into a temporary folder and hands the host a list of commands, such as
 * sign-in, opening the tool window, posting page messages, waits and editor actions. It gets back
 * every line the host printed. Assertions then read prefixed lines: "[js]
 * window.postMessageForJava(" for messages sent to the page, "[cloud] POST" for service requests,
 * and "[browser]", "[editor]", "[popup]", "[gutter]" or "[clipboard]" for what the IDE did.
 * Replies arrive asynchronously, so each post is followed by a wait long enough for its answer.
 * The code agent test starts the host itself so it can build later commands from earlier output.
 */
package com.huawei.snap.chat.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import host.HostScript;

/**
 * Jobs of the chat window, from the host start: the user opens the chat tool window and its page talks to the plug-in
 * (the page's part played by posting its messages); a signed-in user asks a question and the answer streams in (in
 * pieces the plug-in adds up), whole also when each event reaches the plug-in in two reads; a question to the
 * workspace agent searches the project for the words of the first round's answer and ranks the snippets found by
 * their embedding vectors in the second; the chat is kept in the history, opened with its messages (an unknown one
 * empty), found,
 * renamed, exported and deleted; a complaint opens the complaint page with the chat's dialog cards; the context pickers find the project's files,
 * folders, commits and symbols, check files and open a referenced one; the kernel starts with the IDE, passes its
 * health checks and stops when the IDE closes; the settings pages open, and the page shows the disclaimer and signs
 * out; code from an answer is inserted at the caret, opened as a new file and copied. Rules: a question needs a
 * signed-in user; an action marked to need sign-in shows the sign-in tip instead of running; a selection in the
 * editor shows the chat's popup unless the page hides it; a memory file the user chooses is imported into the
 * kernel's memory; a code agent's edit is shown at its checkpoint and rolled back; the gutter menu of a method sends
 * its task to the chat; the credits of an account that has not paid show its package expired; the privacy mode
 * turned on from the page is kept.
 */
class ChatWindowTest {
    /**
     * Host command "login" followed by JSON whose iamUserInfo field is itself a JSON string, so
     * its quotes are escaped twice. Tests that need a signed-in user put it first and wait before
     * opening the window.
     */
    static final String SIGN_IN = "login {\"loginType\":\"IAM\",\"iamUserInfo\":\"{\\\"tenant\\\":\\\"dev-tenant\\\","
        + "\\\"userName\\\":\\\"dev-user\\\",\\\"password\\\":\\\"dev-password\\\"}\"}";

    /**
     * Opens the chat tool window by its id; page messages only reach the plug-in once the page has
     * loaded, which is why every test waits after this command.
     */
    static final String OPEN = "toolwindow huawei.codespiritToolWindow";

    /** Runs the host on the folder with the commands and returns what it printed. */
    static List<String> run(Path folder, String... commands) throws Exception {
        // Same as the overload below with an empty option list.
        return run(folder, List.of(), commands);
    }

    /** The same with Java options for the host (e.g. system properties of the stand-ins). */
    static List<String> run(Path folder, List<String> options, String... commands) throws Exception {
        // The folder serves as the project, and files the host writes land under it; the history
        // test reads home/mylogs and Lists.md from it.
        return HostScript.run(folder, options, commands);
    }

    /** The messages the plug-in delivered to the page (window.postMessageForJava), in order. */
    static List<JSONObject> pageMessages(List<String> lines) {
        // Keeps only lines that are a whole call ending in ");", cuts the prefix and those two
        // trailing characters, and parses the argument as one JSON object. Order follows the
        // host's output, which tests rely on when they take the first or last match; an argument
        // that is not a JSON object would make parsing throw.
        String prefix = "[js] window.postMessageForJava(";
        return lines.stream().filter(line -> line.startsWith(prefix) && line.endsWith(");"))
            .map(line -> JSON.parseObject(line.substring(prefix.length(), line.length() - 2)))
            .collect(Collectors.toList());
    }

    /**
     * Without sign-in, the page loads from the plug-in's scheme and can still query the login
     * state.
     */
    @Test
    void openingTheToolWindowLoadsThePageWhoseQueriesReachThePlugin(@TempDir Path folder) throws Exception {
        // getLoginUser is posted to the page named SnapChat after a 3000 ms wait, so the page is
        // loaded before the post.
        List<String> lines = run(folder, OPEN, "wait 3000", "post SnapChat {\"type\":\"getLoginUser\"}", "wait 500");
        String output = String.join("\n", lines);
        // The page served must be exactly as large as index.html in target/classes, so the web
        // build must be in place before this test runs; the path is relative to the working
        // folder.
        assertTrue(lines.contains("[browser] loaded http://snap/index.html#/SnapChat (200, "
            + Files.size(Path.of("target/classes/webview/index.html")) + " bytes)"), output);
        // Before any sign-in the plug-in tells the page it is logged out.
        assertTrue(lines.contains("[js] window.isLogin = false;"), output);
        JSONObject login = pageMessages(lines).stream().filter(m -> "returnLoginInfo".equals(m.getString("type")))
            .findFirst().orElseThrow(() -> new AssertionError(output));
        // The reply's value is a JSON string; with nobody signed in, its iamUserInfo carries an
        // empty userName.
        assertEquals("", JSON.parseObject(login.getString("value")).getJSONObject("iamUserInfo").getString("userName"));
    }

    /**
     * A signed-in question goes to the chat service as a delta request, and the page receives the
     * answer piece by piece.
     */
    @Test
    void aQuestionGetsAStreamedAnswer(@TempDir Path folder) throws Exception {
        // agreeDisclaimer comes before the question, and an empty chatId asks for a new chat.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\","
                + "\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"How do I reverse a list?\"}}]}",
            "wait 6000");
        String output = String.join("\n", lines);
        // The logged request must ask for delta responses and carry the question as a single text
        // message.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[cloud] POST /api/get-chat-answer ")
            && line.contains("\"is_delta_response\":true")
            && line.contains("\"messages\":[{\"type\":\"text\",\"content\":\"How do I reverse a list?\"}]")), output);
        // Replies of type addResponse with optType isNormal are the answer; a reply with a title
        // repeats the question instead of answer text.
        List<JSONObject> answer = pageMessages(lines).stream()
            .filter(m -> "addResponse".equals(m.getString("type")) && "isNormal".equals(m.getString("optType")))
            .collect(Collectors.toList());
        // the answer comes in streamed pieces (deltas), which the plug-in adds up into the answer so far
        List<String> streamed = answer.stream().filter(m -> m.getString("title") == null).map(m -> m.getString("value"))
            .collect(Collectors.toList());
        assertEquals(List.of("You asked: How", "You asked: How do I reverse", "You asked: How do I reverse a list? (6",
            "You asked: How do I reverse a list? (6 words)"), streamed.subList(0, 4), output);
        // In every untitled piece, the first output item's text must repeat the value, so both
        // fields carry the same accumulated answer.
        assertTrue(answer.stream().filter(m -> m.getString("title") == null).allMatch(m -> m.getString("value")
            .equals(m.getJSONArray("output").getJSONObject(0).getString("text"))), output);
        // More than two answer messages must arrive, and one of them must be titled by the
        // question.
        assertTrue(answer.size() > 2 && answer.stream().anyMatch(m -> "How do I reverse a list?".equals(
            m.getString("title"))), output);
        // reduce keeping the second element picks the last responseDone, so an earlier interim
        // status cannot satisfy the check.
        JSONObject done = pageMessages(lines).stream().filter(m -> "responseDone".equals(m.getString("type")))
            .reduce((first, second) -> second).orElseThrow(() -> new AssertionError(output));
        assertEquals("completed", done.getString("status"), output);
    }

    /**
     * With cloud.events.cut set, events reach the plug-in split across two reads, and the last
     * shown answer must still be complete.
     */
    @Test
    void anAnswerWhoseEventsReachThePluginInTwoPiecesShowsWhole(@TempDir Path folder) throws Exception {
        // The option goes to the host's JVM, and the longer 8000 ms wait leaves time for the split
        // reads.
        List<String> lines = run(folder, List.of("-Dcloud.events.cut=true"), SIGN_IN, "wait 2500", OPEN, "wait 2500",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\","
                + "\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"How do I reverse a list?\"}}]}",
            "wait 8000");
        String output = String.join("\n", lines);
        // The last untitled answer piece is the text the page ends up showing.
        String shown = pageMessages(lines).stream().filter(m -> "addResponse".equals(m.getString("type"))
            && "isNormal".equals(m.getString("optType")) && m.getString("title") == null)
            .reduce((first, second) -> second).orElseThrow(() -> new AssertionError(output)).getString("value");
        // The count is unchanged from the unsplit run, so no fragment was lost or counted twice.
        assertEquals("You asked: How do I reverse a list? (6 words)", shown, output);
        assertEquals("completed", pageMessages(lines).stream().filter(m -> "responseDone".equals(m.getString("type")))
            .reduce((first, second) -> second).orElseThrow(() -> new AssertionError(output)).getString("status"), output);
    }

    /**
     * A question to the Workspace agent takes two rounds of the chat service, with a project
     * search and embedding ranking between them.
     */
    @Test
    void aWorkspaceQuestionSearchesTheProjectRanksTheSnippetsAndIsAnsweredWhole(@TempDir Path folder) throws Exception {
        // The project holds one small class for the search to find.
        Files.createDirectories(folder.resolve("src/demo"));
        Files.writeString(folder.resolve("src/demo/InterestCalculator.java"), "package demo;\n\npublic class "
            + "InterestCalculator {\n    long interest(long balance) {\n        return balance / 20;\n    }\n}\n");
        // agentId Workspace with menuTask chat sends the question to the workspace agent rather
        // than the plain chat.
        String ask = "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\",\"agentId\":\"Workspace\","
            + "\"menuTask\":\"chat\",\"value\":[{\"type\":\"text\",\"value\":{\"input\":"
            + "\"How is interest computed?\"}}]}";
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", ask, "wait 8000");
        String output = String.join("\n", lines);
        // For a request path, parses each logged body from its first '{', so the path itself must
        // contain no brace.
        Function<String, List<JSONObject>> bodies = path -> lines.stream().filter(line -> line.startsWith(
            "[cloud] POST " + path + " ")).map(line -> JSON.parseObject(line.substring(line.indexOf('{'))))
            .collect(Collectors.toList());
        // Every get-chat-answer request carries its round number inside task_parameters.
        List<JSONObject> rounds = bodies.apply("/api/get-chat-answer").stream()
            .map(body -> body.getJSONObject("task_parameters")).collect(Collectors.toList());
        // Exactly two rounds, numbered 1 and then 2, must go to the service.
        assertEquals(List.of(1, 2), rounds.stream().map(p -> p.getInteger("round")).collect(Collectors.toList()),
            output);
        // the class of fewer lines than a search block is found; the question and the snippet get a vector each
        assertEquals(List.of("src/demo/InterestCalculator.java"), rounds.get(1).getJSONArray("retrieved_code_snippets")
            .stream().map(snippet -> ((JSONObject) snippet).getString("file_path")).collect(Collectors.toList()),
            output);
        // Two embedding requests with one input each, one for the question and one for the snippet
        // found.
        assertEquals(List.of(1, 1), bodies.apply("/api/get-embeddings-retrieval").stream()
            .map(body -> body.getJSONArray("input").size()).collect(Collectors.toList()), output);
        // The question "How is interest computed?" has four words, so the final answer reads "(4
        // words)".
        assertEquals("You asked: How is interest computed? (4 words)", pageMessages(lines).stream()
            .filter(m -> "addResponse".equals(m.getString("type")) && "isNormal".equals(m.getString("optType"))
                && m.getString("title") == null).reduce((first, second) -> second)
            .orElseThrow(() -> new AssertionError(output)).getString("value"), output);
    }

    /**
     * The page saves a chat, and the history then lists, opens, searches, renames, exports and
     * deletes it.
     */
    @Test
    void aSavedChatIsListedFoundRenamedExportedAndDeleted(@TempDir Path folder) throws Exception {
        // The page saves under chatId chat-7, while the history addresses the same chat as
        // ses_chat-7.
        String base = "\"baseInfo\":{\"chatId\":\"chat-7\",\"title\":\"Reversing lists\"}";
        // the history folder of an IDE that ran before (a first run writes older chats into it while the page saves)
        Files.createDirectories(folder.resolve("home/mylogs/IntelliJIDEA/chatHistory"));
        // Three saveHistory posts (start, transferring with the messages, end) follow a streamed
        // answer's life cycle. The chat is then opened, an unknown chat-9 is opened, it is
        // searched, renamed, exported after "answer ok", and deleted.
        List<String> lines = run(folder, OPEN, "wait 2500",
            "post SnapChat {\"type\":\"saveHistory\",\"value\":{\"isAddNewSession\":true,\"state\":\"start\"," + base + "}}",
            "post SnapChat {\"type\":\"saveHistory\",\"value\":{\"isAddNewSession\":true,\"state\":\"transferring\","
                + base + ",\"messages\":[{\"role\":\"user\",\"value\":\"How do I reverse a list?\"},"
                + "{\"role\":\"assistant\",\"value\":\"Collections.reverse(list)\"}]}}",
            "post SnapChat {\"type\":\"saveHistory\",\"value\":{\"isAddNewSession\":true,\"state\":\"end\"," + base + "}}",
            "wait 1500", "post SnapChat {\"type\":\"getSessionInfo\",\"chatId\":\"ses_chat-7\"}", "wait 1000",
            "post SnapChat {\"type\":\"getSessionInfo\",\"chatId\":\"ses_chat-9\"}", "wait 1000",
            "post SnapChat {\"type\":\"keyWordSearch\",\"keyWord\":\"reverse\"}", "wait 1000",
            "post SnapChat {\"type\":\"updateSessionInfo\",\"value\":{\"chatId\":\"ses_chat-7\",\"title\":\"Lists\"}}",
            "wait 1000", "answer ok", "post SnapChat {\"type\":\"exportHistory\",\"title\":\"Lists\",\"markdown\":\"# Lists\"}",
            "wait 1000", "post SnapChat {\"type\":\"deleteSessionInfo\",\"chatId\":[\"ses_chat-7\"]}", "wait 1500");
        String output = String.join("\n", lines);
        // Turns each list reply into its type and a comma-joined id:title list, so an empty list
        // becomes the type and one trailing space.
        List<String> lists = pageMessages(lines).stream()
            .filter(m -> List.of("returnSnapChatHistoryList", "keyWordSearch").contains(m.getString("type")))
            .map(m -> m.getString("type") + " " + JSON.parseObject(m.getString("value")).getJSONArray("list").stream()
                .map(s -> ((JSONObject) s).getString("id") + ":" + ((JSONObject) s).getString("title"))
                .collect(Collectors.joining(",")))
            .collect(Collectors.toList());
        // In order: the list after saving, the search hit for "reverse", the list after the
        // rename, and an empty list after deleting.
        assertEquals(List.of("returnSnapChatHistoryList ses_chat-7:Reversing lists", "keyWordSearch ses_chat-7:Reversing lists",
            "returnSnapChatHistoryList ses_chat-7:Lists", "returnSnapChatHistoryList "), lists, output);
        // The saved file is named by the chatId without the ses_ prefix and holds the user's
        // question.
        assertTrue(Files.readString(folder.resolve("home/mylogs/IntelliJIDEA/chatHistory/chat-7.json"))
            .contains("How do I reverse a list?"), output);
        // the saved chat opens with its messages; an unknown one opens empty
        List<String> opened = pageMessages(lines).stream().filter(m -> "returnSessionInfo".equals(m.getString("type")))
            .map(m -> JSON.parseObject(m.getString("value"))).map(v -> v.getString("state") + " " + JSON.parseArray(
                v.getString("sessionInfo")).stream().map(message -> ((JSONObject) message).getString("role") + ":"
                + ((JSONObject) message).getString("value")).collect(Collectors.joining(",")))
            .collect(Collectors.toList());
        // Each opened chat answers with start, transferring and end replies in turn. The known
        // chat's transferring reply holds both messages, while the unknown chat gets only an empty
        // start and an empty end.
        assertEquals(List.of("start ", "transferring user:How do I reverse a list?,assistant:Collections.reverse(list)",
            "end ", "start ", "end "), opened, output);
        // The export writes the page's markdown, unchanged, to a file named by the title in the
        // folder.
        assertEquals("# Lists", Files.readString(folder.resolve("Lists.md")));
    }

    /**
     * Each complaint loads the complaint page from a local server and injects the chat's messages
     * as dialog cards.
     */
    @Test
    void aComplaintOpensTheComplaintPageWithTheDialogCards(@TempDir Path folder) throws Exception {
        // There are three complaints: two messages in the light theme, seven messages after
        // switching to the dark theme, and a historyList that is not an array.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500", "post SnapChat {\"type\":\"userComplaint\","
            + "\"historyList\":[\"How do I reverse a list?\",\"Collections.reverse(list)\"]}", "wait 1500", "theme dark",
            "post SnapChat {\"type\":\"userComplaint\",\"historyList\":[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]}",
            "wait 1500", "post SnapChat {\"type\":\"userComplaint\",\"historyList\":\"not a list\"}", "wait 1500");
        String output = String.join("\n", lines);
        // Keeps each loaded complaint URL from "/complain" up to the " (" that opens its status.
        List<String> pages = lines.stream().filter(line -> line.startsWith("[browser] loaded http://127.0.0.1:"))
            .map(line -> line.substring(line.indexOf("/complain"), line.indexOf(" ("))).collect(Collectors.toList());
        // The theme parameter follows the IDE theme at the time of the complaint, so the second
        // and third loads stay dark.
        assertEquals(List.of("/complain?next=1&theme=light", "/complain?next=1&theme=dark", "/complain?next=1&theme=dark"),
            pages, output);
        // Every complaint page load must answer status 200.
        assertTrue(lines.stream().filter(line -> line.startsWith("[browser] loaded http://127.0.0.1:"))
            .allMatch(line -> line.contains(" (200, ")), output);
        // The injected script defines complainJSInterface. The card data is the JSON between "var
        // data = " and the next ';', so card text here must not contain a semicolon.
        String script = "[js] window.complainJSInterface = {    complainAddInfo: function(callback) {        var data = ";
        List<JSONObject> cards = lines.stream().filter(line -> line.startsWith(script)).map(line -> JSON.parseObject(
            line.substring(script.length(), line.indexOf(";", script.length()))).getJSONObject("additionalContext"))
            .collect(Collectors.toList());
        // At most five messages become dialogCard1 to dialogCard5, and the rest go as one JSON
        // array string in dialogCardMore. With seven messages, "6" and "7" move there, and a
        // historyList that is not a list gives an empty context.
        assertEquals(Stream.of("{\"dialogCard1\":\"How do I reverse a list?\",\"dialogCard2\":\"Collections.reverse(list)\"}",
            "{\"dialogCard1\":\"1\",\"dialogCard2\":\"2\",\"dialogCard3\":\"3\",\"dialogCard4\":\"4\",\"dialogCard5\":\"5\","
                + "\"dialogCardMore\":\"[\\\"6\\\",\\\"7\\\"]\"}", "{}").map(JSON::parseObject).collect(Collectors.toList()),
            cards, output);
    }

    /**
     * Each context picker answers from the real project: files, folders, git commits and symbols.
     * The file check and referenced-file opening work on it too.
     */
    @Test
    void contextPickersFindFilesFoldersCommitsAndSymbols(@TempDir Path folder) throws Exception {
        // One source file with a static method reverseAll gives the file, folder and symbol
        // searches something to find.
        Path source = Files.createDirectories(folder.resolve("src/main/java/demo")).resolve("ListTools.java");
        Files.writeString(source, "package demo;\n\npublic class ListTools {\n    public static void reverseAll() {\n    }\n}\n");
        // JGit makes the folder a repository with one commit of src so the commit search finds its
        // message. Author and committer are set explicitly, so no git user settings are needed.
        try (org.eclipse.jgit.api.Git git = org.eclipse.jgit.api.Git.init().setDirectory(folder.toFile()).call()) {
            git.add().addFilepattern("src").call();
            git.commit().setMessage("Add list tools").setAuthor("dev", "dev@example.com").setCommitter("dev", "dev@example.com")
                .call();
        }
        // Keyword "listt" in lower case must still find ListTools.java. validateDroppedFile gets
        // one existing file URI and one missing one, and openReferencedFile resolves a path
        // relative to the project.
        List<String> lines = run(folder, OPEN, "wait 2500",
            "post SnapChat {\"type\":\"searchFile\",\"value\":{\"pageNum\":0,\"pageSize\":10,\"keyword\":\"listt\"}}",
            "wait 1000", "post SnapChat {\"type\":\"searchFolder\",\"value\":{\"pageNum\":0,\"pageSize\":10,\"keyword\":\"demo\"}}",
            "post SnapChat {\"type\":\"searchCommit\",\"value\":{\"pageSize\":10,\"lastCommitTime\":9999999999999,"
                + "\"keyword\":\"list\"}}",
            "post SnapChat {\"type\":\"getSymbolSearchResult\",\"value\":{\"pageNum\":1,\"pageSize\":10,"
                + "\"keyword\":\"reverseAll\",\"searchType\":\"all\"}}",
            "post SnapChat {\"type\":\"validateDroppedFile\",\"value\":{\"paths\":[\"" + source.toUri()
                + "\",\"" + folder.resolve("missing.txt").toUri() + "\"]}}",
            "post SnapChat {\"type\":\"openReferencedFile\",\"isRelativePath\":true,"
                + "\"filePath\":\"src/main/java/demo/ListTools.java\",\"startLine\":4}", "wait 4500");
        String output = String.join("\n", lines);
        // Each message type keeps only its last value, so a type repeated later overwrites the
        // earlier one.
        java.util.Map<String, String> found = new java.util.HashMap<>();
        pageMessages(lines).forEach(m -> found.put(m.getString("type"), m.getString("value")));
        // getOrDefault with "" lets a missing reply fail the assertion with the host output
        // instead of throwing a NullPointerException.
        assertTrue(found.getOrDefault("returnFileSearchResult", "").contains("\"path\":\"src/main/java/demo/ListTools.java\""), output);
        assertTrue(found.getOrDefault("returnFolderSearchResult", "").contains("\"path\":\"src/main/java/demo\""), output);
        assertTrue(found.getOrDefault("returnCommitSearchResult", "").contains("\"commitMessage\":\"Add list tools\""), output);
        assertTrue(found.getOrDefault("returnSymbolSearchResult", "").contains("\"symbolName\":\"reverseAll\""), output);
        // The dropped-file check answers in the order of the paths given: the existing file true,
        // missing.txt false.
        assertEquals(List.of(true, false), JSON.parseArray(found.getOrDefault("returnValidateDroppedFile", "[]")).stream()
            .map(v -> ((JSONObject) v).getBoolean("status")).collect(Collectors.toList()), output);
        // The editor reports the file's real path, so the expected path goes through toRealPath.
        assertTrue(lines.contains("[editor] opened " + source.toRealPath()), output);
    }

    /**
     * The kernel needs no commands: it starts with the host, passes its health checks and stops
     * when the host ends.
     */
    @Test
    void kernelStartsPassesItsHealthCheckAndStopsWithTheIde(@TempDir Path folder) throws Exception {
        List<String> lines = run(folder, "wait 12000");
        String output = String.join("\n", lines);
        // The started line ends with the port, which is taken from after the last space.
        String started = lines.stream().filter(line -> line.contains("webserver started successfully at: ")
            && line.contains(" with port: ")).findFirst().orElseThrow(() -> new AssertionError(output));
        int port = Integer.parseInt(started.substring(started.lastIndexOf(' ') + 1));
        assertTrue(lines.stream().anyMatch(line -> line.contains("webserver is healthy.")), output);
        // No restart attempt means every health check during the 12 seconds passed.
        assertTrue(lines.stream().noneMatch(line -> line.contains("attempt restart")), output);
        assertTrue(lines.stream().anyMatch(line -> line.contains("webserver stopped successfully")), output);
        // Once the host has ended, the port must refuse connections.
        assertTrue(nothingListensOn(port), "kernel still listens on " + port);
    }

    /**
     * A connection that succeeds means something still listens; any IOException, refused or
     * otherwise, counts as free, so a port taken by another process would also read as busy.
     */
    private static boolean nothingListensOn(int port) {
        try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
            return false;
        } catch (java.io.IOException e) {
            return true;
        }
    }

    /**
     * Without sign-in, a question is answered locally with an error and never reaches the chat
     * service.
     */
    @Test
    void aQuestionWithoutSignInIsAnsweredWithTheSignInRequest(@TempDir Path folder) throws Exception {
        List<String> lines = run(folder, OPEN, "wait 2500", "post SnapChat {\"type\":\"addFreeTextQuestion\",\"chatId\":\"\","
            + "\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"Hello\"}}]}", "wait 1500");
        String output = String.join("\n", lines);
        List<JSONObject> messages = pageMessages(lines);
        // The error arrives as an addResponse with optType isError and the sign-in request as its
        // text.
        assertTrue(messages.stream().anyMatch(m -> "addResponse".equals(m.getString("type"))
            && "isError".equals(m.getString("optType")) && "Please sign in first.".equals(m.getString("value"))), output);
        // The stream is closed with status error rather than completed.
        assertTrue(messages.stream().anyMatch(m -> "responseDone".equals(m.getString("type"))
            && "error".equals(m.getString("status"))), output);
        // No request under /api/get-chat goes out at all.
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("[cloud] POST /api/get-chat")), output);
    }

    /**
     * An action that needs sign-in, run while signed out, shows a warning tip and does not open
     * its page.
     */
    @Test
    void anActionMarkedToNeedSignInShowsTheSignInTipInsteadOfRunning(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Main.java"), "public class Main {\n    int add(int a, int b) {\n"
            + "        return a + b;\n    }\n}\n");
        // The window is never opened here. Offsets 52 to 72 cover the return line of add in the
        // file written above.
        List<String> lines = run(folder, "open src/Main.java", "select 52 72", "action code.chat.inline.edit", "wait 1500");
        String output = String.join("\n", lines);
        // The tip comes as a WARNING notification whose text contains "Login chat tip info".
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[notification] WARNING")
            && line.contains("Login chat tip info")), output);
        // No line may mention the InlineChat route, so the action's page never loaded.
        assertTrue(lines.stream().noneMatch(line -> line.contains("#/InlineChat")), output);
    }

    /**
     * A selection opens the chat popup, an empty selection closes it, and after the page sets
     * hideInlineChat a new selection shows nothing.
     */
    @Test
    void aSelectionShowsThePopupClearingItClosesThePopupAndThePageCanHideIt(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Main.java"), "public class Main {\n    int add(int a, int b) {\n"
            + "        return a + b;\n    }\n}\n");
        List<String> lines = run(folder, OPEN, "wait 2500", "open src/Main.java", "select 52 72", "wait 1000",
            "select 52 52", "wait 1000", "post SnapChat {\"type\":\"updatePluginConfigValue\",\"value\":[{\"id\":"
                + "\"codeGenerate.doNotDisturb.hideInlineChat\",\"value\":true}]}", "wait 500", "select 52 72", "wait 1000");
        String output = String.join("\n", lines);
        // Only lines from the file's opening onward count. Keeping the select commands beside the
        // popup lines checks which selection each popup followed.
        List<String> popups = lines.subList(lines.indexOf("[command] open src/Main.java"), lines.size()).stream()
            .filter(line -> line.startsWith("[popup] ") || line.startsWith("[command] select"))
            .collect(Collectors.toList());
        // The list ends with the third select command and has no popup after it, because the
        // hideInlineChat setting suppressed it.
        assertEquals(List.of("[command] select 52 72", "[popup] shown in the focus center", "[command] select 52 52",
            "[popup] cancelled", "[command] select 52 72"), popups, output);
    }

    /**
     * The memory picker, import of a missing and an existing file, and the memory template reply
     * in order.
     */
    @Test
    void aChosenMemoryFileIsImportedIntoTheKernelsMemoryAndAMissingOneIsRefused(@TempDir Path folder) throws Exception {
        // The memory file has a heading and one bullet line.
        Path memory = Files.writeString(folder.resolve("MEMORY.md"), "# Milestones\n- Use Java 17\n");
        // "answer" with the file path precedes selectMemoryFile. importMemory takes a JSON string
        // holding filePath, first for the absent gone.md, then for MEMORY.md.
        List<String> lines = run(folder, OPEN, "wait 3000", "answer " + memory, "post SnapChat {\"type\":\"selectMemoryFile\"}",
            "wait 800", "post SnapChat {\"type\":\"importMemory\",\"value\":\"{\\\"filePath\\\":\\\"" + folder.resolve("gone.md")
                + "\\\"}\"}", "wait 800", "post SnapChat {\"type\":\"importMemory\",\"value\":\"{\\\"filePath\\\":\\\"" + memory
                + "\\\"}\"}", "wait 800", "post SnapChat {\"type\":\"getMemoryTemplate\"}", "wait 800");
        String output = String.join("\n", lines);
        // String.valueOf turns a missing type into "null" so the contains check cannot throw.
        List<JSONObject> replies = pageMessages(lines).stream().filter(m -> String.valueOf(m.getString("type"))
            .contains("Memory")).collect(Collectors.toList());
        // The picker reply carries an empty message, and the absent file fails before the real one
        // imports.
        assertEquals(List.of("returnSelectMemoryFile ", "returnImportMemory Memory import failed",
            "returnImportMemory Memory imported", "returnMemoryTemplate Memory template loaded"), replies.stream()
            .map(m -> m.getString("type") + " " + m.getString("message")).collect(Collectors.toList()), output);
        // The template lists the imported lines as bullets: "# Milestones" becomes "- #
        // Milestones", while "- Use Java 17" stays as it was.
        assertTrue(replies.get(3).getJSONObject("value").getString("prompt").contains("- # Milestones\n- Use Java 17"), output);
    }

    /**
     * A code agent writes a file. Its checkpoint diff then counts the change, and the rollback
     * restores the file exactly.
     */
    @Test
    void aCodeAgentsEditIsShownAtItsCheckpointAndRolledBack(@TempDir Path folder) throws Exception {
        Files.writeString(folder.resolve("notes.txt"), "old text\n");
        // the page names the checkpoint by the ids of the agent's session, so the host takes its commands as they come
        Process host = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + folder.resolve("home"), "-cp", System.getProperty("java.class.path"), "host.Host",
            folder.toString(), "").redirectErrorStream(true).start();
        // A copy-on-write list, because the reader thread appends while the test thread streams
        // over it.
        List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Drains the host's output the whole time, so a full pipe cannot stall the host.
        Thread reader = new Thread(() -> host.inputReader(StandardCharsets.UTF_8).lines().forEach(lines::add));
        reader.start();
        // Auto-flush makes each println reach the host at once.
        java.io.PrintWriter commands = new java.io.PrintWriter(host.getOutputStream(), true, StandardCharsets.UTF_8);
        // The first batch ends with the question; the checkpoint commands need ids that only
        // appear after it runs.
        commands.println(String.join("\n", SIGN_IN, "wait 2500", OPEN, "wait 2500", "post SnapChat {\"type\":\"agreeDisclaimer\"}",
            "post SnapChat {\"type\":\"addFreeTextQuestion\",\"agentId\":\"CodeAgent\",\"tmpChatId\":\"tmp-1\","
                + "\"taskParameters\":{},\"value\":[{\"type\":\"text\",\"value\":{\"input\":\"write notes.txt: new text\"}}]}"));
        // Captures the message id and session id from the event of the user's message.
        java.util.regex.Pattern user = java.util.regex.Pattern.compile(
            "\"info\":\\{\"id\":\"(msg_\\w+)\",\"sessionID\":\"(ses_\\w+)\",\"role\":\"user\"");
        // Polls every 200 ms, for at most 300 times or 60 seconds, until the agent session reports
        // idle. A timeout does not fail here; the lookup of the ids below fails instead if they
        // never appeared.
        for (int i = 0; i < 300 && lines.stream().noneMatch(line -> line.contains("\"type\":\"session.idle\"")); i++) {
            Thread.sleep(200);
        }
        java.util.regex.Matcher ids = lines.stream().map(user::matcher).filter(java.util.regex.Matcher::find).findFirst()
            .orElseThrow(() -> new AssertionError(String.join("\n", lines)));
        // The checkpoint is addressed by those session and message ids plus checkpointId cp-1.
        String checkpoint = "\"sessionId\":\"" + ids.group(2) + "\",\"messageId\":\"" + ids.group(1) + "\",\"checkpointId\":\"cp-1\"";
        // The agent must already have replaced the file's text before the diff is asked for.
        assertEquals("new text", Files.readString(folder.resolve("notes.txt")).strip());
        // The second batch ends with quit so the host exits and the reader sees the end of the
        // stream.
        commands.println(String.join("\n", "post SnapChat {\"type\":\"getCheckpointDiff\"," + checkpoint + ",\"pageIndex\":1,"
            + "\"pageSize\":10}", "wait 1500", "post SnapChat {\"type\":\"rollbackToCheckpoint\"," + checkpoint + "}", "wait 2000",
            "quit"));
        // The exit status is not checked; if the host is still running after 120 seconds, the
        // asserts read whatever was printed.
        host.waitFor(120, TimeUnit.SECONDS);
        reader.join(5000);
        String output = String.join("\n", lines);
        java.util.Map<String, JSONObject> page = new java.util.HashMap<>();
        // Only checkpoint replies are kept, each type's last value parsed from its JSON string.
        pageMessages(lines).stream().filter(m -> String.valueOf(m.getString("type")).contains("Checkpoint"))
            .forEach(m -> page.put(m.getString("type"), JSON.parseObject(m.getString("value"))));
        // The diff field is itself a JSON string, and it reports exactly one changed file.
        assertEquals(1, JSON.parseObject(page.get("getCheckpointDiff").getString("diff")).getIntValue("changedFiles"), output);
        assertEquals("Revert success", page.get("rollbackToCheckpoint").getString("message"), output);
        // The rollback restores the original bytes, trailing newline included.
        assertEquals("old text\n", Files.readString(folder.resolve("notes.txt")), output);
    }

    /**
     * The gutter menu on a method's line sends an EXPLAIN task carrying the method's source to the
     * page.
     */
    @Test
    void theGutterMenuOfAMethodSendsItsTaskWithTheMethodToTheChat(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Main.java"), "public class Main {\n    int add(int a, int b) {\n"
            + "        return a + b;\n    }\n}\n");
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500", "post SnapChat {\"type\":\"webLoadComplete\"}",
            "post SnapChat {\"type\":\"agreeDisclaimer\"}", "open src/Main.java", "gutter 2 Explain code action text",
            "wait 1500");
        String output = String.join("\n", lines);
        assertTrue(lines.containsAll(List.of("[gutter] line 1: PsiIdentifierImpl", "[gutter] line 2: PsiIdentifierImpl",
            "[gutter] menu item Explain code action text")), output);
        JSONObject task = pageMessages(lines).stream().filter(m -> "executeMenuTaskValue".equals(m.getString("type")))
            .findFirst().orElseThrow(() -> new AssertionError(output)).getJSONObject("taskValue");
        assertEquals("EXPLAIN", task.getString("task"), output);
        // The content is the method from its declaration to its closing brace, indentation kept,
        // with no trailing newline.
        assertTrue(task.toJSONString().contains("\"content\":\"    int add(int a, int b) {\\n        return a + b;\\n    }\""),
            output);
    }

    /**
     * An account that has not paid gets a credit package that is expired and has zero credits.
     */
    @Test
    void theCreditsOfAnAccountThatHasNotPaidShowItsPackageExpiredWithNoneLeft(@TempDir Path folder) throws Exception {
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500", "post SnapChat {\"type\":\"getCreditPackageInfo\"}",
            "wait 1500");
        String output = String.join("\n", lines);
        // The reply's value is a JSON string, parsed before reading its fields.
        JSONObject credits = JSON.parseObject(pageMessages(lines).stream()
            .filter(m -> "returnCreditPackageInfo".equals(m.getString("type"))).findFirst()
            .orElseThrow(() -> new AssertionError(output)).getString("value"));
        assertEquals("expired", credits.getString("packageStatus"), output);
        assertEquals(0, credits.getIntValue("remainingCredits"), output);
        // The account counts as a credit package account and not an enterprise one.
        assertTrue(credits.getBooleanValue("isCreditPackage") && !credits.getBooleanValue("isEnterprise"), output);
    }

    /**
     * Turning privacy mode on from the page is sent to the service and shows up in later config
     * reads.
     */
    @Test
    void thePrivacyModeTurnedOnFromThePageIsKeptByTheService(@TempDir Path folder) throws Exception {
        String read = "post SnapChat {\"type\":\"getPluginConfigValue\"}";
        // The config is read once before the update and once after it.
        List<String> lines = run(folder, SIGN_IN, "wait 2500", OPEN, "wait 2500", read, "wait 1000",
            "post SnapChat {\"type\":\"updatePluginConfigValue\",\"value\":[{\"id\":\"commonConfig.privacyModeSwitch\","
                + "\"value\":true}]}", "wait 1000", read, "wait 1000");
        String output = String.join("\n", lines);
        // Each config reply is a JSON array; only the privacy switch entry is kept, as "display
        // value".
        List<String> shown = pageMessages(lines).stream().filter(m -> "returnPluginConfigValue".equals(m.getString("type")))
            .flatMap(m -> JSON.parseArray(m.getString("value")).stream()).map(JSONObject.class::cast)
            .filter(v -> "commonConfig.privacyModeSwitch".equals(v.getString("id")))
            .map(v -> v.getBoolean("display") + " " + v.getBoolean("value")).collect(Collectors.toList());
        // Three entries come back for two reads, so the update adds a reply of its own. The switch
        // stays displayed, and its value goes from false to true.
        assertEquals(List.of("true false", "true true", "true true"), shown, output);
        // The service receives the new mode as {"mode":true}.
        assertTrue(lines.contains("[cloud] POST /docs/privacy {\"mode\":true}"), output);
    }

    /**
     * Four settings pages open without being marked modified, and page requests show the
     * disclaimer dialog and sign the user out.
     */
    @Test
    void settingsPagesOpenAndThePageShowsTheDisclaimerAndSignsOut(@TempDir Path folder) throws Exception {
        String pages = "com.huawei.snap.chat.settings.";
        // Three configurables and one provider are opened by class name. "answer ok" precedes
        // showDisclaimer.
        List<String> lines = run(folder, "settings " + pages + "configurable.GeneralConfigurable",
            "settings " + pages + "configurable.CodeElfConfigurable", "settings " + pages + "configurable.UTConfigurable",
            "settings " + pages + "SnapUTBotConfigProvider", OPEN, "wait 2500", "answer ok",
            "post SnapChat {\"type\":\"showDisclaimer\"}", "post SnapChat {\"type\":\"logout\"}", "wait 1500");
        String output = String.join("\n", lines);
        // Exactly four settings lines must end with "opened, modified: false", one per page.
        assertEquals(4, lines.stream().filter(line -> line.startsWith("[settings] ")
            && line.endsWith(" opened, modified: false")).count(), output);
        // showDisclaimer opens the DutyFreeDialog.
        assertTrue(lines.stream().anyMatch(line -> line.startsWith("[dialog] DutyFreeDialog ")), output);
        List<String> shown = pageMessages(lines).stream().map(m -> m.getString("type") + " " + m.getString("value"))
            .collect(Collectors.toList());
        // After logout the page receives status logout, and a station type reply of china also
        // appears.
        assertTrue(shown.containsAll(List.of("returnLoginStatus logout", "returnStationType china")), output);
    }

    /**
     * Code from an answer is inserted at the caret, opened as a new file and copied to the
     * clipboard.
     */
    @Test
    void codeFromAnAnswerIsInsertedOpenedAsANewFileAndCopied(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("src"));
        Files.writeString(folder.resolve("src/Main.java"), "public class Main {\n    void run() {\n    }\n}\n");
        // Offset 37 is the start of the line holding run's closing brace. The "text" command
        // prints the editor's text after the insertion, and "answer ok" precedes openNew.
        List<String> lines = run(folder, "open src/Main.java", "caret 37", OPEN, "wait 2500",
            "post SnapChat {\"type\":\"insertCode\",\"value\":\"int x = 1;\",\"menuTask\":\"chat\"}", "wait 1500", "text",
            "answer ok", "post SnapChat {\"type\":\"openNew\",\"value\":\"class Helper {\\n}\\n\",\"menuTask\":\"chat\"}",
            "post SnapChat {\"type\":\"copyText\",\"value\":\"Collections.reverse(list);\"}", "wait 1500");
        String output = String.join("\n", lines);
        // Only output after the text command counts, so the inserted line must be in the editor,
        // not merely in the posted message; requiring a position above zero also proves the
        // command ran.
        int text = lines.indexOf("[command] text");
        assertTrue(text > 0 && String.join("\n", lines.subList(text, lines.size())).contains("int x = 1;"), output);
        // The new file's path contains "/code_", which tells it apart from the source file opened
        // earlier.
        String opened = lines.stream().filter(line -> line.startsWith("[editor] opened ") && line.contains("/code_"))
            .findFirst().orElseThrow(() -> new AssertionError(output));
        // The new file holds the posted code exactly.
        assertEquals("class Helper {\n}\n", Files.readString(Path.of(opened.substring("[editor] opened ".length()))));
        // copyText puts the value unchanged on the clipboard.
        assertTrue(lines.contains("[clipboard] Collections.reverse(list);"), output);
    }
}
