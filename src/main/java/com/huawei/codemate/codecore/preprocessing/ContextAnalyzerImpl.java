/*
 * Builds the context that accompanies a code-completion request at the editor caret, returned as a
 * JSON string of named fields plus a comma-joined list of workspace-relative file paths.
 * getXlContext passes the request to getCrossFileContent. That method resolves the project and PSI
 * file and optionally runs a local similarity search. It then picks exactly one language branch,
 * based on file extension, language string and enabled plugins, to gather cross-file snippets,
 * text around the cursor and a search query. Most paths serialize the result through
 * concatenateXLContentV2; the ArkTS-family branch returns early through concatenateXlContentV3.
 * Phase timings are kept in two instance fields, so the getters report only the most recent call,
 * and other entry points supply refined above/below text, a C/C++ retrieval-only query and an
 * empty extension context.
 */
package com.huawei.codemate.codecore.preprocessing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huawei.code.spirit.language.CppFimTextSupport;
import com.huawei.code.spirit.language.CppXlExtractor;
import com.huawei.code.spirit.retrieval.RetrievalOnlyQuery;
import com.huawei.code.spirit.retrieval.RetrievalOnlyUtils;
import com.huawei.code.spirit.xl.CppCodeSearchQueryExtractor;
import com.huawei.code.spirit.xl.JsTsFimSupport;
import com.huawei.code.spirit.xl.JsTsXLExtractor;
import com.huawei.code.spirit.xl.PythonXlExtractor;
import com.huawei.code.spirit.xl.VueXLExtractor;
import com.huawei.codemate.codecore.preprocessing.intention.IntentionRecognizer;
import com.huawei.codemate.codecore.preprocessing.intention.IntentionRecognizerFactory;
import com.huawei.codemate.codecore.preprocessing.intention.handlers.HandlerChain;
import com.huawei.codemate.codecore.preprocessing.intrafilecontext.IntraFileContextProcessor;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.Chunk;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchService;
import com.huawei.codemate.codecore.preprocessing.localcodesearch.LocalCodeSearchServiceV2;
import com.huawei.codemate.codecore.preprocessing.truncation.GeneralTruncationStrategy;
import com.huawei.codemate.codecore.preprocessing.xl.JavaXlExtractor;
import com.huawei.codemate.codecore.preprocessing.xl.RecentChangeExtractor;
import com.huawei.codemate.codecore.preprocessing.xl.WorkSpaceContext;
import com.huawei.codemate.codecore.preprocessing.xl.XlExtractorFactory;
import com.huawei.codemate.codecore.preprocessing.xl.taskspecific.TaskSpecificXlFactory;
import com.huawei.codemate.codecore.preprocessing.xlcache.XlContextCacheService;
import com.huawei.codemate.codecore.service.LocalcoreTimeStampService;
import com.huawei.codemate.codecore.service.OhCppReflectService;
import com.huawei.codemate.codecore.service.ReflectService;
import com.huawei.codemate.localcore.api.ContextAnalyzer;
import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.huawei.localcore.common.model.Context;
import com.huawei.localcore.common.model.FimText;
import com.huawei.localcore.common.util.CommonUtil;
import com.huawei.localcore.common.util.GlobalConstants;
import com.huawei.localcore.common.util.PluginInfoUtils;
import com.huawei.localcore.common.utils.IDEUtils;
import com.huawei.localcore.common.xl.XlCacheSwitch;
import com.huawei.localcore.common.xl.XlContextFileCache;
import com.huawei.localcore.common.xl.XlExtractor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The two timing fields are plain instance state written by each getCrossFileContent call, so
 * overlapping calls on one instance overwrite each other and the getters return whichever write
 * came last.
 */
