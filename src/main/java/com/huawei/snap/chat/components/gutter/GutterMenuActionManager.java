/*
 * Handles a gutter-menu choice for one code element. The constructor first moves from the clicked
 * element to the one it acts on: the grandparent for ObjectiveC, the element itself for C++, and
 * the parent otherwise. It then dispatches on the localized option label. Explain, comment and
 * optimize either hand a task map to the chat manager in code-agent mode or build a prompt through
 * sendPromptMessage, and debug sends the element text to the debug action. Unit-test and DT
 * generation go through processForClick, which picks a Java class, Java method, Python, C++ or
 * generic path. The line, offset and text helpers share one rule: for C++ the range ends at the
 * next non-whitespace sibling found by findClosestNonWhitespace.
 */
package com.huawei.snap.chat.components.gutter;

import com.alibaba.fastjson.JSON;
import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.request.RequestId;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.codecore.preprocessing.xl.XlExtractorFactory;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.huawei.snap.chat.action.ut.JavaUTActionHandler;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.dtagent.compile.utils.SubDTAgentTriggerUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.CodeDebugModel;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.ut.JavaClassUTGenerate;
import com.huawei.snap.chat.util.CalculationTokenUtil;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.python.psi.PyFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are used only for what the constructor does; no public instance method exists, so
 * creating the object is what runs the menu action.
 */
public class GutterMenuActionManager {
    private static final Logger log = LoggerFactory.getLogger(GutterMenuActionManager.class);

    /**
     * Element the action works on after the constructor's language-specific step; the instance
     * methods read this field instead of deriving it again.
     */
    private final PsiElement psiElement;

    /**
     * ObjectiveC goes two levels up, other non-C++ languages one level up, and C++ keeps the
     * element because its helpers extend the range to the next sibling instead.
     */
    public GutterMenuActionManager(String option, PsiElement psiElement) {
        if (psiElement.getLanguage().getID().equalsIgnoreCase("ObjectiveC")) {
            this.psiElement = psiElement.getParent().getParent();
        } else if (psiElement.getLanguage().getID().equalsIgnoreCase("C++")) {
            this.psiElement = psiElement;
        } else {
            this.psiElement = psiElement.getParent();
        }
        // Must run after the field is assigned, because startUpAction and everything it calls read
        // psiElement.
        startUpAction(option);
    }

