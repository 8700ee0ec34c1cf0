/*
 * Collects the streamed answers of a batch unit-test request, with one StreamResult slot per batch
 * task parameter, addressed by each response's index. The first token stores the slot's prompt,
 * content updates keep its text, and done marks it finished. utPostProcess runs once every slot is
 * done, or when the line stream ends early. Helper methods turn finished slots into a map from
 * branch path to code block, then re-key it by branch instruction. Further helpers merge the code
 * in a write command and write the result to the first task's test_FilePath. The file is then
 * opened, a notification is shown, a temporary copy is saved and a dotting event is sent.
 */
package com.huawei.snap.chat.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.StreamResponse;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.cxx.utils.CppPostProcessUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用批量行处理器
 */
public class CommonBatchUtLineHandler extends StreamLineHandler {
    private static final Logger log = LoggerFactory.getLogger(CommonBatchUtLineHandler.class);

    /**
     * This is the two literal characters backslash and n, as escaped model text contains them, not
     * a real line break, so SUB_STRING_NUMBER is 2.
     */
    private static final String NEW_LINE = "\\n";

    private static final int SUB_STRING_NUMBER = 2;

    /**
     * Lazily captures the text between the first pair of triple backticks that follows the fixed
     * heading and an escaped "\n". Without DOTALL the dot stops at real line breaks, so the block
     * must contain only escaped ones.
     */
    private static final Pattern PATTERN = Pattern.compile("#### 目标执行路径\\\\n```(.*?)```");

    /**
     * Stays null when the two-argument constructor is used, which is why isStop and stop check it.
     */
    protected ProgressIndicator indicator;

    /**
     * Stays null with the two-argument constructor, which makes saveAndOpenFile refuse to write.
     */
    protected String testFileTargetPath;

    protected List<StreamResult> streamResults;

    public CommonBatchUtLineHandler(@NotNull Project project, @NotNull ProgressIndicator indicator,
            @NotNull QuestionBodyData body) {
        super(project, body);
        this.indicator = indicator;
        // When there are no batch parameters, streamResults is empty and testFileTargetPath
        // stays unset, so saveAndOpenFile will refuse to write.
        List<Map<String, Object>> batchTaskParameters = body.getBatchTaskParameters();
        if (CollectionUtils.isNotEmpty(batchTaskParameters)) {
            initResults(batchTaskParameters.size());
            // Only the first parameter's path is used, so every result of the batch ends up in one
            // file; a missing key gives "".
            this.testFileTargetPath = batchTaskParameters.get(0).getOrDefault("test_FilePath", "").toString();
        } else {
            initResults(0);
        }
    }


    public CommonBatchUtLineHandler(Project project, QuestionBodyData body) {
        super(project, body);
        // The parameter list is dereferenced directly here, so a null list throws a
        // NullPointerException.
        initResults(body.getBatchTaskParameters().size());
    }

    public List<StreamResult> getResultContent() {
        return streamResults;
    }

    /**
     * Lombok generates the accessors, but the fields are package-private and CommonBatchUtLineUtil
     * writes them directly.
     */
    @Data
    public static class StreamResult {
        String content;

        String prompt;

        boolean isDone;
    }