public class ContextAnalyzerImpl implements ContextAnalyzer {
    private final static Logger log = LoggerFactory.getLogger(ContextAnalyzerImpl.class);
    /**
     * Milliseconds spent in the local code search during the latest getCrossFileContent call; set
     * to 0 when the search is disabled.
     */
    private long localCodeSearchTimeCost;
    /**
     * Milliseconds from the end of the local search phase to the point where the context JSON is
     * finished.
     */
    private long xlContextExtractionTimeCost;
    /**
     * Shared Gson with default settings, used by concatenateXLContentV2; unlike toJson it keeps
     * Gson's default HTML escaping, so characters such as '<' appear as unicode escapes in its
     * output.
     */
    private static Gson gson = new Gson();

    /**
     * Reads the threshold property on every call and parses it as a double; a value that does not
     * parse falls back to 1.0, and with that fallback a search hit is used only if its score is
     * strictly greater than 1.0.
     */
    private static double getMinimumSimilarity() {
        try {
            String similarity = GlobalConstants.getProperties("local.search.minimum.similarity");
            return Double.parseDouble(similarity);
        } catch (NumberFormatException e) {
            log.error("Failed to load default similarity threshold from property file! 1.0 will be used!");
            return 1.0;
        }
    }

    /**
     * Read once when the class loads; in the shown code it only appears in the rejection log
     * message, while the comparison itself calls getMinimumSimilarity again.
     */
    private static final double SIMILARITY_THRESHOLD = getMinimumSimilarity();

    @Override
    public WorkSpaceContext getXlContext(Editor editor, String language, String signature,
            boolean isRemoteCodeSearchEnabled, boolean isLocalCodeSearchEnabled, String triggerType,
            List<String> xlContextExtractionParas) {
            // The parameter order differs from this method's own: language and signature are
            // passed in swapped positions to match getCrossFileContent.
            return getCrossFileContent(editor, signature, language, isRemoteCodeSearchEnabled, isLocalCodeSearchEnabled, triggerType, xlContextExtractionParas);
    }

