/*
 * Unit-test repair action. For a selected test directory, each test file is run and assertion
 * failures go to PostProcessUtil.fixAssertion. For a single Java test file, the steps run in
 * priority order: compile errors are sent to the chat as a UT_FIX prompt; otherwise a convertible
 * file is switched to Mockito; otherwise its test methods run and, if enabled, runtime failures
 * are sent to the chat. utFixCompile and utFixRun share setCommonErrorInfo for their common
 * parameters, then extract the test code in an invokeLater callback and send the prompt.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.aspect.RequireLogin;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.ReplaceInfo;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.java.utils.ExecuteUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单元测试修复
 */
public class UTFixAssertAction extends MyAnAction {
    private static final Logger log = LoggerFactory.getLogger(UTFixAssertAction.class);

    /**
     * 构造方法
     */
    public UTFixAssertAction() {
        super(I18nBundle.message("ut.fix.assertion"));
    }
    
    @Override
    public void update(@NotNull AnActionEvent event) {
        // With the beta UT-fix switch off, the entry is hidden before any other check.
        if (!CodeElfPersistentState.getInstance().betaUtFixSwitch) {
            event.getPresentation().setVisible(false);
            return;
        }
        // The bundle flag is parsed with Boolean.parseBoolean, so any value other than "true"
        // (ignoring case) disables the entry. A missing Java plugin disables it too.
        boolean isForceDisable = !Boolean.parseBoolean(CommonBundle.message("ut.menu.fix.assert.enable"))
                || !ChatAvaliableUtil.hasJavaPlugin();
        Project project = event.getProject();
        String agentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        // Internal builds and other builds each compare the current agent id against a different
        // fixed id. A null id always gives false and hides the entry.
        boolean isAsk = VersionUtil.isInternal() ? (agentId != null && agentId.equals("CodeMate")) :
                (agentId != null && agentId.equals("Pangu_Doer_in_CodeArts"));
        PsiElement psiElement = event.getData(CommonDataKeys.PSI_ELEMENT);
        // Visibility requires this value to be true, that is,
        // DTAgentUtil.isSelectedNonTestDirectory must return true for the selection.
        boolean isTestDir = DTAgentUtil.isSelectedNonTestDirectory(event, project, psiElement);
        // The entry is shown only when every condition passes: enabled by config with the Java
        // plugin present, running in IDEA, the matching agent, and the directory check.
        if (isForceDisable || !CommonUtil.isInIdea() || !isAsk || !isTestDir) {
            event.getPresentation().setVisible(false);
            return;
        }
        event.getPresentation().setVisible(true);
    }

    /**
     * Returns true only for a non-directory ".java" file in an open project whose PsiFile is among
     * the PSI files of the test sources found for it. A directory or "Foo.kt" gives false before
     * any PSI lookup.
     */
    private boolean isAvaliable(AnActionEvent event) {
        VirtualFile vf = event.getData(CommonDataKeys.VIRTUAL_FILE);
        if (vf == null || event.getProject() == null || vf.isDirectory() || !vf.getName().endsWith(".java")) {
            return false;
        }
        // getRequiredData throws when the PSI file is absent, but this point is reached only after
        // the virtual-file checks pass.
        PsiFile file = event.getRequiredData(CommonDataKeys.PSI_FILE);
        List<VirtualFile> testFile = FileUtil.getTestSourcesVf(file);
        List<PsiFile> testSourceList = FileUtil.getAllPsiFile(testFile, event.getProject());
        return testSourceList.contains(file);
    }
    
