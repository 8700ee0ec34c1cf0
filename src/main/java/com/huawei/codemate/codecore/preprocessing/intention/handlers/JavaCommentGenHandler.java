/*
 * Maps the cursor position in Java source to one of four comment-generation labels by looking at
 * the PSI elements around the cursor. It otherwise hands off to the next handler in the chain, or
 * returns "general_gen" when it is last. The checks run in a fixed order (parent doc comment,
 * block comment under the cursor, line comment under the cursor, then whitespace after an empty
 * line comment), and the first match wins. All input comes from the TaskCharacteristics argument,
 * and the handler keeps no state beyond the inherited next link.
 */
package com.huawei.codemate.codecore.preprocessing.intention.handlers;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.javadoc.PsiDocComment;

import java.util.Optional;

/**
 * 主要用来判断注释生成场景，具体可分为如下几类：
 * (1) doc_comment_gen：文档注释生成（光标在 doc 注释上）；
 * (2) cs_comment_gen：C 样式注释生成（光标在 C 样式注释上）；
 * (3) eol_inner_comment_gen：行内注释生成（需要检查光标是否在单行注释上，行内注释样例：int a = b; // xxxxxx，如果光标在注释 xxxxxx
 * 上，则判定为注释生成，clean 后会将光标位置的单行注释替换为合适内容）；
 * (4) eol_end_comment_gen：行尾注释生成（光标在空白处且光标前无换行，前一个元素为空的单行注释，行尾注释样例：//）
 */
public class JavaCommentGenHandler extends ScenarioHandler {

    /**
     * Regex for an empty end-of-line comment: two slashes followed only by spaces. String.matches
     * needs the whole text to match, so "//  " matches but "// x" and "//\t" do not.
     */
    private static final String EMPTY_END_OF_LINE_COMMENT = "//[ ]*";

    /**
     * 判定当前任务的类型
     *
     * @param characteristics 当前任务特征载体
     * @return 指令
     */
    @Override
    public String handle(TaskCharacteristics characteristics) {
        if (judgeDocCommentGen(characteristics)) {
            return "doc_comment_gen";
        } else if (judgeCSCommentGen(characteristics)) {
            return "cs_comment_gen";
        } else if (judgeEOLInnerCommentGen(characteristics)) {
            return "eol_inner_comment_gen";
        } else if (judegeNewEOLCommentGen(characteristics)) {
            return "eol_end_comment_gen";
        } else if (getNext() != null) {
            return getNext().handle(characteristics);
        } else {
            return "general_gen";
        }
    }

    /**
     * Tests the parent rather than the current element, so any token nested directly inside a
     * PsiDocComment counts as being on the doc comment.
     */
    private boolean judgeDocCommentGen(TaskCharacteristics characteristics) {
        // (1) doc_comment_gen：文档注释生成（光标在 doc 注释上）；
        return (characteristics.getParentElement() instanceof PsiDocComment);
    }

    private boolean judgeCSCommentGen(TaskCharacteristics characteristics) {
        // (2) cs_comment_gen：C 样式注释生成（光标在 C 样式注释上）；
        PsiElement element = characteristics.getCurrentElement();
        return element instanceof PsiComment &&
            ((PsiComment) element).getTokenType() == JavaTokenType.C_STYLE_COMMENT;
    }

    private boolean judgeEOLInnerCommentGen(TaskCharacteristics characteristics) {
        // (3) eol_inner_comment_gen：行内注释生成（需要检查光标是否在单行注释上，行内注释样例：int a = b; // xxxxxx，
        // 如果光标在注释 xxxxxx 上，则判定为注释生成，clean 后会将光标位置的单行注释替换为合适内容）；
        PsiElement element = characteristics.getCurrentElement();
        // Matches any // comment under the cursor, including an empty one. The whitespace-based
        // check that follows therefore only handles a cursor that sits after the comment, not on
        // it.
        return element instanceof PsiComment &&
            ((PsiComment) element).getTokenType() == JavaTokenType.END_OF_LINE_COMMENT;
    }

    /**
     * Example: with "int a = 1; //" and the cursor just past the slashes on the whitespace element
     * holding the line break, the text before the cursor is empty, so it has no "\n", and the
     * previous element "//" matches the pattern. The result is eol_end_comment_gen.
     */
    private boolean judegeNewEOLCommentGen(TaskCharacteristics characteristics) {
        // (4) eol_end_comment_gen：行尾注释生成（光标在空白处且光标前无换行，
        // 前一个元素为空的单行注释，行尾注释样例：//）
        if (characteristics.getCurrentElement() instanceof PsiWhiteSpace) {
            Optional<String> textOfCurrentElementBeforeCursorOptional =
                characteristics.getTextOfCurrentElementBeforeCursor();
            // A newline before the cursor means the cursor is on a later line than the empty
            // comment, so the case is rejected; absent text counts as having no newline.
            if (textOfCurrentElementBeforeCursorOptional.isPresent() &&
                textOfCurrentElementBeforeCursorOptional.get().contains("\n")) {
                return false;
            }

            Optional<String> textOfPreviousElementOptional = characteristics.getTextOfPreviousElement();
            // An absent previous-element text gives false rather than failing.
            return textOfPreviousElementOptional.isPresent() &&
                textOfPreviousElementOptional.get().matches(EMPTY_END_OF_LINE_COMMENT);
        } else {
            return false;
        }
    }
}
