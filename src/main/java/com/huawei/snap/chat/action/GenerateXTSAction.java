/*
 * Backs the context-menu entry that asks the chat agent for XTS test cases for a single arkts,
 * typescript or javascript function. actionPerformed checks login and whether a chat task is
 * running. Webview requests and text selections then take the function from the surrounding
 * context, and a bare click takes it from the clicked PSI element. sendMessageForPsiElement looks
 * at the element, its parent and its grandparent to find a JavaScriptFunction or
 * JavaScriptMethodSignature. sendMessageForArkTSMethod packs its text, file path, class name and
 * collected type definitions into XtsFunctionData, and buildXtsChatMessage turns that into the
 * ChatMessage sent with the XTS task and AGENT_ID.
 */
package com.huawei.snap.chat.action;

import com.huawei.ace.language.psi.JavaScriptMethodSignature;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.code.hos.util.ArkTSContextUtil;
import com.huawei.code.hos.util.JavaScriptAnalyzer;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.XtsFunctionData;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * 生成XTS测试用例
 *
 */
public class GenerateXTSAction extends ChatBaseAction {

    /**
     * Written by each update from the event and passed to canXTSGenerate to decide visibility.
     */
    private String language;

    public GenerateXTSAction() {
        super(I18nBundle.message("generate.xts.action.text"));
    }

    /***
     * XTS生成代理互动ID
     */
    public static String AGENT_ID = "YOUR_AGENT_ID";


    /**
     * 在右键菜单项的点击行为触发时，执行方法
     *
     * @param anActionEvent anActionEvent
     */
    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        Project project = anActionEvent.getProject();
        if (project == null) {
            return;
        }

        // Login is checked directly here; if the check fails, nothing is sent.
        if (!LoginService.getInstance().checkLogin(project)) {
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        // A task that is initialised but not done blocks a new request, matching the disabled
        // entry that update shows.
        if (chatMessageManager.isInit() && !chatMessageManager.isDone()) {
            return;
        }
        if (ChatMessageManager.getInstance(project).isEnterFromWebView()) {
            processForWebview(anActionEvent, project);
            return;
        }
        // A non-empty selection stores the preview text and then takes the same context-based path
        // as a webview request; only a bare click goes through processForClick.
        String selectedText = getSelectText(anActionEvent);
        if (StringUtil.isEmpty(selectedText)) {
            processForClick(anActionEvent, project);
        } else {
            ChatMessageManager.getInstance(project).setPreviewTextDetail(getContextTextDetail(anActionEvent));
            processForWebview(anActionEvent, project);
        }
    }

    private void processForWebview(@NotNull AnActionEvent anActionEvent, @NotNull Project project) {
        // Without a context text detail the method returns silently. Otherwise the function comes
        // from ArkTSContextUtil, and if no valid one is found the user gets the no-valid-function
        // notice.
        TextDetail textDetail = getContextTextDetail(anActionEvent);
        if (textDetail == null) {
            return;
        }
        ArkTSContextUtil.getValidJavaScriptFunction(anActionEvent).ifPresentOrElse(
                (javaScriptFunction) -> {
                    sendMessageForPsiElement(anActionEvent, project, javaScriptFunction);
                },
                () -> {
                    NotificationUtil
                            .info(project, PluginInfoUtils.getPluginName(), ChatActionAvailableEnum.NO_VALID_JAVA_SCRIPT_FUNCTION.getDescription(), null);
                }
        );
    }

