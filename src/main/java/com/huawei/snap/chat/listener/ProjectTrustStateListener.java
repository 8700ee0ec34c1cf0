/*
 * Reacts to a project becoming trusted by starting kernel events for the current agent, loading
 * MCP servers asynchronously and refreshing the chat tool window. register looks up the IDE's
 * trust-state listener interface by name, builds a dynamic proxy that implements it, and
 * subscribes the proxy on the application message bus. The proxy's handler forwards
 * onProjectTrusted calls that carry a Project to a new instance of this class. If the interface or
 * its TOPIC field cannot be found or read, the failure is logged and registration is skipped.
 */
package com.huawei.snap.chat.listener;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.mcp.service.McpProjectService;
import com.huawei.snap.chat.util.ToolWindowUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.messages.Topic;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 监听项目是否信任.
 * 依赖 com.intellij.ide.impl.TrustStateListener，通过反射避免编译时类依赖。
 *
 */
public class ProjectTrustStateListener {
    private static final Logger log = LoggerFactory.getLogger(ProjectTrustStateListener.class);

    private static final String TRUST_STATE_LISTENER_CLASS = "com.intellij.ide.impl.TrustStateListener";

    public ProjectTrustStateListener() {
    }

    /**
     * 项目被信任后的处理逻辑
     */
    public void onProjectTrusted(@NotNull Project project) {
        log.info("Project trusted, initializing kernel event. basePath: {}", project.getBasePath());
        // Kernel events are started for the agent that this project's chat manager currently has
        // selected.
        ChatMessageManager.initKernelEvent(project, ChatMessageManager.getInstance(project).getCurrentAgentId());
        // 项目信任后加载所有配置的 MCP servers
        McpProjectService.getInstance(project).loadServersAsync();
        // 刷新聊天工具窗口
        ToolWindowUtils.refreshChatToolWindow(project);
    }

    /**
     * 动态注册 TrustStateListener。
     * 注意：此方法使用反射避免编译时类依赖，在不存在该类的IDE中安全跳过。
     */
    public static void register() {
        try {
            // 使用反射检查类是否存在，避免编译时依赖
            Class<?> listenerClass = Class.forName(TRUST_STATE_LISTENER_CLASS);

            // 获取 TOPIC 字段
            Field topicField = listenerClass.getField("TOPIC");
            // TOPIC is a static field, so it is read with a null receiver.
            Object topic = topicField.get(null);

            // 使用动态代理创建监听器实现
            Object listenerInstance = Proxy.newProxyInstance(
                listenerClass.getClassLoader(),
                new Class[]{ listenerClass },
                new TrustStateInvocationHandler()
            );

            // 获取消息总线并订阅
            MessageBusConnection connection =
                ApplicationManager.getApplication()
                    .getMessageBus().connect();
            // The cast is unchecked; subscribe accepts the proxy because the proxy implements the
            // topic's listener interface.
            @SuppressWarnings("unchecked")
            Topic<Object> typedTopic = (Topic<Object>) topic;
            // The connection is not kept. Calling register twice adds a second subscription, and
            // onProjectTrusted would then run twice per trust event.
            connection.subscribe(typedTopic, listenerInstance);

            log.info("ProjectTrustStateListener registered dynamically via reflection");
        } catch (ClassNotFoundException e) {
            // 旧版本IDE中 TrustStateListener 不存在，静默跳过
            log.info("TrustStateListener class not found in current IDE version, skipping dynamic registration");
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // Only the exception message is logged here, without a stack trace.
            log.warn("Failed to access TrustStateListener.TOPIC field, skipping dynamic registration: {}",
                e.getMessage());
        } catch (Exception e) {
            // Any other failure is logged with its stack trace and swallowed, so the caller
            // continues.
            log.warn("Failed to register ProjectTrustStateListener dynamically", e);
        }
    }

    /**
     * TrustStateListener 的反射调用处理器
     */
    private static class TrustStateInvocationHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Calls whose first argument is not a Project do nothing, as does any call with no
            // arguments.
            if (args != null && args.length > 0 && args[0] instanceof Project) {
                if ("onProjectTrusted".equals(method.getName())) {
                    // A new instance is created for each call; onProjectTrusted reads no instance
                    // state.
                    new ProjectTrustStateListener().onProjectTrusted((Project) args[0]);
                }
            }
            return null;
        }
    }
}
