/*
 * Handles the Java unit-test generation action in the IDE and dispatches on how the user targeted
 * code: a clicked element, a selected element, selected text or a directory. A single method is
 * length-checked, then PreProcessUtil splits it into either branch-level tasks for
 * JavaClassUTGenerate or one task map sent as a chat prompt. Before that prompt is sent, the
 * project's UTPostProcessUtil is given the method and its frameworks. Classes and directories go
 * to an LLM-based or a static-analysis generator, chosen by whether the UTBotSettingsState
 * "useLLMEnhance" value equals "enabled". Successful static directory runs are reported through
 * DottingService and a delayed one-shot timer that tracks the written test files.
 */
package com.huawei.snap.chat.action.ut;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.ut.DirUtManager;
import com.huawei.snap.chat.ut.JavaClassUTGenerate;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.UTFailure;
import com.huawei.utcore.common.bean.UTResult;
import com.huawei.utcore.common.bean.UTSuccess;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.huawei.utcore.java.plugin.codegen.CodeGenerationEntry;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.java.utils.CoverageUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * java ut 生成代码行为处理类
 *
 */
public class JavaUTActionHandler extends UTActionHandler {
    private static final Logger log = LoggerFactory.getLogger(JavaUTActionHandler.class);

    @Override
    public boolean update(@NotNull AnActionEvent e) {
        return canJavaPatchUT(ChatAvaliableUtil.getLanguageByActionEvent(e));
    }

