/*
 * Collects prompt data for one page: a fixed CreatePromptResult and a map from group id to custom
 * view model.
 */
package com.huawei.snap.chat.ux.parsing;

import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.huawei.snap.chat.ux.createview.model.CreateViewModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用提示词类
 */

public class CommonPrompt {
    /**
     * 页面提示词内存对象
     */

    public final CreatePromptResult pagePromptResult = new CreatePromptResult();

    /**
     * 自定义组件的group id映射
     */

    private Map<String, CreateViewModel> objectIdOfGroup;

    public CommonPrompt() {
        this.objectIdOfGroup = new HashMap<>();
    }

    /**
     * Returns nothing. It appends each mapped model's function name to the page result's class
     * name list, then appends the given import names, so calling it twice adds everything again.
     * The order follows the map's iteration order.
     */
    public void getImportClassName(List<String> importClasss) {
        for (CreateViewModel createViewModel : objectIdOfGroup.values()) {
            pagePromptResult.getClassNameList().add(createViewModel.getFunctionName());
        }
        pagePromptResult.getClassNameList().addAll(importClasss);
    }

    public CreatePromptResult getPagePromptResult() {
        return pagePromptResult;
    }

    public Map<String, CreateViewModel> getObjectIdOfGroup() {
        return objectIdOfGroup;
    }

    /**
     * Replaces the map created in the constructor; the given map is stored as passed.
     */
    public void setObjectIdOfGroup(Map<String, CreateViewModel> objectIdOfGroup) {
        this.objectIdOfGroup = objectIdOfGroup;
    }
}