    /**
     * Runs the optional local search first and then one language-specific extraction, always
     * ending in a WorkSpaceContext. The first value is the serialized field map and the second is
     * the relative paths of files that contributed cross-file context.
     */
    private WorkSpaceContext getCrossFileContent(Editor editor, String signature, String language,
                                                boolean isRemoteCodeSearchEnabled, boolean isLocalCodeSearchEnabled,
                                                String triggerType, List<String> xlContextExtractionParas) {
        // Resets the shared timestamp record first, so the search and core times set below belong
        // to this request only.
        LocalcoreTimeStampService.clear();
        Project project = editor.getProject();
        // Without a project or PSI file there is nothing to analyse; an empty context is returned
        // and no timings are recorded.
        if (project == null) {
            return new WorkSpaceContext("", "");
        }
        // PSI and editor state must be read under a read action, which is why each lookup here is
        // wrapped in ReadAction.compute.
        PsiFile psiFile = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
        if (psiFile == null) {
            return new WorkSpaceContext("", "");
        }
        // The lower-cased default extension only decides whether the Java branch is taken; the
        // other branches test the language string or the file path suffix.
        String ext = psiFile.getFileType().getDefaultExtension().toLowerCase(Locale.ROOT);
        String searchResult = "";
        // The caret offset is read once and passed to every extractor, so all parts of the context
        // describe the same position even if the caret moves meanwhile.
        int offset = ReadAction.compute(() -> editor.getCaretModel().getOffset());
        long timeStampStart = System.currentTimeMillis();
        long timeStampMiddle;
        if (isLocalCodeSearchEnabled) {
            searchResult = ReadAction.compute(() -> invokeLocalCodeSearchServiceV2(project, editor, offset));
            timeStampMiddle = System.currentTimeMillis();
            localCodeSearchTimeCost = timeStampMiddle - timeStampStart;
            LocalcoreTimeStampService.setLocalCodeSearchTime(timeStampStart, timeStampMiddle);
        } else {
            // With search disabled, the middle timestamp equals the start, so the search phase
            // records zero duration and extraction is measured from the same instant.
            timeStampMiddle = timeStampStart;
            localCodeSearchTimeCost = 0;
            LocalcoreTimeStampService.setLocalCodeSearchTime(timeStampStart, timeStampMiddle);
        }



        // Defaults used when no branch fills a field; "[]" keeps xl_content a valid empty JSON
        // array rather than an empty string.
        String xlContent = "[]";
        String methodBodyBeforeCursor = "";
        String methodBodyAfterCursor = "";
        String fimSurroundingText = "";
        String remoteCodeSearchQuery = "";
        String workspaceFilePath ="";
        // 任务场景信息
        String scenario = "general_gen";
        // 场景特化的上下文
        Map<String, String> scenarioSpecificXl = new LinkedHashMap<>();
        // With the cache switch on, the per-file cache from the cache service is shared by the
        // extractors for this file; otherwise null is passed and they work without it.
        XlContextFileCache cache;
        if (XlCacheSwitch.getServiceStatus()) {
            // 获取当前文件的cache，提取上下文时复用
            cache = XlContextCacheService.getInstance(project).getService(psiFile);
        } else {
            cache = null;
        }
        String editableRegionBeforeFim = "";
        String editableRegionAfterFim = "";
        String codeContextBeforeEditableRegion = "";
        String codeContextAfterEditableRegion = "";
        String recentChange = "";
        // Any exception in a branch is logged below, and the fields keep whatever values were set
        // before the failure; they are still concatenated, so a partly filled context can be
        // returned.
        try {
            // Branches are tested in order and only the first match runs. For example, JavaScript
            // or TypeScript with ArkTS support enabled always takes the ArkTS branch and never
            // reaches the later JS/TS branch, even if that branch yields nothing.
            if ("java".equals(ext) && CommonUtil.hasEnableJavaPlugin()) {
                // 意图识别
                IntentionRecognizer recognizer =
                    ReadAction.compute(() -> IntentionRecognizerFactory.getInstance()
                        .getRecognizerByLang(language));
                // Task characteristics are derived from the trigger type, the caret and the PSI
                // element classes for fields, methods and classes; the recognizer then turns them
                // into a scenario that replaces the "general_gen" default.
                TaskCharacteristics characteristics =
                    ReadAction.compute(() -> recognizer.analyzeTaskCharacteristics(
                            triggerType,
                            project,
                            psiFile,
                            offset,
                            PsiField.class,
                            PsiMethod.class,
                            PsiClass.class));
                scenario = ReadAction.compute(() -> recognizer.recognize(characteristics, new HandlerChain()));

                log.info("[Scenario]:{}", scenario);

                // 通用的上下文
                List<Pair<Context, List<String>>> contextList = collectGeneralXlContent(
                    project,
                    psiFile,
                    offset,
                    language,
                    scenario,
                    characteristics,
                    xlContextExtractionParas,
                    cache);
                // Paths are made relative to the project base before the context list is
                // serialized with toJson.
                workspaceFilePath = getWorkspaceFilePath(contextList, project);
                xlContent = toJson(contextList);



                // In this branch only the after-cursor method body is filled;
                // function_body_before_cursor keeps its empty default.
                methodBodyAfterCursor = IntraFileContextProcessor.getmethodBodyAfterCursor(psiFile, offset);
                // The lambda below needs an effectively final variable, and scenario was
                // reassigned above, so its current value is copied first.
                String scenarioTmp = scenario;
                // 场景特化的上下文
                scenarioSpecificXl = ReadAction.compute(() -> collectScenarioSpecificXlContent(scenarioTmp, characteristics, project, psiFile, offset));
                // RC查询query
                remoteCodeSearchQuery = ReadAction.compute(() -> JavaXlExtractor.extractRemoteCodeSearchQuery(psiFile, offset));

                // 文件内上下文
                List<String> numberedLines = RecentChangeExtractor.getInstance(project).getLineNumAroundCaret(project, psiFile, offset);
                editableRegionBeforeFim = numberedLines.get(0);
                editableRegionAfterFim = numberedLines.get(1);
                codeContextBeforeEditableRegion = numberedLines.get(2);
                codeContextAfterEditableRegion = numberedLines.get(3);

                // 最近的修改
                recentChange = RecentChangeExtractor.getInstance(project).getLastDiff();
            } else if (PluginInfoUtils.supportArkTs() && ("arkts".equals(language) || "typescript".equals(language)
                    || "javascript".equals(language))) {

                // Cross-file extraction runs only when this query is present; if it is absent, the
                // branch does nothing and the request falls through to the V2 output with
                // defaults.
                Optional<String> queryOptional =
                    ReflectService.getInstance().getArkTSCrossFileContent(psiFile, offset);
                if (queryOptional.isPresent()) {
                    remoteCodeSearchQuery = queryOptional.get();
                    XlExtractor extractor = XlExtractorFactory.getInstance()
                        .getExtractor(language);
                    // No task characteristics are computed for this branch, so null is passed in
                    // their place.
                    List<Pair<Context, List<String>>> contextList = extractor.getContextInProject(
                        project,
                        psiFile,
                        offset,
                        null,
                        xlContextExtractionParas,
                        cache);
                    workspaceFilePath = getWorkspaceFilePath(contextList, project);
                    xlContent = toJson(contextList);

                    // 代码补全场景使用
                    Pair<String, String> belowTextForFunctionCompletion =
                        extractor.getBelowTextForFunctionCompletion(psiFile, offset);

                    // Unlike the common path at the end, the end timestamp here is taken before
                    // the JSON is assembled.
                    long timeStampEnd = System.currentTimeMillis();
                    String ret = concatenateXlContentV3(
                        signature,
                        isRemoteCodeSearchEnabled,
                        xlContent,
                        searchResult,
                        belowTextForFunctionCompletion.getFirst(),
                        belowTextForFunctionCompletion.getSecond(),
                        remoteCodeSearchQuery);
                    xlContextExtractionTimeCost = timeStampEnd - timeStampMiddle;
                    LocalcoreTimeStampService.setLocalCoreTime(timeStampMiddle, timeStampEnd);
                    // Returns early in the V3 format, which has no scenario, FIM or
                    // editable-region fields.
                    return new WorkSpaceContext(ret, workspaceFilePath);
                }
            } else if (("c".equals(language) || "cpp".equals(language)) && PluginInfoUtils.supportOhos()) {
                OhCppReflectService ohCppReflectService = OhCppReflectService.getInstance();

                // The token limit from the global constants bounds the collected context. The
                // returned string is used as xl_content directly, without toJson, and the
                // workspace path list stays empty in this branch.
                Optional<String> xlContextOptional = ohCppReflectService.getOhCppCrossFileContent(project, psiFile,
                        offset, GlobalConstants.getMaxXlContextTokenNum(), cache);
                if (xlContextOptional.isPresent()) {
                    xlContent = xlContextOptional.get();
                }

                // Each optional result is applied on its own; any that is absent leaves the
                // matching default in place.
                Optional<Pair<String, String>> fimSurroundingTextOptional = ohCppReflectService
                        .getFimSurroundingText(psiFile, offset);
                if (fimSurroundingTextOptional.isPresent()) {
                    methodBodyBeforeCursor = fimSurroundingTextOptional.get().first;
                    methodBodyAfterCursor = fimSurroundingTextOptional.get().second;
                }

                Optional<String> queryOptional = ohCppReflectService.getRemoteCodeSearchQuery(psiFile, offset);
                if (queryOptional.isPresent()) {
                    remoteCodeSearchQuery = queryOptional.get();
                }
            } else if (psiFile.getVirtualFile().getPath().endsWith(".vue") && CommonUtil.hasEnableVuePlugin()) {
                fimSurroundingText = ReadAction.compute(() ->VueXLExtractor.getNearString(psiFile, offset));
                remoteCodeSearchQuery = ReadAction.compute(() -> VueXLExtractor.extractRemoteCodeSearchQuery(psiFile,offset));
            } else if (psiFile.getVirtualFile().getPath().endsWith(".py") && CommonUtil.hasEnablePythonPlugin()) {
                // Python contributes cross-file context and FIM text but no remote search query.
                List<Pair<Context, List<String>>> contextList
                    = ReadAction.compute(() -> PythonXlExtractor.getDependencyPyClassContext(project,psiFile,offset, cache));
                workspaceFilePath = getWorkspaceFilePath(contextList, project);
                xlContent = toJson(contextList);

                FimText fimText = ReadAction.compute(() ->PythonXlExtractor.getFimSurroundText(psiFile,offset));
                methodBodyBeforeCursor = fimText.getFimAboveText();
                methodBodyAfterCursor = fimText.getFimBelowText();
            } else if ((language.equals("c") ||
                    language.equals("cpp")) && CommonUtil.hasEnableCppPlugin()) { //c语言的表达方式是"c"，而不是"c/c++"
                List<Pair<Context, List<String>>> contextList
                    = ReadAction.compute(() -> new CppXlExtractor().getContextInProject(project, psiFile, offset, cache));
                workspaceFilePath = getWorkspaceFilePath(contextList, project);
                xlContent = toJson(contextList);
                FimText fimText = ReadAction.compute(() -> CppFimTextSupport.getFimText(psiFile, offset));
                methodBodyBeforeCursor = fimText.getFimAboveText();
                methodBodyAfterCursor = fimText.getFimBelowText();
                remoteCodeSearchQuery = ReadAction.compute(() -> new CppCodeSearchQueryExtractor().extractCodeSearchQuery(psiFile, offset));
            } else if (("javascript".equals(language) || "typescript".equals(language))
                    // 检查两种名称的JS插件
                    && (CommonUtil.hasEnablePlugin("JavaScript") || CommonUtil.hasEnablePlugin("JavaScriptLanguage"))) {
                log.info("JS TS scenario!");
                List<Pair<Context, List<String>>> contextList
                    = ReadAction.compute(() -> new JsTsXLExtractor().getContextInProject(project, psiFile, offset, cache));
                workspaceFilePath = getWorkspaceFilePath(contextList, project);
                xlContent = toJson(contextList);
                // FIM补全
                FimText fimText = ReadAction.compute(() -> JsTsFimSupport.getFimSnippet(psiFile, offset));
                methodBodyBeforeCursor = fimText.getFimAboveText();
                methodBodyAfterCursor = fimText.getFimBelowText();
            }
        } catch (Exception es) {
            log.error("Exception happened when collecting xl content: ", es);
        }
        // Every path except the ArkTS early return ends here, so the output always has the full V2
        // key set even after an exception.
        String ret = concatenateXLContentV2(
                signature,
                isRemoteCodeSearchEnabled,
                xlContent,
                searchResult,
                methodBodyBeforeCursor,
                methodBodyAfterCursor,
                scenario,
                scenarioSpecificXl,
                fimSurroundingText,
                remoteCodeSearchQuery,
                editableRegionBeforeFim,
                editableRegionAfterFim,
                codeContextBeforeEditableRegion,
                codeContextAfterEditableRegion,
                recentChange);
        long timeStampEnd = System.currentTimeMillis();
        // Extraction time is measured from the end of the search phase to after concatenation.
        xlContextExtractionTimeCost = timeStampEnd - timeStampMiddle;
        LocalcoreTimeStampService.setLocalCoreTime(timeStampMiddle, timeStampEnd);
        return new WorkSpaceContext(ret, workspaceFilePath);
    }

