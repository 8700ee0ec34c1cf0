/*
 * Gathers the IDE's highlight diagnostics for open files and reports them, with line ranges, as a
 * JSON string for the agent and the chat UI. The tool holds a nullable project and hands it to a
 * fresh invocation for each call. The invocation first asks for the diagnostics of all opened
 * files, then maps up to 20 open editors to their documents, turns each file's diagnostics into
 * capped "L<start>-<end> : message" lines, and serializes the result. Each run that returns
 * normally sends one RETURN_READ_LINTS_RESULT event and returns the same
 * name/protocol_version/excResult map as the tool result.
 */
package com.huawei.snap.chat.agent.askagent.codemate.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.codeelf.common.context.ProblemsContextUtil;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseDeclarativeTool;
import com.huawei.snap.chat.agent.askagent.codemate.core.BaseToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.CancellationToken;
import com.huawei.snap.chat.agent.askagent.codemate.core.DefaultToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.MapParamsSupport;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolErrorType;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolEventCallback;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolInvocation;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolKind;
import com.huawei.snap.chat.agent.askagent.codemate.core.ToolResult;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registered tool execution class
 */
public class ReadLintsTool extends BaseDeclarativeTool<ReadLintsTool.Params, ToolResult>
    implements MapParamsSupport<ReadLintsTool.Params> {
    /**
     * The "name" field of every payload and the tool name in error results both use this value.
     */
    public static final String TOOL_NAME = "read_lints";

    private final Project project;

    /**
     * The project may be null; it is stored as is and passed unchanged to every invocation this
     * tool creates.
     */
    public ReadLintsTool(@Nullable Project project) {
        super(TOOL_NAME, "ReadLints", "Display the diagnostic information of the current project.",
            ToolKind.OTHER, createSchema());
        this.project = project;
    }

    @Override
    public boolean canStreamOutput() {
        return super.canStreamOutput();
    }

    @Override
    public Params convertParams(Map<String, Object> params) {
        return Params.fromMap(params);
    }

    @Override
    protected ToolInvocation<Params, ToolResult> createInvocation(Params params) {
        return new ReadLintsInvocation(params, project);
    }

    /**
     * Registered Parameter class
     */
    @Data
    public static class Params {
        @JsonProperty("description")
        private String description;

        /**
         * A missing "description" key yields "", but a present value that is not a String makes
         * the cast throw ClassCastException.
         */
        public static Params fromMap(Map<String, Object> map) {
            Params params = new Params();
            params.setDescription((String) map.getOrDefault("description", ""));
            return params;
        }
    }

    /**
     * Each call returns a new empty map, so the base tool receives no parameter entries.
     */
    private static Map<String, Object> createSchema() {
        return new HashMap<>();
    }

    private static class ReadLintsInvocation extends BaseToolInvocation<Params, ToolResult> {
        private final Project project;

        public ReadLintsInvocation(Params params, Project project) {
            super(params, TOOL_NAME, "ReadLints");
            this.project = project;
        }

        @Override
        protected ToolResult doExecute(CancellationToken token) throws Exception {
            // Delegates with a null callback; the two-argument overload uses neither the token nor
            // the callback.
            return doExecute(token, null);
        }

        @Override
        protected ToolResult doExecute(CancellationToken token, ToolEventCallback eventCallback) {
            // Only IOException becomes an EXECUTION_FAILED result; any other exception propagates
            // to the caller.
            try {
                return doReadLints();
            } catch (IOException e) {
                return ToolResult.error("Error read lints: " + e.getMessage(), TOOL_NAME,
                    ToolErrorType.EXECUTION_FAILED);
            }
        }

        private ToolResult doReadLints() throws IOException {
            // The map is keyed by file path, and those keys must match VirtualFile paths for the
            // lookup at the filter step to find a document.
            Map<String, List<HighlightInfo>> allOpenedFilesDiagnostics = ProblemsContextUtil.getAllOpenedFilesDiagnostics(project);
            // Both checks catch the case where no file has at least one diagnostic; the UI event
            // and the returned map then carry the fixed "No linter errors found." text instead of
            // a JSON array.
            if (allOpenedFilesDiagnostics.isEmpty() || checkHighlightInfosIsEmpty(allOpenedFilesDiagnostics)) {
                Map<String, Object> map = Map.of(
                        "name", TOOL_NAME,
                        "protocol_version", "V3",
                        "excResult", "No linter errors found."
                );
                JSONObject jsonObject = new JSONObject();
                jsonObject.putAll(map);
                new DefaultToolEventCallback(project).sendEvent(ChatMessageGetType.RETURN_READ_LINTS_RESULT.getType(), jsonObject.toJSONString());
                return ToolResult.builder().llmContent(map).name(TOOL_NAME).build();
            }
            Map<String, Document> allOpenedFilesDocument = new HashMap<>();
            FileEditor[] allEditors = FileEditorManager.getInstance(project).getAllEditors();
            // Only the first 20 editors in getAllEditors order are scanned, so diagnostics of
            // files opened beyond that are dropped.
            int maxEditors = Math.min(20, allEditors.length);
            for (int i = 0; i < maxEditors; i++) {
                FileEditor editor = allEditors[i];
                // PSI and document lookups run inside ReadAction.compute because they need read
                // access to the IDE model.
                PsiFile psiFile = ReadAction.compute(() -> PsiManager.getInstance(project)
                        .findFile(editor.getFile()));
                // Editors with no PSI file or with an empty path are skipped, so they never get a
                // document entry.
                if (psiFile != null && !psiFile.getVirtualFile().getPath().isEmpty()) {
                    Document document = ReadAction.compute(() -> FileDocumentManager.getInstance()
                            .getDocument(psiFile.getVirtualFile()));
                    // getDocument can return null, and such a null is stored here; the filter
                    // below treats it like an absent file.
                    allOpenedFilesDocument.put(psiFile.getVirtualFile().getPath(), document);
                }
            }
            Map<String, List<String>> allDiagnosticsResult = new HashMap<>();
            for (Map.Entry<String, List<HighlightInfo>> entry : allOpenedFilesDiagnostics.entrySet()) {
                String filePath = entry.getKey();
                List<HighlightInfo> diagnostics = entry.getValue();
                // Files with no diagnostics or no matching document are left out; if every file is
                // left out, excResult becomes "[]" rather than the no-errors text.
                if (diagnostics == null || diagnostics.isEmpty() || allOpenedFilesDocument.get(filePath) == null) {
                    continue;
                }
                Document document = allOpenedFilesDocument.get(filePath);
                List<String> errorInfoList = getErrorInfoList(diagnostics, document);
                allDiagnosticsResult.put(filePath, errorInfoList);
            }
            String result = convertAllDiagnosticsResultToString(allDiagnosticsResult);
            JSONObject jsonObject = new JSONObject();
            Map<String, Object> map = Map.of(
                    "name", TOOL_NAME,
                    "protocol_version", "V3",
                    "excResult", result
            );
            jsonObject.putAll(map);
            // The UI receives the same three keys as the no-errors branch, serialized to a JSON
            // string, while the agent gets the map itself.
            new DefaultToolEventCallback(project).sendEvent(ChatMessageGetType.RETURN_READ_LINTS_RESULT.getType(), jsonObject.toJSONString());
            return ToolResult.builder().llmContent(map).name(TOOL_NAME).build();
        }

        /**
         * Returns true when every list is null or empty, and also for an empty map, since
         * noneMatch over nothing is true.
         */
        private boolean checkHighlightInfosIsEmpty(Map<String, List<HighlightInfo>> allOpenedFilesDiagnostics) {
            return allOpenedFilesDiagnostics.values().stream()
                    .noneMatch(diagnostics -> diagnostics != null && !diagnostics.isEmpty());
        }

        @Override
        public String getDescription() {
            return "";
        }
    }

    @NotNull
    private static List<String> getErrorInfoList(List<HighlightInfo> diagnostics, Document document) {
        List<String> errorInfoList = new ArrayList<>();
        int count = 0;
        // At most 51 entries are built per file so that truncation can be detected below.
        int maxErrors = 51;
        for (HighlightInfo diagnostic: diagnostics) {
            if (count >= maxErrors) {
                break;
            }
            int startOffset = diagnostic.getStartOffset();
            int endOffset = diagnostic.getEndOffset();
            // getLineNumber is 0-based, so adding 1 gives editor line numbers; a diagnostic
            // spanning the first and third lines becomes "L1-3 : message".
            int startLine = document.getLineNumber(startOffset) + 1;
            int endLine = document.getLineNumber(endOffset) + 1;
            String lineRange = "L" + startLine + "-" + endLine + " : ";
            String errorInfo = diagnostic.getDescription();
            errorInfoList.add(lineRange + errorInfo);
            count++;
        }
        // With 51 or more diagnostics the 51st entry is swapped for "......", so a file with 80
        // diagnostics shows 50 lines plus "......", while one with exactly 50 shows all 50 and no
        // marker.
        if (diagnostics.size() >= maxErrors) {
            errorInfoList.remove(errorInfoList.size() - 1);
            errorInfoList.add("......");
        }
        return errorInfoList;
    }

    /**
     * Serializes the per-file diagnostics into a JSON array of filePath/errorList objects.
     */
    public static String convertAllDiagnosticsResultToString(Map<String, List<String>> allDiagnosticsResult) {
        // Array order follows HashMap iteration and is not fixed, e.g.
        // [{"filePath":"/p/A.java","errorList":["L2-2 : msg"]}].
        JSONArray resultArray = new JSONArray();
        for (Map.Entry<String, List<String>> entry : allDiagnosticsResult.entrySet()) {
            String filePath = entry.getKey();
            List<String> diagnostics = entry.getValue();
            JSONObject obj = new JSONObject();
            obj.put("filePath", filePath);
            obj.put("errorList", diagnostics);
            resultArray.add(obj);
        }
        return resultArray.toJSONString();
    }

}
