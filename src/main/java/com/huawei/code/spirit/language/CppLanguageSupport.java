/*
 * Decides whether and how a code-completion trigger fires in a C/C++ editor, and offers helpers
 * that pick out C/C++ function and class definitions from PSI elements for actions and gutter
 * markers. canTrigger takes a read lock and delegates to canTriggerCpp. canTriggerCpp finds the
 * PSI element at the end of the previous line and collects the document text before and after the
 * caret. It then returns a plain rawtext trigger point or, when that element is the opening brace
 * of a function body, a function-mode trigger point that functionTrigger builds through
 * CppStringUtil. The remaining static methods are stateless checks on PSI elements and on the
 * editor's selection.
 */
package com.huawei.code.spirit.language;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.utcore.cxx.utils.CppPreProcessUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.psi.OCFunctionDefinition;
import com.jetbrains.cidr.lang.psi.OCStruct;
import com.jetbrains.cidr.lang.psi.impl.OCEagerBlockStatementImpl;
import com.jetbrains.cidr.lang.psi.impl.OCFunctionDefinitionImpl;
import com.jetbrains.cidr.lang.psi.impl.OCLazyBlockStatementImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an application-level service that getInstance looks up; it holds no instance state
 * besides the logger.
 */
public class CppLanguageSupport {
    private static final Logger log = LoggerFactory.getLogger(CppLanguageSupport.class);