    /**
     * Keeps only context files whose path starts with the project base path and strips that prefix
     * and one leading slash. For example, base "/p" and file "/p/src/A.java" give "src/A.java".
     * Files outside the base are dropped, duplicates are kept, and an empty list yields "".
     */
    private String getWorkspaceFilePath(List<Pair<Context, List<String>>> xlContext, Project project) {
        List<String> path = new ArrayList<>();
        String basePath = project.getBasePath();
        for (Pair<Context, List<String>> singleContext : xlContext) {
            String filePath = singleContext.first.getVirtualFilePath();
            if (filePath.startsWith(basePath)) {
                String workSpacePath = filePath.substring(basePath.length(), filePath.length());
                if (workSpacePath.startsWith("/")) {
                    workSpacePath = workSpacePath.substring(1, workSpacePath.length());
                }
                path.add(workSpacePath);
            }
        }
        return String.join(",", path);
    }

    private String toJson(Object candidates) {
        // A new Gson with HTML escaping disabled is built on each call, so '<', '>' and '&' in
        // code snippets are written literally.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return gson.toJson(candidates);
    }

    private List<Pair<Context, List<String>>> collectGeneralXlContent(
            Project project,
            PsiFile psiFile,
            int offset,
            String language,
            String scenario,
            TaskCharacteristics characteristics,
            List<String> xlContextExtractionParas,
            XlContextFileCache cache) {
        // The extractor is chosen by both language and recognized scenario, so the same language
        // can produce different general context for different scenarios.
        return XlExtractorFactory.getInstance().
                getExtractorByLangAndScenario(language, scenario)
                .getContextInProject(project, psiFile, offset, characteristics, xlContextExtractionParas, cache);
    }