    protected void initResults(int size) {
        // Slots are pre-filled so index-based get calls never go past the end.
        this.streamResults = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            streamResults.add(new StreamResult());
        }
    }

    @Override
    public boolean isStop() {
        if (this.indicator != null) {
            // checkCanceled throws ProcessCanceledException once the user cancels, and that
            // exception is what ends the stream; otherwise this always returns false.
            this.indicator.checkCanceled();
        }
        return false;
    }

    @Override
    public void stop() {
        if (this.indicator != null) {
            this.indicator.cancel();
        }
    }

    @Override
    public void initTraceInfo(QuestionBodyData body) {
        CommonBatchUtLineUtil.initTraceInfo(body, traceInfo);
    }

    @Override
    protected boolean handleContent(StreamResponse response) {
        return CommonBatchUtLineUtil.handleContent(response, streamResults, project);
    }

    @Override
    protected boolean handleFirstToken(StreamResponse response) {
        int index = response.getIndex();
        // A negative index is not checked. An index that is too large notifies the user and
        // returns true without touching the list.
        if (index >= streamResults.size()) {
            error("index {} is wrong", index);
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("index.is.wrong.line.tip", response.getPrompt()), null);
            return true;
        }
        // Only a non-empty prompt overwrites the slot, so a later empty first token cannot erase a
        // prompt already stored.
        if (StringUtil.isNotEmpty(response.getPrompt())) {
            streamResults.get(index).prompt = response.getPrompt();
        }
        return false;
    }

    @Override
    protected boolean handleDone(StreamResponse response) {
        // Unlike the first-token path, a bad index here is only logged and shown to no one.
        if (response.getIndex() >= streamResults.size()) {
            error("index {} is wrong", response.getIndex());
            return true;
        }
        streamResults.get(response.getIndex()).isDone = true;
        info("Response[{}] done", response.getIndex());
        // Example: with 3 slots and flags true, true, false, the count is 2 and this returns
        // false. When the third slot finishes the count is 3, post-processing runs and this
        // returns true. A repeated done for the same slot adds nothing, because the flag is a
        // boolean.
        if (streamResults.size() == streamResults.stream().filter(result -> result.isDone).count()) {
            info("All stream result done, start utcore process");
            utPostProcess();
            return true;
        }
        return false;
    }

    @Override
    protected void beforeLineFinish() {
        // This runs post-processing on partial results when the stream ends first. If handleDone
        // already ran it, the counts match, so these two paths do not both trigger it.
        if (streamResults.size() != streamResults.stream().filter(result -> result.isDone).count()) {
            info("All stream result not done, start utcore process");
            utPostProcess();
        }
    }

    @Override
    String wrapLog(String msg) {
        return msg;
    }

    /**
     * 提取模型生成的对应子分支的不可达代码
     *
     * @param message 模型返回的文本串
     * @return 代码块文本
     */
    public String getBranchPathString(String message) {

        // 获取匹配的内容
        Matcher matcher = PATTERN.matcher(message);
        // Only the first match is used; with no match the result is "", and buildContentMap stores
        // that key under "all".
        if (matcher.find()) {
            return removeLeadingTrailingNewlines(matcher.group(1).trim());
        }
        return "";
    }

    /**
     * 移除字符串首尾的转义换行符
     *
     * @param str 原始字符串
     * @return 处理后的字符串
     */
    public String removeLeadingTrailingNewlines(String str) {
        if (StringUtils.isEmpty(str)) {
            return "";
        }
        String localStr = str;

        // 移除开头的 '\n'
        while (localStr.startsWith(NEW_LINE)) {
            localStr = localStr.substring(SUB_STRING_NUMBER);
        }

        // 移除结尾的 '\n'
        while (localStr.endsWith(NEW_LINE)) {
            localStr = localStr.substring(0, localStr.length() - SUB_STRING_NUMBER);
        }

        return localStr;
    }

    protected void utPostProcess() {
        // The base version only logs the collected slots.
        log.info("CommonRequestLineHandler content is {}", getResultContent());
    }

    public void saveAndOpenFile(String fileContents) {
        // Without a target path nothing is written, opened or recorded.
        if (StringUtil.isEmpty(testFileTargetPath)) {
            error("Save test file[{}] fail", testFileTargetPath);
            return;
        }
        File testFile = new File(testFileTargetPath);
        FileUtils.writeFile(testFile, fileContents);
        // The file is refreshed synchronously so the virtual file system sees the new content
        // before it is opened and read back below.
        FileUtils.forceSyncRefresh(FileUtils.getVirtualFile(testFile, true));
        openFile(testFileTargetPath);
        NotificationUtil.info(project, I18nBundle.message("utbot.batch.label.text"), "",
                new NotificationAction(testFileTargetPath) {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification n) {
                        openFile(testFileTargetPath);
                    }
                });
        try {
            // 将本次生成的测试文件内容保存为临时ut文件
            String testFileContent = VfsUtil.loadText(FileUtils.getVirtualFile(new File(testFileTargetPath), true));
            com.huawei.snap.chat.util.FileUtils.saveTempUtFile(project, traceInfo.answerId, testFileTargetPath,
                    testFileContent);
            BatchUTDottingUtil.BatchUtDottingToAgent(project, traceInfo.answerId);
        } catch (IOException e) {
            error("Read ut tmp file error");
        }
    }

    public Optional<String> getFileContent(Map<String, String> testContentMap) {
        // The merge runs inside a write command action so it has write access to project content.
        return WriteCommandAction.runWriteCommandAction(project,
                (Computable<Optional<String>>) () -> {
                    return CppPostProcessUtil.mergeTestContentWithPostProcess(testContentMap, project);
                });
    }

    @NotNull
    public Map<String, String> getCodeMap() {
        // Keeps only finished slots with both a prompt and content. The branch path from the
        // prompt becomes the key, with "" when the heading is missing, and the markdown code block
        // becomes the value. Duplicate keys keep the later value.
        return streamResults.stream().filter(result ->
                        result != null && result.isDone
                                && StringUtils.isNotEmpty(result.getPrompt())
                                && StringUtils.isNotEmpty(result.getContent()))
                .collect(Collectors.toMap(
                        v -> getBranchPathString(v.getPrompt()),
                        v -> PostProcessUtils.getCodeBlockFromMd(v.content),
                        (k, v) -> v));
    }

    /**
     * 根据分支指令将生成的代码映射到对应分支
     *
     * @param codeMap 分支路径到代码块的映射
     * @return 分支指令到代码块的映射
     */
    public Map<String, String> buildContentMap(Map<String, String> codeMap) {
        Map<String, String> testContentMap = new HashMap<>();
        // The instruction map is taken only from the first batch parameter; if it is absent the
        // result is empty.
        if (body.getBatchTaskParameters() != null && !body.getBatchTaskParameters().isEmpty()
                && body.getBatchTaskParameters().get(0).get("source_method_branch_instructs") != null) {
            try {
                // This cast is unchecked. If the value or its entries have another type, the catch
                // below swallows the error and whatever was already put is returned.
                Map<String, String> sourceMethodBranchInstructs =
                        (Map<String, String>) body.getBatchTaskParameters().get(0).get("source_method_branch_instructs");
                // Code whose prompt had no path heading becomes the "all" entry, and this may be
                // null.
                testContentMap.put("all", codeMap.get(""));
                sourceMethodBranchInstructs.forEach((k, v) -> {
                    // Instruction keys hold real line breaks, while codeMap keys keep the escaped
                    // form from the prompt, so they are converted before lookup. For example,
                    // "a\nb" becomes "a\\nb".
                    String key = replaceNewLineString(k);
                    if (codeMap.containsKey(key) && !StringUtils.isEmpty(codeMap.get(key))) {
                        // The result is keyed by the instruction's value, not by its key.
                        testContentMap.put(v, codeMap.get(key));
                    } else {
                        debug("match brach error,key is {},codeMap is {}",
                                k, codeMap);
                    }
                });
            } catch (Exception e) {
                log.warn("Failed to get source_method_branch_instructs");
            }
            return testContentMap;
        }
        return testContentMap;
    }

    /**
     * 将字符串中的换行符替换成\\n
     *
     * @param context 原始字符串
     * @return 替换结果
     */
    protected String replaceNewLineString(String context) {
        // The regex replacement "\\\\n" produces a literal backslash followed by n.
        return StringUtils.isEmpty(context) ? "" : context.replaceAll("\n", "\\\\n");
    }

    public void openFile(String filePath) {
        // 创建文件对象
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFile file = FileUtils.getVirtualFile(new File(filePath), true);
            if (file != null) {
                FileUtils.openFile(file, project);
            }
        }, ModalityState.NON_MODAL);
    }
}
