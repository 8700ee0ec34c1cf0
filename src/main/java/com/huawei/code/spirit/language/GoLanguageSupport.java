/*
 * Supports Go code completion inside IntelliJ by deciding whether an editor position may trigger a
 * completion request, and in which mode, and by reshaping a returned completion to the project's
 * Go formatting. Trigger checks run under a read action. They classify the position as either the
 * opening brace of a function body ("function" mode) or anything else ("rawtext" mode), and the
 * newline switch gates both. Completion text is reformatted inside a write command on a throwaway
 * Go file, then its leading tabs are expanded to the project's indent size. Static helpers find Go
 * function or method declarations from a PSI element or from the editor selection of an action
 * event.
 */
package com.huawei.code.spirit.language;

import com.goide.GoLanguage;
import com.goide.psi.GoFunctionOrMethodDeclaration;
import com.goide.psi.impl.GoBlockImpl;
import com.goide.psi.impl.GoFunctionDeclarationImpl;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.intellij.application.options.CodeStyle;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.LineSeparator;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoLanguageSupport {
    private static final Logger log = LoggerFactory.getLogger(GoLanguageSupport.class);
    private static final String NEWLINE = "\n";

    /**
     * Looks the class up as an application-level service, so callers share one instance per
     * application.
     */
    public static GoLanguageSupport getInstance() {
        return ApplicationManager.getApplication().getService(GoLanguageSupport.class);
    }

    /**
     * 自定义代码格式化规则，与Idea默认格式化可能存在差异
     */
    public List<String> replaceLeadingTabsByIdea(String completion,Project project,String tempCode,int start , boolean getProactivelyTrigger) {
        try {
            // The indent size from the project's code style sets how many spaces replace each
            // leading tab later.
            CodeStyleSettings codeStyleSettings = CodeStyle.getSettings(project);
            int indent = codeStyleSettings.getIndentOptions().INDENT_SIZE;
            List<String> list = Arrays.asList(completion.split(LineSeparator.LF.getSeparatorString()));
            AtomicReference<String> newCompletion = new AtomicReference<>("");
            if (list.size()>0) {
                // The reformat range covers the completion's length starting at start, so the
                // caller is expected to have placed the completion at that offset inside tempCode.
                int end = start + completion.length();
                // Creating and reformatting the temporary PSI file happens inside a write command.
                // The result is passed out through the AtomicReference because the lambda cannot
                // assign a local variable.
                WriteCommandAction.runWriteCommandAction(project, () -> {
                    PsiFile psiTempFile = PsiFileFactory.getInstance(project).createFileFromText("Demo.go", GoLanguage.INSTANCE, tempCode);
                    CodeStyleManager.getInstance(project).reformatText(psiTempFile, start, end);
                    String document = psiTempFile.getText();
                    // Takes everything from start to the end of the reformatted file, then trims
                    // trailing spaces and one trailing newline.
                    newCompletion.set(trimRight(document.substring(start, document.length())));
                });
            }
            // When reformatting produced nothing, the lines split from the raw completion are used
            // instead.
            if (!newCompletion.get().equals("")) {
                list = Arrays.asList(newCompletion.get().split(LineSeparator.LF.getSeparatorString()));
            }
            list = replaceTab(list,indent,getProactivelyTrigger);
            // If the last line ends up empty, the method falls back to the raw completion split on
            // newlines, just as it does for any exception below.
            String lastLine = list.get(list.size() - 1);
            if (!lastLine.isEmpty()) {
                return list;
            }else {
                return Arrays.asList(completion.split("\n"));
            }
        } catch (Exception e) {
            return Arrays.asList(completion.split("\n"));
        }
    }

    /**
     * Rewrites the list in place and returns it, so the list must support set, as the fixed-size
     * Arrays.asList lists passed here do. For a non-first line with indent 4, "\t\tx" becomes "
     * \tx" and then "        x", stopping once the text after the leading spaces no longer starts
     * with a tab.
     */
    private List<String> replaceTab(List<String> lines, int indent,boolean getProactivelyTrigger){
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // The first line of a non-proactive completion is trimmed on both sides instead of
            // having its tabs expanded.
            if (i==0 && !getProactivelyTrigger){
                lines.set(i,line.trim());
            }else {
                // leftTrim skips the spaces already produced, so each pass finds the next leading
                // tab, while tabs after the first visible character are left alone.
                boolean isLeft = leftTrim(line).startsWith("\t");
                while (isLeft) {
                    line = line.replaceFirst("\t", " ".repeat(indent));
                    isLeft = leftTrim(line).startsWith("\t");
                }
                lines.set(i,line);
            }
        }
        return lines;
    }

    /**
     * Strips only leading ASCII spaces and ideographic spaces (U+3000), keeping tabs; null or
     * empty input is returned unchanged.
     */
    private static String leftTrim(String str) {
        if (str == null || str.equals("")) return str; else return str.replaceAll("^[\u3000 ]+", "");
    }



    /**
     * 判断是否可以触发请求
     */
    public Optional<TriggerPoint> canTrigger(Editor editor,int preLineEndOffset , int newLineOffset, boolean proactivelyTrigger,String newlineSwitch) {
        // Runs the check as a read action so the PSI and document reads in canTriggerGo happen
        // under the read lock.
        return ReadAction.compute(()-> canTriggerGo(editor, preLineEndOffset, newLineOffset, proactivelyTrigger,newlineSwitch));
    }


    /**
     * 判断是否可以触发请求（内部方法）
     */
    public Optional<TriggerPoint> canTriggerGo(Editor editor, int preLineEndOffset, int newLineOffset, boolean proactivelyTrigger, String newlineSwitch) {
        log.info("GoLanguageSupport canTrigger");
        // 校验 project 是否存在
        if (editor.getProject() == null) {
            return Optional.empty();
        }

        // 获取编辑器对应的 PsiFile
        PsiFile psiFile = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
        if (psiFile == null) {
            return Optional.empty();
        }

        // 获取触发点的前后文
        int offset = editor.getSelectionModel().getSelectionEnd();
        // The split point is the selection end, which is the caret when nothing is selected;
        // aboveText and followingText are the whole document before and after it.
        String aboveText = editor.getDocument().getText().substring(0, offset);

        String followingText = editor.getDocument().getText().substring(offset);
        String mode = "rawtext";

        // Non-proactive triggers get a newline appended to the preceding text, while proactive
        // ones use it as is.
        if (!proactivelyTrigger) {
            aboveText += "\n";
        }

        //preLineEndOffset是左花括号所在行索引，找到该行上的PsiElement
        PsiElement element = psiFile.findElementAt(preLineEndOffset - 1);
        if (proactivelyTrigger) {
            // 主动触发时取当前偏移处的元素
            element = psiFile.findElementAt(preLineEndOffset);
        }
        // 父节点是函数时按函数模式触发
        if (element != null && element.getText().equals("{") && element instanceof LeafPsiElement && element.getParent()!= null && element.getParent().getParent() != null
                && element.getParent() instanceof GoBlockImpl && element.getParent().getParent() instanceof GoFunctionDeclarationImpl) {
            // Only a "{" leaf whose parent is a Go block and whose grandparent is a function
            // declaration matches, that is, the opening brace of a function body. The disable
            // switch still suppresses it.
            if (newlineSwitch.equals(CommonSwitchEnum.disable.value)) {
                return Optional.empty();
            }
            return functionTrigger(psiFile, element, editor, newLineOffset, preLineEndOffset, proactivelyTrigger, aboveText, followingText);
        }
        if (newlineSwitch.equals(CommonSwitchEnum.disable.value)) {
            return Optional.empty();
        }
        // Any other position yields a "rawtext" trigger point unless the switch is disabled. Both
        // modes pass newLineOffset plus one and empty strings for the four middle fields.
        return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText, "", "", "", "", mode));
    }

    private static String trimRight(String str) {
        // For example, "a  \n " becomes "a  \n", then "a  ", then "a". Only one trailing newline
        // is removed and tabs are kept.
        String trimString = trimRightWhiteSpace(str);
        if (trimString.substring(trimString.length() - 1, trimString.length()).equals(NEWLINE)
        ) {
            trimString = trimString.substring(0, trimString.length() - 1);
        }
        return trimRightWhiteSpace(trimString);
    }

    /**
     * Strips trailing ASCII and ideographic spaces; null or empty input is returned unchanged.
     */
    private static String trimRightWhiteSpace(String str) {
        if (str == null || str.equals("")) return str; else return str.replaceAll("[\u3000 ]+$", "");
    }

    private static Optional<TriggerPoint> functionTrigger(PsiFile psiFile, PsiElement element, Editor editor, Integer newLineOffset, Integer preLineEndOffset, boolean proactivelyTrigger,
                                                          String aboveText, String followingText) {
        String mode = "function";
        // Builds the same trigger point as the rawtext path, differing only in the "function" mode
        // value.
        return Optional.of(new TriggerPoint(newLineOffset + 1, preLineEndOffset, proactivelyTrigger, aboveText, followingText, "", "", "", "", mode));
    }

    public static boolean isGoMethodGutter(PsiElement psiElement){
        // Compares element type names as strings, ignoring case. The element's type must be named
        // func and its parent's type must be a function or method declaration.
        if(psiElement.getNode().getElementType().toString().equalsIgnoreCase("func")){
            String type = psiElement.getParent().getNode().getElementType().toString();
            if(type.equalsIgnoreCase("FUNCTION_DECLARATION") || type.equalsIgnoreCase("METHOD_DECLARATION")){
                return true;
            }
        }
        return false;
    }

    /**
     * 是否为go函数或方法声明
     *
     * @param psiElement 某个元素
     * @return boolean
     */
    public static boolean isGoMethod(PsiElement psiElement) {
        return psiElement instanceof GoFunctionOrMethodDeclaration;
    }

    /**
     * 获取选择的go函数或方法：包含选区中点的声明
     *
     * @param e 事件
     * @return Optional<PsiElement>
     */
    public static Optional<PsiElement> getValidGoMethod(AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        PsiFile psiFile = e.getData(CommonDataKeys.PSI_FILE);
        if (editor == null || psiFile == null) {
            return Optional.empty();
        }
        SelectionModel selectionModel = editor.getSelectionModel();
        // Uses the midpoint of the selection, so a selection from 100 to 140 checks the element at
        // 120; with no selection both ends equal the caret.
        PsiElement element = psiFile.findElementAt((selectionModel.getSelectionStart() + selectionModel.getSelectionEnd()) / 2);
        // Passing false lets the found element itself count if it is a declaration; otherwise the
        // nearest enclosing declaration is returned, and a null result gives an empty Optional.
        return Optional.ofNullable(PsiTreeUtil.getParentOfType(element, GoFunctionOrMethodDeclaration.class, false));
    }
}
