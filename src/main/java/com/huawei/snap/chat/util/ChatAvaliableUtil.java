/*
 * Decides whether the editor-based chat and unit-test actions can run, and finds the code they act
 * on. getAvailable runs a fixed sequence of checks over the editor, the selection and the chat
 * state, and returns the first reason that blocks the action. The Java lookups depend on
 * hasJavaPlugin. They find a method or class either from the element at the caret or from the
 * selection range that ChatMessageManager stores as its preview text detail. The Python lookups
 * need a Python plugin and match the live editor selection against one whole function. The
 * remaining helpers work out a file's extension or language, or copy an extension response's
 * template values and metadata into an outgoing message map or ChatMessage.
 */
package com.huawei.snap.chat.util;

import com.google.gson.Gson;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.request.RequestId;
import com.huawei.codeelf.common.util.LanguageMapUtil;
import com.huawei.codemate.localcore.extension.ExtensionResponse;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.code.ui.settings.tree.UTLanguageCheckTree;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.python.utils.PythonPreProcessUtil;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.huawei.codeelf.common.util.CommonUtil;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiJavaToken;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiModifierList;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.psi.PyFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChatAvaliableUtil
 *
 */
public class ChatAvaliableUtil {
    private static final Logger log = LoggerFactory.getLogger(ChatAvaliableUtil.class);

    /**
     * get chat available
     *
     * @param e
     * @return availability state of the chat action
     */
    public static ChatActionAvailableEnum getAvailable(@NotNull AnActionEvent e) {
        // Takes the editor carried by the event first, and falls back to the project's focused
        // text editor when the event has none.
        Editor editor = e.getData(PlatformDataKeys.EDITOR);
        if (editor == null) {
            editor = FileEditorManager.getInstance(e.getProject()).getSelectedTextEditor();
        }
        if (editor == null) {
            return ChatActionAvailableEnum.NOT_SELECT_EDITOR;
        }
        final SelectionModel model = editor.getSelectionModel();
        final String selectText = model.getSelectedText();
        // A null selected text means there is no selection at all; a selection made only of
        // whitespace gets its own status just below.
        if (selectText == null) {
            return ChatActionAvailableEnum.NOT_SELECT_TEXT;
        }
        if (StringUtil.isEmpty(selectText.trim())) {
            return ChatActionAvailableEnum.NOT_EMPTY_TEXT;
        }

        // The checks run in order from editor to selection to chat readiness, and the caller sees
        // the first failure, so a missing selection is reported even while chat is still
        // initialising.
        final boolean isChatWebviewInit = ChatMessageManager.getInstance(e.getProject()).isInit();
        if (!isChatWebviewInit) {
            return ChatActionAvailableEnum.WAIT_CHAT_INIT;
        }

        final boolean isMessageDoned = ChatMessageManager.getInstance(e.getProject()).isDone();
        if (!isMessageDoned) {
            // When a message is still in progress, the returned status says whether an inline chat
            // generation or a panel chat reply is the one still running.
            return InlineChatService.getInstance(e.getProject()).isInlineChatGenerating()
                    ? ChatActionAvailableEnum.WAIT_INLINE_CHAT_END
                    : ChatActionAvailableEnum.WAIT_CHAT_DONE;
        }

        return ChatActionAvailableEnum.SUPPORTED;
    }