    /**
     * Returns after showing the login tip when not logged in. Otherwise the text, line range and
     * TextDetail are computed once for all options. The TextDetail is stored as the chat preview
     * before any branch, so an option that matches no label still updates the preview. Labels come
     * from I18nBundle, so an option string in another locale matches nothing and does nothing
     * further.
     */
    private void startUpAction(String option) {
        Project project = psiElement.getProject();
        if (!LoginService.getInstance().isLogin()) {
            LoginStatusChangedHandler.showLoginTip(project);
            return;
        }

        String selectedText = getText(psiElement);
        // Zero-based document lines; both are -1 when the element has no document or text range.
        Pair<Integer, Integer> range = getPsiElementLineRange(psiElement);
        int startLine = range.getFirst();
        int endLine = range.getSecond();

        TextDetail textDetail = GutterMenuActionManager.getElementTextDetail(psiElement);
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        // This taskParameters map is used by the explain, comment and optimize branches. The debug
        // and unit-test branches build their own messages and ignore it.
        Map<String, Object> serverMessage = new HashMap<>() {
            {
                put("taskParameters", ChatBaseAction.getTaskParameters(project, textDetail));
            }
        };
        if (option.equals(I18nBundle.message("explain.code.action.text"))) {
            // Context is added before the agent-mode check, so both the saved task and the prompt
            // carry the workspace_context entry.
            extractWorkspaceContext(project, startLine, endLine, serverMessage);
            // In agent mode the task map goes to the chat manager and the prompt path is skipped.
            if (agentMode()) {
                savePsiElement(project, MenuTaskEnum.EXPLAIN, serverMessage);
                return;
            }
            sendPromptMessage(psiElement, MenuTaskEnum.EXPLAIN, null, serverMessage);
        } else if (option.equals(I18nBundle.message("add.comment.action.text"))) {
            if (agentMode()) {
                savePsiElement(project, MenuTaskEnum.CODE_COMMENT, serverMessage);
                return;
            }
            sendPromptMessage(psiElement, MenuTaskEnum.CODE_COMMENT, null, serverMessage);
        } else if (option.equals(I18nBundle.message("debug.code.action.text"))) {
            // getText yields null when there is no document or the offsets are empty or out of
            // range; debugging then does nothing.
            if (selectedText == null) {
                return;
            }
            String language = psiElement.getLanguage().getID();
            String absolutePath = ChatAvaliableUtil.getSelectedFilePath(project);
            String filePath =
                    com.huawei.codeelf.common.util.FileUtil.getRelativeFilePath(absolutePath, project);
            // A true result is treated as text over MAX_SENDMESSAGE_LENGTH, and the debug request
            // is dropped.
            boolean isTooLong =
                    ChatMessageUtil.validateTextLength(project, selectedText, ConstantUtil.MAX_SENDMESSAGE_LENGTH);
            if (isTooLong) {
                return;
            }
            DebugCodeAction.sendDebugCodeMessage(project,
                    new CodeDebugModel(selectedText, StringUtils.EMPTY, language, false, filePath,
                            startLine + 1, endLine + 1, absolutePath)); // 1-based
        } else if (option.equals(I18nBundle.message("generate.ut.action.text"))) {
            if (!LoginService.getInstance().checkLogin(project)) {
                return;
            }
            processForClick(project, psiElement, textDetail);
        } else if (option.equals(I18nBundle.message("generate.dt.action.text"))) {
            if (!LoginService.getInstance().checkLogin(project)) {
                return;
            }
            // DT is dropped when the element is a code-agent sub-agent trigger and the IDE is
            // IDEA. Otherwise it takes the same processForClick path as unit-test generation, so
            // both options end in a UT prompt or Java UT generation.
            if (SubDTAgentTriggerUtil.isCodeAgentSubAgent(psiElement) && PluginInfoUtils.isIDEAVersion()) {
                return;
            }
            processForClick(project, psiElement, textDetail);
        } else if (option.equals(I18nBundle.message("optimize.code.action.text"))) {
            if (agentMode()) {
                savePsiElement(project, MenuTaskEnum.CODE_OPTIMIZE, serverMessage);
                return;
            }
            sendPromptMessage(psiElement, MenuTaskEnum.CODE_OPTIMIZE, null, serverMessage);
        }
    }

    /**
     * Records the element as the current prompt element and clears the action event and code-fix
     * parameters, so values set by an earlier action are not used for this task. Then it passes
     * the task map, with no chat message, to executeMenuTaskValue.
     */
    private void savePsiElement(Project project, MenuTaskEnum task, @NotNull Map<String, Object> serverMessage) {
        ChatMessageManager.getInstance(project).setCurrentPromptPsiElement(psiElement);
        ChatMessageManager.getInstance(project).setCurrentActionEvent(null);
        ChatMessageManager.getInstance(project).setCurrentCodeFixTaskParams(null);
        ChatMessageManager.getInstance(project).executeMenuTaskValue(
                convertPromptParamsToString(task, null, serverMessage));
    }

    /**
     * True when no agent id is set (null or empty) or when the id is a code agent. Only a
     * non-empty id that is not a code agent gives false, and that sends the menu action down the
     * direct prompt path.
     */
    private boolean agentMode() {
        Project project = psiElement.getProject();
        String currentAgentId = ChatMessageManager.getInstance(project).getCurrentAgentId();
        if (!StringUtils.isEmpty(currentAgentId) && !AgentUtil.isCodeAgent(currentAgentId)) {
            return false;
        }
        return true;
    }

