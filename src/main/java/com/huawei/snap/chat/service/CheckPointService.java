/*
 * Lets the chat UI preview, inspect and undo the file changes the code agent kernel made since a
 * given chat message, using the kernel's pre-revert and revert HTTP endpoints for a session. The
 * public entry points hand their work to the application executor, so they return at once. Results
 * go back to the UI as JSON ChatMessages through ChatMessageManager, tagged with the checkpoint
 * id. getDiff and getFileDetailDiff both build on getDiffJson. The file variant picks one file's
 * "after" text from the diffs list and opens it beside the file on disk in the IDE diff viewer, on
 * the UI thread. revertToCheckpoint posts to the revert endpoint and refreshes the virtual file
 * system when the revert succeeds.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.exception.PreviewException;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.DiffManager;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CheckPoint Service.
 */
public class CheckPointService {
    private static final Logger log = LoggerFactory.getLogger(CheckPointService.class);

    /**
     * Kernel calls compare the whole response body to this text before parsing it, because this
     * body is not valid JSON and would fail in JSON.parseObject.
     */
    public static final String UNAUTHORIZED = "Unauthorized";

    /**
     * get instance of CheckPointService.
     *
     * @return CheckPointService
     */
    public static CheckPointService getInstance() {
        return ApplicationManager.getApplication().getService(CheckPointService.class);
    }