    /**
     * 获取选择的psi方法(该方法受PluginManagerCore.loadedPlugins的影响)
     *
     * @param psiElement 当前选择的psi Element
     * @return 返回选择的psi方法
     */
    public static Optional<PsiMethod> getJavaMethodClickAndSelected(PsiElement psiElement) {
        // Returns empty when the Java plugin is not enabled or the element is null. Only an
        // identifier whose direct parent is a method counts, so a caret on the method's name
        // selects it but a caret inside its body does not.
        if (!hasJavaPlugin() || psiElement == null) {
            return Optional.empty();
        }
        if (psiElement instanceof PsiIdentifier) {
            PsiElement parentElement = psiElement.getParent();
            return parentElement instanceof PsiMethod ? Optional.of((PsiMethod) parentElement) : Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * 判断选中Java方法是否符合当前选中操作
     *
     * @param psiElement psiElement
     * @return 如果符合返回true，否则返回false
     */
    public static boolean isValidJavaMethodClickAndSelected(PsiElement psiElement) {
        Optional<PsiMethod> psiMethodOptional = getJavaMethodClickAndSelected(psiElement);
        // Combines the lookup above with CheckUtil's availability check; when no method is found
        // the result is false and the check is never called.
        return psiMethodOptional.isPresent() && isValidJavaMethodClickAndSelected(psiMethodOptional.get());
    }

    /**
     * 判断选中Java方法是否符合当前选中操作
     *
     * @param psiMethod 判断对象
     * @return 如果符合返回true，否则返回false
     */
    public static boolean isValidJavaMethodClickAndSelected(PsiMethod psiMethod) {
        // Only AvailabilityEnum.SUPPORTED counts as valid; every other status returns false.
        return CheckUtil.checkAvailability(psiMethod) == AvailabilityEnum.SUPPORTED;
    }

    /**
     * 判断选中Java class是否符合当前选中操作
     *
     * @param psiElement 选中当前的psiElement
     * @return 如果符合返回true，否则返回false
     */
    public static boolean isValidJavaClassClickAndSelected(PsiElement psiElement) {
        if (!hasJavaPlugin() || psiElement == null) {
            return false;
        }
        // Works like getJavaMethodClickAndSelected but for classes: only an identifier whose
        // direct parent is a class, that is the class name itself, goes on to the availability
        // check.
        if (psiElement instanceof PsiIdentifier) {
            PsiElement parentElement = psiElement.getParent();
            if (parentElement instanceof PsiClass) {
                return CheckUtil.checkAvailability((PsiClass) parentElement) == AvailabilityEnum.SUPPORTED;
            }
            return false;
        }
        return false;
    }

    /**
     * 判断目录是否java目录
     *
     * @param event event
     * @return 是否java目录
     */
    public static String isJavaDirectory(@NotNull AnActionEvent event) {
        // Returns "java" only when the Java plugin is enabled and CheckUtil reports SUPPORTED for
        // the event, and the empty string otherwise; getExtByActionEvent passes this value on as a
        // directory's extension.
        if (!hasJavaPlugin()) {
            return "";
        }
        final AvailabilityEnum reason = CheckUtil.checkAvailability(event);
        if (AvailabilityEnum.SUPPORTED.equals(reason)) {
            return "java";
        }
        return "";
    }

    /**
     * 获取点击的Psi Element
     *
     * @param e, e
     * @return 返回点击的Psi Element
     */
    public static Optional<PsiElement> getClickPsiElement(@NotNull AnActionEvent e) {
        if (e.getProject() == null) {
            return Optional.empty();
        }
        Editor editor;
        try {
            // getRequiredData throws AssertionError when the event carries no editor, and catching
            // it turns that case into an empty result.
            editor = e.getRequiredData(CommonDataKeys.EDITOR);
        } catch (AssertionError ex) {
            return Optional.empty();
        }

        if (editor.getProject() == null) {
            return Optional.empty();
        }
        final PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return Optional.empty();
        }
        // When no element lies at the caret offset, for example with the caret at the very end of
        // the file, the element one offset earlier is tried instead.
        PsiElement caretElement = psiFile.findElementAt(editor.getCaretModel().getOffset());
        if (caretElement == null) {
            caretElement = psiFile.findElementAt(editor.getCaretModel().getOffset() - 1);
        }

        if (caretElement == null) {
            return Optional.empty();
        }
        // A caret resting on a single-space element is moved one offset back, so a caret placed
        // just after a token resolves to that token; this fallback returns empty when nothing is
        // found there.
        if (caretElement.getText().equals(" ")) {
            caretElement = psiFile.findElementAt(editor.getCaretModel().getOffset() - 1);
            if (caretElement == null) {
                return Optional.empty();
            }
            return Optional.of(caretElement);
        }
        return Optional.of(caretElement);
    }

    /**
     * 获取点击的Psi Class
     *
     * @param psiElement, 当前点击的Element
     * @return Psi Class
     */
    public static PsiClass getClickPsiClass(PsiElement psiElement) {
        if (psiElement == null) {
            return null;
        }
        // Tries these in order: the element itself, its nearest enclosing class, a class in the
        // file named like the file, and finally the first class found in the file. For example, a
        // caret on an import line in Foo.java that declares Helper and then Foo yields Foo.
        if (psiElement instanceof PsiClass) {
            return (PsiClass) psiElement;
        }
        final PsiClass psiClass = PsiTreeUtil.getParentOfType(psiElement, PsiClass.class);
        if (psiClass != null) {
            return psiClass;
        }
        final PsiFile psiFile = psiElement.getContainingFile();

        Collection<PsiClass> classes = PsiTreeUtil.findChildrenOfType(psiFile, PsiClass.class);

        if (classes.isEmpty()) {
            return null;
        }
        // Keeps the file name up to its first dot, so "Foo.java" gives "Foo" and a name without a
        // dot is used whole.
        String fileName = psiFile.getName().split("\\.")[0];
        PsiClass mainClass = classes.stream().filter(p -> fileName.equals(p.getName()))
                .findFirst().orElse(null);
        if (mainClass == null) {
            return classes.stream().findFirst().orElse(null);
        }

        return mainClass;
    }

    /**
     * 获取选择的PsiElement的列表[start,end]
     *
     * @param e, e
     * @return 返回选择PsiElements的列表第一个为起始，最后一个为结束
     */
    public static Optional<ArrayList<PsiElement>> getSelectedPsiElement(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return Optional.empty();
        }
        // Reads the selection from the preview text detail held by ChatMessageManager rather than
        // from the live editor, and looks the file up on the local file system by the path stored
        // there.
        TextDetail textDetail = ChatMessageManager.getInstance(project).getPreviewTextDetail();
        if (textDetail == null) {
            return Optional.empty();
        }
        final TextPosition position = textDetail.getPosition();
        final VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(position.getFilePath());
        if (virtualFile == null) {
            return Optional.empty();
        }
        final PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (psiFile == null) {
            return Optional.empty();
        }
        // Treats the stored end as exclusive and subtracts one to reach the last selected
        // character, so a selection of 10 to 25 gives the elements at 10 and 24. Either list entry
        // may be null when no element lies at that offset.
        final int end = position.getSelectionEnd() - 1;
        final int start = position.getSelectionStart();
        PsiElement startElement = psiFile.findElementAt(start);
        PsiElement endElement = psiFile.findElementAt(end);

        final ArrayList<PsiElement> psiElementList = new ArrayList<>();

        psiElementList.add(startElement);
        psiElementList.add(endElement);

        return Optional.of(psiElementList);
    }