    /**
     * Runs only when getMyAgentId equals the WORKSPACE type, which is a different getter from the
     * getCurrentAgentId used by agentMode. The language of the containing file selects the
     * extractor. Its definition context for the zero-based line span is stored under
     * workspace_context, replacing any earlier entry in params.
     */
    private void extractWorkspaceContext(Project project, int startLine, int endLine, Map<String, Object> params) {
        // workspace mode only
        if (AgentType.WORKSPACE.getType()
                .equals(ChatMessageManager.getInstance(project).getMyAgentId())) {
            PsiFile psiFile = psiElement.getContainingFile();
            // 根据element拿到psifile，转换成extractor
            if (psiFile != null) {
                String langIdentifier = LanguageMapUtil.getLanguage(psiFile);
                String definitionContextJson = XlExtractorFactory.getInstance()
                        .getExtractor(langIdentifier)
                        .getDefinitionContext(project, psiFile, startLine, endLine, false, true, false, false);

                params.put("workspace_context", definitionContextJson);
            }
        }
    }

    /**
     * Builds the map that executeMenuTaskValue receives, with keys task, chatMessage and
     * serverMessage. The values are stored as they are, and chatMessage may be null.
     */
    private Map<String, Object> convertPromptParamsToString(MenuTaskEnum task,
                                                            @Nullable ChatMessage chatMessage, @NotNull Map<String, Object> serverMessage) {
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("task", task);
        paramsMap.put("chatMessage", chatMessage);
        paramsMap.put("serverMessage", serverMessage);
        return paramsMap;
    }

    /**
     * Both texts end at getEndOffset, but text starts at the element while completeText starts at
     * the beginning of the element's first line. Example: an element indented four spaces gives a
     * completeText with those four spaces and a text without them. Either text can be null when
     * its range checks fail.
     */
    public static TextDetail getElementTextDetail(PsiElement psiElement) {
        final String text = getCodeText(psiElement);
        final String completeText = getText(psiElement);
        final String language = psiElement.getLanguage().getID();
        return new TextDetail(text, completeText, getPsiElementTextPosition(psiElement), language);
    }

    /**
     * Columns are offsets minus the start offset of their line. Example: startOffset 120 on a line
     * starting at 116 gives startColumn 4. For C++ both endOffset and endLine come from the next
     * non-whitespace sibling, so endColumn is measured on that sibling's line.
     */
    private static TextPosition getPsiElementTextPosition(PsiElement psiElement) {
        VirtualFile file = psiElement.getContainingFile().getVirtualFile();
        Pair<Integer, Integer> range = getPsiElementLineRange(psiElement);
        int startLine = range.getFirst();
        int endLine = range.getSecond();
        PsiFile psiFile = psiElement.getContainingFile();
        Document document = PsiDocumentManager.getInstance(psiElement.getProject())
                .getDocument(psiFile);
        int startOffset = psiElement.getTextRange().getStartOffset();
        int endOffset = getEndOffset(psiElement);
        int startColumn = startOffset - document.getLineStartOffset(startLine);
        int endColumn = endOffset - document.getLineStartOffset(endLine);
        return new TextPosition(file, startLine, startColumn, endLine, endColumn, startOffset, endOffset);
    }

    /**
     * Reads from the PSI file text rather than the document. Returns null when the file is missing
     * or the offsets are reversed or beyond the file length; equal offsets give an empty string.
     */
    private static String getCodeText(PsiElement psiElement) {
        PsiFile psiFile = psiElement.getContainingFile();
        int startOffset = psiElement.getTextRange().getStartOffset();
        int endOffset = getEndOffset(psiElement);
        if (psiFile != null && startOffset >= 0 && endOffset <= psiFile.getTextLength() &&
                startOffset <= endOffset) {
            TextRange textRange = TextRange.create(startOffset, endOffset);
            return psiFile.getText().substring(textRange.getStartOffset(), textRange.getEndOffset());
        }
        return null;
    }

