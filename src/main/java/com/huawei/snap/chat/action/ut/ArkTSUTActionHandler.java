/*
 * Decides whether the unit-test action applies to a file, and resolves a JavaScriptFunction from
 * one of three triggers: a click, a selected element or a selected text range. Each trigger passes
 * its Optional to dealWithJavaScriptFuntion. That method rejects private methods and overlong
 * text, records the function on the project's UTPostProcessUtil and rewrites the global
 * branch-depth coverage setting. It then either starts batch branch generation or sends a single
 * chat prompt through the caller's callback. When no function resolves, the caller's runnable
 * shows an info notification specific to that trigger.
 */
package com.huawei.snap.chat.action.ut;

import com.huawei.ace.language.psi.JavaScriptConstructorDeclaration;
import com.huawei.ace.language.psi.JavaScriptMethodDefinition;
import com.huawei.ace.language.psi.impl.JavaScriptAccessibilityModifierImpl;
import com.huawei.ace.language.psi.impl.JavaScriptIdentifierNameImpl;
import com.huawei.ace.language.psi.query.JavaScriptFunction;
import com.huawei.ace.language.psi.query.JavaScriptMethod;
import com.huawei.code.hos.util.ArkTSContextUtil;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.ut.ArkTSUtGenerate;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArkTSUTActionHandler extends UTActionHandler {
    private static final Logger log = LoggerFactory.getLogger(ArkTSUTActionHandler.class);

    @Override
    public boolean update(@NotNull AnActionEvent e) {
        final VirtualFile virtualFile = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        // The action is enabled only when ArkTS support is reported, a file exists and is not a
        // directory, and the language is "arkts", "typescript" or "javascript"; a missing file
        // gives false.
        return canDevEcoPatchUT(virtualFile, ChatAvaliableUtil.getLanguageByActionEvent(e));
    }

    @Override
    public void processForClickedElement(@NotNull AnActionEvent event, @NotNull Project project,
        @NotNull PsiElement clickedPsiElement) {
        // The clicked element's parent is tested first, then its grandparent.
        Optional<JavaScriptFunction> javaScriptFunction = ArkTSUTActionHandler.getValidArkTSFunctionByClick(clickedPsiElement);
        // The callback sends the function's text detail under this handler's menuTaskEnum. The
        // fallback only tells the user the clicked element is unsupported.
        ArkTSUTActionHandler.dealWithJavaScriptFuntion(project, event, javaScriptFunction, (function, serverMessage) -> {
            ChatBaseAction.sendPromptMessage(event, GutterMenuActionManager.getElementTextDetail(function), menuTaskEnum,
                    null, serverMessage);
        }, () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("deveco.arkts.not.support.tip"), null));
    }

    @Override
    protected void processForSelectedElement(@NotNull AnActionEvent event, @NotNull Project project, PsiElement psiElement) {
        // A selected element counts only when it is a function's name token or sits directly under
        // a constructor declaration.
        Optional<JavaScriptFunction> javaScriptFunction = getValidArkTSFunctionByClickFunName(psiElement);
        ArkTSUTActionHandler.dealWithJavaScriptFuntion(project, event, javaScriptFunction, (function, serverMessage) -> {
            ChatBaseAction.sendPromptMessage(event, GutterMenuActionManager.getElementTextDetail(function), menuTaskEnum,
                    null, serverMessage);
        }, () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("deveco.arkts.not.support.tip"), null));
    }

    @Override
    protected void processForSelectedText(@NotNull AnActionEvent event, @NotNull Project project) {
        // A text selection succeeds only when it fully contains a function's text. Its failure tip
        // asks the user to select a valid method.
        final Optional<JavaScriptFunction> optionalJavaScriptFunction = getValidArkTSFunction(event);
        ArkTSUTActionHandler.dealWithJavaScriptFuntion(project, event, optionalJavaScriptFunction, (function, serverMessage) -> {
            ChatBaseAction.sendPromptMessage(event, GutterMenuActionManager.getElementTextDetail(function), menuTaskEnum,
                    null, serverMessage);
        }, () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("deveco.arkts.select.valid.method.tip"), null));
    }

    private boolean canDevEcoPatchUT(VirtualFile virtualFile, String language) {
        return PluginInfoUtils.supportArkTS() && virtualFile != null && !virtualFile.isDirectory() && ("arkts".equals(language) ||
                "typescript".equals(language) || "javascript".equals(language));
    }

    /**
     * A method definition or constructor is checked itself; any other function kind is checked
     * through its enclosing method definition. A function with no enclosing method definition logs
     * an error and counts as not private, so generation goes on for it.
     */
    private static boolean checkPrivateArkTSFunction(JavaScriptFunction function) {
        PsiElement psiElement = null;
        if (function instanceof JavaScriptMethodDefinition || function instanceof JavaScriptConstructorDeclaration) {
            psiElement = function;
        } else {
            psiElement = PsiTreeUtil.getParentOfType(function, JavaScriptMethodDefinition.class);
        }
        if (psiElement == null) {
            log.error("function {} is error", function.getClass());
            return false;
        }
        // The loop walks back over preceding siblings and skips whitespace. The first sibling that
        // is not whitespace ends the scan, and a null sibling also ends it because null is not
        // PsiWhiteSpace. For example, in "private foo() {}" the walk passes one whitespace node
        // and reaches the modifier "private", giving true; with "public" it gives false.
        do {
            psiElement = psiElement.getPrevSibling();
            if (psiElement instanceof JavaScriptAccessibilityModifierImpl) {
                return psiElement.getText().contains("private");
            }
        } while (psiElement instanceof PsiWhiteSpace);
        return false;
    }

    /**
     * Retrieve the valid ArkTSFunction by clicking
     *
     * @param clickedPsiElement Clicked Psi Element
     * @return Valid JavaScriptFunction
     */
    private static Optional<JavaScriptFunction> getValidArkTSFunctionByClick(PsiElement clickedPsiElement) {
        // A constructor is caught at the direct parent. Any other function is accepted only one
        // level higher, at the grandparent.
        PsiElement parent = clickedPsiElement.getParent();
        if (parent instanceof JavaScriptConstructorDeclaration) {
            return Optional.of((JavaScriptFunction) parent);
        }

        parent = parent.getParent();
        if (parent instanceof JavaScriptFunction) {
            return Optional.of((JavaScriptFunction) parent);
        }

        return Optional.empty();
    }

    private static Optional<JavaScriptFunction> getValidArkTSFunctionByClickFunName(PsiElement clickedPsiElement) {
        // Accepted cases are a token inside a JavaScriptIdentifierNameImpl whose parent is a
        // function, and a token directly under a constructor declaration.
        if (clickedPsiElement.getParent() instanceof JavaScriptIdentifierNameImpl &&
                clickedPsiElement.getParent().getParent() instanceof JavaScriptFunction) {
            return Optional.of((JavaScriptFunction) clickedPsiElement.getParent().getParent());
        } else if (clickedPsiElement.getParent() instanceof JavaScriptConstructorDeclaration) {
            return Optional.of((JavaScriptConstructorDeclaration)clickedPsiElement.getParent());
        }
        return Optional.empty();
    }

    private static void dealWithJavaScriptFuntion(Project project, AnActionEvent event, Optional<JavaScriptFunction> javaScriptFunction,
            BiConsumer<JavaScriptFunction, Map<String, Object>> callFun, Runnable failAction) {
        javaScriptFunction.ifPresentOrElse(function -> {
            // The text is computed up front because it is the value checked against
            // MAX_UT_MESSAGE_LENGTH.
            String functionText = getFunctionText(function);
            // The private check runs first, so a private method that is also too long gets only
            // the private warning.
            if (ArkTSUTActionHandler.checkPrivateArkTSFunction(function)) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message(
                        "deveco.arkts.private.method.tip", new Object[] {}), null);
                return;
            } else if (ChatMessageUtil.isInValidTextLength(functionText, ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(), I18nBundle.message(
                        "select.text.limit", new Object[]{ConstantUtil.MAX_UT_MESSAGE_LENGTH}), null);
                return;
            }

            // The function is recorded on the project-wide UTPostProcessUtil instance before any
            // generation or prompt starts.
            UTPostProcessUtil.getInstance(project).setJavaScriptFunction(function);
            String language = ChatAvaliableUtil.getLanguageByActionEvent(event);
            // The value is true only when the stored setting is "enabled" and no "arkts" extension
            // is installed. The result is written back, so once the extension is present the
            // setting stays "disabled" on later runs too.
            boolean framework = "enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())
                    && !UTContextAnalyzerImpl.isInstalledExtension("arkts");
            UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(
                    framework ? "enabled" : "disabled");

            // The first element holds the parameters for one method-level task; the second holds a
            // list of per-branch tasks.
            Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters =
                    ArkTSContextUtil.getAllTaskParameters(function);
            // A non-empty branch list takes priority over the single map. If both are empty, only
            // a warning is logged and the user gets no notice.
            if (!allTaskParameters.getSecond().isEmpty()) {
                log.info("Start to generate method branch UT");
                ArkTSUtGenerate.batchGenerate(project, function, language, allTaskParameters.getSecond());
            } else if (!allTaskParameters.getFirst().isEmpty()) {
                log.info("Start to generate method UT");
                // The prompt carries three keys, agentId, language and taskParameters, and goes
                // out through the caller's callback rather than being sent here.
                Map<String, Object> serverMessage = new HashMap<>();
                serverMessage.put("agentId", "YOUR_AGENT_ID");
                serverMessage.put("language", language);
                serverMessage.put("taskParameters", allTaskParameters.getFirst());
                callFun.accept(function, serverMessage);
            } else {
                log.warn("AllTaskParameters is empty");
            }
        }, () -> failAction.run());
    }

    /**
     * Get function text
     *
     * @param javaScriptFunction javaScriptFunction
     * @return function text
     */
    private static String getFunctionText(JavaScriptFunction javaScriptFunction) {
        // A null function yields an empty string, which then goes through the length check like
        // any other text.
        if (javaScriptFunction == null) {
            log.error("javaScriptFunction is null , please check the info");
            return "";
        }
        String functionText = javaScriptFunction.getText();
        // For a JavaScriptMethod, the parent node's text is measured and sent, so anything the
        // parent wraps around the method counts toward the length limit.
        if (javaScriptFunction instanceof JavaScriptMethod) {
            functionText = javaScriptFunction.getParent().getText();
        }
        return functionText;
    }

    /**
     * get selected ArkTS function
     *
     * @param e ActionEvent
     * @return selected ArkTS function
     */
    private static Optional<JavaScriptFunction> getValidArkTSFunction(@NotNull AnActionEvent e) {
        // The PSI element at the selection start is the scan's starting point, and the selection
        // end bounds how far the scan may go.
        final Editor editor = FileEditorManager.getInstance(e.getProject()).getSelectedTextEditor();
        final SelectionModel selectionModel = editor.getSelectionModel();
        int start = selectionModel.getSelectionStart();
        int end = selectionModel.getSelectionEnd();
        Document document = editor.getDocument();
        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(document);
        PsiElement element = psiFile.findElementAt(start);

        return findArkTSFunction(element, end, selectionModel);
    }

    private static Optional<JavaScriptFunction> findArkTSFunction(PsiElement psiElement, int end, SelectionModel selectionModel) {
        JavaScriptFunction javaScriptFunction = null;
        // A start inside whitespace begins the scan at that whitespace. Otherwise the scan begins
        // at the token's parent, so a selection opening on a keyword starts at the enclosing node.
        PsiElement element = psiElement instanceof PsiWhiteSpace ? psiElement : psiElement.getParent();
        // Siblings are walked forward while their text offset is at or before the selection end.
        // Each sibling either is a function or is searched for a direct function child, and the
        // first match wins. For example, with a selection from 10 to 80 and siblings at offsets 5
        // and 12, a function child of the sibling at 12 is returned.
        while (element != null && element.getTextOffset() <= end) {
            if (element instanceof JavaScriptFunction) {
                javaScriptFunction = (JavaScriptFunction) element;
                break;
            }

            javaScriptFunction = PsiTreeUtil.getChildOfType(element, JavaScriptFunction.class);
            if (javaScriptFunction != null) {
                break;
            }
            element = element.getNextSibling();
        }

        if (javaScriptFunction == null) {
            return Optional.empty();
        }

        // The whole function text must lie inside the selected text. A partial selection of a
        // function is rejected, and so is an empty selection.
        String selectedText = selectionModel.getSelectedText();
        if (selectedText == null || !selectedText.contains(javaScriptFunction.getText())) {
            return Optional.empty();
        }

        return Optional.of(javaScriptFunction);
    }
}
