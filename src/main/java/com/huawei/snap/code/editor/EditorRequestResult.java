/*
 * Holds the suggestions produced for one editor request and a cursor into them, so the user can
 * cycle back and forth through alternatives. The list is set wholesale by setSolutions, merged
 * with another result's list up to five entries by addSolutions, or replaced by updateSolutions
 * while keeping the current pick. The prev and next methods move the cursor with wrap-around and
 * push the newly selected answer id into the project cache. The three list-replacing methods are
 * synchronized; navigation and reads are not.
 */
package com.huawei.snap.code.editor;

import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.code.action.ProactivelyTriggerCodeRegeneration;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.intellij.openapi.editor.Editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Editor请求处理的结果集
 */
@Data
public class EditorRequestResult {
    /**
     * 关联的请求对象
     */
    private final EditorRequest request;

    /**
     * 初始获取到的建议信息
     */
    private List<ReformatCompletion> originCompletions;

    /**
     * 当前请求结果的可采纳的建议项
     */
    private List<ReformatCompletion> completions;

    /**
     * complete 选定的下标
     */
    private int index;

    /**
     * complete 条目数
     */
    private static int sizeCount = 1;

    /**
     * 标识该请求生成的采纳列表是否已完成
     */
    private volatile boolean finishSolution;

    /**
     * The request is fixed for the object's life; both lists stay null until one of the solution
     * setters runs.
     */
    public EditorRequestResult(@NotNull EditorRequest request) {
        this.request = request;
    }

    public List<ReformatCompletion> getCompletions() {
        return completions;
    }

    public EditorRequest getRequest() {
        return request;
    }

    public synchronized void setSolutions(List<ReformatCompletion> completions) {
        // Resets the cursor to the first entry and makes the same list both the current and the
        // original set.
        this.index = 0;
        this.completions = completions;
        this.originCompletions = completions;
    }

    /**
     * Replaces the list while keeping the user's current choice by request id; if this object has
     * no list yet it behaves as setSolutions.
     */
    public synchronized void updateSolutions(@NotNull Editor editor, List<ReformatCompletion> completions) {
        if (this.completions == null) {
            setSolutions(completions);
            return;
        }
        String curRequestId = this.completions.get(index).getRequestId();
        // Fallback when the chosen id is absent from the new list is the last entry, e.g. chosen
        // id b with new list [a, c] gives index 1.
        index = completions.size() - 1;
        for (int i = 0; i < completions.size(); i++) {
            if (curRequestId.equals(completions.get(i).getRequestId())) {
                index = i;
                break;
            }
        }
        // 当前选中的建议已变化，更新缓存
        if (!curRequestId.equals(completions.get(index).getRequestId())) {
            // Only when the selection moved to a different id is the cache told which answer is
            // now shown.
            curRequestId = completions.get(index).getRequestId();
            CacheService.getInstance(editor.getProject()).updateLastCacheByAnswerId(editor, curRequestId);
        }
        // originCompletions is left untouched, so it still holds the list from the first set.
        this.completions = completions;
    }

    public synchronized void addSolutions(List<ReformatCompletion> completions) {
        if (CollectionUtils.isEmpty(completions)) {
            return;
        }
        // Seeds from the result held by ProactivelyTriggerCodeRegeneration, not from this object's
        // own list; with no such result the merge starts empty.
        EditorRequestResult requestResult = ProactivelyTriggerCodeRegeneration.getEditorRequestResult();
        List<ReformatCompletion> result =
                new ArrayList<>(requestResult != null ? requestResult.completions : Collections.emptyList());
        int i = 0;
        // Fills up to five entries in total, taking new items in order, e.g. 3 existing plus 4 new
        // keeps the first 2 new ones and ends with index 4; with five already present nothing is
        // added.
        while (result.size() < 5 && completions.size() > i) {
            result.add(completions.get(i++));
        }
        // The cursor lands on the last entry, which is the newest one added.
        this.index = result.size() - 1;
        this.completions = result;
        this.originCompletions = this.completions;
    }

    public boolean hasPrevSolution() {
        // Navigation only makes sense with at least two entries.
        return !CollectionUtils.isEmpty(this.completions) && this.completions.size() > 1;
    }

    public ReformatCompletion getPrevSolution(Editor editor) {
        int size = this.completions.size();
        if (size <= 0) {
            return null;
        }
        // Steps back one with wrap-around: from 0 it jumps to size - 1, e.g. size 3 goes 0, 2, 1,
        // 0.
        index = (index <= 0) ? (size - 1) : ((index - 1) % size);
        sizeCount = size;
        ReformatCompletion reformatCompletion = this.completions.get(index);
        // Records the newly chosen answer id in the cache, then copies the cache's last inlay
        // string into the dotting util so both reflect the visible suggestion.
        CacheService.getInstance(editor.getProject()).
                updateLastCacheByAnswerId(editor, reformatCompletion.getRequestId());
        CodeGenerationDottingUtil.setLastInlayString(CacheService.getInstance(editor.getProject()).getLastInlayString());
        return reformatCompletion;
    }

    public boolean hasNextSolution() {
        return !CollectionUtils.isEmpty(this.completions) && this.completions.size() > 1;
    }

    public ReformatCompletion getNextSolution(Editor editor) {
        int size = this.completions.size();
        if (!hasNextSolution()) {
            return null;
        }
        // Steps forward with wrap-around, e.g. size 3 goes from 2 back to 0.
        index = (index + 1) % size;
        sizeCount = size;
        ReformatCompletion reformatCompletion = this.completions.get(index);
        CacheService.getInstance(editor.getProject()).
                updateLastCacheByAnswerId(editor, reformatCompletion.getRequestId());
        CodeGenerationDottingUtil.setLastInlayString(CacheService.getInstance(editor.getProject()).getLastInlayString());
        return reformatCompletion;
    }

    public Integer getCompletionCount() {
        // Returns the zero-based index of the selected entry, not the number of entries.
        return this.index;
    }

    public Integer getCompletionSize() {
        int size = this.completions.size();
        // Null, not zero, signals an empty list.
        if (size <= 0) {
            return null;
        }
        return size;
    }

    public ReformatCompletion getCurrentSolution() {
        int size = this.completions.size();
        if (size <= 0) {
            return null;
        }
        return this.completions.get(index);
    }

    public String getScore() {
        // Expects index to lie within the current list.
        return this.completions.get(index).getScore();
    }

    public void setNumberZero() {
        // Moves the cursor back to the first entry without touching either list.
        index = 0;
    }
}