    /**
     * Any failure in lookup or extraction is logged and an empty map returned, which makes
     * scenario_specific_xl serialize as "{}".
     */
    private Map<String, String> collectScenarioSpecificXlContent(
            String scenario,
            TaskCharacteristics characteristics,
            Project project,
            PsiFile psiFile,
            int offset) {
        try {
            return TaskSpecificXlFactory.getInstance()
                    .getExtractor(scenario)
                    .extract(project, psiFile, offset, characteristics);
        } catch (Exception e) {
            log.error("Exception happened when collecting scenario specific xl: ", e);
        }
        return new LinkedHashMap<>();
    }

    /**
     * Runs the first-generation local search and passes its raw result through the general
     * truncation strategy with the flag set to true.
     */
    private String invokeLocalCodeService(Project project, Editor editor, int offset) {
        LocalCodeSearchService localSearchService = new LocalCodeSearchService();
        String searchResultOriginal = localSearchService.doSearch(project, editor, offset);
        return GeneralTruncationStrategy.truncateCodeSnippet(searchResultOriginal, true);
    }

    /**
     * Called inside a read action from getCrossFileContent. It asks the per-project service for up
     * to 10 hits for a query built at the caret, together with the current file's path. Only the
     * first hit is considered, and if it passes the threshold, the block following the matched
     * chunk is returned.
     */
    private String invokeLocalCodeSearchServiceV2(Project project, Editor editor, int offset) {
        LocalCodeSearchServiceV2 searchServiceV2 = LocalCodeSearchServiceV2.getInstance(project);
        // A missing service instance means no search is possible, so an empty snippet is returned.
        if (searchServiceV2 == null) {
            return "";
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null || psiFile.getVirtualFile() == null) {
            log.error("[LocalSearchV2] psiFile is null or virtual file is null!");
            return "";
        }
        String query = searchServiceV2.createQuery(psiFile, offset);
        List<Pair<Chunk, Double>> result = searchServiceV2.searchByQuery(query, 10, psiFile.getVirtualFile().getPath());
        if (!result.isEmpty()) {
            Chunk resultChunk = result.get(0).first;
            double score = result.get(0).second;
            Pair<Integer, Integer> lineOffset = resultChunk.getBlockLineNumber();
            // The score is logged as a percentage with two decimals; for example, 0.8567 is shown
            // as "85.67".
            log.info("[Workspace]({}%) {}:{}-{} {}",
                    String.format(Locale.ROOT, "%.2f", score * 100),
                    resultChunk.getFileName(),
                    lineOffset.getFirst(),
                    lineOffset.getSecond(),
                    resultChunk.getFilePath(project.getBasePath())
            );
            // The comparison is strict, so a score equal to the threshold is rejected. For
            // example, with threshold 0.8, a score of 0.85 returns the next block and 0.8 returns
            // "".
            if (score > getMinimumSimilarity()) {
                log.info("[Workspace] ChunkContent:{}", resultChunk.getKeyCode());
                String nextBlock = resultChunk.getNextBlock();
                log.info("[Workspace] NextBlock{}", nextBlock);
                return nextBlock;
            } else {
                log.info("[LocalSearchV2] score:{} < {}. Search result will not be used!", score, SIMILARITY_THRESHOLD);
                return "";
            }

        }
        return "";
    }