    private void sendMessageForArkTSMethod(Project project, @NotNull AnActionEvent event,
                                           @NotNull PsiElement function) {
        // The function's full source text is the payload; text longer than MAX_XTS_MESSAGE_LENGTH
        // produces a warning and nothing is sent.
        final String functionText = function.getText();
        // 检查字符串长度限制
        if (ChatMessageUtil.isInValidTextLength(functionText, ConstantUtil.MAX_XTS_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", ConstantUtil.MAX_XTS_MESSAGE_LENGTH), null);
            return;
        }
        String fileUrl = getFileUrl(event);
        // LinkedHashSet keeps definitions in the order they are added and stores equal strings
        // once, so a definition that both the parameter pass and the return-type pass add appears
        // only once.
        Set<String> parametersDefinition = new LinkedHashSet<>();
        // Only JavaScriptFunction elements get parameter and return-type definitions; for a
        // JavaScriptMethodSignature the set stays empty.
        if (function instanceof JavaScriptFunction) {
            JavaScriptAnalyzer.parseParametersDefinition((JavaScriptFunction) function, parametersDefinition);
            JavaScriptAnalyzer.getFunctionReturnTypeDefinition((JavaScriptFunction) function, parametersDefinition);
        }
        String className = ArkTSContextUtil.getParentName(function);
        XtsFunctionData xtsFunctionData = XtsFunctionData.builder()
                .fileUrl(fileUrl)
                .functionText(functionText)
                .parametersDefinition(parametersDefinition)
                .className(className)
                .psiElement(function)
                .build();
        sendMessageForXtsFunctionData(event, xtsFunctionData);
    }

    /**
     * Prefers the path of the event's virtual file, falls back to the file path stored in the
     * context text detail, and returns null when neither is available.
     */
    private String getFileUrl(@NotNull AnActionEvent event) {
        VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(event.getDataContext());
        String fileUrl = null;
        if (virtualFile != null) {
            fileUrl = virtualFile.getPath();
        } else {
            TextDetail textDetail = getContextTextDetail(event);
            if (textDetail != null && textDetail.getPosition() != null) {
                fileUrl = textDetail.getPosition().getFilePath();
            }
        }
        return fileUrl;
    }

    private void sendMessageForXtsFunctionData(@NotNull AnActionEvent event,
                                               @NotNull XtsFunctionData xtsFunctionData) {
        ChatMessage serverMessage = buildXtsChatMessage(xtsFunctionData);
        sendPromptMessage(event, xtsFunctionData.getFunctionText(), MenuTaskEnum.XTS, null,
                serverMessage);
    }

    private static ChatMessage buildXtsChatMessage(@NotNull XtsFunctionData xtsFunctionData) {
        ChatMessage serverMessage = new ChatMessage();
        String functionText = xtsFunctionData.getFunctionText();
        String className = xtsFunctionData.getClassName();
        String fileUrl = xtsFunctionData.getFileUrl();
        String fileName = getFileName(fileUrl);
        // Joins class, file name and function text with colons; for example, class Foo in
        // "/sdk/@x.utils.d.ts" with text "f()" gives "Foo:x.utils:f()".
        String changePromptVector = String.format("%s:%s:%s", className, fileName, functionText);
        serverMessage.setChangePromptVector(changePromptVector);
        serverMessage.setFileName(fileName);
        serverMessage.setXtsClassName(className);
        serverMessage.setAgentId(AGENT_ID);
        Set<String> parametersDefinition = xtsFunctionData.getParametersDefinition();
        if (parametersDefinition != null) {
            // Definitions are joined one per line, then each block comment followed directly by a
            // newline is removed; the non-greedy match removes two separate comments one by one
            // without the code between them.
            String parametersDefinitionStr = parametersDefinition.stream()
                    .collect(Collectors.joining("\n"))
                    .replaceAll("\\/\\*[\\s\\S]*?\\*\\/\n", "");
            serverMessage.setParametersDefinition(parametersDefinitionStr);
        } else {
            // A null set still sends an empty string, so the field is never left unset.
            serverMessage.setParametersDefinition("");
        }
        return serverMessage;
    }

    private static String getFileName(@NotNull String fileUrl) {
        // Keeps the text after the last slash and removes every "@", ".d.ts" and ".d.ets"; for
        // example, "/a/@x.utils.d.ets" becomes "x.utils". A path without any slash is used whole,
        // because lastIndexOf returns -1 and the substring starts at 0.
        return fileUrl.substring(fileUrl.lastIndexOf("/") + 1)
                .replace("@", "")
                .replace(".d.ts", "")
                .replace(".d.ets", "");
    }

    private void processForClick(AnActionEvent event, Project project) {
        Optional<PsiElement> clickedPsiElementOptional = ChatAvaliableUtil.getClickPsiElement(event);
        // No clickable element means the click is not on a supported SDK API, and the user is told
        // so.
        if (clickedPsiElementOptional.isEmpty()) {
            NotificationUtil
                    .info(project, PluginInfoUtils.getPluginName(),
                            I18nBundle.message("deveco.arkts.not.support.sdkapi.tip"), null);
            return;
        }
        PsiElement clickedPsiElement = clickedPsiElementOptional.get();
        sendMessageForPsiElement(event, project, clickedPsiElement);
    }

    private void sendMessageForPsiElement(AnActionEvent event, Project project, PsiElement clickedPsiElement) {
        // The clicked element, then its parent, then its grandparent are tested as
        // JavaScriptFunction, and only after that as JavaScriptMethodSignature; the first match is
        // sent. Example: clicking a name token whose parent is a function sends the parent.
        PsiElement parent = clickedPsiElement.getParent();
        // 只检测JavaScriptFunction和JavaScriptMethodSignature
        if (clickedPsiElement instanceof JavaScriptFunction) {
            // 适用于：单条鼠标点击操作
            sendMessageForArkTSMethod(project, event, clickedPsiElement);
        } else if (parent instanceof JavaScriptFunction) {
            // 适用于：单条鼠标点击操作(当clickedPsiElement为JSFunctionName)
            sendMessageForArkTSMethod(project, event, parent);
        } else if (parent.getParent() instanceof JavaScriptFunction) {
            // 适用于：选中函数定义部分
            sendMessageForArkTSMethod(project, event, parent.getParent());
        } else if (clickedPsiElement instanceof JavaScriptMethodSignature) {
            // 适用于：单条鼠标点击操作
            sendMessageForArkTSMethod(project, event, clickedPsiElement);
        } else if (parent instanceof JavaScriptMethodSignature) {
            // 适用于：单条鼠标点击操作(当clickedPsiElement为JSFunctionName)
            sendMessageForArkTSMethod(project, event, parent);
        } else if (parent.getParent() instanceof JavaScriptMethodSignature) {
            // 适用于：选中函数定义部分
            sendMessageForArkTSMethod(project, event, parent.getParent());
        } else {
            NotificationUtil
                    .info(project, PluginInfoUtils.getPluginName(), ChatActionAvailableEnum.NO_VALID_JAVA_SCRIPT_FUNCTION.getDescription(), null);
        }
    }

    /**
     * 用于右键菜单项的状态更新
     *
     * @param anActionEvent anActionEvent
     */
    @Override
    public void update(@NotNull AnActionEvent anActionEvent) {
        Project project = anActionEvent.getProject();
        if (project == null) {
            // Without a project the presentation is left unchanged.
            return;
        }
        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
        if (chatMessageManager.isInit() && !chatMessageManager.isDone()) {
            // A running task only disables the entry; visibility is still decided below.
            anActionEvent.getPresentation().setEnabled(false);
        }
        // Preview text is cleared on every update, so actionPerformed stores a fresh copy whenever
        // there is a selection.
        ChatMessageManager.getInstance(project).resetPreviewTextDetail();

        language = ChatAvaliableUtil.getLanguageByActionEvent(anActionEvent);
        VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(anActionEvent.getDataContext());
        // Visible only when the event yields a clickable element and the file is not a directory
        // and is written in one of the three script languages.
        anActionEvent.getPresentation().setVisible(ChatAvaliableUtil.getClickPsiElement(anActionEvent).isPresent() && canXTSGenerate(virtualFile, language));
    }

    private boolean canXTSGenerate(@NotNull VirtualFile virtualFile, String language) {
        if (virtualFile.isDirectory()) {
            return false;
        }
        // Example: language "python", or any directory, gives false; "typescript" on a file gives
        // true.
        return "arkts".equals(language) || "typescript".equals(language) || "javascript".equals(language);
    }
}
