/*
 * Shows proposed code in an IDE side-by-side diff and can write the accepted result back to disk.
 * The right side is a single in-memory document that is rewritten in place, and the left side is
 * either the file on disk or a second in-memory document. Callers pass either full new content or
 * search/replace blocks; the blocks are applied to the file text first, and the result reaches
 * updateDiffRequest on the UI thread. The first update creates the panel and the
 * SimpleDiffRequest. Later updates only replace the right text and refresh the line-diff data
 * stored on the request. updateFileContent saves the right side into the real file, and dispose
 * restores the user's expand-by-default setting captured at construction.
 */
package com.huawei.snap.chat.tool.diff;

import com.alibaba.fastjson.JSONObject;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.Patch;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ReplaceBlock;
import com.huawei.snap.chat.tool.ReplaceInFileTool;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.DiffManager;
import com.intellij.diff.DiffRequestPanel;
import com.intellij.diff.chains.DiffRequestProducer;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.contents.FileDocumentContentImpl;
import com.intellij.diff.editor.ChainDiffVirtualFile;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.diff.tools.util.base.TextDiffSettingsHolder;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 差异视图
 *
 * Handles showing and saving edit diff views
 */
public class DiffView implements Disposable {
    private static final Logger log = LoggerFactory.getLogger(DiffView.class);
    /**
     * Root of the local cache tree; getCacheFilePath appends the project name and then the stored
     * target path verbatim.
     */
    private static final String CACHE_PATH = String.join(File.separator, System.getProperty("user.home"),
            "mylogs", "cache", "diff");
    /**
     * Compared against DiffUtils delta type names, so both values must match those enum constant
     * names exactly; they also serve as switch labels in getChangeLine.
     */
    private static final String FILE_CHANGE = "CHANGE";
    private static final String FILE_INSERT = "INSERT";
    private final Project project;
    private DiffRequestPanel diffRequestPanel;
    /**
     * Set only by the three-argument constructor and used only by the String overloads, so it is
     * null for the other constructors.
     */
    private Document leftDocument;
    /**
     * Created once and then rewritten in place, so the open diff viewer sees every update; it is
     * kept read-only between writes.
     */
    private final Document rightDocument;
    /**
     * Either file-backed or empty text; several methods cast it to DocumentContent to read its
     * live document.
     */
    private DiffContent leftContent;
    private DiffContent rightContent;
    /**
     * Set only by showWriteDiffDialog; while it is empty, saveFileToLocal logs and returns.
     */
    private StringBuilder updateFilePath = new StringBuilder();
    /**
     * Null until the first createNewDiffRequestPanel; it carries the original snapshot, the target
     * path and the model diff data as user data.
     */
    private SimpleDiffRequest diffRequest;

    private int outPutAfterChangeSize = 0;
    private Map<String, List<Integer>> targetContentMap = new HashMap<>();
    /**
     * Untrimmed source lines in file order, so an index stored in targetContentMap points into
     * this list.
     */
    private List<String> targetLines = new ArrayList<>();
    /**
     * The user's expand-unchanged setting, captured before this class overwrites the global value;
     * dispose writes it back.
     */
    private boolean showUnmodifiedContent;

    /**
     * Volatile so a reader on another thread sees the flag that dispose sets.
     */
    private volatile boolean disposed = false;

    /**
     * 是否已处理
     *
     * @return 已处理
     */
    public boolean isDisposed() {
        return disposed;
    }

    /**
     * 带参构造函数
     *
     * @param project  项目
     * @param newCode 新代码
     */
    public DiffView(Project project, String newCode) {
        this.project = project;
        // 待对比的新内容
        this.rightDocument = EditorFactory.getInstance().createDocument(newCode);
        // Read the global setting before any panel forces it, so dispose can restore the user's
        // choice.
        TextDiffSettingsHolder.TextDiffSettings textSettings = TextDiffSettingsHolder.TextDiffSettings.getSettings();
        showUnmodifiedContent = textSettings.isExpandByDefault();
    }

    /**
     * 带参构造函数
     *
     * @param project 项目
     */
    public DiffView(Project project) {
        this.project = project;
        // 待对比的新内容
        this.rightDocument = EditorFactory.getInstance().createDocument("");
        // Same capture as the other constructors; the right side starts empty until a panel is
        // created.
        TextDiffSettingsHolder.TextDiffSettings textSettings = TextDiffSettingsHolder.TextDiffSettings.getSettings();
        showUnmodifiedContent = textSettings.isExpandByDefault();
    }

    /**
     * 带参构造函数
     *
     * @param project 项目
     * @param genCode 生成代码
     * @param newCode 新代码
     */
    public DiffView(Project project, String genCode, String newCode) {
        // Delegates the right document and the setting capture, then adds the left in-memory
        // document that the String-based panel path writes into.
        this(project, newCode);
        this.leftDocument = EditorFactory.getInstance().createDocument(genCode);
    }