    /**
     * Builds the V2 payload. The LinkedHashMap keeps the fifteen keys in insertion order, and
     * every key is written on every call. The boolean flag becomes the strings "True" or "False".
     */
    private static String concatenateXLContentV2(String signature, boolean isRemoteCodeSearchEnabled, String xlJsonStr,
                                                 String localRepoSnippet, String methodBodyBeforeCursor,
                                                 String methodBodyAfterCursor, String completionScenario,
                                                 Map<String, String> scenarioSpecificXl, String fimSurroundingText,
                                                 String remoteCodeSearchQuery,
                                                 String editableRegionBeforeFim, String editableRegionAfterFim,
                                                 String codeContextBeforeEditableRegion, String codeContextAfterEditableRegion,
                                                 String recentChange) {
        Map<String, String> xlContextMapping = new LinkedHashMap<>();
        xlContextMapping.put("signature", signature);
        if (isRemoteCodeSearchEnabled) {
            xlContextMapping.put("is_code_search_enabled", "True");
        } else {
            xlContextMapping.put("is_code_search_enabled", "False");
        }
        // xl_content is already a JSON string, so it ends up as an escaped string value inside the
        // outer JSON rather than as a nested array.
        xlContextMapping.put("xl_content", xlJsonStr);
        xlContextMapping.put("local_repo_snippet", localRepoSnippet);
        xlContextMapping.put("function_body_before_cursor", methodBodyBeforeCursor);
        xlContextMapping.put("function_body_below_cursor", methodBodyAfterCursor);
        xlContextMapping.put("completion_scenario", completionScenario);
        // The scenario map is turned into a JSON string first and stored as a string value, like
        // xl_content.
        xlContextMapping.put("scenario_specific_xl", gson.toJson(scenarioSpecificXl));
        xlContextMapping.put("fim_surrounding_text", fimSurroundingText);
        xlContextMapping.put("remote_code_search_query", remoteCodeSearchQuery);
        xlContextMapping.put("editable_region_before_fim", editableRegionBeforeFim);
        xlContextMapping.put("editable_region_after_fim", editableRegionAfterFim);
        xlContextMapping.put("code_context_before_editable_region", codeContextBeforeEditableRegion);
        xlContextMapping.put("code_context_after_editable_region", codeContextAfterEditableRegion);
        xlContextMapping.put("recent_change", recentChange);

        return gson.toJson(xlContextMapping);
    }


