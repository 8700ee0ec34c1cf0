/*
 * Walks a commonmark document and passes the literal of the first fenced code block that passes
 * the filter to the callback, then ignores all later blocks. hasCodeBlock records whether any
 * block was delivered.
 */
package com.huawei.snap.chat.postprocess;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.FencedCodeBlock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * fenced code block visitor
 */
class FencedCodeBlockVisitor extends AbstractVisitor {
    private final static Logger log = LoggerFactory.getLogger(FencedCodeBlockVisitor.class);

    /**
     * has code
     */
    boolean hasCodeBlock = false;

    /**
     * is first code
     */
    boolean isFirstCodeBlock = true;

    /**
     * call back
     */
    Consumer<String> callBack;

    /**
     * filter string
     */
    String filterString;

    /**
     * 根据FencedCodeBlock构造方法初始化对象
     *
     * @param callBack 回调方法
     * @param filterString filter string
     */
    FencedCodeBlockVisitor(Consumer<String> callBack, String filterString) {
        this.callBack = callBack;
        this.filterString = filterString;
    }

    /**
     * 类的访问方法
     *
     * @param codeBlock 参数codeBlock是一个Fenced Code Block类型的代码块，可以是FencedCodeBlock类型的任何实例
     */
    @Override
    public void visit(FencedCodeBlock codeBlock) {
        String text = codeBlock.getLiteral();
        // A block is delivered only while no earlier block was. For example, with the filter
        // "@Test", the blocks "int x" and "@Test void t()" deliver only the second one.
        if (isFirstCodeBlock && !isFilter(text)) {
            // The flag is cleared before the callback runs, so one visitor delivers at most one
            // block.
            isFirstCodeBlock = false;
            setHasCodeBlock(true);
            log.info("[UT Generate][Post Process] Extracted code: {}", codeBlock.getLiteral());
            // 回调函数，用于将代码块对象传递给callback参数
            callBack.accept(text);
        }
    }

    /**
     * 检查给定的字符串是否满足特定条件
     *
     * @param text 待判断的文本字符串
     * @return 如果过滤字符串非空且文本中不包含过滤字符串，则返回true,否则返回false
     */
    private boolean isFilter(String text) {
        // Returns true, meaning skip, only when a filter string is set and the text lacks it. An
        // empty filter accepts any block.
        return StringUtils.isNotEmpty(filterString) && !text.contains(filterString);
    }

    public boolean isHasCodeBlock() {
        return hasCodeBlock;
    }

    public void setHasCodeBlock(boolean hasCodeBlock) {
        this.hasCodeBlock = hasCodeBlock;
    }
}
