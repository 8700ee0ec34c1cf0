/*
 * Holds per-parse state: the page prompt result and the map of image names to rewrite. Alongside
 * these sits a static CreateViewService shared by every instance. initParsing resets the
 * NamingUtil name map and that shared service before a parse begins.
 */
package com.huawei.snap.chat.ux.parsing;

import com.huawei.snap.chat.ux.createview.model.CreatePromptResult;
import com.huawei.snap.chat.ux.createview.service.CreateViewService;
import com.huawei.snap.chat.ux.util.NamingUtil;

import java.util.Map;

/**
 * 通用解析
 */

public class CommonParsing {
    /**
     * 自定义组件
     */

    public static final CreateViewService CREATE_VIEW_SERVICE = new CreateViewService();

    /**
     * pageProp
     */

    private CreatePromptResult pagePrompt;

    /**
     * 是否在传输的Zip包内,在则修改，不在则舍弃
     */

    private Map<String, String> imageNameNeedModify;

    public void initParsing() {
        // 重置临时变量
        NamingUtil.resetNameMap();
        // The service is static, so this reset affects every CommonParsing instance, not only this
        // one.
        CREATE_VIEW_SERVICE.reset();
    }

    public CreatePromptResult getPagePrompt() {
        return pagePrompt;
    }

    public Map<String, String> getImageNameNeedModify() {
        return imageNameNeedModify;
    }

    public void setPagePrompt(CreatePromptResult pagePrompt) {
        this.pagePrompt = pagePrompt;
    }

    public void setImageNameNeedModify(Map<String, String> imageNameNeedModify) {
        this.imageNameNeedModify = imageNameNeedModify;
    }
}