    /**
     * Builds the smaller payload for the ArkTS-family branch with a fresh default Gson; it has no
     * scenario, FIM or editable-region keys.
     */
    private String concatenateXlContentV3(String signature, boolean isRemoteCodeSearchEnabled, String xlJsonStr,
                                                 String localRepoSnippet, String funcBodyBelowCursor, String belowFunctions,
                                                 String remoteCodeSearchQuery) {
        Map<String, String> paraMapping = new LinkedHashMap<>();
        paraMapping.put("signature", signature);
        if (isRemoteCodeSearchEnabled) {
            paraMapping.put("is_code_search_enabled", "True");
        } else {
            paraMapping.put("is_code_search_enabled", "False");
        }
        paraMapping.put("xl_content", xlJsonStr);
        paraMapping.put("local_repo_snippet", localRepoSnippet);
        // The two below-cursor keys are added only when their values are non-empty, so consumers
        // must tolerate their absence.
        if (!StringUtils.isEmpty(funcBodyBelowCursor)) {
            paraMapping.put("function_body_below_cursor", funcBodyBelowCursor);
        }
        if (!StringUtils.isEmpty(belowFunctions)) {
            paraMapping.put("below_functions", belowFunctions);
        }
        paraMapping.put("remote_code_search_query", remoteCodeSearchQuery);
        Gson g = new Gson();
        return g.toJson(paraMapping);
    }