    /**
     * get diff between current and the message id checkpoint.
     *
     * @param project project
     * @param sessionId sessionId
     * @param checkpointId checkpointId
     * @param messageId messageId
     * @param pageIndex pageIndex
     * @param pageSize pageSize
     */
    public void getDiff(Project project, String sessionId, String checkpointId, String messageId, Integer pageIndex,
                        Integer pageSize) {
        // Both branches send a GET_CHECKPOINT_DIFF message: isSuccess true with the diff JSON, or
        // isSuccess false with the error text and an empty diff.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                // needDiffs is false, so the per-file diffs list is left out of the preview and
                // only the summary fields, the combined diff and the pagination go to the UI.
                String diffJson = getDiffJson(project, sessionId, messageId, pageIndex, pageSize, false).toJSONString();
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessageGetType.GET_CHECKPOINT_DIFF.getType());
                // Map.of rejects null values, so checkpointId must be non-null both here and in
                // the catch branch.
                chatMessage.setValue(
                    JSON.toJSONString(Map.of("checkpointId", checkpointId, "isSuccess", true, "diff", diffJson,
                        "message", "")));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false,
                    false);
            } catch (Exception e) {
                log.error("Failed to get checkpoint diff check", e);
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessageGetType.GET_CHECKPOINT_DIFF.getType());
                chatMessage.setValue(JSON.toJSONString(
                    Map.of("checkpointId", checkpointId, "isSuccess", false, "diff", "", "message",
                        "Failed to get diff: " + e.getMessage())));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false,
                    false);
            }
        });
    }

    /**
     * Asks the kernel what reverting to messageId would change, without reverting. The project
     * base path goes into the query URL-encoded.
     */
    private JSONObject getDiffJson(Project project, String sessionId, String messageId, Integer pageIndex,
                                   Integer pageSize, boolean needDiffs) throws Exception {
        // project.getBasePath() must be non-null because URLEncoder.encode rejects null; encoding
        // keeps slashes and spaces from breaking the query, e.g. /home/u/my proj becomes
        // %2Fhome%2Fu%2Fmy+proj.
        String url = CodeAgentKernelService.getKernelServerAddress()
            + String.format("/cag/session/%s/pre-revert?directory=%s", sessionId,
                URLEncoder.encode(project.getBasePath(), StandardCharsets.UTF_8));
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        JSONObject jsonBodyObject = new JSONObject();
        jsonBodyObject.put("messageID", messageId);
        jsonBodyObject.put("page", pageIndex);
        jsonBodyObject.put("pageSize", pageSize);

        try {
            Pair<Integer, String> response = OkHttpUtil.postWithCode(url, headers,
                OkHttpUtil.getRequestBody(jsonBodyObject));

            if (UNAUTHORIZED.equals(response.second)) {
                log.error("Authentication failed: {}", response);
                throw new PreviewException(response.second);
            }

            log.info("get diff response: {}", response);
            JSONObject responseObj = JSON.parseObject(response.second);
            // Non-200 bodies are parsed first so that the kernel's "error" field can become the
            // exception message; a non-JSON error body fails in parseObject instead.
            if (response.first != 200) {
                throw new PreviewException(responseObj.getString("error"));
            }
            // The revert, summary, diffs and pagination entries are read without checks; a missing
            // object causes a NullPointerException, which the catch below turns into a
            // PreviewException.
            String diff = responseObj.getJSONObject("revert").getString("diff");
            Integer additions = responseObj.getJSONObject("summary").getInteger("additions");
            Integer deletions = responseObj.getJSONObject("summary").getInteger("deletions");
            Integer files = responseObj.getJSONObject("summary").getInteger("files");
            String diffs = responseObj.getJSONArray("diffs").toJSONString();
            JSONObject pagination = responseObj.getJSONObject("pagination");
            JSONObject rsp = new JSONObject();
            // hasChanges is true when the summed counts are positive, e.g. additions 0, deletions
            // 3, files 1 gives 4 > 0; a null count throws while unboxing.
            rsp.put("hasChanges", (additions + deletions + files) > 0);
            rsp.put("changedFiles", files);
            rsp.put("diff", diff);
            rsp.put("pagination", pagination);
            if (needDiffs) {
                rsp.put("diffs", diffs);
            }
            return rsp;
        } catch (Exception e) {
            log.error("get diff json error: ", e);
            throw new PreviewException(e.getMessage());
        }
    }

    /**
     * Revert to message checkpoint and send result back to UI.
     *
     * @param project project
     * @param sessionId sessionId
     * @param messageId messageId
     * @param checkpointId checkpointId
     */
    public void revertToCheckpoint(Project project, String sessionId, String messageId, String checkpointId) {
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                String projectPath = project.getBasePath();
                // The revert yields false for an Unauthorized body or a response without a revert
                // object; I/O and parse errors go to the catch branch instead.
                boolean isSuccess = revert(projectPath, sessionId, messageId);

                if (isSuccess) {
                    // A recursive, asynchronous refresh from the project root lets the IDE pick up
                    // the files the kernel rewrote on disk; it runs only after a successful
                    // revert.
                    VfsUtil.markDirtyAndRefresh(true, true, true, project.getBaseDir());
                }

                log.info("revert result: {}", isSuccess);
                Map<String, Object> resultData = new HashMap<>();
                resultData.put("checkpointId", checkpointId);
                resultData.put("isSuccess", isSuccess);
                resultData.put("message", isSuccess ? "Revert success" : "Revert failed");
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessageGetType.ROLLBACK_TO_CHECKPOINT.getType());
                chatMessage.setValue(JSON.toJSONString(resultData));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false,
                    false);
            } catch (Exception e) {
                log.error("Failed to Revert to checkpoint", e);
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setType(ChatMessageGetType.ROLLBACK_TO_CHECKPOINT.getType());
                // This failure reply carries no checkpointId, unlike the reply built in the try
                // block.
                chatMessage.setValue(JSON.toJSONString(
                    Map.of("isSuccess", false, "message", "Failed to Revert: " + e.getMessage())));
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false,
                    false);
            }
        });
    }

    /**
     * Success is judged only by whether a revert object is present in the response body; the HTTP
     * status code is not read.
     */
    private boolean revert(String projectPath, String sessionId, String messageId) throws IOException {
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        Map<String, String> requestBody = new HashMap<>();
        requestBody.put("messageID", messageId);
        String tempUrl = CodeAgentKernelService.getKernelServerAddress()
            + String.format("/cag/session/%s/revert?directory=%s", sessionId,
                URLEncoder.encode(projectPath, StandardCharsets.UTF_8));
        String response = OkHttpUtil.post(tempUrl, header, OkHttpUtil.getRequestBody(requestBody));

        if (UNAUTHORIZED.equals(response)) {
            log.error("Authentication failed: {}", response);
            return false;
        }
        // A body that is not a JSON object throws here, and revertToCheckpoint reports that as a
        // failure.
        JSONObject responseObj = JSON.parseObject(response);
        JSONObject revert = responseObj.getJSONObject("revert");
        return revert != null;
    }

    /**
     * get the diff of the file.
     *
     * @param project project
     * @param sessionId sessionId
     * @param messageId messageId
     * @param checkpointId checkpointId
     * @param fileName fileName
     * @param pageIndex pageIndex
     * @param pageSize pageSize
     */
    public void getFileDetailDiff(Project project, String sessionId, String messageId, String checkpointId,
                                  String fileName, Integer pageIndex, Integer pageSize) {
        // Failures are only logged and no chat message is sent, because the result of this path is
        // the IDE diff window.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            try {
                showFileDiffInIDEA(project, sessionId, messageId, checkpointId, fileName, pageIndex, pageSize);
            } catch (Exception e) {
                log.error("Failed to show file detail diff in IDEA", e);
            }
        });
    }


    private void showFileDiffInIDEA(Project project, String sessionId, String messageId, String checkpointId,
                                    String fileName, Integer pageIndex, Integer pageSize) throws Exception {
        // The work runs in a further executor task whose Future is not kept, so exceptions thrown
        // inside it, such as the IllegalArgumentException below, do not reach the catch in
        // getFileDetailDiff.
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            VirtualFile currentFile = findVirtualFileInProject(project, fileName);
            String commitContent = null;
            try {
                // Any failed lookup, including a file that is not in the returned diffs, leaves
                // commitContent null, and the diff still opens if the file exists locally.
                commitContent = getFileContentByMessageId(project, sessionId, messageId, fileName, pageIndex,
                    pageSize);
            } catch (Exception e) {
                log.error("getFileContentByMessageId error: {}", e.getMessage(), e);
            }

            // A name is rejected only when both sides are missing; if one side is missing, that
            // pane is shown empty, e.g. a file no longer on disk shows its checkpoint text against
            // an empty left side.
            if (commitContent == null && currentFile == null) {
                throw new IllegalArgumentException("FileName incorrect: " + fileName);
            }
            showDiffWithSimpleDiffRequest(project, currentFile, commitContent, checkpointId);
        });
    }

    private VirtualFile findVirtualFileInProject(Project project, String fileName) {
        try {
            // fileName is treated as an absolute local path, not as a path relative to the
            // project; refreshAndFindFileByPath returns null when nothing exists there.
            return LocalFileSystem.getInstance().refreshAndFindFileByPath(fileName);
        } catch (Exception e) {
            log.info("Failed to find VirtualFile for {}: {}", fileName, e.getMessage(), e);
            return null;
        }
    }


    private void showDiffWithSimpleDiffRequest(Project project, VirtualFile currentFile, String commitContent,
                                               String checkpointId) {
        // Diff windows must be created on the event dispatch thread, so this step is queued with
        // invokeLater from the pooled thread.
        ApplicationManager.getApplication().invokeLater(() -> {
            try {
                DiffContent leftContent;
                DiffContent rightContent;

                leftContent = (currentFile == null)
                    ? (DiffContent) DiffContentFactory.getInstance().createEmpty()
                    : (DiffContent) DiffContentFactory.getInstance().create(project, currentFile);

                // Whitespace-only checkpoint text counts as absent, so such a file shows an empty
                // right pane.
                rightContent = (commitContent == null || commitContent.trim().isEmpty())
                    ? (DiffContent) DiffContentFactory.getInstance().createEmpty()
                    : (DiffContent) DiffContentFactory.getInstance().create(project, commitContent);

                String title = "Checkpoint '" + checkpointId + "' vs Current File";
                SimpleDiffRequest diffRequest = new SimpleDiffRequest(
                    title, leftContent, rightContent, "Current Version", "Checkpoint Version");

                DiffManager.getInstance().showDiff(project, diffRequest);

                log.info("Successfully displayed diff for checkpoint: {}", checkpointId);
            } catch (Exception e) {
                log.error("Failed to show diff between checkpoint and current file", e);
            }
        });
    }


    private String getFileContentByMessageId(Project project, String sessionId, String messageId, String fileName,
                                             Integer pageIndex, Integer pageSize) throws Exception {
        // The lookup only searches the requested page, so fileName must be among the pageSize
        // entries of pageIndex; diffs was stored as a JSON string, which getJSONArray parses back
        // into an array.
        JSONArray diffs = getDiffJson(project, sessionId, messageId, pageIndex, pageSize, true).getJSONArray("diffs");
        Object diff = diffs.stream().filter(d -> {
            JSONObject diffObj = (JSONObject) d;
            // The match uses exact string equality with the kernel's "file" value, and an entry
            // without that field throws a NullPointerException.
            return diffObj.getString("file").equals(fileName);
        }).findFirst().orElseThrow();

        // The checkpoint side of the diff is the entry's "after" text; if that field is absent,
        // the result is null and the right pane is shown empty.
        return ((JSONObject) diff).getString("after");
    }
}
