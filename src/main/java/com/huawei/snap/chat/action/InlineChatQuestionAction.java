/*
 * Builds and sends an inline chat question for the current selection. actionPerformedImpl collects
 * the snippet, the code before and after it, a workspace context and, for non-blank snippets,
 * definitions of the symbols used in it into taskParameters. It overlays these on a ChatMessage
 * parsed from the static messageJSON, which setMessageJSON must fill beforehand. When the
 * message's model name is "Auto", a language-specific preprocessing extension point may supply the
 * prompt and template values, and it can stop generation. The static reanswer flag is copied into
 * each message, so callers set it before the action runs.
 */
package com.huawei.snap.chat.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.request.RequestId;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codemate.codecore.preprocessing.ContextAnalyzerImpl;
import com.huawei.codemate.codecore.preprocessing.xl.WorkSpaceContext;
import com.huawei.codemate.codecore.preprocessing.xl.XlExtractorFactory;
import com.huawei.codemate.localcore.api.ContextAnalyzer;
import com.huawei.codemate.localcore.extension.ExtensionPointService;
import com.huawei.codemate.localcore.extension.ExtensionTask;
import com.huawei.codemate.localcore.extension.IExtensionPoint;
import com.huawei.codemate.localcore.extension.Scenario;
import com.huawei.codemate.localcore.extension.response.ExtensionPreprocessResponse;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * inlinechat相关请求从该类发出
 */
public class InlineChatQuestionAction extends InlineChatRequestBaseAction {

    private static final Logger log = LoggerFactory.getLogger(InlineChatQuestionAction.class);
    /**
     * Static, so the flag is shared by every instance and every project.
     */
    private static Boolean reanswer = false;
    private static final String INLINE_CHAT_AUTO_MODEL_NAME = "Auto";

    /**
     * Holds the payload the next question is built from; it stays set between calls until
     * replaced.
     */
    private static String messageJSON = "";

    /**
     * A null message is ignored, which keeps the previous payload.
     */
    public static void setMessageJSON(String message) {
        if (message != null) {
            messageJSON = message;
        }
    }

    public InlineChatQuestionAction() {
        super(I18nBundle.message("chat.inline.question"));
        // The template text is replaced with a separate keymap label.
        getTemplatePresentation().setText(I18nBundle.message("chat.inline.question.keymap"));
    }

    @Override
    public void actionPerformedImpl(Project project, Editor editor, TextDetail textDetail, String language,
            String filePath, boolean confidential, AnActionEvent e) {
        // The text detail is stored as the chat manager's preview before the request is built.
        ChatMessageManager.getInstance(project).setPreviewTextDetail(textDetail);
        String codeSnippetToEdit = textDetail.getCompleteText();

        ContextAnalyzer analyzer = new ContextAnalyzerImpl();
        // The pair's first element is sent as the context before the snippet and the second as the
        // context after it.
        Pair<String, String> refinedIntraFileContext = analyzer.getRefinedIntraFileContext(editor, language);
        InlineChatService inlineChatService = InlineChatService.getInstance(project);
        String userQuery = inlineChatService.getLastInput();
        Map<String, Object> taskParameters = new HashMap<>();
        taskParameters.put("code_snippet_to_edit", codeSnippetToEdit);
        taskParameters.put("language", language);
        taskParameters.put("code_context_before_snippet", refinedIntraFileContext.first);
        taskParameters.put("code_context_after_snippet", refinedIntraFileContext.second);
        WorkSpaceContext semanticContextOfEditor = analyzer.getXlContext(
        editor, language, "", false, false,
        "general_gen", new ArrayList<>());
        taskParameters.put("xl_context", semanticContextOfEditor.getXlContext());
        // Symbol definitions are looked up only for a non-blank snippet; an empty selection skips
        // the PSI lookup.
        if (StringUtils.isNotBlank(codeSnippetToEdit)) {
            taskParameters.put("xl_context_code", getSymbolDefsOfSelectedCode(project, textDetail));
        }

        // A payload that parses to null stops the action with a warning and sends nothing.
        ChatMessage chatMessage = JSONObject.parseObject(messageJSON, ChatMessage.class);
        if (chatMessage == null) {
            log.warn("[Inline chat]: no message available to build the request");
            return;
        }
        // The original value is parsed as an array here, because setValue below overwrites it with
        // the user query; the array is put back into the outgoing JSON at the end.
        JSONArray value = JSON.parseArray(chatMessage.getValue());
        // 发送payload.value可能是数组
        chatMessage.setType(ChatMessageGetType.ADD_QUESTION.getType());
        chatMessage.setReAnswer(InlineChatQuestionAction.getReanswer());
        chatMessage.setMenuTask(MenuTaskEnum.IN_LINE_CHAT.getType());
        chatMessage.setLanguage(language);
        chatMessage.setMessage(userQuery);
        chatMessage.setValue(userQuery);
        chatMessage.setInline(true);
        chatMessage.setConfidential(confidential);
        chatMessage.setTaskParameters(taskParameters);

        // Auto 模型时由扩展点预处理请求
        if (INLINE_CHAT_AUTO_MODEL_NAME.equals(chatMessage.getModelName())) {
            Optional<ExtensionPreprocessResponse> optional = invokeExtensionPointAndGetResponse(userQuery,
                    codeSnippetToEdit, language, chatMessage.getModuleInfo(), project, editor);
            // An empty result, including the case where no extension point exists for the
            // language, leaves the message unchanged.
            if (optional.isPresent()) {
                chatMessage.setPrompt(optional.get().getPrompt());
                chatMessage.setMasterBody(JSON.parseObject(optional.get().getTemplateValues()));
                chatMessage.setPreParams(optional.get().getPreParams());
                log.info("[Inline chat]: receive master body from extension: {}", optional.get().getTemplateValues());
                // When the extension declines generation, the message is marked done and nothing
                // is sent.
                if (!optional.get().isTriggerGeneration()) {
                    log.info("[Inline chat]: Do not trigger generation");
                    ChatMessageManager.getInstance(project).doneTheMessage(true,
                        MenuTaskEnum.IN_LINE_CHAT.getType());
                    return;
                }
            }
        }

        // The message is converted to a JSONObject so that "value" can carry the original array
        // while message holds the query.
        JSONObject jsonObject = (JSONObject) JSON.toJSON(chatMessage);
        jsonObject.put("value", value);
        ChatMessageManager.getInstance(project).addQuestionByClick(JSON.toJSONString(jsonObject));
    }

