/*
 * Answers a webview request for the marketplace filter options by fetching the publisher and tag
 * lists at the same time and sending them back as a JSON reply of type MKT_RETURN_FILTER_LIST. The
 * handler blocks until both fetches end. Any failure is only logged, so the caller still gets a
 * reply whose value holds whatever lists were set.
 */
package com.huawei.snap.chat.mcp.usecase.marketplace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.usecase.HandleWebviewMessageUseCase;
import com.huawei.snap.mcp.marketplace.model.MktServerPublisher;
import com.huawei.snap.mcp.marketplace.model.MktServerTag;
import com.huawei.snap.mcp.marketplace.util.MktServerUtil;
import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取市场的过滤列表（发布者与标签）
 */
public class GetFilterListUseCase extends HandleWebviewMessageUseCase {
    private static final Logger log = LoggerFactory.getLogger(GetFilterListUseCase.class);

    @Inject
    public GetFilterListUseCase() {
    }


    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        ExtensionMessage reply = new ExtensionMessage();

        reply.setType(ExtensionMessage.MessageType.MKT_RETURN_FILTER_LIST);

        ExtensionValue replyValue = new ExtensionValue();
        try {
            // Both fetches start at once on the common ForkJoinPool, since supplyAsync is given no
            // executor, so the wait is about the slower call rather than the sum of both.
            CompletableFuture<List<MktServerPublisher>> publisherFuture = CompletableFuture.supplyAsync(
                () -> MktServerUtil.getPublishers());

            CompletableFuture<List<MktServerTag>> tagFuture = CompletableFuture.supplyAsync(
                () -> MktServerUtil.getTags());

            // If either fetch throws, get throws an ExecutionException before either setter runs,
            // so both lists stay null.
            CompletableFuture.allOf(publisherFuture, tagFuture).get();

            replyValue.setPublisherList(publisherFuture.get());
            replyValue.setTagList(tagFuture.get());
        } catch (Exception e) {
            // Only the message is logged, without the stack trace, and handling goes on to build
            // the reply.
            log.error(e.getMessage());
        }

        // This runs even after a failure; fastjson by default omits null fields, so that case
        // yields an empty JSON object.
        reply.setValue(JSON.toJSONString(replyValue));

        return reply;
    }

    /**
     * Lombok supplies the getters that fastjson reads, and JSONField fixes the key names the
     * webview expects.
     */
    @Data
    public static class ExtensionValue {
        @JSONField(name = "publisherList")
        private List<MktServerPublisher> publisherList;

        @JSONField(name = "tagList")
        private List<MktServerTag> tagList;
    }
}
