/*
 * Builds the JCEF message router that lets page JavaScript call into Java, paired with a
 * MessageRouterHandler bound to the given project.
 */
package com.huawei.snap.chat.jcefseries.browser;

import com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;

import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefMessageRouterHandler;

/**
 * CefMessageRouter提供类：创建CefMessageRouter提供JS与Java交互能力
 *
 */
public class CefMessageRouterProvider {
    private CefMessageRouterProvider() {
    }

    public static Pair<CefMessageRouterHandler, CefMessageRouter> getMessageRouter(Project project) {
        // 创建 messageRouterHandler
        CefMessageRouterHandler handler = new MessageRouterHandler(project);
        // 创建 router 配置
        CefMessageRouter.CefMessageRouterConfig config = new CefMessageRouter.CefMessageRouterConfig();
        // The page scripts must call these exact names to send and cancel queries.
        config.jsQueryFunction = "promptServiceHandler";
        config.jsCancelFunction = "promptServiceCancel";
        // 用来创建 router

        CefMessageRouter router = CefMessageRouter.create(config);
        // 向 router 添加 messageRouterHandler
        router.addHandler(handler, true);

        // The handler is returned with the router after being added to it as the first handler.
        return Pair.create(handler, router);
    }
}