    /**
     * 获取选择或者点击的Java 方法
     *
     * @param e, e
     * @return 合法的method
     */
    public static Optional<PsiMethod> getValidJavaMethod(@NotNull AnActionEvent e) {
        if (!hasJavaPlugin()) {
            return Optional.empty();
        }
        // Takes only the project from the event; the method comes from the stored preview
        // selection, not from the caret.
        final Optional<PsiMethod> methodOptional = getSelectedMethod(e.getProject());
        if (methodOptional.isEmpty()) {
            return Optional.empty();
        }
        PsiMethod psiMethod = methodOptional.get();

        if (!isValidJavaMethodClickAndSelected(psiMethod)) {
            return Optional.empty();
        }
        return Optional.of(psiMethod);
    }

    /**
     * 获取选择的PsiMethod
     *
     * @param project, project
     * @return Optional<PsiMethod>
     */
    public static Optional<PsiMethod> getSelectedMethod(Project project) {
        TextDetail textDetail = ChatMessageManager.getInstance(project).getPreviewTextDetail();
        if (textDetail == null) {
            return Optional.empty();
        }
        final TextPosition position = textDetail.getPosition();
        final VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(position.getFilePath());
        if (virtualFile == null) {
            return Optional.empty();
        }
        final PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (psiFile == null) {
            return Optional.empty();
        }

        final int start = position.getSelectionStart();
        final int end = position.getSelectionEnd();

        // The first method found scanning forward from the start and the first found scanning
        // backward from the end must be the same method, so a selection that spans two methods, or
        // touches none, is rejected.
        final PsiMethod startMethod = getStartMethod(start, end, psiFile);
        final PsiMethod endMethod = getEndMethod(start, end, psiFile);
        if (startMethod == null || !startMethod.equals(endMethod)) {
            return Optional.empty();
        }

        // The selection must begin no later than where the method's last modifier begins, or where
        // the modifier list begins when it is empty. For "public static void f()" at offset 100,
        // with static at 107, a selection may start anywhere up to 107 and one starting at 108 is
        // rejected.
        final PsiModifierList modifierList = startMethod.getModifierList();
        if (modifierList.getLastChild() == null
            && modifierList.getTextRange().getStartOffset() < start) {
            return Optional.empty();
        }

        if (modifierList.getLastChild() != null
            && modifierList.getLastChild().getTextRange().getStartOffset() < start) {
            return Optional.empty();
        }

        // Methods without a body, such as abstract ones, are rejected.
        if (startMethod.getBody() == null) {
            return Optional.empty();
        }

        final PsiJavaToken rBrace = startMethod.getBody().getRBrace();
        if (rBrace == null) {
            return Optional.empty();
        }
        // The selection must reach the end of the closing brace: if the brace ends at 250, a
        // selection ending at 249 is rejected and one ending at 250 or later is accepted.
        if (rBrace.getTextRange().getEndOffset() > end) {
            return Optional.empty();
        }

        return Optional.of(startMethod);
    }