    /**
     * Splits the whole document text at the selection end, which is the caret offset when nothing
     * is selected. It then refines the two halves, using editor-aware Java refinement when the
     * language is Java and the Java plugin is enabled, and general refinement otherwise. The whole
     * method runs inside a read action.
     */
    @Override
    public Pair<String, String> getRefinedIntraFileContext(
            Editor editor,
            String language) {
        return ApplicationManager.getApplication().runReadAction((Computable<Pair<String, String>>) () -> {
            int selectionEnd = editor.getSelectionModel().getSelectionEnd();
            String above = editor.getDocument().getText().substring(0, selectionEnd);
            String below = editor.getDocument().getText().substring(selectionEnd);

            if ("java".equals(language) && IDEUtils.hasEnableJavaPlugin()) {
                return new IntraFileContextProcessor().refineAboveAndBelowContext(editor, above, below);
            } else {
                return new IntraFileContextProcessor().refineAboveAndBelowContextGeneral(above, below);
            }
        });
    }

    /*
        本函数获取retrieval-only的查询。
     */
    @Override
    public RetrievalOnlyQuery getRetrievalOnlyContext(Editor editor, String language) {
        // Only C and C++ are supported; any other language, a missing project or a missing PSI
        // file yields a query whose first argument is false and whose strings and list are empty.
        if (!"c".equals(language) && !"cpp".equals(language)) {
            return new RetrievalOnlyQuery(false, "", "", new ArrayList<>());
        }
        Project project = editor.getProject();
        if (project == null) {
            return new RetrievalOnlyQuery(false, "", "", new ArrayList<>());
        }
        PsiFile psiFile = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
        if (psiFile == null) {
            return new RetrievalOnlyQuery(false, "", "", new ArrayList<>());
        }

        int offset = ReadAction.compute(() -> editor.getCaretModel().getOffset());
        // The query is extracted at the caret under a read action and its three parts are logged
        // before it is returned.
        RetrievalOnlyQuery retrievalOnlyQuery = ReadAction.compute(() -> RetrievalOnlyUtils.extractRetrievalOnlyQuery(psiFile, offset));
        log.info("[Retrieval Only] Query: {}", retrievalOnlyQuery.retrievalQuery);
        log.info("[Retrieval Only] Retrieval Type: {}", retrievalOnlyQuery.retrievalType);
        log.info("[Retrieval Only] Post Process: {}", retrievalOnlyQuery.postProcess.toString());
        return retrievalOnlyQuery;
    }

    @Override
    public Optional<ExtensionResponse> getExtensionContext(String requestId,
                                                           String triggerType,
                                                           Project project,
                                                           Editor editor,
                                                           String language) {
        // No extension context is produced; the result is always empty whatever the arguments.
        return Optional.empty();
    }

    @Override
    public long getLocalCodeSearchTimeCost() {
        // Value written by the latest getCrossFileContent call, or 0 if none has run yet.
        return this.localCodeSearchTimeCost;
    }

    @Override
    public long getXlContextExtractionTimeCost() {
        // Value written by the latest getCrossFileContent call on either of its return paths, or 0
        // if none has run yet.
        return this.xlContextExtractionTimeCost;
    }
}