    @Override
    @RequireLogin
    public void actionPerformed(@NotNull AnActionEvent event) {
        VirtualFile virtualFile = event.getData(CommonDataKeys.VIRTUAL_FILE);
        if (virtualFile == null) {
            return;
        }
        // Directory mode needs both a directory virtual file and a PsiDirectory element; otherwise
        // the single-file path below runs.
        if (virtualFile.isDirectory() && event.getData(CommonDataKeys.PSI_ELEMENT) instanceof PsiDirectory) {
            PsiDirectory directory = (PsiDirectory) event.getData(CommonDataKeys.PSI_ELEMENT);
            FileUtil.getAllPsiFiles(directory).stream().filter(FileUtil::isTestFile).forEach(testFile -> {
                // Each consumer captures its own testFile, so assertion fixes are applied to the
                // file whose tests produced them.
                Consumer<Map<PsiMethod, List<ReplaceInfo>>> assertionFailRetryAction = psiMethodListMap -> {
                    PostProcessUtil.fixAssertion(psiMethodListMap,testFile);
                };
                ExecuteUtil.executeTests(testFile, event, assertionFailRetryAction, null);
            });
            return;
        }
        PsiFile psiFile = event.getData(CommonDataKeys.PSI_FILE);
        if (psiFile == null) {
            return;
        }
        // An unsupported file produces an info notification instead of a silent return.
        if (!isAvaliable(event)) {
            NotificationUtil.info(event.getProject(), PluginInfoUtils.getPluginName(),
                    I18nBundle.message("ut.fix.availability.unsupported.file"), null);
            return;
        }
        // 编译检测，有编译错误则立即修复
        List<UTErrorMsg> compileErrors = CompileUtil.getErrors(psiFile);
        // Each branch returns, so one invocation does at most one thing: a compile fix, a
        // mock-framework conversion or a test run. Tests run only when the file compiles and needs
        // no conversion.
        if (!CollectionUtils.isEmpty(compileErrors)) {
            utFixCompile(event, virtualFile, compileErrors);
            return;
        } else if (CheckUtil.isConvertable(psiFile)) {
            PostProcessUtil.convertMockFramework(psiFile, MockFrameworkEnum.MOCKITO);
            return;
        }
        // 执行与结果后处理
        List<PsiMethod> testMethods = ExecuteUtil.extractTestMethods(psiFile, event);
        // While UT-fix-run is disabled this stays null, so the tests still run but their failures
        // are not sent to the chat.
        Consumer<List<UTErrorMsg>> runWithErrorAction = null;
        // utFix 执行结果矫正
        if (VersionUtil.enableUTFixRun()) {
            runWithErrorAction = utRunErrorMsgs -> {
                // A null or empty error list means every test passed, so no prompt is sent.
                if (!CollectionUtils.isEmpty(utRunErrorMsgs)) {
                    utFixRun(event, virtualFile, utRunErrorMsgs);
                }
            };
        }
        ExecuteUtil.executeTests(testMethods, runWithErrorAction);
    }
    /**
     * Builds a UT_FIX prompt from runtime failures. The failing methods are collected first and
     * used later to extract their test code.
     */
    private void utFixRun(@NotNull AnActionEvent event, VirtualFile virtualFile,
                          @NotNull List<UTErrorMsg> errorMsgList) {
        Map<String, Object> parameters = new HashMap<>();
        // Reads the current file from the event's data context, which is the test file the tests
        // were run from.
        PsiFile testCasePsiFile = CommonDataKeys.PSI_FILE.getData(event.getDataContext());
        // 设置公共错误信息
        setCommonErrorInfo(event, errorMsgList, parameters, testCasePsiFile);

        List<PsiMethod> errorMethods = errorMsgList.stream()
                .map(UTErrorMsg::getErrorMethod).collect(Collectors.toList());
        // The shared parameters map is filled now and completed in this deferred callback with
        // test_code before being sent.
        ApplicationManager.getApplication().invokeLater(() -> {
            Optional<String> testCodeWithErrors = PreProcessUtil.parseTestCodeWithErrors(testCasePsiFile, errorMethods);
            // If no test code can be extracted, only a warning is logged and nothing is sent.
            testCodeWithErrors.ifPresentOrElse(code -> {
                parameters.put("test_code", code);
                Map<String, Object> message = new HashMap<>();
                message.put("taskParameters", parameters);
                // The prompt uses the same "taskParameters" message layout as the editor actions,
                // with the whole test file as the text detail.
                ChatBaseAction.sendPromptMessage(event, new TextDetail(virtualFile), MenuTaskEnum.UT_FIX, null,
                        message);
            }, () -> {
                log.warn("Fail to get test code");
            });
        });
    }

    /**
     * Same flow as utFixRun, but driven by compile errors: the test code is extracted around their
     * line numbers rather than around failing methods.
     */
    private void utFixCompile(@NotNull AnActionEvent event, VirtualFile virtualFile,
                              @NotNull List<UTErrorMsg> errorMsgList) {
        Map<String, Object> parameters = new HashMap<>();
        PsiFile testCasePsiFile = CommonDataKeys.PSI_FILE.getData(event.getDataContext());

        // 设置公共错误信息
        setCommonErrorInfo(event, errorMsgList, parameters, testCasePsiFile);
        // 设置错误行号
        List<Integer> errorLines = errorMsgList.stream()
                .map(UTErrorMsg::getLineNum).collect(Collectors.toList());
        ApplicationManager.getApplication().invokeLater(() -> {
            Optional<String> testCode = PreProcessUtil.parseTestCodeWithError(testCasePsiFile, errorLines);
            // Without extracted code, the compile fix is dropped with a warning.
            testCode.ifPresentOrElse(code -> {
                parameters.put("test_code", code);
                Map<String, Object> message = new HashMap<>();
                message.put("taskParameters", parameters);
                ChatBaseAction.sendPromptMessage(event, new TextDetail(virtualFile), MenuTaskEnum.UT_FIX, null,
                        message);
            }, () -> {
                log.warn("Fail to get test code");
            });
        });
    }

    /**
     * Fills the parameters shared by compile and run fixes: language, source_file_code, cls and
     * error_message. It also sets the chat preview to the test file.
     */
    private void setCommonErrorInfo(@NotNull AnActionEvent event, @NotNull List<UTErrorMsg> errorMsgList,
                                    Map<String, Object> parameters, PsiFile testCasePsiFile) {
        // 设置language
        String language = ChatAvaliableUtil.getLanguageByActionEvent(event);
        parameters.put("language", language);
        // 设置测试块
        TextDetail textDetail = new TextDetail("", "",
                new TextPosition(testCasePsiFile.getVirtualFile().getPath()), language);
        // The preview points at the test file's path with empty text, so the chat links the fix to
        // that file.
        ChatMessageManager.getInstance(event.getProject()).setPreviewTextDetail(textDetail);
        // 设置原始块
        Optional<PsiFile> sourceFile = ReadAction.compute(() -> PreProcessUtil.parseSourceFile(testCasePsiFile));
        // When no source file is found, source_file_code and cls are left out of the parameters
        // and the prompt is sent without them.
        sourceFile.ifPresent(value -> {
            parameters.put("source_file_code", value.getText());
            parameters.put("cls", value.getName());
            log.info("Set source code success");
        });
        // 设置错误信息
        parameters.put("error_message", errorMsgList.stream().map(UTErrorMsg::getErrorMsg)
                .collect(Collectors.toList()));
    }
}