    /**
     * 从异常栈中获取方法
     *
     * @param project project
     * @param virtualFile virtualFile
     * @param exceptionLineNumber 异常发生行
     * @return 返回目标方法
     */
    public static Optional<PsiMethod> getJavaErrorMethod(Project project, VirtualFile virtualFile,
        int exceptionLineNumber) {
        if (!hasJavaPlugin()) {
            return Optional.empty();
        }
        if (virtualFile == null) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiManager.getInstance(project).findFile(virtualFile);
        if (psiFile == null) {
            log.info("Fail to parse into PsiFile with file[{}]", virtualFile.getPath());
            return Optional.empty();
        }

        Document document = PsiDocumentManager.getInstance(project).getDocument(psiFile);
        // exceptionLineNumber is used as a zero-based document line, so it must be below the line
        // count; a ten-line document accepts 0 through 9.
        if (document.getLineCount() <= exceptionLineNumber) {
            log.info("Fail to parse file[{}], exceptionLineNumber[{}] bigger than Document line count[{}]",
                virtualFile.getPath(), exceptionLineNumber, document.getLineCount());
            return Optional.empty();
        }

        // Scans from the start of that line to the end of the document, so the method enclosing
        // the line is returned, or failing that the first later sibling that is or lies in a
        // method.
        PsiMethod method = getStartMethod(document.getLineStartOffset(exceptionLineNumber),
            document.getLineEndOffset(document.getLineCount() - 1), psiFile);
        if (method == null) {
            log.info("Fail to find method in file[{}]", virtualFile.getPath());
            return Optional.empty();
        }

        return Optional.of(method);
    }

    /**
     * Starts at the leaf at start and returns its enclosing method. If there is none, it walks the
     * next siblings while they begin at or before end and returns the first that is or lies inside
     * a method. Only siblings are visited, never the parent's siblings, and the result is null
     * when the walk leaves the range or runs out of siblings.
     */
    private static PsiMethod getStartMethod(final int start, final int end, PsiFile psiFile) {
        PsiElement element = psiFile.findElementAt(start);

        PsiMethod method = null;
        while (element != null && element.getTextOffset() <= end) {
            method = getPsiMethodByElement(element);
            if (method != null) {
                break;
            }
            element = element.getNextSibling();
        }
        return method;
    }

    /**
     * Mirrors getStartMethod: it begins at the leaf at end and walks previous siblings while they
     * start at or after start.
     */
    private static PsiMethod getEndMethod(final int start, final int end, PsiFile psiFile) {
        PsiElement element = psiFile.findElementAt(end);

        PsiMethod method = null;
        while (element != null && element.getTextOffset() >= start) {
            method = getPsiMethodByElement(element);
            if (method != null) {
                break;
            }
            element = element.getPrevSibling();
        }
        return method;
    }

    /**
     * PsiTreeUtil.getParentOfType skips the element itself by default, which is why a method
     * passed in directly is checked first with instanceof.
     */
    private static PsiMethod getPsiMethodByElement(PsiElement element) {
        PsiMethod method;
        if (element instanceof PsiMethod) {
            method = (PsiMethod) element;
        } else {
            method = PsiTreeUtil.getParentOfType(element, PsiMethod.class);
        }
        return method;
    }