    // 获取主模型问答请求参数
    private Optional<ExtensionPreprocessResponse> invokeExtensionPointAndGetResponse(String query, String selectCode,
            String language, Map<String, Object> moduleInfo, Project project, Editor editor) {
        // The extension point is chosen by language for the preprocessing code-generate task.
        Optional<IExtensionPoint> extensionPointOpt = ExtensionPointService.getExtensionPoint(language,
                Scenario.PREPROCESSING, ExtensionTask.CODE_GENERATE);
        // 存在扩展点则获取参数
        if (extensionPointOpt.isPresent()) {
            // Each call takes a fresh request id from the global counter.
            String requestId = String.valueOf(RequestId.incrementAndGet());
            return ExtensionPointService.getInstance().invokeExtensionPointPreProcessWithParameters(language, Scenario.PREPROCESSING,
                    ExtensionTask.CODE_GENERATE, requestId, "", new ArrayList<>(), query, selectCode, moduleInfo,project, editor, "inline-chat"
            );
        } else {
            return Optional.empty();
        }
    }

    /**
     * Resolves the selection's file path to a PSI file and extracts definitions for its start and
     * end lines, using the language derived from the PSI file.
     */
    private String getSymbolDefsOfSelectedCode(Project project, TextDetail textDetail) {
        TextPosition textPosition = textDetail.getPosition();
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(textPosition.getFilePath());
        if (virtualFile != null) {
            PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
            if (psiFile != null) {
                int startLine = textPosition.getStartLine();
                int endLine = textPosition.getEndLine();
                String language = LanguageMapUtil.getLanguage(psiFile);
                return XlExtractorFactory.getInstance().getExtractor(language)
                        .getDefinitionContext(project, psiFile, startLine, endLine,
                                false, true, false, false);
            }
            // When the PSI file is missing, control falls through, so both warnings are logged
            // before the empty result.
            log.warn("[Inline chat]: psiFile is null: {}", virtualFile.getName());
        }
        log.warn("[Inline chat]: unable to locate virtual file!");
        // An empty string is returned whenever the file cannot be resolved, so the xl_context_code
        // entry is still present but empty.
        return "";
    }

    public static Boolean getReanswer() {
        return reanswer;
    }

    public static void setReanswer(Boolean reanswer) {
        InlineChatQuestionAction.reanswer = reanswer;
    }

    public static String getMessageJSON() {
        return messageJSON;
    }
}