    /**
     * For C++ the end is that of the next non-whitespace sibling, or of the element itself when
     * there is none.
     */
    private static int getEndOffset(PsiElement psiElement) {
        String language = psiElement.getLanguage().getID();
        if (language.equalsIgnoreCase("C++")) {
            return findClosestNonWhitespace(psiElement).getTextRange().getEndOffset();
        } else {
            return psiElement.getTextRange().getEndOffset();
        }
    }

    /**
     * The validation depends on the task. Comment, explain and optimize stop when token validation
     * returns true; every other task, which here means UT, stops when validateSelectText rejects
     * the complete text. The given serverMessage map is filled in place, not copied, and the UI
     * and send work runs later via invokeLater.
     */
    public static void sendPromptMessage(@NotNull PsiElement psiElement,
                                         MenuTaskEnum task, @Nullable ChatMessage chatMessage, @NotNull Map<String, Object> serverMessage) {
        TextDetail textDetail = GutterMenuActionManager.getElementTextDetail(psiElement);
        Project project = psiElement.getProject();
        if (task == MenuTaskEnum.CODE_COMMENT || task == MenuTaskEnum.EXPLAIN ||
                task == MenuTaskEnum.CODE_OPTIMIZE) {
            if (CalculationTokenUtil.getValidateResult(project, textDetail)) {
                return;
            }
        } else {
            if (!ChatBaseAction.validateSelectText(textDetail.getCompleteText(), project)) {
                return;
            }
        }

        // Every caller in this class passes null, so a fresh message is created here for them.
        if (chatMessage == null) {
            chatMessage = new ChatMessage();
        }
        // UT prompts also carry the extension context
        if (task == MenuTaskEnum.UT) {
            // Only UT prompts get the extension context, and it is added to serverMessage before
            // the deferred send.
            setMasterBody(serverMessage, psiElement);
        }
        // chatMessage is reassigned above, so it is not effectively final; these copies let the
        // lambda capture the same objects.
        ChatMessage messageToChat = chatMessage;
        Map<String, Object> messageToServer = serverMessage;
        // Derived from the file extension, while TextDetail's language is the PSI language id, so
        // the two values can differ.
        String language = LanguageMapUtil.getLanguageFromExt(psiElement
                .getContainingFile().getVirtualFile().getExtension());
        String filePath = ChatAvaliableUtil.getSelectedFilePath(project);
        // invokeLater runs the body later on the UI thread, which is why the tool window is opened
        // and the messages are filled there.
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageUtil.showChatToolWindow(psiElement.getProject());
            messageToChat.setType(ChatMessagePostType.SHOW_QUESTION_WHEN_MENU_CMD.getType());
            messageToChat.setMenuTask(task.getType());
            messageToChat.setLanguage(language);
            messageToChat.setSlash(ChatMessageManager.getInstance(project).isSlash());
            TextPosition textPosition = textDetail.getPosition();
            messageToChat.setFilePath(FileUtil.getRelativeFilePath(
                    textPosition.getFilePath(), project));
            messageToChat.setAbsolutePath(textPosition.getFilePathUrl());
            // TextPosition lines are zero-based; the chat message shows them one-based.
            messageToChat.setStartLine(textPosition.getStartLine() + 1);
            messageToChat.setEndLine(textPosition.getEndLine() + 1);

            messageToServer.put("type", ChatMessageGetType.ADD_QUESTION.getType());
            messageToServer.put("reAnswer", false);
            messageToServer.put("menuTask", task.getType());
            messageToServer.put("language", language);
            // True only for the UT task, letting the server tell a unit-test click apart from
            // other menu tasks.
            messageToServer.put("utSingleClick", MenuTaskEnum.UT.equals(task));
            messageToServer.put("is_confidential", ChatMessageUtil.kiaRepoCheck(project, filePath));
            messageToServer.put("maas_type", ChatMessageManager
                    .getInstance(project)
                    .getCurrentSelectModelMaasType());

            // When the chat is idle, the question is shown and posted now. Otherwise both messages
            // are serialized and handed to setMessages for later. In both cases the slash flag
            // read earlier by isSlash is reset afterwards.
            if (ChatMessageManager.getInstance(project).isDone()) {
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(messageToChat),
                        false, false);
                ChatMessageManager.getInstance(project).addQuestionByClick(JSON.toJSONString(messageToServer));
            } else {
                ChatMessageManager.getInstance(project)
                        .setMessages(JSON.toJSONString(messageToChat), JSON.toJSONString(messageToServer));
            }
            ChatMessageManager.getInstance(project).setSlash(false);
        });
    }

    /**
     * Each call takes a new request id from the RequestId counter. It uses the currently selected
     * text editor, which can be null or belong to a different file than the element. The message
     * is changed only when the analyzer returns an extension response.
     */
    private static void setMasterBody(Map<String, Object> message, @NotNull PsiElement psiElement) {
        UTContextAnalyzerImpl utContextAnalyzer = new UTContextAnalyzerImpl();
        String requestId = String.valueOf(RequestId.incrementAndGet());
        Editor editor = FileEditorManager.getInstance(psiElement.getProject()).getSelectedTextEditor();
        String language = psiElement.getLanguage().getID();
        utContextAnalyzer.getExtensionContext(requestId, StringUtils.EMPTY,
                        psiElement.getProject(), editor, language)
                .ifPresent(
                        extensionResponse ->
                                ChatAvaliableUtil.setUTExtensionInfo(message, extensionResponse));
    }

    private static Pair<Integer, Integer> getPsiElementLineRange(PsiElement psiElement) {
        if (psiElement == null) {
            return Pair.create(-1, -1);
        }
        Document document = PsiDocumentManager.getInstance(psiElement.getProject()).getDocument(psiElement.getContainingFile());
        if (document == null) {
            return Pair.create(-1, -1);
        }
        TextRange nodeTextRange = psiElement.getTextRange();
        if (nodeTextRange == null) {
            return Pair.create(-1, -1);
        }
        String language = psiElement.getLanguage().getID();
        if (language.equalsIgnoreCase("C++")) {
            // The start comes from the element but the end from the sibling, so the C++ span
            // covers both.
            PsiElement codeBodyElement = findClosestNonWhitespace(psiElement);
            TextRange bodyTextRange = codeBodyElement.getTextRange();
            if (bodyTextRange == null) {
                return Pair.create(-1, -1);
            }
            return Pair.create(document.getLineNumber(nodeTextRange.getStartOffset()),
                    document.getLineNumber(bodyTextRange.getStartOffset() + codeBodyElement.getTextLength()));
        } else {
            return Pair.create(document.getLineNumber(nodeTextRange.getStartOffset()),
                    document.getLineNumber(nodeTextRange.getStartOffset() + psiElement.getTextLength()));
        }
    }

    /**
     * Starts at the beginning of the element's first line rather than at the element, so the
     * leading indentation is included. Returns null when there is no document or the range is
     * empty or goes beyond the document, because the check requires endOffset greater than
     * startOffset.
     */
    private static String getText(PsiElement psiElement) {
        Project project = psiElement.getProject();
        PsiFile psiFile = psiElement.getContainingFile();
        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        if (document == null) {
            return null;
        }
        Pair<Integer, Integer> range = getPsiElementLineRange(psiElement);
        int startLine = range.getFirst();
        int startOffset = document.getLineStartOffset(startLine);
        int endOffset = getEndOffset(psiElement);
        if (startOffset >= 0 && endOffset > startOffset && endOffset <= document.getTextLength()) {
            return TextRange.create(startOffset, endOffset).substring(document.getText());
        }
        return null;
    }

    /**
     * For C++ the range of interest ends at the next non-whitespace sibling rather than at the
     * element itself, so line ranges, offsets and text all use this helper when the language is
     * C++. Returns the element itself when no such sibling exists, so callers always get a
     * non-null result.
     */
    private static PsiElement findClosestNonWhitespace(PsiElement psiElement) {
        PsiElement currentPsiElement = psiElement;
        // Walks the siblings in order; any sibling that is not PsiWhiteSpace, such as a comment or
        // punctuation, ends the walk.
        while (currentPsiElement != null) {
            currentPsiElement = currentPsiElement.getNextSibling();
            if (currentPsiElement != null && !(currentPsiElement instanceof PsiWhiteSpace)) {
                return currentPsiElement;
            }
        }
        return psiElement;
    }

    /**
     * The element's own text is checked against MAX_UT_MESSAGE_LENGTH for every language first.
     * The language id is compared with "JAVA" case-sensitively. Python and C++ elements also need
     * their language plugin enabled; otherwise they fall back to the generic UT prompt built from
     * textDetail.
     */
    private void processForClick(@NotNull Project project, @NotNull PsiElement psiElement, @NotNull TextDetail textDetail) {
        String language = psiElement.getLanguage().getID();
        if (ChatMessageUtil.isInValidTextLength(psiElement.getText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }
        if ("JAVA".equals(language)) {
            AvailabilityEnum reason = JavaUTActionHandler.checkPsiElementUTAvailability(psiElement);
            if (!AvailabilityEnum.SUPPORTED.equals(reason)) {
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(), reason.getDescription(), null);
                return;
            }
            // A Java method that fails isValidJavaMethodClickAndSelected takes the generic path
            // instead of method UT generation.
            if (psiElement instanceof PsiMethod psiMethod) {
                if (ChatAvaliableUtil.isValidJavaMethodClickAndSelected(psiMethod)) {
                    sendMessageForJavaMethod(psiElement);
                } else {
                    sendMessageForOthers(project, psiElement, textDetail);
                }
            } else {
                // Any supported Java element that is not a method comes here, and it is cast to
                // PsiClass there.
                sendMessageForJavaClass(psiElement);
            }
        } else if (PyGutterMenuProvider.isValidPythonElement(psiElement) &&
                CommonUtil.hasEnablePythonPlugin()) {
            sendMessageForPythonMethod(psiElement);
        } else if (CLionGutterMenuProvider.isValidCLionElement(psiElement) && CommonUtil.hasEnableCppPlugin()) {
            sendMessageForCppMethod(psiElement);
        } else {
            sendMessageForOthers(project, psiElement, textDetail);
        }
    }

    /**
     * Uses the text from the start of the first line, including indentation, and checks it against
     * the separate MAX_UT_CLASS_MESSAGE_LENGTH limit. After CheckUtil accepts the class, the
     * setting value "enabled" selects llmBasedJavaClassUT; any other value selects
     * saBasedJavaClassUT, which also receives the text.
     */
    private void sendMessageForJavaClass(@NotNull PsiElement psiElement) {
        Project project = psiElement.getProject();
        String text = getText(psiElement);
        PsiClass psiClass = (PsiClass) psiElement;
        if (ChatMessageUtil.isInValidTextLength(text, ConstantUtil.MAX_UT_CLASS_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_CLASS_MESSAGE_LENGTH), null);
            return;
        }
        AvailabilityEnum reason = CheckUtil.checkPsiClass(psiClass);

        if (!AvailabilityEnum.SUPPORTED.equals(reason)) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), reason.getDescription(), null);
            return;
        }

        if ("enabled".equals(UTBotSettingsState.getInstance().getUseLLMEnhance())) {
            JavaClassUTGenerate.llmBasedJavaClassUT(project, psiClass);
        } else {
            JavaClassUTGenerate.saBasedJavaClassUT(project, text, psiClass);
        }
    }

    private void sendMessageForJavaMethod(@NotNull PsiElement psiElement) {
        Project project = psiElement.getProject();
        PsiMethod psiMethod = (PsiMethod) psiElement;

        // All three conditions must hold. The result is written back into the settings, so a
        // failed version or extension check turns the branch setting off beyond this call.
        boolean useBranchGenerate =
                VersionUtil.enableUTBranchDepthCoverage() &&
                        "enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage()) &&
                        !UTContextAnalyzerImpl.isInstalledExtension("java");
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(useBranchGenerate ? "enabled" : "disabled");
        Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters =
                PreProcessUtil.parseAllTaskParameters(psiMethod);

        // A non-empty branch parameter list always wins; the single-method map is used only when
        // that list is empty.
        if (!allTaskParameters.getSecond().isEmpty()) {
            log.info("Start to generate method branch UT");
            JavaClassUTGenerate.methodBranchUT(project, psiMethod, allTaskParameters.getSecond());
        } else {
            log.info("Start to generate method UT");
            methodUT(project, psiElement, psiMethod, allTaskParameters.getFirst());
        }
    }

    /**
     * An empty parameter map is logged and nothing is sent. Post-process parameters are set before
     * sending, and test_FilePath is added only when a test file for the method's class already
     * exists. The server message is a new map holding only taskParameters.
     */
    private void methodUT(@NotNull Project project, @NotNull PsiElement psiElement, PsiMethod psiMethod,
                          @NotNull Map<String, Object> taskParameters) {
        if (taskParameters.isEmpty()) {
            log.warn("[Java UT][methodUT] taskParameters is null.");
            return;
        }
        JavaUTActionHandler.setPostProcessParams(project, psiMethod, taskParameters);
        //获取是否已生成相关的Test文件
        com.huawei.utcore.java.utils.FileUtil.getTestFile(ChatAvaliableUtil.getClickPsiClass(psiMethod)).ifPresent(
                file -> taskParameters.put("test_FilePath", String.valueOf(file)));
        Map<String, Object> serverMessage = new HashMap<>();
        serverMessage.put("taskParameters", taskParameters);
        sendPromptMessage(psiElement, MenuTaskEnum.UT, null, serverMessage);
    }

    /**
     * The server message comes from getServerMessage(project, false) and then gets the function's
     * context before the UT prompt is sent.
     */
    private void sendMessageForPythonMethod(@NotNull PsiElement psiElement) {
        Project project = psiElement.getProject();
        PyFunction pyFunction = (PyFunction) psiElement;
        Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project, false);
        ChatAvaliableUtil.setPythonMethodContext(serverMessage, project, pyFunction);
        sendPromptMessage(psiElement, MenuTaskEnum.UT, null, serverMessage);
    }

    /**
     * Always switches the branch-depth setting off before collecting parameters. Only the first
     * map of the result is used, and when it is empty nothing is sent. test_FilePath is added when
     * the containing file has a test path.
     */
    private void sendMessageForCppMethod(@NotNull PsiElement psiElement) {
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage("disabled");
        Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters =
                CppLanguageSupport.getUTAllTaskParameter(psiElement, false);
        if (allTaskParameters.getFirst().isEmpty()) {
            return;
        }
        log.info("Start to generate method UT");

        Project project = psiElement.getProject();
        Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project, false);
        Map<String, Object> taskParameters = allTaskParameters.getFirst();
        CppFileUtil.getTestFilePath(psiElement.getContainingFile()).ifPresent(
                path -> taskParameters.put("test_FilePath", path));
        serverMessage.put("taskParameters", taskParameters);
        sendPromptMessage(psiElement, MenuTaskEnum.UT, null, serverMessage);
    }

    /**
     * Sends a UT prompt whose only server entry is taskParameters built from textDetail, the same
     * way startUpAction builds it.
     */
    private void sendMessageForOthers(@NotNull Project project, @NotNull PsiElement psiElement, @NotNull TextDetail textDetail) {
        sendPromptMessage(psiElement, MenuTaskEnum.UT,
                null, new HashMap<>() {
                    {
                        put("taskParameters", ChatBaseAction.getTaskParameters(project, textDetail));
                    }
                });
    }

}