    public static CppLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(CppLanguageSupport.class);
    }

    public Optional<TriggerPoint> canTrigger(Editor editor, int preLineEndOffset,
                                             int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        // PSI and document reads need read access, so the whole check runs inside a read action
        // and its Optional is returned unchanged.
        return ReadAction.compute(() -> canTriggerCpp(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, newlineSwitch));
    }

    /**
     * Returns empty when there is no project, no PSI file, no element at the probed offset, or
     * when the newline switch equals the disable value. Otherwise it yields a trigger point whose
     * first offset is newLineOffset + 1.
     */
    public Optional<TriggerPoint> canTriggerCpp(Editor editor, int preLineEndOffset,
                                                 int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        log.info("CppLanguageSupport canTrigger");
        Project project = editor.getProject();
        if (project == null) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return Optional.empty();
        }
        // A newline-driven trigger probes the character just before preLineEndOffset, which is the
        // last character of the previous line. A proactive trigger probes the element at
        // preLineEndOffset itself.
        PsiElement element = psiFile.findElementAt(preLineEndOffset -  1);
        if (proactivelyTrigger) {
            element = psiFile.findElementAt(preLineEndOffset);
        }
        if (element == null) {
            return Optional.empty();
        }
        int offset;
        offset = editor.getCaretModel().getOffset();

        // The caret offset, not preLineEndOffset, splits the document: with the caret at 10,
        // aboveText is characters 0 to 9 and followingText is everything from 10 on.
        String aboveText = editor.getDocument().getText().substring(0, offset);
        String followingText = editor.getDocument().getText().substring(offset);

        String mode = "rawtext";

        // For a newline-driven trigger a newline is appended, so aboveText ends as if the new line
        // had already begun.
        if (!proactivelyTrigger) {
            aboveText = aboveText + "\n";
        }

        if (CommonSwitchEnum.disable.value.equals(newlineSwitch)) {
            return Optional.empty();
        }

        // Only a leaf "{" token can start function mode; any other element falls through to the
        // rawtext result.
        if (element.getText().equals("{") && element instanceof LeafPsiElement) {
            boolean isFunctionTrigger;
            // The brace's parent must be an eager or lazy block statement whose own parent is a
            // function definition, meaning the brace opens a function body. Braces of nested
            // blocks inside the body fail this test.
            if (element.getParent() != null && element.getParent().getParent() != null
                    && (element.getParent() instanceof OCEagerBlockStatementImpl
                            || element.getParent() instanceof OCLazyBlockStatementImpl)
                    && element.getParent().getParent() instanceof OCFunctionDefinitionImpl) {
                isFunctionTrigger = true;
            } else {
                isFunctionTrigger = false;
            }
            if (isFunctionTrigger) {
                if (newlineSwitch.equals(CommonSwitchEnum.disable.value)) {
                    return Optional.empty();
                }
                return functionTrigger(psiFile, element, editor, newLineOffset, preLineEndOffset, proactivelyTrigger,
                        aboveText, followingText);
            }
        }
        // Rawtext trigger: the doc comment, signature, whitespace and retrieved-context slots are
        // all empty strings.
        return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset,
                proactivelyTrigger, aboveText, followingText, "", "", "", "", mode));
    }

    /**
     * Fills the function-mode trigger point with the indentation before the function, the
     * signature taken from its symbol and its cleaned leading comment. The caller has already
     * found a function definition two levels above the brace, so findFunction reaches it. Null
     * results from getWhiteSpace or findDocComment are passed on as they are.
     */
    private static Optional<TriggerPoint> functionTrigger(PsiFile psiFile, PsiElement element, Editor editor,
                                                          Integer newLineOffset, Integer preLineEndOffset,
                                                          boolean proactivelyTrigger, String aboveText,
                                                          String followingText) {
        String mode = "function";
        String whiteSpace = CppStringUtil.getWhiteSpace(element, editor);
        OCFunctionDefinition cppFunctionDef = CppStringUtil.findFunction(element);
        Project project = editor.getProject();
        String methodSignature = CppStringUtil.findFunctionSignature(cppFunctionDef, project);
        String docComment = CppStringUtil.findDocComment(element);
        String retrievedContext = "";

        return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText,
                followingText, docComment, methodSignature, whiteSpace, retrievedContext, mode));
    }


    /**
     * 判断是否是cpp方法
     *
     * @param psiElement 当前元素
     * @return 是否是cpp方法
     */
    public static boolean isCppMethod(PsiElement psiElement) {
        if (!(psiElement instanceof OCFunctionDefinition)) {
            return false;
        }
        return true;
    }

    /**
     * 获取CPP方法名
     *
     * @param psiElement psiMethod
     * @return 方法名
     */
    public static String getCppFunctionName(PsiElement psiElement) {
        String methodName = "";
        // Anything that is not a function definition yields an empty string.
        if (!(psiElement instanceof OCFunctionDefinition)) {
            return methodName;
        }
        OCFunctionDefinition ocFunctionDefinition = (OCFunctionDefinition)psiElement;
        methodName = ocFunctionDefinition.getName();
        return methodName;
    }

    //是否获取到选中的方法
    public static Optional<PsiElement> getValidCppFunction(@NotNull AnActionEvent e) {
        // Uses the editor currently selected in the event's project and returns empty when none is
        // open.
        Editor editor = FileEditorManager.getInstance(e.getProject()).getSelectedTextEditor();
        if (editor == null) {
            return Optional.empty();
        }

        SelectionModel selectionModel = editor.getSelectionModel();
        int start = selectionModel.getSelectionStart();
        int end = selectionModel.getSelectionEnd();

        Document document = editor.getDocument();

        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(document);
        // The search starts at the element under the selection start and must not pass the
        // selection end.
        PsiElement element = psiFile.findElementAt(start);

        return findOCFunctionDefinition(element, end, selectionModel);
    }

    /**
     * Walks forward from the start element (the element itself if it is whitespace, otherwise its
     * parent) across following siblings whose text offset is at most end. It stops at the first
     * sibling that is a function definition or lies inside one.
     */
    private static Optional<PsiElement> findOCFunctionDefinition(PsiElement psiElement,
                                                                 int end, SelectionModel selectionModel) {
        OCFunctionDefinition function = null;
        for (PsiElement element = psiElement instanceof PsiWhiteSpace ? psiElement : psiElement.getParent(); element != null && element.getTextOffset() <= end; element = element.getNextSibling()) {
            if (element instanceof OCFunctionDefinition) {
                function = (OCFunctionDefinition)element;
                break;
            }
            function = PsiTreeUtil.getParentOfType(element, OCFunctionDefinition.class);
            if (function != null) {
                break;
            }
        }
        if (function == null) {
            return Optional.empty();
        }

        // The match counts only if the selection contains the function's whole text, so selecting
        // part of a body returns empty even though an enclosing function was found.
        String selectedText = selectionModel.getSelectedText();
        if (selectedText == null || !selectedText.contains(function.getText())) {
            return Optional.empty();
        }
        return Optional.of(function);
    }

    /**
     * 针对Cpp读取用户测试参数过程，适配所有测试参数场景
     *
     * @param psiElement             psiElement
     * @param isHarmony Harmony项目
     * @return 用户测试参数
     */
    public static Pair<Map<String, Object>, List<Map<String, Object>>> getUTAllTaskParameter(
            PsiElement psiElement, boolean isHarmony) {

        // Anything other than a function definition yields an empty map and an empty list.
        if (!(psiElement instanceof OCFunctionDefinition)) {
            log.info("PsiElement is not OCFunctionDefinition type.");
            return Pair.create(new HashMap<>(0), new ArrayList<>(0));
        }
        OCFunctionDefinition method = (OCFunctionDefinition) psiElement;
        // With isHarmony set, both parts of the pair come from parseHarmonyAllTaskParameters;
        // otherwise only the map is filled and the list stays empty.
        if (isHarmony) {
            return CppPreProcessUtil.parseHarmonyAllTaskParameters(method);
        }
        Map<String, Object> taskParameters = CppPreProcessUtil.parseTaskParameters(method);
        return Pair.create(taskParameters, new ArrayList<>(0));
    }

    /**
     * 判断是否是Cpp方法
     *
     * @param psiElement 当前元素
     * @return 是否是Cpp方法
     */
    public static boolean isCppMethodInGutter(PsiElement psiElement) {
        // Element types are compared by their string names, ignoring case. Under the ObjectiveC
        // language ID, an IDENTIFIER whose grandparent is a FUNCTION_DEFINITION counts. Otherwise
        // the element must be a DUMMY_NODE whose parent prints like its file, with both
        // parentheses and no semicolon, so "int add(int a)" matches and "int add(int a);" does
        // not.
        String language = psiElement.getLanguage().getID();
        if ("ObjectiveC".equalsIgnoreCase(language)) {
            return psiElement.getNode().getElementType().toString().equalsIgnoreCase("IDENTIFIER")
                    && psiElement.getParent().getParent().getNode().getElementType().toString().equalsIgnoreCase("FUNCTION_DEFINITION");
        }
        return psiElement.getNode().getElementType().toString().equalsIgnoreCase("DUMMY_NODE")
                && psiElement.getContainingFile().toString().equalsIgnoreCase(psiElement.getParent().toString())
                && !psiElement.getNode().getChars().toString().contains(";")
                && psiElement.getNode().getChars().toString().contains("(")
                && psiElement.getNode().getChars().toString().contains(")");
    }

    /**
     * Matches only the class keyword token whose parent is an OCStruct.
     */
    public static boolean isCppClassInGutter(PsiElement psiElement) {
        return psiElement.getNode().getElementType().toString().equalsIgnoreCase("OCKeyword:class")
                && psiElement.getParent() instanceof OCStruct;
    }
}