    @Override
    public void processForClickedElement(@NotNull AnActionEvent e, @NotNull Project project,
        @NotNull PsiElement clickedPsiElement) {
        // A method found at the click goes to method generation only if it also passes the
        // validity check; otherwise the user gets the no-valid-method notice and nothing is sent.
        // When no method is found at the click, the enclosing class is used instead.
        Optional<PsiMethod> psiMethodOptional = ChatAvaliableUtil.getJavaMethodClickAndSelected(clickedPsiElement);
        if (psiMethodOptional.isPresent()) {
            if (ChatAvaliableUtil.isValidJavaMethodClickAndSelected(psiMethodOptional.get())) {
                // The cast requires the clicked element's parent to be the method itself, for
                // example when the click lands on the method's name identifier.
                sendMessageForJavaMethod(e, project, (PsiMethod) clickedPsiElement.getParent());
            } else {
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    ChatActionAvailableEnum.NO_VALID_JAVA_METHOD.getDescription(),
                    null);
            }
        } else {
            // getClickPsiClass is called here for the text and again inside
            // sendMessageForJavaClass for the class itself.
            sendMessageForJavaClass(project, clickedPsiElement,
                ChatAvaliableUtil.getClickPsiClass(clickedPsiElement).getText());
        }
    }

    @Override
    protected void processForSelectedElement(@NotNull AnActionEvent e, @NotNull Project project, PsiElement psiElement) {
        PsiElement parentPsiElement = psiElement.getParent();
        // Method validity is checked first, so an element that qualifies as both a method target
        // and a class target is treated as a method. The parent is then cast to PsiMethod, which
        // requires it to be that method.
        if (ChatAvaliableUtil.isValidJavaMethodClickAndSelected(psiElement)) {
            sendMessageForJavaMethod(e, project, (PsiMethod) parentPsiElement);
        } else if (ChatAvaliableUtil.isValidJavaClassClickAndSelected(psiElement)) {
            sendMessageForJavaClass(project, psiElement, psiElement.getText());
        } else {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                ChatActionAvailableEnum.NO_VALID_JAVA_METHOD.getDescription(),
                null);
        }
    }

    @Override
    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        // Only a valid method recovered from the selection is processed; any other selection
        // produces the no-valid-method notice.
        ChatAvaliableUtil.getValidJavaMethod(e).ifPresentOrElse(wrap -> sendMessageForJavaMethod(e, project, wrap),
            () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                ChatActionAvailableEnum.NO_VALID_JAVA_METHOD.getDescription(),
                null));
    }

    @Override
    public void processForDir(@NotNull AnActionEvent e, @NotNull Project project,
        @NotNull VirtualFile virtualFile) {
        // The event's PSI element must be a directory here; when the data context has no element,
        // the action ends without any feedback.
        PsiDirectory psiDirectory = (PsiDirectory) CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
        if (psiDirectory == null) {
            return;
        }
        // With LLM enhancement enabled, generation is capped and handed to DirUtManager, and the
        // callbacks below are never created.
        if ("enabled".equals(UTBotSettingsState.getInstance().getUseLLMEnhance())) {
            processForDirWithLLM(project, psiDirectory);
            return;
        }
        // Receives the successful results, which are logged by count and then reported for usage
        // statistics.
        Consumer<List<UTSuccess>> onSuccess = utSuccess -> {
            log.info("Create UT of package {}, success {}", virtualFile.getUrl(), utSuccess.size());
            processBatchUTDotting(project, utSuccess);
        };
        // Failures are always logged, but the user is warned only when at least one failure
        // exists; for example, three failures give a warning carrying the count 3.
        Consumer<List<UTFailure>> onError = utFailure -> {
            log.error("Create UT of package {}, fail {}", virtualFile.getUrl(), utFailure.size());
            if (!utFailure.isEmpty()) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("ut.generate.notify.dir.failed", utFailure.size()), null);
            }
        };
        CodeGenerationEntry.generateUnderDirectory(psiDirectory, onSuccess, onError);
    }

    private void processForDirWithLLM(Project project, PsiDirectory psiDirectory) {
        // Only files that CheckUtil marks SUPPORTED count toward the limit of ten, so unsupported
        // files never block the run. With eleven supported files an error is shown and nothing is
        // generated.
        List<PsiFile> javaFiles = FileUtil.getAllPsiFiles(psiDirectory).stream()
            .filter(file -> CheckUtil.checkAvailability(file) == AvailabilityEnum.SUPPORTED)
            .collect(Collectors.toList());
        // 判断其下的文件数量
        if (javaFiles.size() > 10) {
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("ut.max.java.file.tip"), null);
            return;
        }
        List<Map<PsiMethod, Map<String, Object>>> methodsInfo = PreProcessUtil.getSelectedMethods(psiDirectory);
        // The project-level DirUtManager is reset first, so the method list stored next is the
        // data that generateUt works from.
        DirUtManager.getInstance(project).resetData();
        DirUtManager.getInstance(project).setMethodsInfo(methodsInfo);
        DirUtManager.getInstance(project).generateUt();
    }

    @Override
    public boolean checkAvailability(@NotNull AnActionEvent e, @NotNull Project project) {
        // Returns false both when the element is unsupported (after an info notice) and when agent
        // mode V2 takes over generation through DTAgentUtil. Only a true result lets the normal
        // flow continue.
        PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
        AvailabilityEnum reason = checkPsiElementUTAvailability(psiElement);
        if (!AvailabilityEnum.SUPPORTED.equals(reason)) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), reason.getDescription(), null);
            return false;
        }
        if (DTAgentUtil.isEnableAgentModeV2(e)) {
            DTAgentUtil.generateDTAction(e);
            return false;
        }
        return true;
    }

    /**
     * 入口收敛，可以兼容多个入口的情况
     * @param psiElement 指向当前存在的code element
     * @return 可用性
     */
    public static AvailabilityEnum checkPsiElementUTAvailability(PsiElement psiElement) {
        // Starts as SUPPORTED, so a null element, or one that is not a file, class or method (a
        // directory, for instance), passes unchecked.
        AvailabilityEnum reason = AvailabilityEnum.SUPPORTED;
        if (psiElement instanceof PsiFile) {
            reason = CheckUtil.checkAvailability((PsiFile) psiElement);
        } else if (psiElement instanceof PsiClass) {
            reason = CheckUtil.checkAvailability((PsiClass) psiElement);
        } else if (psiElement instanceof PsiMethod) {
            reason = CheckUtil.checkAvailability((PsiMethod) psiElement);
        }
        return reason;
    }

    /**
     * All three conditions must hold: the Java plugin is enabled, the language is exactly "java"
     * (case-sensitive) and the IDE is IDEA-based.
     */
    private boolean canJavaPatchUT(String language) {
        // 判断是否是Java语言
        return CommonUtil.hasEnableJavaPlugin()
            && "java".equals(language)
            && PluginInfoUtils.isIDEAVersion();
    }

    private void sendMessageForJavaClass(@NotNull Project project, @NotNull PsiElement psiElement,
        @NotNull String text) {
        // The class is resolved from the element again here; the text argument is used only by the
        // static-analysis path.
        PsiClass psiClass = ChatAvaliableUtil.getClickPsiClass(psiElement);
        if ("enabled".equals(UTBotSettingsState.getInstance().getUseLLMEnhance())) {
            JavaClassUTGenerate.llmBasedJavaClassUT(project, psiClass);
        } else {
            JavaClassUTGenerate.saBasedJavaClassUT(project, text, psiClass);
        }
    }

    private void sendMessageForJavaMethod(@NotNull AnActionEvent e, @NotNull Project project,
        @NotNull PsiMethod psiMethod) {
        // 校验最大字数
        if (ChatMessageUtil.isInValidTextLength(psiMethod.getText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            // A method longer than MAX_UT_MESSAGE_LENGTH is rejected with a warning before any
            // setting is changed or any task is built.
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }

        // branch depth coverage config setting
        boolean supportBranch = VersionUtil.enableUTBranchDepthCoverage() && "enabled".equals(
            UTBotSettingsState.getInstance().getEnableBranchDepthCoverage()) && !UTContextAnalyzerImpl.isInstalledExtension("java");
        // The computed flag is written back to the persisted setting. It stays "enabled" only if
        // the version gate allows it, the user enabled it and UTContextAnalyzerImpl reports no
        // installed Java extension; otherwise it is stored as "disabled", and later calls read it
        // as disabled until something sets it back.
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(supportBranch ? "enabled" : "disabled");

        // PreProcessUtil returns a pair: first a single task map, second a list of branch task
        // maps.
        Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters = PreProcessUtil.parseAllTaskParameters(
            psiMethod);
        // Branch tasks take precedence, and the single map is used only when the branch list is
        // empty. When both are empty, the user is told the method is already covered if
        // CoverageUtil says so; otherwise only a warning is logged.
        if (!allTaskParameters.getSecond().isEmpty()) {
            // method branch UT
            log.info("Start to generate method branch UT");
            JavaClassUTGenerate.methodBranchUT(project, psiMethod, allTaskParameters.getSecond());
        } else if (!allTaskParameters.getFirst().isEmpty()) {
            // original UT
            log.info("Start to generate method UT");
            methodUT(e, psiMethod, allTaskParameters.getFirst());
        } else {
            if (CoverageUtil.isCovered(psiMethod)) {
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("ut.covered.test"), null);
                log.debug("All lines of code in the target method have been covered.");
                return;
            }
            log.warn("AllTaskParameters is empty");
        }
    }

    private void methodUT(@NotNull AnActionEvent e, @NotNull PsiMethod psiMethod,
        @NotNull Map<String, Object> taskParameters) {
        // These guards repeat the caller's emptiness check and also stop when the event has no
        // project.
        if (taskParameters.isEmpty()) {
            log.warn("[Java UT][methodUT] taskParameters is null.");
            return;
        }
        if (e.getProject() == null) {
            log.warn("[Java UT][methodUT] project is null.");
            return;
        }

        // Post-processing state is set before the prompt goes out, so the project's
        // UTPostProcessUtil already holds this method and its frameworks by then.
        setPostProcessParams(e.getProject(), psiMethod, taskParameters);
        // The caller's map is modified: "test_FilePath" is added, as the string form of the file,
        // only when FileUtil finds a test file for the method's class.
        FileUtil.getTestFile(ChatAvaliableUtil.getClickPsiClass(psiMethod))
            .ifPresent(file -> taskParameters.put("test_FilePath", String.valueOf(file)));
        Map<String, Object> serverMessage = new HashMap<>();
        // The task map is wrapped under "taskParameters"; menuTaskEnum is inherited from
        // UTActionHandler.
        serverMessage.put("taskParameters", taskParameters);
        ChatBaseAction.sendPromptMessage(e, GutterMenuActionManager.getElementTextDetail(psiMethod), menuTaskEnum, null,
            serverMessage);
    }

    public static void setPostProcessParams(@NotNull Project project, @NotNull PsiMethod psiMethod,
        @NotNull Map<String, Object> taskParameters) {
        UTPostProcessUtil utPostProcessUtil = UTPostProcessUtil.getInstance(project);
        utPostProcessUtil.setPsiMethod(psiMethod);
        // Each framework is updated only when its key holds a non-null value; otherwise the value
        // already held by the project-level instance is left unchanged.
        if (taskParameters.get("test_framework") != null) {
            utPostProcessUtil.setTestFramework(
                TestFrameworkEnum.getInstanceByValue(String.valueOf(taskParameters.get("test_framework"))));
        }
        if (taskParameters.get("mock_framework") != null) {
            utPostProcessUtil.setMockFramework(
                MockFrameworkEnum.getInstanceByValue(String.valueOf(taskParameters.get("mock_framework"))));
        }
    }

    private void processBatchUTDotting(Project project, List<UTSuccess> utSuccess) {
        // A random UUID with its hyphens stripped (32 hex characters) serves as the request id and
        // as the key for the temporary files and timer state below.
        String answerId = UUID.randomUUID().toString().replaceAll("-", "");
        List<String> allTestCodes = utSuccess.stream()
            .map(UTSuccess::getTestCode)
            .collect(Collectors.toList());
        List<PsiClass> inputCodeList = utSuccess.stream()
            .map(UTResult::getPsiClass)
            .collect(Collectors.toList());
        // Test codes and class sources are joined with newlines. Line counts come from
        // split("\n"), which drops trailing empty parts, so "a\nb\n" counts as 2 lines and an
        // empty string as 1.
        String outputContent = String.join("\n", allTestCodes);
        String inputContent = inputCodeList.stream()
            .map(PsiElement::getText)
            .collect(Collectors.joining("\n"));

        RequestInfo requestInfo = RequestInfo.builder()
            .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
            .requestId(answerId)
            .requestType(RequestType.QA.name())
            .trigger(TriggerType.COMMENT_SLASH.name())
            .requestStatus(RequestStatusType.SUCCESS.getValue())
            .cardType(MenuTaskEnum.CLASS_UT.getType())
            .inputContent(inputContent)
            .inputLines(String.valueOf(inputContent.split("\n").length))
            .modelOutput(outputContent)
            .outputLines(String.valueOf(outputContent.split("\n").length))
            .extraParams(getUtTotalCases(project, allTestCodes, "java"))
            .build();
        // The request is reported first and then forwarded to the agent under the same answerId.
        DottingService.getInstance(project).dotRequest(requestInfo, true);
        BatchUTDottingUtil.BatchUtDottingToAgent(project, answerId);

        List<String> batchUtFilePath = utSuccess.stream().map(UTResult::getTestFile).map(File::getPath).collect(
            Collectors.toList());
        // Saving the temporary copies of the test files is deferred to the UI thread through
        // invokeLater, while the timer state is saved right away on the current thread.
        ApplicationManager.getApplication()
            .invokeLater(() -> FileUtils.saveBatchTempUtFile(project, answerId, batchUtFilePath, allTestCodes));
        BatchUTDottingUtil.saveBatchUtTimerState(answerId, batchUtFilePath);
        // 计时器
        Timer timer = new Timer();
        // One-shot timer: after BATCH_UT_DOTTING_INTERVAL it runs the batch task once and then
        // cancels itself, which ends the timer's background thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                BatchUTDottingUtil.batchUtTimerTask(project, answerId, batchUtFilePath);
                timer.cancel();
            }
        }, BatchUTDottingUtil.BATCH_UT_DOTTING_INTERVAL);
    }

    private String getUtTotalCases(Project project, List<String> allTestCodes, String language) {
        // Sums the test cases of every generated test through AnalyzeUtil and returns JSON shaped
        // like {"utGenerate":{"utTotalCasesCount":N}}; an empty list yields N = 0.
        int utTotalCasesCount = 0;
        for (String outputContent: allTestCodes) {
            utTotalCasesCount += AnalyzeUtil.countNumOfTestCases(language, outputContent, project);
        }
        JSONObject extraParams = new JSONObject();
        JSONObject utExtraParams = new JSONObject();
        utExtraParams.put("utTotalCasesCount", utTotalCasesCount);
        extraParams.put("utGenerate", utExtraParams);
        return extraParams.toJSONString();
    }
}
