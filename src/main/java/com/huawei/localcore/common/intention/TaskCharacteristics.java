package com.huawei.localcore.common.intention;

import com.intellij.psi.PsiElement;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * task characteristics
 *
 */
public class TaskCharacteristics {
    private static final Logger log = LoggerFactory.getLogger(TaskCharacteristics.class);
    /**
     * Every element field may be null, and only the text getters guard against that.
     */
    private String triggerType;

    /**
     * This is an absolute document offset, not one relative to currentElement, and both text-split
     * getters subtract the element's text offset from it.
     */
    private int cursorOffSet;
    // 当前鼠标位置下的最小元素
    private PsiElement currentElement;

    // previousSibling element of current element
    private PsiElement previousElement;

    // nextSibling element of current element
    private PsiElement nextElement;

    // parent element of current element
    private PsiElement parentElement;

    // previousSibling element of parent element
    private PsiElement prevSiblingOfParent;

    // 上溯到最近的field
    private PsiElement parentField;

    // 上溯到最近的method
    private PsiElement parentMethod;

    // 上溯到最近的ClassElement
    private PsiElement parentClazz;

    /**
     * Gets text of current element before cursor.
     *
     * @return result
     */
    public Optional<String> getTextOfCurrentElementBeforeCursor() {
        // A null current element gives an empty Optional; the offset is not checked.
        if (currentElement == null) {
            return Optional.empty();
        }
        // This throws StringIndexOutOfBoundsException unless cursorOffSet lies between the
        // element's text offset and its end. For example, with the element at offset 100, text
        // "foo" and the cursor at 102, the result is "fo".
        return Optional.of(currentElement.getText().substring(0, cursorOffSet - currentElement.getTextOffset()));
    }

    /**
     * Gets text of current element after cursor.
     *
     * @return the text of current element after cursor
     */
    public Optional<String> getTextOfCurrentElementAfterCursor() {
        if (currentElement == null) {
            return Optional.empty();
        }
        // This has the same range rule as the method above. With the element at offset 100, text
        // "foo" and the cursor at 102, the result is "o".
        return Optional.of(currentElement.getText().substring(cursorOffSet - currentElement.getTextOffset()));
    }

    /**
     * Gets text of previous element.
     *
     * @return the text of previous element
     */
    public Optional<String> getTextOfPreviousElement() {
        if (previousElement == null) {
            return Optional.empty();
        }
        return Optional.of(previousElement.getText());
    }

    /**
     * Instantiates a new task characteristics.
     *
     * @param triggerType        the trigger type
     * @param cursorOffSet       the cursor off set
     * @param currentElement     the current psi element
     * @param previousElement    the previous psi element
     * @param nextElement        the next element
     * @param parentElement      the parent psi element
     * @param prevSiblingOfParent the prev sibling of psi element
     * @param parentField        the parent psi field element
     * @param parentMethod       the parent psi method element
     * @param parentClazz        the parent psi class element
     */
    public TaskCharacteristics(String triggerType, int cursorOffSet, PsiElement currentElement,
                               PsiElement previousElement, PsiElement nextElement, PsiElement parentElement,
                               PsiElement prevSiblingOfParent, PsiElement parentField, PsiElement parentMethod,
                               PsiElement parentClazz) {
        this.triggerType = triggerType;
        this.cursorOffSet = cursorOffSet;
        this.currentElement = currentElement;
        this.previousElement = previousElement;
        this.nextElement = nextElement;
        this.parentElement = parentElement;
        this.prevSiblingOfParent = prevSiblingOfParent;
        this.parentField = parentField;
        this.parentMethod = parentMethod;
        this.parentClazz = parentClazz;
    }

    /**
     * Gets trigger type.
     *
     * @return the trigger type
     */
    public String getTriggerType() {
        return triggerType;
    }

    /**
     * Gets cursor off set.
     *
     * @return the cursor off set
     */
    public int getCursorOffSet() {
        return cursorOffSet;
    }

    /**
     * Gets current element.
     *
     * @return the current element
     */
    public PsiElement getCurrentElement() {
        return currentElement;
    }

    /**
     * Gets previous element.
     *
     * @return the previous element
     */
    public PsiElement getPreviousElement() {
        return previousElement;
    }

    /**
     * Gets next element.
     *
     * @return the next element
     */
    public PsiElement getNextElement() {
        return nextElement;
    }

    /**
     * Gets parent element.
     *
     * @return the parent element
     */
    public PsiElement getParentElement() {
        return parentElement;
    }

    /**
     * Gets prev sibling of parent.
     *
     * @return the prev sibling of parent
     */
    public PsiElement getPrevSiblingOfParent() {
        return prevSiblingOfParent;
    }

    /**
     * Gets parent field.
     *
     * @return the parent field
     */
    public PsiElement getParentField() {
        return parentField;
    }

    /**
     * Gets parent method.
     *
     * @return the parent method
     */
    public PsiElement getParentMethod() {
        return parentMethod;
    }

    /**
     * Gets parent clazz.
     *
     * @return the parent clazz
     */
    public PsiElement getParentClazz() {
        return parentClazz;
    }
}
