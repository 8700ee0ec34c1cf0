package com.huawei.snap.chat.agent.codeagent.handler.part;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.components.ChatMessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Part 处理器抽象类
 *
 */
public abstract class PartHandler {
    /**
     * Base class for handlers of one or more part types. handle catches every exception that
     * doHandle throws, so one bad part cannot stop later parts.
     */
    private static final Logger log = LoggerFactory.getLogger(PartHandler.class);

    /**
     * 获取该处理器支持的 part 类型
     *
     * @return part 类型集合
     */
    public abstract Set<String> getPartType();

    /**
     * 处理 part 的核心逻辑
     *
     * @param part               part 数据
     * @param chatMessageManager 消息管理器
     * @param kernelService      agent 内核服务
     */
    protected abstract void doHandle(JSONObject part,
                                     ChatMessageManager chatMessageManager,
                                     CodeAgentKernelService kernelService);

    /**
     * 检查是否支持该 part 类型
     *
     * @param partType part 类型
     * @return 是否支持
     */
    public boolean supports(String partType) {
        // getPartType is called on every check; MessageIdHandler builds a new set each time.
        return getPartType().contains(partType);
    }

    /**
     * 发送完成消息
     *
     * @param chatMessageManager 消息管理器
     * @param status             状态
     * @param sessionId          会话 ID
     */
    protected void sendDoneMessage(ChatMessageManager chatMessageManager,
                                   String status,
                                   String sessionId) {
        CodeAgentKernelService.sendDoneMessage(chatMessageManager, status, sessionId);
    }

    /**
     * 清理上下文 map
     *
     * @param kernelService agent 内核服务，可能为 null
     * @param key           要清理的 key
     */
    protected void clearContextMap(CodeAgentKernelService kernelService, String key) {
        // A null service or an empty key does nothing, so a missing message id cannot reset the
        // shared send time.
        if (Objects.isNull(kernelService) || StringUtils.isEmpty(key)) {
            return;
        }
        log.info("clearContextMap");
        // Drops the content buffered for the key and its last-send flag, and resets the last send
        // time to 0 for the whole service, not just this key.
        kernelService.getMessageContentMap().remove(key);
        kernelService.setLastSendTime(0L);
        kernelService.getIsLastSend().remove(key);
    }

    /**
     * 检查是否需要初始化函数调用
     *
     * @param kernelService agent 内核服务
     * @param messageID     消息 ID
     * @return 是否需要初始化
     */
    protected boolean needInitFunctionCall(CodeAgentKernelService kernelService, String messageID) {
        // A message seen for the first time gets an empty list and returns true. After that, it
        // returns true only while no buffered output has type "function_call", compared ignoring
        // case.
        List<ModelOutPut> currentList = kernelService.getMessageContentMap().get(messageID);
        if (Objects.isNull(currentList)) {
            kernelService.getMessageContentMap().put(messageID, new ArrayList<>());
            return true;
        }
        return currentList.stream()
            .noneMatch(output -> "function_call".equalsIgnoreCase(output.getType()));
    }

    /**
     * 公共的处理入口，包含日志记录
     *
     * @param part               part 数据
     * @param chatMessageManager 消息管理器
     * @param kernelService      agent 内核服务
     */
    public final void handle(JSONObject part,
                             ChatMessageManager chatMessageManager,
                             CodeAgentKernelService kernelService) {
        // Exceptions are logged and swallowed, so callers never see a handler failure.
        try {
            log.info("开始处理 part 类型: {}", getPartType());
            doHandle(part, chatMessageManager, kernelService);
            log.info("成功处理 part 类型: {}", getPartType());
        } catch (Exception e) {
            log.error("处理 part 类型 {} 时发生异常", getPartType(), e);
        }
    }
}