    /**
     * rewriteDiffRightContent
     *
     * @param content 内容
     */
    public void rewriteDiffRightContent(String content) {
        // Document edits need a write command, and read-only is lifted only for the replacement.
        // Only CRLF is turned into LF here, while the panel paths also convert a lone CR.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            rightDocument.setReadOnly(false);
            rightDocument.replaceString(0, rightDocument.getTextLength(), content.replace("\r\n", "\n"));
            rightDocument.setReadOnly(true);
        });
    }

    /**
     * 展示差异对话框
     *
     * @param filePath 文件路径
     * @param content  内容
     */
    public void showWriteDiffDialog(String filePath, String content) {
        // updateFilePath must be set before createCaCheFile and handleContentProcessing, because
        // both read it. Any exception is logged and swallowed, so callers get no failure signal.
        try {
            if (StringUtils.isEmpty(filePath)) {
                log.debug("file path is empty");
                return;
            }
            this.updateFilePath = new StringBuilder(filePath);
            log.info("get path end: {}", updateFilePath);

            // 创建本地缓存文件
            createCaCheFile();
            handleContentProcessing(content);
        } catch (Exception e) {
            log.error("Failed to show diff dialog", e);
        }
    }

    /**
     * 显示替换差异对话框
     *
     * @param filePath           文件路径
     * @param replaceBlock       替换块
     * @param requestInfoBuilder 打点信息
     */
    public void showReplaceDiffDialog(String filePath, List<ReplaceBlock> replaceBlock,
                                      RequestDottingInfoBuilder requestInfoBuilder) {
        // An empty path returns with nothing shown; the blocks are applied as given.
        try {
            if (StringUtils.isEmpty(filePath)) {
                log.debug("file path is empty");
                return;
            }
            handleReplaceBolck(filePath, replaceBlock, requestInfoBuilder);
        } catch (Exception e) {
            log.error("Failed to show diff dialog", e);
        }
    }

    /**
     * 展示差异对话框
     *
     * @param filePath           文件路径
     * @param replaceContent     替换内容
     * @param requestInfoBuilder 打点信息
     */
    public void showReplaceDiffDialog(String filePath, String replaceContent,
                                      RequestDottingInfoBuilder requestInfoBuilder) {
        try {
            if (StringUtils.isEmpty(filePath)) {
                log.debug("file path is empty");
                return;
            }
            // Splits the raw search/replace text into ordered blocks before the same handling as
            // the list overload.
            List<ReplaceBlock> replaceBlock = ReplaceInFileTool.parseDiffBlocks(replaceContent);
            handleReplaceBolck(filePath, replaceBlock, requestInfoBuilder);
        } catch (Exception e) {
            log.error("Failed to show diff dialog", e);
        }
    }

    /**
     * Resolves the file and builds the left side from it, then indexes its lines. It applies every
     * block in order to the text with CR removed, records metrics and schedules the diff on the UI
     * thread. It returns silently when the file or its document cannot be found.
     */
    private void handleReplaceBolck(String filePath,
                                    List<ReplaceBlock> replaceBlock,
                                    RequestDottingInfoBuilder requestInfoBuilder) {
        VirtualFile srcFile = FileUtils.getFileByPath(filePath, project);
        if (srcFile == null) {
            return;
        }

        //左侧的内容
        leftContent = createLeftContent(srcFile);
        // Must run before replaceBySearchText, because the fallback match reads targetContentMap
        // and targetLines.
        initTargetMap(srcFile);

        // 使用读取操作访问文档
        Document originDocument = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(srcFile));
        if (Objects.isNull(originDocument)) {
            return;
        }

        // Removes every CR, so a CRLF file still matches LF search text; for example, "a\r\nb"
        // becomes "a\nb".
        String targetText = originDocument.getText().replaceAll("\\r", "");
        for (ReplaceBlock block : replaceBlock) {
            String search = block.getSearch();
            String replace = block.getReplace();

            // Outside .html files, escaped angle brackets in the replacement become real ones, so
            // "List&lt;String&gt;" becomes "List<String>"; the search text is left untouched.
            if (!filePath.endsWith(".html")) {
                if (replace.contains("&lt;")) {
                    replace = replace.replace("&lt;", "<");
                }
                if (replace.contains("&gt;")) {
                    replace = replace.replace("&gt;", ">");
                }
            }

            // An empty file takes the replacement as its whole text, and later blocks then search
            // inside that text.
            if (targetText.isEmpty()) {
                targetText = replace;
                continue;
            }
            // Each block edits the output of the previous one, and the start index passed is
            // always 0.
            targetText = replaceBySearchText(targetText, search, replace, 0);
        }

        // Metrics compare the file content as read from the file against the fully replaced text.
        updateAgentOutputInfo(requestInfoBuilder, FileUtils.getFileContent(srcFile, project), targetText);

        // Effectively final copy so the lambda can capture the loop result.
        String finalTargetText = targetText;
        // The panel must be built on the UI thread, so the update is queued there.
        ApplicationManager.getApplication().invokeLater(() -> {
            updateDiffRequest(srcFile, filePath, finalTargetText);
        });
    }

    /**
     * replaceBySearchText
     *
     * @param targetText    源代码文本
     * @param searchContent 查找内容
     * @param replace       替换内容
     * @param startIndex    开始位置
     * @return 替换后的文本
     */
    public String replaceBySearchText(String targetText, String searchContent, String replace, int startIndex) {
        // With an exact match, only the first occurrence is replaced; for example, text "a\nb\na"
        // with search "a" and replace "c" gives "c\nb\na". When the text is absent and the agent
        // is the code agent, the fallback returns a start/end pair into the left document text.
        // That exact substring is then replaced in targetText, and a null pair leaves the text
        // unchanged. For other agents, absent text also leaves it unchanged.
        String agentId = ChatMessageManager.getInstance(project).getMyAgentId();
        // 文件和模型给的不一样，使用宽松的匹配，先去掉前后的空格，如果都能找到，就匹配更新的内容
        if (!targetText.contains(searchContent) && AgentUtil.isCodeAgent(agentId)) {
            int[] scope = DiffCompareUtils.blockAnchorFallbackMatch(targetContentMap, targetLines,
                    searchContent, startIndex);
            if (Objects.isNull(scope)) {
                return targetText;
            }
            String searchContentTemp = new TextRange(scope[0], scope[1]).substring(
                    ((FileDocumentContentImpl) leftContent).getDocument().getText());
            return StringUtils.replace(targetText, searchContentTemp, replace, 1);
        }
        return StringUtils.replace(targetText, searchContent, replace, 1);
    }

    /**
     * Serializes the line diff of the two texts to JSON and stores it together with the
     * output-line summary DottingUtil derives from it. The builder must be non-null.
     */
    public void updateAgentOutputInfo(RequestDottingInfoBuilder requestInfoBuilder, String fileContent,
                                      String targetText) {
        List<JSONObject> diffInfos = getDiffInfo(fileContent, targetText);
        String diffInfoStr = JSONObject.toJSONString(diffInfos);
        String replaceContentLine = DottingUtil.getReplaceContentLine(diffInfoStr, true);
        requestInfoBuilder.setOutputLines(replaceContentLine);
        requestInfoBuilder.setReplaceToolDiffResult(diffInfoStr);
    }

    /**
     * Uses the trimmed stored path. A path that resolves to no file gives an empty left side, so
     * the whole content appears as added.
     */
    private void handleContentProcessing(String content) {
        final String filePath = updateFilePath.toString().trim();

        VirtualFile lifeFile = FileUtils.getFileByPath(filePath, project);
        leftContent = createLeftContent(lifeFile);

        // 激活Diff窗口
        ApplicationManager.getApplication().invokeLater(() -> {
            updateDiffRequest(lifeFile, filePath, content);
        });
    }

    /**
     * A missing file becomes empty text, so later casts and reads still have a content to work on.
     */
    private DiffContent createLeftContent(VirtualFile lifeFile) {
        return lifeFile == null ? DiffContentFactory.getInstance().create(project, "") :
                DiffContentFactory.getInstance().create(project, lifeFile);
    }

    /**
     * updateDiffRequest
     *
     * @param lifeFile left file
     * @param filePath 文件路径
     * @param content  内容
     */
    public void updateDiffRequest(VirtualFile lifeFile, String filePath, String content) {
        // The first call creates the panel. Later calls replace the right text, refresh the stored
        // diff data and bring the diff tab forward. When a non-empty original equals the right
        // text, expand-by-default is turned on so the unchanged text is visible.
        try {
            if (diffRequestPanel == null) {
                // 一开始创建一个 Diff 请求面板，直接写内容到右侧，再把左侧文件设置为源文件。
                createNewDiffRequestPanel(lifeFile, filePath, content);
            } else {
                updateExistingDiffRequestPanel(content);
                processDiffContentAndUpdateRequest(filePath);
            }

            if (!existDiff()) {
                TextDiffSettingsHolder.TextDiffSettings textSettings = TextDiffSettingsHolder.TextDiffSettings.getSettings();
                textSettings.setExpandByDefault(true);
            }
        } catch (Exception e) {
            log.error("Failed to update diff request: ", e);
        }
    }

    /**
     * updateDiffRequest
     *
     * @param leftFile left file
     * @param filePath 文件路径
     * @param content  内容
     */
    public void updateDiffRequest(String leftFile, String filePath, String content) {
        // Same flow for two plain texts. It relies on the three-argument constructor, because the
        // creation path writes into leftDocument.
        try {
            if (diffRequestPanel == null) {
                // 一开始创建一个 Diff 请求面板，直接写内容到右侧，再把左侧文件设置为源文件。
                createNewDiffRequestPanel(leftFile, filePath, content);
            } else {
                updateExistingDiffRequestPanel(content);
                processDiffContentAndUpdateRequest(filePath);
            }

            if (!existDiff()) {
                TextDiffSettingsHolder.TextDiffSettings textSettings = TextDiffSettingsHolder.TextDiffSettings.getSettings();
                textSettings.setExpandByDefault(true);
            }
        } catch (Exception e) {
            log.error("Failed to update diff request: ", e);
        }
    }

    private void processDiffContentAndUpdateRequest(String filePath) {
        // Diffs against the snapshot stored at panel creation, not the live left document, so
        // edits on the left do not shift these numbers.
        List<JSONObject> diffInfos = getDiffInfo(getLeftOriginContent(), rightDocument.getText());
        String diffInfoStr = JSONObject.toJSONString(diffInfos);
        String replaceContentLine = DottingUtil.getReplaceContentLine(diffInfoStr, true);
        // 记录模型输出的差异信息和输出行
        diffRequest.putUserData(DiffDataKeys.RIGHT_TARGET_CONTENT, diffInfoStr);
        diffRequest.putUserData(DiffDataKeys.MODEL_OUTPUT_LINES, replaceContentLine);
        // Re-focuses the already open diff tab that carries this file's title.
        openDiffView(project, filePath);
    }

    private void openDiffView(Project project, String value) {
        // Tab lookup and focus are deferred to the UI thread.
        ApplicationManager.getApplication().invokeLater(() -> openDiffFile(value, project));
    }

    /**
     * 打开 Diff 文件
     *
     * @param filePath diff 文件路径
     * @param project  项目
     * @return 是否找到已打开的同名 Diff
     */
    public static boolean openDiffFile(String filePath, Project project) {
        // The title is built the same way as in createNewDiffRequestPanel so that the tab can be
        // found. Files with the same name in different folders therefore share a title. Only the
        // first request of each diff chain is compared; the first match is focused and true is
        // returned.
        String diffTitle = PluginInfoUtils.getPluginName() + ":" + getFileNameFromPath(filePath);
        // 获取项目中的 FileEditorManager
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);

        // 遍历所有打开的文件
        for (VirtualFile file : fileEditorManager.getOpenFiles()) {
            // 如果是同名的 Diff 文件，则切换到它
            if ("DIFF".equalsIgnoreCase(file.getFileType().getName()) && file instanceof ChainDiffVirtualFile) {
                ChainDiffVirtualFile chainDiffVirtualFile = (ChainDiffVirtualFile) file;
                DiffRequestProducer diffRequestProducer = chainDiffVirtualFile.getChain().getRequests().get(0);
                if (diffRequestProducer.getName().equals(diffTitle)) {
                    log.info("Closing diff named: {}", file.getName());
                    // Opening an already open file selects its tab; this is deferred like the
                    // other UI work.
                    ApplicationManager.getApplication().invokeLater(() -> fileEditorManager.openFile(file, true));
                    return true;
                }
            }
        }

        log.info("No diff found with name: {}.", diffTitle);
        return false;
    }

    /**
     * createNewDiffRequestPanel
     *
     * @param leftFile 左侧文件
     * @param filePath 文件路径
     * @param content  内容
     */
    private void createNewDiffRequestPanel(VirtualFile leftFile, String filePath, String content) {
        // The right text is written first, with CRLF and lone CR both turned into LF; for example,
        // "a\r\nb\rc" becomes "a\nb\nc".
        WriteCommandAction.runWriteCommandAction(project, () -> rightDocument.replaceString(
                0, rightDocument.getTextLength(), content.replace("\r\n", "\n").replace("\r", "\n")));
        // This title is the key openDiffFile matches and the key used for the code agent's
        // diff-view map.
        final String diffTitle = PluginInfoUtils.getPluginName() + ":" + getFileNameFromPath(filePath);
        leftContent = createLeftContent(leftFile);
        // The file type comes from the real file, or from the name for a new file, so the right
        // side is highlighted like the left.
        final FileType fileType = leftFile == null
                ? FileTypeManager.getInstance().getFileTypeByFileName(filePath)
                : FileTypeManager.getInstance().getFileTypeByFile(leftFile);

        // 右侧文件
        rightContent = DiffContentFactory.getInstance().create(project, rightDocument, fileType);
        // The project is passed as the parent disposable, so the panel is released with the
        // project if dispose never runs.
        diffRequestPanel = DiffManager.getInstance().createRequestPanel(project, project, null);
        diffRequest = new SimpleDiffRequest(diffTitle, leftContent, rightContent,
                I18nBundle.message("cline.diff.left.content.title"), I18nBundle.message("cline.diff.right.content.title"));
        TextDiffSettingsHolder.TextDiffSettings textSettings = TextDiffSettingsHolder.TextDiffSettings.getSettings();
        // Collapses unchanged regions for the new diff; dispose later restores the user's own
        // value.
        textSettings.setExpandByDefault(false);
        // 左侧源文件副本
        diffRequest.putUserData(DiffDataKeys.LEFT_ORIGIN_CONTENT, FileUtils.getFileContent(leftFile, project));
        // updateFileContent compares its path argument with this value and refuses to save content
        // meant for another file.
        diffRequest.putUserData(DiffDataKeys.RIGHT_CONTENT_PATH, filePath);
        diffRequestPanel.setRequest(diffRequest);
        // only a diff the code agent's preview keeps in its map gets the panel there; other agents' diffs are shown too
        CodeAgentService.getInstance(project).getPathToDiffViewMap().computeIfPresent(diffTitle,
            (title, diffViewMap) -> { diffViewMap.put("diffRequestPanel", diffRequestPanel); return diffViewMap; });

        // 激活Diff窗口
        ApplicationManager.getApplication().invokeLater(() -> DiffManager.getInstance().showDiff(project, diffRequest));
    }


    /**
     * createNewDiffRequestPanel
     *
     * @param leftFile 左侧文件
     * @param filePath 文件路径
     * @param rightFile  内容
     */
    private void createNewDiffRequestPanel(String leftFile, String filePath, String rightFile) {
        // Both documents are made writable; only the right one is set back to read-only below.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            rightDocument.setReadOnly(false);
            leftDocument.setReadOnly(false);
            rightDocument.replaceString(0, rightDocument.getTextLength(), rightFile.replace("\r\n", "\n").replace("\r", "\n"));
            leftDocument.replaceString(0, leftDocument.getTextLength(), leftFile.replace("\r\n", "\n").replace("\r", "\n"));
        });

        // 使用纯文本文件类型
        final FileType fileType = PlainTextFileType.INSTANCE;

        // Both sides use plain text, so no language highlighting is applied to either.
        leftContent = DiffContentFactory.getInstance().create(project, leftDocument, fileType);
        rightContent = DiffContentFactory.getInstance().create(project, rightDocument, fileType);
        diffRequestPanel = DiffManager.getInstance().createRequestPanel(project, project, null);
        diffRequest = new SimpleDiffRequest(PluginInfoUtils.getPluginName() + ":" + getFileNameFromPath(filePath), leftContent, rightContent,
                I18nBundle.message("cline.diff.left.content.title"), I18nBundle.message("cline.diff.right.content.title"));
        TextDiffSettingsHolder.TextDiffSettings textSettings = TextDiffSettingsHolder.TextDiffSettings.getSettings();
        textSettings.setExpandByDefault(false);
        // 左侧源文件副本
        diffRequest.putUserData(DiffDataKeys.LEFT_ORIGIN_CONTENT, leftFile);
        diffRequest.putUserData(DiffDataKeys.RIGHT_CONTENT_PATH, filePath);
        diffRequestPanel.setRequest(diffRequest);
        // Locked only after the request is attached, so the viewer opens with a read-only right
        // side.
        rightDocument.setReadOnly(true);
        // Forces the panel to lay out and draw the newly set request.
        diffRequestPanel.getComponent().revalidate();
        diffRequestPanel.getComponent().repaint();
        // 激活Diff窗口
        DiffManager.getInstance().showDiff(project, diffRequest);
    }

    private void updateExistingDiffRequestPanel(String content) {
        WriteCommandAction.runWriteCommandAction(project, () -> {
            rightDocument.setReadOnly(false);
            rightDocument.replaceString(0, rightDocument.getTextLength(), content.replace("\r\n", "\n").replace("\r", "\n"));
            Editor[] editors = EditorFactory.getInstance().getEditors(rightDocument);
            // A second editor is required because index 1 is the one whose caret is moved.
            if (editors.length > 1) {
                List<JSONObject> diffInfos = getDiffInfo(getLeftOriginContent(), rightDocument.getText());
                int targetLine = 0;
                String type = FILE_CHANGE;
                if (!diffInfos.isEmpty()) {
                    JSONObject lastDiff = diffInfos.get(diffInfos.size() - 1);
                    // targetLine is the zero-based start of the last delta in the new text, as
                    // getDiffInfo records it.
                    targetLine = lastDiff.getIntValue("targetLine");
                    type = lastDiff.getString("type");
                }
                // 如果是新增，跳到最后一行；行号从0开始，所以用行数减1
                int actualLine;
                if (FILE_INSERT.equalsIgnoreCase(type)) {
                    // 如果文件为空或只有一行，则跳到第一行
                    // 如果文件有多行，则跳到最后一行
                    actualLine = Math.max(0, rightDocument.getLineCount() - 1);
                } else {
                    actualLine = Math.min(targetLine, Math.max(0, rightDocument.getLineCount() - 1));
                }
                // Converts the zero-based line to a character offset, because the caret moves by
                // offset.
                int lineStartOffset = getLineStartOffset(actualLine);
                CaretModel caretModel = editors[1].getCaretModel();
                caretModel.moveToOffset(lineStartOffset);
                editors[1].getScrollingModel().scrollToCaret(ScrollType.CENTER);
            }
            rightDocument.setReadOnly(true);
        });
    }

    /**
     * Falls back to offset 0 when the document rejects the line index, so the caret goes to the
     * top instead of the update failing.
     */
    private int getLineStartOffset(int actualLine) {
        int lineStartOffset;
        try {
            lineStartOffset = rightDocument.getLineStartOffset(actualLine);
        } catch (Exception e) {
            log.error("getLineStartOffset error", e);
            lineStartOffset = 0;
        }
        return lineStartOffset;
    }

    /**
     * saveFileToLocal
     */
    public void saveFileToLocal() {
        // Needs updateFilePath, which only showWriteDiffDialog sets. The write runs later on the
        // UI thread and saves the right text as it is at that moment, not at call time.
        if (StringUtils.isEmpty(updateFilePath.toString())) {
            log.error("updateFilePath is empty");
            return;
        }

        ApplicationManager.getApplication().invokeLater(() -> {
            Document document = ReadAction.compute(() -> ((DocumentContent) rightContent).getDocument());
            String content = document.getText();

            String filePath = getCacheFilePath();

            try {
                // Writes UTF-8 to the per-project cache path whose parent createCaCheFile
                // prepared.
                FileUtils.writeToFile(content, FileUtils.getPath(filePath), StandardCharsets.UTF_8);
                log.info("File saved successfully to {}", filePath);
            } catch (IOException e) {
                log.error("An error occurred while saving the file: ", e);
            }
        });
    }

    /**
     * For example, project "demo" and path "src/A.java" give the cache root, then "demo", then
     * "src/A.java".
     */
    private String getCacheFilePath() {
        return CACHE_PATH + File.separator + project.getName() + File.separator + updateFilePath;
    }

    /**
     * Creates only the parent directories, since saveFileToLocal writes the file itself; a failure
     * is only logged.
     */
    private void createCaCheFile() {
        File outputFile = new File(getCacheFilePath());
        if (!outputFile.getParentFile().exists() && !outputFile.getParentFile().mkdirs()) {
            log.error("Failed to create cache file: {}", outputFile.getParentFile().getName());
        }
    }

    /**
     * updateFileContent
     *
     * @param path 路径
     * @return String
     */
    public String updateFileContent(String path) {
        // Saves only when the path equals the one stored at panel creation, and otherwise returns
        // "". An empty original means a new file: non-blank right text is written to the path,
        // resolved against the project base when relative. Otherwise the left document takes the
        // right text and is saved. On success it closes the selected diff editor and returns the
        // right text; on error it returns "".
        if (!path.equals(diffRequest.getUserData(DiffDataKeys.RIGHT_CONTENT_PATH))) {
            log.info("Path has changed, will not update this content path={}, old path={}",
                    path, diffRequest.getUserData(DiffDataKeys.RIGHT_CONTENT_PATH));
            return "";
        }
        try {
            // The left document may be read-only inside the diff, so write access is enabled
            // before setText.
            Document newleftDocument = ReadAction.compute(() -> ((DocumentContent) leftContent).getDocument());
            newleftDocument.setReadOnly(false);
            // Reads the right side from the request itself; this local shadows the rightDocument
            // field.
            final DiffContent rightContent = diffRequest.getContents().get(1);
            final Document rightDocument = ReadAction.compute(() -> ((DocumentContent) rightContent).getDocument());
            String rightDocContent = rightDocument.getText();
            // 新增文件
            if (StringUtils.isEmpty(newleftDocument.getText())) {
                // Whitespace-only right text creates no file.
                if (StringUtils.isNoneBlank(rightDocContent)) {
                    String newFilePathStr = path;
                    Path file = Paths.get(path);
                    // For example, base "/work/app" with "src/A.java" becomes
                    // "/work/app/src/A.java" after normalization.
                    if (!file.isAbsolute()) {
                        // 如果是相对路径，则转换为绝对路径
                        newFilePathStr = Paths.get(project.getBasePath(), path).normalize().toString();
                    }
                    // 新增文件
                    Path newFilePath = FileUtils.getPath(newFilePathStr);
                    // 保存右侧文档内容到文件
                    FileUtils.writeToFile(rightDocContent, newFilePath, StandardCharsets.UTF_8);
                    log.info("[updateFileContent] File saved successfully to {}", newFilePathStr);
                }
            } else {
                // Line separators are normalized because the document stores LF line breaks.
                String normalizedContent = rightDocContent.replace("\r\n", "\n");
                // 写入左侧文档并保存到磁盘
                WriteCommandAction.runWriteCommandAction(project, () -> {
                    try {
                        newleftDocument.setText(normalizedContent);
                        FileDocumentManager.getInstance().saveDocument(newleftDocument);
                    } catch (Exception e) {
                        log.error("An error occurred while setting text for the document: ", e);
                    }
                });
            }
            // Acts on whichever editor is selected, not necessarily this diff.
            closeDiff();
            return rightDocContent;
        } catch (Exception e) {
            log.error("An error occurred while saving the file: ", e);
        }

        return "";
    }

    /**
     * Sets the text inside a write command, then saves the document outside it. The content is
     * written as given, with no line-separator normalization.
     */
    public void saveLeftContent(String content) {
        Document newleftDocument = ReadAction.compute(() -> ((DocumentContent) leftContent).getDocument());
        WriteCommandAction.runWriteCommandAction(project, () -> {
            newleftDocument.setText(content);
        });
        FileDocumentManager.getInstance().saveDocument(newleftDocument);
    }

    /**
     * closeDiff
     */
    public void closeDiff() {
        // Closes the selected editor only when its name is the English or Chinese diff editor
        // name, and does nothing otherwise. The close is deferred to the UI thread.
        log.info("close diff");
        // 获取当前 FileEditorManager 和当前打开的 Diff 文件
        FileEditorManager instance = FileEditorManager.getInstance(project);
        FileEditor selectedEditor = instance.getSelectedEditor();
        if (selectedEditor == null) {
            log.info("current file is not diff view");
            return;
        }
        log.info("[closeDiff] file name -==> {}", selectedEditor.getFile().getName());
        if (selectedEditor.getName().equalsIgnoreCase("Diff") || selectedEditor.getName().equalsIgnoreCase("差异")) {
            log.info(selectedEditor.getName());
            // 关闭 Diff View
            ApplicationManager.getApplication().invokeLater(() -> instance.closeFile(Objects.requireNonNull(selectedEditor.getFile())));
        }
    }

    /**
     * getFileNameFromPath
     *
     * @param filePath 文件路径
     * @return String
     */
    public static String getFileNameFromPath(String filePath) {
        // Paths.get throws on path syntax the platform rejects. The fallback splits on both
        // separators, so "a\\b/c.txt" yields "c.txt".
        try {
            return Paths.get(filePath).getFileName().toString();
        } catch (Exception e) {
            log.info("get file name from path error: {}", filePath);
            // 取最后一层的文件名
            final String[] parts = filePath.replace("\\", "/").split("/");
            return parts[parts.length - 1];
        }
    }

    /**
     * detect the diff content whether is modify the original content
     *
     * @return true if the left content is unchanged or there is no original content
     */
    public boolean isOriginalContent() {
        // Compares the snapshot with the live left text; an empty or blank snapshot always counts
        // as original.
        String leftOriginContent = getLeftOriginContent();
        Document leftDoc = ((DocumentContent) leftContent).getDocument();
        String newContent = leftDoc.getText();
        if (StringUtils.isEmpty(leftOriginContent)) {
            return true;
        }

        return StringUtils.equals(leftOriginContent, newContent);
    }

    /**
     * 获取左侧的文件内容
     *
     * @return String
     */
    public String getLeftContent() {
        // Returns the live left text, including any edits made in the diff.
        Document leftDoc = ((DocumentContent) leftContent).getDocument();
        return leftDoc.getText();
    }

    /**
     * get diff content json format string
     *
     * @return String
     */
    public String getDiffContent() {
        // When either side is empty, it returns DottingUtil's line summary of the new text instead
        // of a JSON diff. Any error yields "".
        try {
            String leftOriginContent = getLeftOriginContent();
            Document leftDoc = ((DocumentContent) leftContent).getDocument();
            String newContent = leftDoc.getText();
            if (StringUtils.isEmpty(leftOriginContent) || StringUtils.isEmpty(newContent)) {
                return DottingUtil.getContentLine(newContent);
            }
            List<JSONObject> contentList = getDiffInfo(leftOriginContent, newContent);
            return JSONObject.toJSONString(contentList);
        } catch (Exception e) {
            log.error("get diff content error", e);
            return "";
        }
    }

    /**
     * getDiffInfo
     *
     * @param leftOriginContent 源文件
     * @param newContent        目标文件
     * @return List<JSONObject>
     */
    public static List<JSONObject> getDiffInfo(String leftOriginContent, String newContent) {
        // Splits both texts on LF only and runs a line diff. It emits one JSON object per delta
        // with zero-based originalLine and targetLine, the type name, changeLineSize and the
        // target lines joined by LF. For example, "a\nb" against "a\nc" gives one CHANGE at 1/1
        // with size 2 and content "c". A trailing LF adds no line, because split drops trailing
        // empty strings.
        List<JSONObject> contentList = new ArrayList<>();
        // The empty check makes "" zero lines; split alone would produce one empty line.
        List<String> leftLines = leftOriginContent.isEmpty()
                ? Collections.emptyList() : Arrays.asList(leftOriginContent.split("\n"));
        List<String> rightLines = newContent.isEmpty()
                ? Collections.emptyList() : Arrays.asList(newContent.split("\n"));
        Patch<String> diff = DiffUtils.diff(leftLines, rightLines);
        for (AbstractDelta<String> delta : diff.getDeltas()) {
            JSONObject jsonObject = new JSONObject();
            Chunk<String> source = delta.getSource();
            Chunk<String> target = delta.getTarget();
            String type = delta.getType().name();
            jsonObject.put("originalLine", source.getPosition());
            jsonObject.put("changeLineSize", getChangeLine(source, target, type));
            jsonObject.put("targetLine", target.getPosition());
            jsonObject.put("type", type);

            List<String> lines = target.getLines();
            jsonObject.put("content", String.join("\n", lines));
            contentList.add(jsonObject);
        }
        return contentList;
    }

    /**
     * CHANGE counts removed plus added lines, so 2 replaced by 3 gives 5. DELETE counts removed
     * lines, and INSERT or any other type counts target lines.
     */
    private static int getChangeLine(Chunk<String> source, Chunk<String> target, String type) {
        int sourceSize = source.getLines().size();
        int targetSize = target.getLines().size();
        switch (type) {
            case FILE_CHANGE:
                return sourceSize + targetSize;
            case "DELETE":
                return sourceSize;
            case FILE_INSERT:
            default:
                return targetSize;
        }
    }

    /**
     * existDiff
     *
     * @return boolean
     */
    public boolean existDiff() {
        // Compares the creation snapshot with the current right text; an empty snapshot always
        // counts as a diff. It needs rightContent, so it is only meaningful after a panel exists.
        String leftOriginContent = getLeftOriginContent();
        Document rightDoc = ((DocumentContent) rightContent).getDocument();
        String newContent = rightDoc.getText();
        if (StringUtils.isEmpty(leftOriginContent)) {
            return true;
        }

        return !StringUtils.equals(leftOriginContent, newContent);
    }

    /**
     * getLeftOriginContent
     *
     * @return String
     */
    public String getLeftOriginContent() {
        // Returns "" before the first panel and for a blank snapshot, so callers never see null.
        String leftOriginContent = "";
        if (diffRequest != null) {
            leftOriginContent = diffRequest.getUserData(DiffDataKeys.LEFT_ORIGIN_CONTENT);
        }
        return StringUtils.isNoneBlank(leftOriginContent) ? leftOriginContent : "";
    }

    /**
     * 模型输出
     *
     * @return String
     */
    public String getModelOutPutContent() {
        // JSON diff stored by processDiffContentAndUpdateRequest; it stays "" until the first
        // update after creation.
        String ouputLinenum = "";
        if (diffRequest != null) {
            ouputLinenum = diffRequest.getUserData(DiffDataKeys.RIGHT_TARGET_CONTENT);
        }
        return StringUtils.isBlank(ouputLinenum) ? "" : ouputLinenum;
    }

    /**
     * 模型输出
     *
     * @return String
     */
    public String getModelOutPutLine() {
        // Output-line summary stored alongside the JSON diff on each update after creation.
        String ouputLinenum = "";
        if (diffRequest != null) {
            ouputLinenum = diffRequest.getUserData(DiffDataKeys.MODEL_OUTPUT_LINES);
        }
        return StringUtils.isBlank(ouputLinenum) ? "" : ouputLinenum;
    }

    /**
     * Sets the flag first, so isDisposed already reports true while the panel is torn down.
     */
    @Override
    public void dispose() {
        disposed = true;

        if (diffRequestPanel != null) {
            diffRequestPanel.dispose();
            diffRequestPanel = null;
        }
        // 进行进一步的清理工作
        Disposer.dispose(this);
        // 恢复用户设置：默认值
        TextDiffSettingsHolder.TextDiffSettings textSettings = TextDiffSettingsHolder.TextDiffSettings.getSettings();
        // Writes back the value captured at construction, or the one later set through
        // setShowUnmodifiedContent.
        textSettings.setExpandByDefault(showUnmodifiedContent);
    }

    /**
     * Builds the line index once per instance and only for the code agent. It reads the file's
     * bytes as UTF-8 rather than the open document, and it returns a fresh empty map in either
     * case.
     */
    private Map<String, List<Integer>> initTargetMap(VirtualFile file) {
        String agentId = ChatMessageManager.getInstance(project).getMyAgentId();
        if (targetContentMap.isEmpty() && AgentUtil.isCodeAgent(agentId)) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(),
                    StandardCharsets.UTF_8));) {
                // Zero-based counter, matching the indexes in targetLines.
                int index = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    targetLines.add(line);
                    // Duplicate trimmed lines append to the existing list, so every occurrence
                    // stays available to the fallback match.
                    List<Integer> lineIndex = CollectionUtils.isEmpty(targetContentMap.get(line.trim()))
                            ? new ArrayList<>() : targetContentMap.get(line.trim());
                    lineIndex.add(index);
                    targetContentMap.put(line.trim(), lineIndex);
                    index++;
                }
            } catch (IOException e) {
                log.error("init line map error", e);
            }

            return new HashMap<>();
        }
        return new HashMap<>();
    }

    /**
     * Null until the first panel is created.
     */
    public SimpleDiffRequest getDiffRequest() {
        return diffRequest;
    }

    /**
     * getOutPutAfterChangeSize
     *
     * @return Integer
     */
    public int getOutPutAfterChangeSize() {
        return outPutAfterChangeSize;
    }

    /**
     * setOutPutAfterChangeSize
     *
     * @param outPutAfterChangeSize outPutAfterChangeSize
     */
    public void setOutPutAfterChangeSize(int outPutAfterChangeSize) {
        this.outPutAfterChangeSize = outPutAfterChangeSize;
    }

    public boolean isShowUnmodifiedContent() {
        return showUnmodifiedContent;
    }

    /**
     * Changes what dispose restores into the global diff setting.
     */
    public void setShowUnmodifiedContent(boolean showUnmodifiedContent) {
        this.showUnmodifiedContent = showUnmodifiedContent;
    }
}
