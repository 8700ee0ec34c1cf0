/*
 * Supplies the two-round workspace chat flow for the IDE plugin. In round one it gathers a
 * token-limited list of repository file paths, the open file paths, and the selected editor file
 * with its content, which go to the server as a WorkspaceContext; the answer is expected to hold a
 * JSON keyword list. In round two those keywords drive a time-boxed local code search plus a
 * file-name white list loaded once from a bundled resource. The resulting snippets are optionally
 * re-scored by cosine similarity of embeddings fetched over HTTP, then cut to the best three.
 * addWorkspaceRoundTwoTask links the rounds by sending a follow-up question that carries the first
 * round's task parameters.
 */
package com.huawei.snap.chat.postprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.codeelf.common.util.OkHttpUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.Chunk;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchServiceV2;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import okhttp3.RequestBody;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceChatUtil {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceChatUtil.class);

    /**
     * Captures everything between a '# Keywords' heading followed by a json code fence and the
     * closing fence. The quantifier is greedy, so when there are several fences the capture runs
     * to the last newline-plus-fence.
     */
    private static final String KEYWORDS_REGEX = "# Keywords\\n```json\\n([\\s\\S]*)\\n```";

    private static final String CHINESE_REGEX = "[\u4e00-\u9fa5|\\\uFF01|\\\uFF0C|\\\u3002|\\\uFF08|\\" +
            "\uFF09|\\\u300A|\\\u300B|\\\u201C|\\\u201D|\\" +
            "\uFF1F|\\\uFF1A|\\\uFF1B|\\\u3010|\\\u3011]";
    /**
     * Compiled once. calculateToken runs it on single characters, so a match means that character
     * is in the class.
     */
    private static final Pattern CHINESE_REGEX_PATTERN = Pattern.compile(CHINESE_REGEX);
    /**
     * TOP_K is the hit count requested from the local code search; TOP_N is how many snippets
     * sortRetrievedCodeSnippets keeps.
     */
    private static final int TOP_K = 20;
    private static final int TOP_N = 3;

    /**
     * Budget that the editor content and the repository path list are each checked against
     * separately. With the factors below, a character matched by CHINESE_REGEX_PATTERN costs 3.0
     * and any other character costs 0.2, so roughly 833 matched characters or about 12,500 other
     * characters fit.
     */
    private static final int MAX_TOKEN_LIMIT = 2500;
    private static final float CHINESE_FACTOR = 3.0f;
    private static final float OTHER_FACTOR = 0.2f;
    /**
     * Threshold under which a vector magnitude is treated as zero in calculateCosineSimilarity.
     */
    private static final double FLT_ZERO = 0.000001;

    /**
     * Milliseconds to wait for the local keyword search before giving up with no results.
     */
    private static final int SEARCH_KEYCODE_TIMEOUT = 1000;

    /**
     * Compared with VirtualFile.getExtension by exact string match; files with these extensions
     * are left out of the repository path list.
     */
    private static final List<String> BAD_EXTENSIONS =
            List.of("app", "bin", "bmp", "bz2", "class", "csv", "dat", "db", "dll", "dylib",
                    "egg", "eot", "exe", "gif", "gitignore", "glif", "gradle", "gz", "ico", "jar",
                    "jpeg", "jpg", "lo", "lock", "log", "mp3", "mp4", "nar", "o", "ogg", "otf", "p",
                    "pdf", "png", "pickle", "pkl", "pyc", "pyd", "pyo", "rkt", "so", "ss", "svg",
                    "tar", "tsv", "ttf", "war", "webm", "woff", "woff2", "xz", "zip", "zst",
                    "snap");

    /**
     * Fixed score for white-list files. It is also their sort key when no embedding URL is
     * configured.
     */
    private static final double WHITE_LIST_FILE_SIMILARITY = 1.0;

    /**
     * Maps a keyword to candidate file names. It is filled only by the static block and stays
     * empty if the resource is missing.
     */
    private static final Map<String, List<String>> SEARCH_WHITE_LIST = new HashMap<>();

    private static final String SEARCH_WHITE_LIST_PATH = "workspace/searchWhiteList.json";

    static {
        // Reads the bundled JSON array once at class load. Each element holds a 'key' array and a
        // 'value' array, and every key is mapped to the same value list, so a key repeated in a
        // later element replaces the earlier mapping. IO and JSON errors are logged, and the map
        // keeps whatever was put before the failure.
        try (InputStream input = WorkspaceChatUtil.class.getClassLoader().getResourceAsStream(SEARCH_WHITE_LIST_PATH)) {
            if (input != null) {
                String searchWhiteListStr = FileUtil.loadTextAndClose(input);
                JSONArray jsonArray = JSON.parseArray(searchWhiteListStr);
                SEARCH_WHITE_LIST.clear();
                jsonArray.forEach(obj -> {
                    JSONObject jsonObject = JSON.parseObject(obj.toString());
                    List<String> keyList = JSON.parseArray(jsonObject.get("key").toString(), String.class);
                    List<String> valueList = JSON.parseArray(jsonObject.get("value").toString(), String.class);
                    keyList.forEach(key -> {
                        SEARCH_WHITE_LIST.put(key, valueList);
                    });
                });
            }
        } catch (IOException | JSONException ex) {
            log.error("Failed to get SearchWhiteList from json file: " + ex.getMessage(), ex);
        }
    }

    /**
     * Round numbers stored under 'round' in task parameters. They are compared with
     * Integer.equals, so only an Integer 1 or 2 matches.
     */
    public enum ChatRound {
        ROUND_ONE(1),
        ROUND_TWO(2);
        private final Integer round;

        ChatRound(Integer round) {
            this.round = round;
        }

        public Integer getValue() {
            return round;
        }
    }

    /**
     * Used to record workspace context parameters information in the first round
     */
    @lombok.Data
    @lombok.Builder
    @lombok.AllArgsConstructor
    public static class WorkspaceContext {
        /**
         * Relative path of all files in the project repository
         */
        @JSONField(name = "repo_file_paths")
        private List<String> repoFilePaths;
        /**
         * Relative path of all open files in the project
         */
        @JSONField(name = "open_file_paths")
        private List<String> openFilePaths;
        /**
         * Relative path of current document
         */
        @JSONField(name = "editor_file_path")
        private String editorFilePath;
        /**
         * Content of current document
         */
        @JSONField(name = "editor_file_content")
        private String editorFileContent;
    }

    /**
     * Code snippets to be retrieved and corresponding similarity scores
     */
    @lombok.Data
    @lombok.AllArgsConstructor
    public static class RetrievedCodeSnippet implements Comparable {
        @JSONField(name = "file_path")
        private String filePath;
        @JSONField(name = "code_snippet")
        private String codeSnippet;
        /**
         * Excluded from serialization, so only the path and snippet go to the server; the score
         * drives ordering in compareTo.
         */
        @JSONField(serialize = false)
        private double similarity = -1.0;

        /**
         * Orders by descending similarity, then by snippet text, then by file path. A TreeSet
         * therefore keeps its best entry first and treats two snippets as one only when score,
         * text and path all match. Example: comparing a 0.9 snippet with a 0.4 snippet gives -1,
         * placing the 0.9 snippet first.
         */
        @Override
        public int compareTo(@NotNull Object o) {
            if (o instanceof RetrievedCodeSnippet) {
                if (this.similarity < ((RetrievedCodeSnippet) o).similarity) {
                    return 1;
                } else if (this.similarity > ((RetrievedCodeSnippet) o).similarity) {
                    return -1;
                } else {
                    int snippetCompare = this.codeSnippet.compareTo(((RetrievedCodeSnippet) o).codeSnippet);
                    return snippetCompare != 0 ? snippetCompare : this.filePath.compareTo(((RetrievedCodeSnippet) o).filePath);
                }
            }
            return 0;
        }
    }

    /**
     * Request payload for getEmbeddingData; input holds one text per vector wanted, and
     * encoding_format asks for float values.
     */
    @lombok.Data
    private static class EmbeddingRequestBody {
        private String model = "PanguEmbedding_m1.0";
        @JSONField(name = "encoding_format")
        private String encodingFormat = "float";
        private List<String> input;

        public EmbeddingRequestBody(List<String> input) {
            this.input = input;
        }
    }

    /**
     * Parsed embedding reply. Each EmbeddingData carries a vector and the index of the input it
     * belongs to, which getRelatedCode uses to map vectors back to snippets.
     */
    @lombok.Data
    private static class EmbeddingResponseBody {
        private String object;
        private List<EmbeddingData> data;
        private String model;
        private Map<String, Integer> usage;

        @lombok.Data
        private static class EmbeddingData {
            private String object;
            private double[] embedding;
            private int index;
        }
    }

    /**
     * Chooses how the stream is processed. Non-workspace chats, and workspace chats without a
     * round of 1 or 2, take the normal path; round 1 extracts keywords and round 2 answers with
     * retrieved code. For example, a 'round' value stored as the string "1" yields
     * NORMAL_CHAT_PROCESS.
     */
    public static ChatStreamProcessType getWorkspaceChatRound(
            @NotNull String menuTask, @NotNull String agentId, @NotNull Map<String, Object> taskParameters) {
        if (!WorkspaceChatUtil.isWorkspaceChat(menuTask, agentId)) {
            return ChatStreamProcessType.NORMAL_CHAT_PROCESS;
        }
        if (ChatRound.ROUND_ONE.getValue().equals(taskParameters.get("round"))) {
            return ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS;
        } else if (ChatRound.ROUND_TWO.getValue().equals(taskParameters.get("round"))) {
            return ChatStreamProcessType.WORKSPACE_CHAT_PROCESS;
        }
        return ChatStreamProcessType.NORMAL_CHAT_PROCESS;
    }

    /**
     * Determine whether it is in workspace conversation mode based on the current conversation menu task type and Agent
     *
     * @param menuTask menu task
     * @param agentId  agentId
     * @return true -- is workspace conversation false -- not workspace conversation
     */
    public static boolean isWorkspaceChat(@NotNull String menuTask, @NotNull String agentId) {
        // The menu task must match exactly, while the agent id is compared ignoring case.
        return MenuTaskEnum.WORKSPACE.getType().equals(menuTask) &&
                AgentType.WORKSPACE.getType().equalsIgnoreCase(agentId);
    }

    /**
     * Generate parameters for the first round of conversation of workspace Agent
     *
     * @param project  project
     * @param valueMap parameters
     * @return task parameters in the first round
     */
    public static WorkspaceContext createWorkspaceKeywordTaskParameters(Project project, Map<String, Object> valueMap) {
        String menuTask = (String) valueMap.get("menuTask");
        String agentId = (String) valueMap.get("agentId");
        // Returns null for any other mode, so callers must handle a missing context.
        if (!WorkspaceChatUtil.isWorkspaceChat(menuTask, agentId)) {
            return null;
        }
        // Paths and editor content are each trimmed to MAX_TOKEN_LIMIT independently, so the
        // combined context can reach about twice that budget.
        List<String> repoFilePaths = collectRepoFilePathsWithTokenLimit(project);
        log.debug("[Workspace][Round1] Get repoFilePaths finished, size: {}", repoFilePaths == null ? 0 : repoFilePaths.size());
        List<String> openedFilePaths = collectOpenedFilePaths(project);
        log.debug("[Workspace][Round1] Get openedFilePaths finished, size: {}", openedFilePaths == null ? 0 : openedFilePaths.size());
        VirtualFile selectedFile = FileUtils.getSelectedVirtualFile(project);
        log.debug("[Workspace][Round1] Get selectedFile finished, path: {}", selectedFile == null ? "empty" : selectedFile.getCanonicalPath());
        VirtualFile projectBaseFolder = FileUtils.getProjectBaseFolder(project);
        // Uses '/' separators; the path is empty when no file is selected or the project has no
        // base folder.
        String editorFilePath = (selectedFile != null && projectBaseFolder != null) ?
                VfsUtilCore.getRelativePath(selectedFile, projectBaseFolder, '/') : "";
        log.debug("[Workspace][Round1] Get editorFilePath finished");
        String editorFileContent = getFileContentWithTokenLimit(selectedFile);
        log.debug("[Workspace][Round1] Get editorFileContent finished");
        return WorkspaceContext.builder()
                .repoFilePaths(repoFilePaths)
                .openFilePaths(openedFilePaths)
                .editorFilePath(editorFilePath)
                .editorFileContent(editorFileContent)
                .build();
    }

    /**
     * Generate the second round of workspace task
     *
     * @param project     project
     * @param chatMessage last valid chatMessage
     */
    public static void addWorkspaceRoundTwoTask(Project project, ChatMessage chatMessage) {
        Map<String, Object> lastTaskParameters = chatMessage.getTaskParameters();
        // Only a turn whose round is present and not two triggers a follow-up. A round-two turn,
        // or missing parameters, ends the exchange by marking the answer done.
        if (lastTaskParameters != null && !ChatRound.ROUND_TWO.getValue().equals(lastTaskParameters.get("round"))) {
            ChatMessage messageToServer = new ChatMessage();
            messageToServer.setType(ChatMessageGetType.ADD_QUESTION.getType());
            messageToServer.setValue(String.valueOf(chatMessage.getQuestion()));
            // set reAnswer to certain true when it is needed
            messageToServer.setReAnswer(chatMessage.getAttempt() > 1);
            messageToServer.setAttempt(chatMessage.getAttempt());
            // Menu task and agent are set to workspace so that isWorkspaceChat holds for the
            // follow-up.
            messageToServer.setMenuTask(MenuTaskEnum.WORKSPACE.getType());
            messageToServer.setLanguage(chatMessage.getLanguage());
            // The previous value goes into message, the field createWorkspaceSearchTaskParameters
            // reads as the last answer when parsing keywords.
            messageToServer.setMessage(chatMessage.getValue());
            messageToServer.setAgentId(AgentType.WORKSPACE.getType());
            messageToServer.setModuleInfo(chatMessage.getModuleInfo());
            // Inherit tasks in the first round
            messageToServer.setLastTaskParameters(lastTaskParameters);
            // Posted through invokeLater so the chat manager is driven on the UI thread; slash
            // mode is cleared after the question is queued.
            ApplicationManager.getApplication().invokeLater(() -> {
                ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
                chatMessageManager.addQuestionByClick(JSON.toJSONString(messageToServer));
                ChatMessageManager.getInstance(project).setSlash(false);
            });
        } else {
            ChatMessageManager.getInstance(project)
                    .doneTheMessage(chatMessage.getAnswerId(), chatMessage.getMenuTask(), false,
                            ChatMessagePostType.RESPONSE_DONE.getType(),
                            ChatMessageManager.getInstance(project).getMyChatId());
        }
    }

    /**
     * To generate parameters for the second round of conversation of workspace Agent
     *
     * @param project  project
     * @param valueMap parameters
     * @param question user question
     * @return task parameters in the second round
     */
    public static Pair<WorkspaceContext, List<RetrievedCodeSnippet>> createWorkspaceSearchTaskParameters(
            Project project, Map<String, Object> valueMap, String question) {
        // lastTaskParameters is taken from the value map, turned to a string and parsed. Without a
        // 'round' entry, the method returns an empty context and no snippets.
        JSONObject lastTaskParameters = JSON.parseObject(valueMap.getOrDefault("lastTaskParameters", "").toString());
        WorkspaceContext workspaceContext = WorkspaceContext.builder().build();
        List<RetrievedCodeSnippet> retrievedCodeSnippet = new ArrayList<>();
        if (lastTaskParameters != null && lastTaskParameters.get("round") != null) {
            log.debug("[Workspace][Round2] Get lastTaskParameters success");
            // Recovers the context built in round one from the workspace_context entry.
            workspaceContext = JSON.parseObject(lastTaskParameters.getOrDefault("workspace_context", "").toString(),
                    WorkspaceContext.class);
            log.debug("[Workspace][Round2] Parse workspaceContext success");
            String lastAnswer = valueMap.getOrDefault("message", "").toString();
            List<String> keywords = parseKeywords(lastAnswer);
            log.debug("[Workspace][Round2] Parse lastAnswer keywords: {}", keywords);
            // No keywords means no search: the context is returned with an empty snippet list.
            if (keywords == null || keywords.size() == 0) {
                return Pair.create(workspaceContext, retrievedCodeSnippet);
            }
            List<RetrievedCodeSnippet> keyCodeSnippets = getKeyCodeSnippets(project, keywords);
            // Search and white-list results are merged, then ranked and cut to TOP_N by
            // getRelatedCode.
            retrievedCodeSnippet = getRelatedCode(keyCodeSnippets, question);
            log.debug("[Workspace][Round2] Get RelatedCode, size: {}", retrievedCodeSnippet == null ? 0 : retrievedCodeSnippet.size());
        }
        return Pair.create(workspaceContext, retrievedCodeSnippet);
    }

    /**
     * For the workspace agent, a CHAT menu task whose text is not a slash command
     * is reported as the WORKSPACE menu task.
     *
     * @param valueMap parameters
     * @param agentId  agentId
     * @param text     user input text
     * @return new "menuTask"
     */
    public static String getWorkspaceMenuTask(Map<String, Object> valueMap, String agentId, String text) {
        String menuTask = (String) valueMap.get("menuTask");
        // Only the workspace agent is remapped. For example, menuTask CHAT with text 'explain
        // this' becomes WORKSPACE, while '/fix' keeps CHAT.
        if (!AgentType.WORKSPACE.getType().equals(agentId)) {
            return menuTask;
        }
        if (MenuTaskEnum.CHAT.getType().equals(menuTask) && !text.startsWith("/")) {
            return MenuTaskEnum.WORKSPACE.getType();
        }
        return menuTask;
    }

    /**
     * Collect code snippets related to the keywords
     *
     * @param project  project
     * @param keywords keywords extracted by AI
     * @return snippets found by code search and by the white list
     */
    private static List<RetrievedCodeSnippet> getKeyCodeSnippets(Project project, List<String> keywords) {
        // Results from both sources are concatenated with no de-duplication between them, so a
        // file found by both can appear twice with different snippets and scores.
        List<RetrievedCodeSnippet> res = new ArrayList<>();
        // Call LocalCodeSearchService to obtain top_k associated snippets
        VirtualFile projectBaseFolder = FileUtils.getProjectBaseFolder(project);
        List<RetrievedCodeSnippet> keyCodeSnippets =
                searchKeyCodeSnippetsByLocalCodeSearchService(project, keywords, projectBaseFolder);
        res.addAll(keyCodeSnippets);

        // Get code snippets by searching white list
        List<RetrievedCodeSnippet> whiteListCodeSnippets =
                searchWhiteListCodeSnippetsByIdeApi(project, keywords, projectBaseFolder);
        res.addAll(whiteListCodeSnippets);
        return res;
    }

    @NotNull
    private static List<RetrievedCodeSnippet> searchWhiteListCodeSnippetsByIdeApi(
            Project project, List<String> keywords, VirtualFile projectBaseFolder) {
        // A set merges files matched by several keywords, and duplicate keywords are dropped
        // before lookup.
        Set<VirtualFile> whiteListFileSet = new HashSet<>();
        keywords.stream().distinct()
                .map(key -> searchFileInWhiteList(project, key))
                .forEach(fileList -> {
                    if (fileList != null && !fileList.isEmpty()) {
                        whiteListFileSet.addAll(fileList);
                    }
                });
        // Each white-list file contributes its whole text with the fixed
        // WHITE_LIST_FILE_SIMILARITY score. The path is empty when the project has no base folder,
        // and unlike search hits such entries are kept.
        List<RetrievedCodeSnippet> whiteListCodeSnippets = whiteListFileSet.stream()
                .map(whiteListFile -> new RetrievedCodeSnippet(
                        (projectBaseFolder == null) ? "" : VfsUtilCore.getRelativePath(whiteListFile, projectBaseFolder, '/'),
                        LoadTextUtil.loadText(whiteListFile).toString(),
                        WHITE_LIST_FILE_SIMILARITY))
                .collect(Collectors.toList());
        log.info("[Workspace][Round2] Search WhiteListCodeSnippets by IDE API: {}",
                whiteListCodeSnippets.stream().map(snippet -> snippet.getFilePath()).collect(Collectors.toList()));
        return whiteListCodeSnippets;
    }

    @NotNull
    private static List<RetrievedCodeSnippet> searchKeyCodeSnippetsByLocalCodeSearchService(
            Project project, List<String> keywords, VirtualFile projectBaseFolder) {
        LocalCodeSearchServiceV2 searchServiceV2 = LocalCodeSearchServiceV2.getInstance(project);
        // Without the search service, the keyword search contributes nothing.
        if (searchServiceV2 == null) {
            return new ArrayList<>();
        }
        List<Pair<Chunk, Double>> keyChunkList = null;
        try {
            // Runs the search on the common pool and waits at most SEARCH_KEYCODE_TIMEOUT ms. A
            // timeout, interruption or search failure is logged and leaves the list null, which
            // becomes an empty result.
            CompletableFuture<List<Pair<Chunk, Double>>> searchTask =
                    CompletableFuture.supplyAsync(() -> searchServiceV2.searchByKeyWords(keywords, TOP_K));
            keyChunkList = searchTask.get(SEARCH_KEYCODE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.error("Search related CodeSnippets by KeyWords error: {}", e.getMessage());
        }
        List<RetrievedCodeSnippet> keyCodeSnippets = (keyChunkList == null) ? new ArrayList<>() : keyChunkList.stream()
                .map(chunk -> {
                    // Chunk paths are turned into file URLs to look up the virtual file.
                    VirtualFile file = VirtualFileManager.getInstance().findFileByUrl(
                            "file://" + chunk.first.filePath);
                    // distinct uses the Lombok equals over path, snippet and score. Entries whose
                    // file is not found, or that have no base folder, get an empty path and are
                    // then dropped, as are empty snippets.
                    return new RetrievedCodeSnippet(
                            (file != null && projectBaseFolder != null) ? VfsUtilCore.getRelativePath(file, projectBaseFolder, '/') : "",
                            chunk.first.getKeyCode(),
                            chunk.second);
                }).distinct().filter(
                        snippet -> StringUtil.isNotEmpty(snippet.filePath) && StringUtil.isNotEmpty(
                                snippet.codeSnippet)).collect(Collectors.toList());
        log.info("[Workspace][Round2] Search KeyCodeSnippets by LocalCodeSearchService: {}",
                keyCodeSnippets.stream().map(snippet -> snippet.getFilePath()).collect(Collectors.toList()));
        return keyCodeSnippets;
    }

    @Nullable
    private static List<VirtualFile> searchFileInWhiteList(Project project, String key) {
        // Returns null for keywords absent from the white list, which the caller skips.
        if (!SEARCH_WHITE_LIST.containsKey(key)) {
            return null;
        }
        // Search for the current key to find which files in the project are contained
        // and conform to whitelist rules
        List<String> targetFileList = SEARCH_WHITE_LIST.get(key);
        List<VirtualFile> result = new ArrayList<>();
        for (String fileName : targetFileList) {
            // File-name index queries run inside a read action. Candidate names are tried in list
            // order, and the first name with any project-scope match supplies all files of that
            // name; if none matches, the result is null.
            result = ReadAction.compute(() -> {
                List<VirtualFile> vfList = new ArrayList<>(
                        FilenameIndex.getVirtualFilesByName(
                                fileName, GlobalSearchScope.projectScope(project)));
                if (vfList.isEmpty()) {
                    return null;
                }
                return vfList;
            });
            // As long as one of the files matching the whitelist is found, the search will be stopped.
            if (result != null) {
                break;
            }
        }
        return result;
    }

    /**
     * Get output result of the second round
     *
     * @param keyCodeList associated snippets
     * @param question   question asked by users
     * @return result of the second round
     */
    private static List<RetrievedCodeSnippet> getRelatedCode(List<RetrievedCodeSnippet> keyCodeList, String question) {

        // With no embedding URL, snippets are ranked by the scores they came with. Otherwise the
        // question and the snippet texts are embedded in two requests, and if either reply has the
        // wrong count the original scores are kept.
        String retrievalUrl = TsBotServiceUtil.getChatEmbeddingsRetrievalUrl();
        if (StringUtil.isNotEmpty(retrievalUrl)) {
            log.debug("[Workspace][Round2] Get related code by embedding");
            List<String> questionInput = Arrays.asList(question);
            List<EmbeddingResponseBody.EmbeddingData> questionEmbeddingList = getEmbeddingData(questionInput);
            if (questionEmbeddingList == null || questionEmbeddingList.size() != 1) {
                return sortRetrievedCodeSnippets(keyCodeList);
            }
            EmbeddingResponseBody.EmbeddingData questionEmbedding = questionEmbeddingList.get(0);
            List<String> codeSnippetsInput = keyCodeList.stream().map(code -> code.getCodeSnippet()).collect(
                    Collectors.toList());
            List<EmbeddingResponseBody.EmbeddingData> embeddingDataList = getEmbeddingData(codeSnippetsInput);
            if (embeddingDataList == null || embeddingDataList.size() != keyCodeList.size()) {
                return sortRetrievedCodeSnippets(keyCodeList);
            }
            // Scores are reset first, so a snippet whose vector is missing ranks as 0.0; each
            // vector's index selects the snippet it scores.
            keyCodeList.forEach(data -> data.setSimilarity(0.0));
            embeddingDataList.forEach(embeddingData ->
                    keyCodeList.get(embeddingData.getIndex()).setSimilarity(
                            calculateCosineSimilarity(questionEmbedding.embedding, embeddingData.embedding)));
        }
        return sortRetrievedCodeSnippets(keyCodeList);
    }

    @NotNull
    private static List<RetrievedCodeSnippet> sortRetrievedCodeSnippets(List<RetrievedCodeSnippet> keyCodeList) {
        // Keeps the best TOP_N in a TreeSet sorted best-first, and a new snippet replaces the
        // current worst only when it sorts ahead of it. Example with scores 0.2, 0.9, 0.5, 0.7:
        // the set fills with 0.9, 0.5 and 0.2, then 0.7 beats 0.2, and the result is 0.9, 0.7,
        // 0.5.
        TreeSet<RetrievedCodeSnippet> dataTree = new TreeSet<>();
        for (RetrievedCodeSnippet data : keyCodeList) {
            if (dataTree.size() < TOP_N) {
                dataTree.add(data);
                continue;
            }
            if (dataTree.last().compareTo(data) > 0) {
                dataTree.pollLast();
                dataTree.add(data);
            }
        }
        return dataTree.stream().collect(Collectors.toList());
    }

    private static List<EmbeddingResponseBody.EmbeddingData> getEmbeddingData(List<String> input) {
        // Serializes the request and posts it with fresh headers; network errors and non-success
        // codes give an empty list.
        RequestBody requestBody = OkHttpUtil.getRequestBody(new EmbeddingRequestBody(input));
        Pair<Integer, String> response;
        String retrievalUrl = TsBotServiceUtil.getChatEmbeddingsRetrievalUrl();
        try {
            response = OkHttpUtil.postWithCode(retrievalUrl, getHeaders(), requestBody);
        } catch (IOException e) {
            log.error("Get Code Embedding failed error: " + e.getMessage());
            return new ArrayList<>();
        }
        if (!OkHttpUtil.checkResponseCode(response.getFirst())) {
            log.error("Get Code Embedding failed, response code: " + response.getFirst());
            return new ArrayList<>();
        }
        String dataStr = "";
        // The body is read as one SSE message whose leading 'data:' prefix is removed; a body in
        // any other format leaves dataStr empty.
        if (FastJsonUtil.isValidSseMessageFormat(response.second)) {
            dataStr = response.second.replaceFirst("^data:", "");
        }
        WorkspaceChatUtil.EmbeddingResponseBody embeddingResp = null;
        try {
            embeddingResp = JSON.parseObject(dataStr, WorkspaceChatUtil.EmbeddingResponseBody.class);
        } catch (JSONException e) {
            log.error("Parse Embedding Vector Response fail: {}", e.getMessage());
        }
        // A parse failure or null result gives an empty list, which getRelatedCode treats as a
        // count mismatch.
        if (embeddingResp == null) {
            return new ArrayList<>();
        }
        return embeddingResp.getData();
    }

    /**
     * Returns -1.0 for vectors of different length and 0.0 when either magnitude is near zero.
     * Example: [1, 0] and [1, 1] give a dot product of 1 over 1 × √2, about 0.707.
     */
    private static double calculateCosineSimilarity(double[] vectorA, double[] vectorB) {
        if (vectorA.length != vectorB.length) {
            return -1.0;
        }

        double dotProduct = 0.0;
        double normA = 0.0;
        double normB = 0.0;

        for (int i = 0; i < vectorA.length; i++) {
            dotProduct += vectorA[i] * vectorB[i];
            normA += Math.pow(vectorA[i], 2);
            normB += Math.pow(vectorB[i], 2);
        }

        double magnitudeA = Math.sqrt(normA);
        double magnitudeB = Math.sqrt(normB);

        // Avoid float point's comparing
        if (Math.abs(magnitudeA) <= FLT_ZERO || Math.abs(magnitudeB) <= FLT_ZERO) {
            return 0.0;
        }

        return dotProduct / (magnitudeA * magnitudeB);
    }

    /**
     * Get relative paths of all open files in the project
     */
    private static List<String> collectOpenedFilePaths(Project project) {
        // Open files with no relative path to the base folder are dropped.
        VirtualFile[] openedFiles = FileEditorManager.getInstance(project).getOpenFiles();
        if (openedFiles == null || openedFiles.length == 0) {
            return new ArrayList<>();
        }
        VirtualFile projectBaseFolder = FileUtils.getProjectBaseFolder(project);
        return Arrays.stream(openedFiles)
                .map(file -> VfsUtilCore.getRelativePath(file, projectBaseFolder, '/'))
                .filter(file -> file != null)
                .collect(Collectors.toList());
    }

    /**
     * Obtain paths of all files in the project warehouse, and return them when token reaches the upper limit.
     */
    private static List<String> collectRepoFilePathsWithTokenLimit(Project project) {
        // Exclude files with extension in blacklist during traversal
        List<String> repoFilePath = FileUtils.collectRepoFileRelativePath(project, file -> !isBadExtension(file));
        // checkListToken keeps the longest prefix of paths within budget, charging each path its
        // per-character cost. Example: paths of 50 plain characters cost about 10 each, so about
        // 250 of them are kept.
        return checkListToken(repoFilePath).first;
    }

    private static boolean isBadExtension(VirtualFile file) {
        // Null files and files without an extension count as acceptable.
        if (file != null && file.getExtension() != null && BAD_EXTENSIONS.contains(file.getExtension())) {
            return true;
        }
        return false;
    }

    /**
     * Get the content of the current editor, and return the content matching the token limit
     */
    private static String getFileContentWithTokenLimit(VirtualFile vf) {
        if (vf == null) {
            return "";
        }
        String content = "";
        try {
            // Decoded with the file's own charset. A read failure is logged and yields an empty
            // string, and the text is then cut at the token budget.
            content = new String(vf.contentsToByteArray(), vf.getCharset());
        } catch (IOException e) {
            log.error("Failed to get content from file: {}", e.getMessage());
        }
        return checkStringToken(content).first;
    }

    /**
     * Scores one character as passed by checkStringToken. A longer string would be scored as a
     * whole by any match, not per character.
     */
    private static float calculateToken(String content) {
        Matcher m = CHINESE_REGEX_PATTERN.matcher(content);
        if (m.find()) {
            return CHINESE_FACTOR;
        }
        return OTHER_FACTOR;
    }

    /**
     * Adds per-character costs and stops before the character that would push the total over
     * MAX_TOKEN_LIMIT, returning the kept prefix and its cost. Example: for 900 matched characters
     * at 3.0 each, 833 are kept at 2499, since the 834th would reach 2502.
     */
    private static Pair<String, Float> checkStringToken(String content) {
        float sumToken = 0.f;
        for (int i = 0; i < content.length(); i++) {
            float calculated = calculateToken(String.valueOf(content.charAt(i)));
            if (sumToken + calculated > MAX_TOKEN_LIMIT) {
                return Pair.create(content.substring(0, i), sumToken);
            }
            sumToken += calculated;
        }
        return Pair.create(content, sumToken);
    }

    /**
     * Same cut-off over whole entries: an entry that would exceed the budget ends the list there,
     * even if later, shorter entries would fit. The returned list is a subList view of the input.
     */
    private static Pair<List<String>, Float> checkListToken(List<String> fileMenu) {
        float sumToken = 0.f;
        for (int i = 0; i < fileMenu.size(); i++) {
            float calculated = checkStringToken(fileMenu.get(i)).second;
            if (sumToken + calculated > MAX_TOKEN_LIMIT) {
                return Pair.create(fileMenu.subList(0, i), sumToken);
            }
            sumToken += calculated;
        }
        return Pair.create(fileMenu, sumToken);
    }

    @NotNull
    private static Map<String, String> getHeaders() {
        // Each call builds new headers, so every request gets a fresh trace id and the current
        // login token.
        Map<String, String> headers = new HashMap<>();
        headers.put("agent-type", AgentType.INFERHUB_AGENT.getType());
        headers.put("X-Auth-Token", LoginService.getInstance().getToken());
        headers.put("x-snap-traceid", TsBotServiceUtil.getNewTraceId());
        return headers;
    }

    private static List<String> parseKeywords(String content) {
        // Example: an answer containing '# Keywords', then a json fence holding ["login", "token"]
        // and a closing fence, yields those two strings. No match, or invalid JSON, gives an empty
        // list.
        Pattern pattern = Pattern.compile(KEYWORDS_REGEX);
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            try {
                String keywordsStr = matcher.group(1);
                return JSON.parseArray(keywordsStr, String.class);
            } catch (JSONException e) {
                log.error("Parse Workspace Keywords fail: {}", e.getMessage());
            }
        }
        return new ArrayList<>();
    }


}
