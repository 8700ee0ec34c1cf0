/*
 * Labels line-level completion requests. A "single_line" trigger is always decided here:
 * entire-line on an empty line, half-line otherwise. Other triggers get half_line_completion only
 * when the cursor is on a non-empty line and the preceding element is neither a statement ending
 * in ";" nor a lone brace. Everything else passes to the next handler, or yields "general_gen"
 * when no handler follows.
 */
package com.huawei.codemate.codecore.preprocessing.intention.handlers;

import com.huawei.localcore.common.intention.TaskCharacteristics;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiWhiteSpace;

/**
 * 主要用来判断行级补全场景，具体可分为如下几类：
 * (1) entire_line_completion（全行代码补全）；
 * (2) half_line_completion（前半/后半行代码补全）。
 */
public class JavaLineCompletionHandler extends ScenarioHandler {

    /**
     * Trigger type value that forces a line-level answer whatever the surrounding code looks like.
     */
    private static String SINGLE_LINE = "single_line";

    @Override
    public String handle(TaskCharacteristics characteristics) {
        // 先判断是否全行补全
        boolean isSingleLineTrigger = characteristics.getTriggerType().equals(SINGLE_LINE);
        boolean isTriggeredInEmptyLine = judgeEmptyLine(characteristics);
        if (isSingleLineTrigger) {
            if (isTriggeredInEmptyLine) {
                return "entire_line_completion";
            } else {
                return "half_line_completion";
            }
        }

        // 再判断是否半行补全
        if (!isTriggeredInEmptyLine) {
            PsiElement previousElement = characteristics.getPreviousElement();
            // 判断是否以 ; { } 结尾
            boolean isCompleteStatement = previousElement instanceof PsiStatement &&
                previousElement.getText().endsWith(";");
            // Example: right after a closing "}" on the same line, this is true, so the request is
            // not treated as half-line and moves down the chain.
            boolean isLeftRightBrace = previousElement != null && (
                previousElement.getText().equals("{") || previousElement.getText().equals("}")
            );

            // Neither condition holding, such as after "foo(" or a statement without its
            // semicolon, means the line is unfinished.
            if (!isCompleteStatement && !isLeftRightBrace) {
                return "half_line_completion";
            }
        }

        // 留给下一个 Handler 进行判定
        if (getNext() != null) {
            return getNext().handle(characteristics);
        } else {
            return "general_gen";
        }
    }

    /**
     * Empty means the same whitespace element holds a newline both before and after the cursor.
     * For example, "\n    |\n" gives true, while a cursor at the end of a code line has no newline
     * before it and gives false. Absent texts count as "".
     */
    private boolean judgeEmptyLine(TaskCharacteristics characteristics) {
        // 光标在空白处，且光标前后都有换行，即光标处于空行
        if (characteristics.getCurrentElement() instanceof PsiWhiteSpace) {
            String end = characteristics.getTextOfCurrentElementBeforeCursor().orElse("");
            String start = characteristics.getTextOfCurrentElementAfterCursor().orElse("");
            return end.contains("\n") && start.contains("\n");
        } else {
            return false;
        }
    }
}
