/*
 * Passes MCP logging notifications, which carry no request id to route by, to every listener
 * registered for the same project. getBridgeConsumer returns one function per project, and
 * applying it hands the notification to each consumer currently registered under a random UUID for
 * that project. The static concurrent map is shared by all calls.
 */
package com.huawei.snap.chat.tool.mcp;

import com.intellij.openapi.project.Project;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * 远程工具的notification消息没有Id关联, 需要通过监听器处理, notification消息会激活所有注册的回调函数
 */
public class NotificationMessageRouter {
    private static final NotificationMessageRouter INSTANCE = new NotificationMessageRouter();
    /**
     * The outer key is the project and the inner key is the UUID string from
     * registerTemporaryConsumer. Both levels are concurrent, so the bridge can iterate while
     * consumers are added or removed.
     */
    private static final Map<Project, Map<String, Function<McpSchema.LoggingMessageNotification, Mono<Void>>>>
        activeConsumers = new ConcurrentHashMap<>();

    private NotificationMessageRouter() {
    }

    /**
     * 获取单例实例
     *
     * @return 单例实例
     */
    public static NotificationMessageRouter getInstance() {
        return INSTANCE;
    }

    /**
     * 获取桥接消费者, 回调所有注册的回调函数
     *
     * @param project 项目
     * @return 回调函数
     */
    public Function<McpSchema.LoggingMessageNotification, Mono<Void>> getBridgeConsumer(Project project) {
        // Only this creates the project's inner map. Register and unregister call get(project)
        // without a null check, so they need this to have run first for the project.
        activeConsumers.computeIfAbsent(project, key -> new ConcurrentHashMap<>());
        return notification -> {
            for (Function<McpSchema.LoggingMessageNotification, Mono<Void>> consumer : activeConsumers.get(project)
                .values()) {
                consumer.apply(notification);
            }
            return Mono.empty();
        };
    }

    /**
     * 注册临时消费者
     *
     * @param consumer 消费者
     * @param project 项目
     * @return 消费者ID
     */
    public String registerTemporaryConsumer(Function<McpSchema.LoggingMessageNotification, Mono<Void>> consumer,
        Project project) {
        // Each registration gets a fresh random id, so registering the same function twice yields
        // two entries.
        String consumerId = UUID.randomUUID().toString();
        activeConsumers.get(project).put(consumerId, consumer);
        return consumerId;
    }

    /**
     * 注销临时消费者
     *
     * @param consumerId 消费者ID
     * @param project 项目
     */
    public void unregisterTemporaryConsumer(String consumerId, Project project) {
        if (activeConsumers.get(project).get(consumerId) == null) {
            return;
        }

        activeConsumers.get(project).remove(consumerId);
    }
}