    /**
     * 获取选择的Python方法
     *
     * @param e, e
     * @return Optional<PyFunction>
     */
    public static Optional<PyFunction> getValidPythonMethod(@NotNull AnActionEvent e) {
        // Catching NoClassDefFoundError turns a Python PSI class that cannot be loaded at runtime
        // into an empty result instead of an error reaching the action.
        if (!hasPythonPlugin()) {
            return Optional.empty();
        }
        PyFunction method;
        try {
            method = getSelectedFunction(e.getProject());
            if (method != null) {
                return Optional.of(method);
            }
        } catch (NoClassDefFoundError error) {
            log.error("Plugin for Python not found.");
            return Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * 获取选择的PyFunction
     *
     * @param project project
     * @return PyFunction
     */
    private static PyFunction getSelectedFunction(Project project) {
        // Uses the live selection in the focused editor, unlike the Java lookup, which reads the
        // stored preview selection.
        FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        final Editor editor = fileEditorManager.getSelectedTextEditor();
        if (editor == null) {
            return null;
        }
        SelectionModel selectionModel = editor.getSelectionModel();
        int start = selectionModel.getSelectionStart();
        int end = selectionModel.getSelectionEnd();
        final Document document = editor.getDocument();
        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(document);
        // The search starts at the middle of the selection. For a selection of 40 to 120, the leaf
        // at 80 is taken, and the result is its enclosing function or the first later sibling that
        // is or lies in a function.
        PsiElement element = psiFile.findElementAt((start + end) / 2);
        PyFunction function = null;
        while (element != null && element.getTextOffset() <= end) {
            if (element instanceof PyFunction) {
                function = (PyFunction) element;
                break;
            } else {
                function = PsiTreeUtil.getParentOfType(element, PyFunction.class);
                if (function != null) {
                    break;
                }
            }
            element = element.getNextSibling();
        }
        if (function == null) {
            return null;
        }
        final String selectedText = selectionModel.getSelectedText();
        // A function is accepted only when its whole trimmed text equals the trimmed selection, so
        // a partial selection, or one that includes extra code, returns null.
        if (selectedText == null || !function.getText().trim().equals(selectedText.trim())) {
            return null;
        }
        return function;
    }

    /**
     * 根据点击事件获取点击文件的编程语言
     *
     * @param event, event
     * @return 编程语言
     */
    public static String getLanguageByActionEvent(@NotNull AnActionEvent event) {
        // Maps the extension found below to a language name through LanguageMapUtil, so a
        // directory resolves through the "java" or empty value from isJavaDirectory.
        return LanguageMapUtil.getLanguageFromExt(getExtByActionEvent(event));
    }

    /**
     * 根据点击事件获取点击文件的扩展名
     *
     * @param event, event
     * @return 扩展名
     */
    public static String getExtByActionEvent(@NotNull AnActionEvent event) {
        final Project project = event.getProject();
        if (project == null) {
            return "";
        }
        // The file carried by the event takes priority. Otherwise the focused editor's file is
        // used, but only when that editor is a real file editor.
        VirtualFile file = event.getData(CommonDataKeys.VIRTUAL_FILE);
        if (file == null) {
            final Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            if (!EditorUtil.isRealFileEditor(editor)) {
                return "";
            }
            file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        }
        if (file == null) {
            return "";
        }
        if (file.isDirectory()) {
            return isJavaDirectory(event);
        }
        // For a file name with no extension, VirtualFile returns null here rather than an empty
        // string.
        return file.getExtension();
    }

    /**
     * get selected virtualfile path
     *
     * @param project project
     * @return 路径
     */
    public static String getSelectedFilePath(Project project) {
        Editor editor = null;
        try {
            // If looking up the editor throws, the path of the file that FileUtils reports as
            // selected is returned instead; when that file is null, the method carries on to the
            // checks below with no editor.
            editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        } catch (Exception e) {
            final VirtualFile virtualFile = FileUtils.getSelectedVirtualFile(project);
            if (virtualFile != null) {
                return virtualFile.getCanonicalPath();
            }
        }
        if (!EditorUtil.isRealFileEditor(editor)) {
            return "";
        }
        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (file == null) {
            return "";
        }
        return file.getCanonicalPath();
    }

    /**
     * 判断java插件是否存在
     *
     * @return 是否存在java插件
     */
    public static boolean hasJavaPlugin() {
        return CommonUtil.hasEnableJavaPlugin();
    }

    /**
     * 判断python插件是否存在
     *
     * @return 是否存在python插件
     */
    public static boolean hasPythonPlugin() {
        // The Python support counts as present when either of the two plugin ids is installed and
        // enabled.
        return hasPlugin("PythonCore") || hasPlugin("Pythonid");
    }

    /**
     * 判断插件是否已经安装
     *
     * @param pluginId 插件id
     * @return true或者false
     */
    public static boolean hasPlugin(String pluginId) {
        // A plugin counts only when it is both found and enabled; a plugin that is installed but
        // disabled returns false.
        final Optional<? extends IdeaPluginDescriptor> pluginOptional =
            Optional.ofNullable(CommonUtil.getPlugin(PluginId.getId(pluginId))).filter(CommonUtil::isPluginEnabled);
        if (pluginOptional.isPresent()) {
            return true;
        }
        return false;
    }

    /**
     * 判断UT Bot 创建当前扩展名的功能是否打开
     *
     * @param ext 扩展名
     * @return 是否打开
     */
    public static boolean isUTBotEnable(String ext) {
        // Reads the enable flag for this extension from the settings stored under the unit-test
        // language tree's store key.
        return SettingsUtil.checkLanguageEnable(ext, UTLanguageCheckTree.getInstance().getStoreKey());
    }

    /**
     * set master
     *
     * @param message message
     * @param event event
     */
    public static void setMasterBody(Map<String, Object> message, @NotNull AnActionEvent event) {
        // Draws a fresh request id from the shared RequestId counter on every call; when the
        // analyzer returns no extension response, the message map is left unchanged.
        final UTContextAnalyzerImpl utContextAnalyzer = new UTContextAnalyzerImpl();
        final String requestId = String.valueOf(RequestId.incrementAndGet());
        final Editor editor = event.getData(CommonDataKeys.EDITOR);
        final String language = getLanguageByActionEvent(event);

        utContextAnalyzer.getExtensionContext(requestId, "", event.getProject(),
            editor, language).ifPresent(extensionResponse -> {
                setUTExtensionInfo(message, extensionResponse);
            });
    }

    /**
     * set ut extension info
     *
     * @param message message
     * @param extensionResponse extensionResponse
     */
    public static void setUTExtensionInfo(Map<String, Object> message, ExtensionResponse extensionResponse) {
        // Parses templateValues as a JSON object into the masterBody entry, then copies the
        // extension id, version, developer-mode flag, prompt and pre-parameters under fixed
        // snake_case keys.
        final String templateValues = extensionResponse.getTemplateValues();
        log.info("extension templateValues: {}", templateValues);
        Map<String, Object> masterBody = new Gson().fromJson(templateValues, Map.class);
        message.put("masterBody", masterBody);
        message.put("extension_id", extensionResponse.getExtensionId());
        message.put("extension_version", extensionResponse.getExtensionVersion());
        message.put("is_developer_mode", extensionResponse.isDeveloperMode());
        message.put("prompt", extensionResponse.getPrompt());
        message.put("pre_params", extensionResponse.getPreParams());
    }

    /**
     * set ut extension info
     *
     * @param message message
     * @param extensionResponse extensionResponse
     */
    public static void setUTExtensionInfo(ChatMessage message, ExtensionResponse extensionResponse) {
        // Writes the same fields as the map variant above, but through ChatMessage setters instead
        // of map keys, so the two variants must change together.
        final String templateValues = extensionResponse.getTemplateValues();
        log.info("extension templateValues: {}", templateValues);
        Map<String, Object> masterBody = new Gson().fromJson(templateValues, Map.class);
        message.setMasterBody(masterBody);
        message.setExtensionId(extensionResponse.getExtensionId());
        message.setExtensionVersion(extensionResponse.getExtensionVersion());
        message.setDeveloperMode(extensionResponse.isDeveloperMode());
        message.setPrompt(extensionResponse.getPrompt());
        message.setPreParams(extensionResponse.getPreParams());
    }

    /**
     * set python method context
     *
     * @param message message
     * @param project project
     * @param pyFunction pyFunction
     */
    public static void setPythonMethodContext(Map<String, Object> message, @NotNull Project project,
        @Nullable PyFunction pyFunction) {
        // A null pyFunction falls back to the function that matches the current editor selection.
        // The message gets taskParameters only when a function is found and its parsed parameters
        // are not empty.
        if (pyFunction == null) {
            PyFunction function = getSelectedFunction(project);
            if (function == null) {
                return;
            }
            pyFunction = function;
        }
        Map<String, Object> taskParameters = PythonPreProcessUtil.parseTaskParameters(pyFunction);
        if (taskParameters.isEmpty()) {
            return;
        }
        message.put("taskParameters", taskParameters);
    }
}
