/*
 * Part of the kernel stand-in (see KernelStandIn): checkpoints of a session. pre-revert tells what going back to a
 * message would undo (the files the session's tools changed from that message on, as a unified diff, paged);
 * revert puts those files back as they were and drops the messages from that message on. File diffs the plug-in
 * saves for a session are kept with it.
 */
package kernel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Checkpoints {
    private final KernelStandIn kernel;

    Checkpoints(KernelStandIn kernel) {
        this.kernel = kernel;
    }

    void register() {
        kernel.route("POST", "/cag/session/{id}/pre-revert", r -> {
            JSONObject body = r.json();
            Map<String, String[]> files = changes(r.param("id"), body.getString("messageID"));
            JSONArray diffs = new JSONArray();
            StringBuilder diff = new StringBuilder();
            int additions = 0;
            int deletions = 0;
            for (Map.Entry<String, String[]> file : files.entrySet()) {
                List<String> before = lines(file.getValue()[0]);
                List<String> after = lines(file.getValue()[1]);
                List<String> unified = UnifiedDiffUtils.generateUnifiedDiff(file.getKey(), file.getKey(), after,
                    DiffUtils.diff(after, before), 3);
                int added = (int) unified.stream().filter(l -> l.startsWith("+") && !l.startsWith("+++")).count();
                int removed = (int) unified.stream().filter(l -> l.startsWith("-") && !l.startsWith("---")).count();
                additions += added;
                deletions += removed;
                diff.append(String.join("\n", unified)).append('\n');
                JSONObject entry = new JSONObject(true);
                entry.put("file", file.getKey());
                entry.put("before", file.getValue()[1]);
                entry.put("after", file.getValue()[0]);
                entry.put("additions", added);
                entry.put("deletions", removed);
                diffs.add(entry);
            }
            int page = Math.max(1, body.getIntValue("page"));
            int pageSize = body.getIntValue("pageSize") <= 0 ? Math.max(1, diffs.size()) : body.getIntValue("pageSize");
            int from = Math.min(diffs.size(), (page - 1) * pageSize);
            JSONObject reply = new JSONObject(true);
            reply.put("revert", Map.of("messageID", body.getString("messageID"), "diff", diff.toString()));
            reply.put("summary", Map.of("additions", additions, "deletions", deletions, "files", files.size()));
            reply.put("diffs", new JSONArray(diffs.subList(from, Math.min(diffs.size(), from + pageSize))));
            reply.put("pagination", Map.of("page", page, "pageSize", pageSize, "total", diffs.size()));
            return KernelStandIn.Reply.json(reply);
        });
        kernel.route("POST", "/cag/session/{id}/revert", r -> {
            String sessionId = r.param("id");
            String messageId = r.json().getString("messageID");
            for (Map.Entry<String, String[]> file : changes(sessionId, messageId).entrySet()) {
                Path path = Paths.get(file.getKey());
                if (file.getValue()[0] == null) {
                    Files.deleteIfExists(path);
                } else {
                    Files.writeString(path, file.getValue()[0], StandardCharsets.UTF_8);
                }
            }
            JSONArray messages = kernel.sessions.messages(sessionId);
            synchronized (kernel.state) {
                int at = index(messages, messageId);
                while (messages.size() > at) {
                    messages.remove(messages.size() - 1);
                }
            }
            kernel.save();
            kernel.publish("session.updated", Map.of("info", kernel.sessions.get(sessionId), "sessionID", sessionId));
            return KernelStandIn.Reply.json(Map.of("revert", Map.of("messageID", messageId), "sessionID", sessionId));
        });
        kernel.route("POST", "/cag/session/{id}/file/diff", r -> {
            JSONObject session = kernel.sessions.get(r.param("id"));
            synchronized (kernel.state) {
                kernel.list(session, "fileDiffs").add(r.json());
            }
            kernel.save();
            return KernelStandIn.Reply.json(KernelStandIn.OK);
        });
    }

    /** File -> {text before the message (null: did not exist), text now}, for the tools run from the message on. */
    private Map<String, String[]> changes(String sessionId, String messageId) throws IOException {
        JSONArray messages = kernel.sessions.messages(sessionId);
        int at = index(messages, messageId);
        Map<String, String[]> files = new LinkedHashMap<>();
        for (int i = at; i < messages.size(); i++) {
            for (Object value : messages.getJSONObject(i).getJSONArray("parts")) {
                JSONObject state = ((JSONObject) value).getJSONObject("state");
                JSONObject metadata = state == null ? null : state.getJSONObject("metadata");
                JSONObject diff = metadata == null ? null : metadata.getJSONObject("filediff");
                if (diff != null && !files.containsKey(diff.getString("file"))) {
                    boolean existed = metadata.getBooleanValue("exists");
                    files.put(diff.getString("file"), new String[] {existed ? diff.getString("before") : null, null});
                }
            }
        }
        for (Map.Entry<String, String[]> file : files.entrySet()) {
            Path path = Paths.get(file.getKey());
            file.getValue()[1] = Files.isRegularFile(path) ? Files.readString(path) : "";
        }
        return files;
    }

    private static int index(JSONArray messages, String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.getJSONObject(i).getJSONObject("info").getString("id").equals(messageId)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Message not found: " + messageId);
    }

    private static List<String> lines(String text) {
        return text == null || text.isEmpty() ? List.of() : Arrays.asList(text.split("\n", -1));
    }
}
