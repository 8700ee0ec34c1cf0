/*
 * Answers a webview request for the marketplace category list. It ignores the incoming message and
 * project, fetches the categories and returns them as a JSON string inside an extension message
 * tagged with the category-list return type.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.usecase.HandleWebviewMessageUseCase;
import com.huawei.snap.mcp.marketplace.model.MktServerCategory;
import com.huawei.snap.mcp.marketplace.util.MktServerUtil;
import com.intellij.openapi.project.Project;

import java.util.List;

import javax.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GetCategoryListUseCase extends HandleWebviewMessageUseCase {
    @Inject
    public GetCategoryListUseCase() {
    }

    @Override
    public ExtensionMessage handle(WebviewMessage webviewMessage, Project project) throws Exception {
        ExtensionMessage toBeSend = new ExtensionMessage();
        toBeSend.setType(ExtensionMessage.MessageType.MKT_RETURN_CATEGORY_LIST);
        // Wrapping the list makes the JSON an object with a single categoryList key rather than a
        // bare array.
        GetCategoryListUseCase.ExtensionValue toBeSendValue = new GetCategoryListUseCase.ExtensionValue(MktServerUtil.getCategories());
        toBeSend.setValue(JSON.toJSONString(toBeSendValue));
        return toBeSend;
    }

    /**
     * The all-args constructor is the one-argument constructor used above, and the accessors from
     * Data are what fastjson reads when serialising.
     */
    @Data
    @AllArgsConstructor
    public static class ExtensionValue {
        @JSONField(name = "categoryList")
        private List<MktServerCategory> categoryList;
    }
}
