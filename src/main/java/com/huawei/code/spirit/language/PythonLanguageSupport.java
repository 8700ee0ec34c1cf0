/*
 * Decides whether a code completion should fire in a Python file, either after a line break or on
 * an explicit request, and reindents multi-line completion text. canTrigger runs canTriggerPython
 * under a read lock. That method takes the PSI element that ends the previous line and finds its
 * enclosing PyFunction through PythonStringUtil. It then compares the header colon and the
 * docstring end with preLineEndOffset to choose plain "rawtext" or "function" mode. Function mode
 * also carries the signature, its indentation and, when present, the docstring. The other static
 * helpers classify and collect classes, functions and class attributes from a file's PSI tree.
 */
package com.huawei.code.spirit.language;

import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.intellij.codeInsight.actions.AbstractLayoutCodeProcessor;
import com.intellij.codeInsight.actions.ReformatCodeProcessor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.python.PythonLanguage;
import com.jetbrains.python.psi.PyClass;
import com.jetbrains.python.psi.PyFunction;
import com.jetbrains.python.psi.PyTargetExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PythonLanguageSupport {

    private static final Logger log = LoggerFactory.getLogger(PythonLanguageSupport.class);


    /**
     * Returns the instance that the platform registers for this class at application level, rather
     * than a new object.
     */
    public static PythonLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(PythonLanguageSupport.class);
    }

    /**
     * PSI reads need a read lock, so callers outside a read action should use this method rather
     * than canTriggerPython directly.
     */
    public Optional<TriggerPoint> canTrigger(Editor editor, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String newLineSwitch) {
        return ReadAction.compute(() -> canTriggerPython(editor, preLineEndOffset, newLineOffset, proactivelyTrigger, newLineSwitch));
    }


    /**
     * An empty result means no completion. Whenever newLineSwitch equals the disable value, every
     * path below returns empty. The "enable" branch is the only one that requires the enable
     * value.
     */
    public Optional<TriggerPoint> canTriggerPython(Editor editor, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String newLineSwitch) {
        log.info("PythonLanguageSupport canTrigger");

        if (editor.getProject() == null) {
            return Optional.empty();
        }
        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());

        if (psiFile == null) {
            return Optional.empty();
        }

        // preLineEndOffset points just past the previous line's last character, so subtracting one
        // reads the token that ends that line.
        PsiElement element = psiFile.findElementAt(preLineEndOffset - 1);
        if (element == null) {
            return Optional.empty();
        }

        //光标的位置
        int offset = editor.getSelectionModel().getSelectionEnd();
        //选中点的上部文本
        String aboveText = editor.getDocument().getText().substring(0, offset);
        //选中点的后续文本
        String followingText = editor.getDocument().getText().substring(offset);
        // Stays "rawtext" for every non-function result built in this method; only the two
        // function helpers switch to "function".
        String mode = "rawtext";

        // On a line-break trigger, the prompt context is made to end with a newline.
        if (!proactivelyTrigger) {
            aboveText = aboveText + "\n";
        }

        //主动触发且element为空白符时，向前滑到非空白符处
        if (proactivelyTrigger && element instanceof PsiWhiteSpace && preLineEndOffset > 0) {
            // Each pass reads the element before the current offset and then steps the offset back
            // by one. It stops at a non-whitespace element or at offset 0. Example: with "x" at 0,
            // whitespace at 1–2 and a start value of 3, the loop ends with preLineEndOffset 0, on
            // the last character of "x" rather than past it.
            while (element instanceof PsiWhiteSpace && preLineEndOffset != 0) {
                element = psiFile.findElementAt(preLineEndOffset - 1);
                preLineEndOffset--;
            }
        }
        //element 不属于function区间
        PyFunction function = PythonStringUtil.findFunction(element);
        // Outside any function, the trigger is plain rawtext, with empty doc, signature and
        // indentation fields.
        if (function == null) {
            if (newLineSwitch.equals(CommonSwitchEnum.disable.value)) {
                return Optional.empty();
            }
            return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText, "", "", "", "", mode));
        }

        // If the name identifier is missing or no colon follows it, the function is treated like
        // plain text.
        PsiElement sibling = PythonStringUtil.findSpecialSymbols(function);
        if (sibling == null) {
            if (newLineSwitch.equals(CommonSwitchEnum.disable.value)) {
                return Optional.empty();
            }
            return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText, "", "", "", "", mode));
        }
        // Null unless the function has a structured docstring.
        PsiElement docElement = PythonStringUtil.findExpressionStatement(function);

        // Start offset of the header colon; every comparison below is against this value.
        Integer colonOffset = sibling.getTextRange().getStartOffset();

        //“：”与光标位置相邻，且是主动拉起，滑动特殊symbol位置
        if (proactivelyTrigger && colonOffset.intValue() == preLineEndOffset) {
            if (newLineSwitch.equals(CommonSwitchEnum.disable.value)) {
                return Optional.empty();
            }
            // Function mode with an empty docComment field.
            return functionTriggerWithoutDoc(element, editor, colonOffset,
                    preLineEndOffset, newLineOffset, proactivelyTrigger, aboveText, followingText);
        }
        //光标位于冒号之前时，按普通文本触发
        if (colonOffset.intValue() + 1 > preLineEndOffset && newLineSwitch.equals(CommonSwitchEnum.enable.value)) {
            return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText, "", "", "", "", mode));
        }
        // 冒号位于上一行末尾且非主动触发时，按函数触发
        if (colonOffset.intValue() == preLineEndOffset - 1 && !proactivelyTrigger) {
            if (newLineSwitch.equals(CommonSwitchEnum.disable.value)) {
                return Optional.empty();
            }
            return functionTrigger(element, editor, colonOffset, preLineEndOffset,
                    newLineOffset, proactivelyTrigger, aboveText, followingText, function);
        }

        if (docElement != null) {
            // When the whitespace walk ran, preLineEndOffset sits on the last character instead of
            // past it. The docstring's exclusive end is reduced by one to match: a docstring
            // ending at 40 is compared with 39.
            int index = docElement.getTextRange().getEndOffset();
            if (proactivelyTrigger) {
                index--;
            }
            if (index == preLineEndOffset) {
                if (newLineSwitch.equals(CommonSwitchEnum.disable.value)) {
                    return Optional.empty();
                }
                return functionTrigger(element, editor, colonOffset, preLineEndOffset,
                        newLineOffset, proactivelyTrigger, aboveText, followingText, function);
            }
        }

        // Fallback: any remaining case becomes a rawtext trigger unless disabled.
        if (newLineSwitch.equals(CommonSwitchEnum.disable.value)) {
            return Optional.empty();
        } else {
            return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset,
                    proactivelyTrigger, aboveText, followingText, "", "", "", "", mode));
        }
    }


    /**
     * Reindents a multi-line completion by reformatting it in place inside tempCode, which is
     * parsed as a scratch Python PSI file. start is the completion's offset in tempCode, so the
     * reformatted range is [start, start + completion.length()). Single-line completions are
     * returned split as they are. Any exception falls back to the raw split.
     */
    public List<String> replaceLeadingTabsByIdea(String completion, Project project, String tempCode, int start,
                                                 String followingText, PsiFile psiFile, int preLineEndOffset) {
        try {
            List<String> list = Arrays.asList(completion.split("\n"));
            //多行补全时才重新格式化
            if (list.size() > 1) {
                int end = start + completion.length();
                PsiFile psiTempFile = PsiFileFactory.getInstance(project)
                        .createFileFromText("Demo.java", PythonLanguage.INSTANCE, tempCode);
                TextRange range = new TextRange(start, end);
                AbstractLayoutCodeProcessor processor = new ReformatCodeProcessor(
                        project, psiTempFile, range, false);
                processor.runWithoutProgress();
                String document = psiTempFile.getText();
                // Takes everything from start to the end of the reformatted text. trim also drops
                // the first line's leading indentation.
                String newCompletion = document.substring(start, document.length()).trim();
                list = Arrays.asList(newCompletion.split("\n"));
            }
            // String.split drops trailing empty strings, so the last element is empty only when
            // the whole text splits to a single empty string. An example is a completion the
            // formatter reduced to whitespace.
            String lastLine = list.get(list.size() - 1);
            if (!lastLine.isEmpty()) {
                return list;
            }
            //末行为空时，使用原始补全内容
            return Arrays.asList(completion.split("\n"));
        } catch (Exception e) {
            return Arrays.asList(completion.split("\n"));
        }

    }

    /**
     * The signature and indentation come from the function enclosing element, but the docstring
     * comes from the passed function. It is filled only when a structured docstring exists.
     */
    private static Optional<TriggerPoint> functionTrigger(PsiElement element, Editor editor, int colonOffset, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String aboveText, String followingText, PyFunction function) {
        String mode = "function";
        PyFunction elementFunction = PythonStringUtil.findFunction(element);
        String methodSignature = PythonStringUtil.findMethodSignature(elementFunction);
        String whiteSpace = PythonStringUtil.getWhiteSpace(elementFunction);
        String docComment = "";
        if (function.getStructuredDocString() != null) {
            docComment = function.getDocStringExpression().getText();
        }
        return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText, docComment, methodSignature, whiteSpace, "", mode));
    }

    /**
     * Same as functionTrigger, but the docComment field is always empty.
     */
    private static Optional<TriggerPoint> functionTriggerWithoutDoc(PsiElement element, Editor editor, int colonOffset, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String aboveText, String followingText) {
        String mode = "function";
        PyFunction elementFunction = PythonStringUtil.findFunction(element);
        String methodSignature = PythonStringUtil.findMethodSignature(elementFunction);
        String whiteSpace = PythonStringUtil.getWhiteSpace(elementFunction);
        String docComment = "";
        return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText, docComment, methodSignature, whiteSpace, "", mode));
    }

    /**
     * 是否为python方法
     *
     * @param psiElement 某个元素
     * @return boolean
     */
    public static boolean isPythonMethod(PsiElement psiElement) {
        // Compares the element type's string form case-insensitively. The keyword must sit
        // directly under a PyFunction.
        return psiElement.getNode().getElementType().toString().equalsIgnoreCase("Py:DEF_KEYWORD")
                && psiElement.getParent() instanceof PyFunction;
    }

    /**
     * 是否为python类
     *
     * @param psiElement 某个元素
     * @return boolean
     */
    public static boolean isPythonClass(PsiElement psiElement) {
        return psiElement.getNode().getElementType().toString().equalsIgnoreCase("Py:CLASS_KEYWORD")
                && psiElement.getParent() instanceof PyClass;
    }

    /**
     * 通过元素级取文本
     *
     * @param psiElement psiElement
     * @return String
     */
    public static String getContentByPsiElement(PsiElement psiElement) {
        // For an assignment target, the enclosing element's text is returned, so a field yields
        // its whole statement rather than just the name.
        if (psiElement instanceof PyTargetExpression && psiElement.getParent() != null) {
            return psiElement.getParent().getText();
        }
        return psiElement.getText();
    }

    /**
     * 筛选出element所在的方法
     *
     * @param psiElement PsiElement
     * @return PsiElement
     */
    public static PsiElement getParentMethod(PsiElement psiElement) {
        // Nearest enclosing PyFunction above the element, or null when there is none.
        return PsiTreeUtil.getParentOfType(psiElement, PyFunction.class);
    }

    /**
     * 通过PsiFile筛选出所有的类、属性、方法
     *
     * @param file file
     * @return List
     */
    public static List<PsiElement> getPsiElementListByFile(PsiFile file) {
        // Order of the result: all classes, then all functions (methods and nested ones included),
        // then each class's filtered attributes.
        List<PsiElement> symbols = new ArrayList<>();

        PyClass[] pyClasses = PsiTreeUtil.collectElementsOfType(file, PyClass.class).toArray(new PyClass[]{});
        Collections.addAll(symbols, pyClasses);
        PyFunction[] pyMethods = PsiTreeUtil.collectElementsOfType(file, PyFunction.class).toArray(new PyFunction[]{});
        Collections.addAll(symbols, pyMethods);
        for (PyClass pyClazz : pyClasses) {
            // An attribute is kept only if going three parent steps up reaches a PyClass. Targets
            // nested deeper in the class body are dropped.
            List<PyTargetExpression> pyFields = pyClazz.getClassAttributes();
            // 过滤，只保留类的父级是PyClass的字段
            pyFields = pyFields.stream().filter(item -> item.getParent() != null
                    && item.getParent().getParent() != null
                    && item.getParent().getParent().getParent() instanceof PyClass).collect(Collectors.toList());
            symbols.addAll(pyFields);
        }
        return symbols;
    }
}
