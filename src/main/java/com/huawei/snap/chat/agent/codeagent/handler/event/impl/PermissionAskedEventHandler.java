/*
 * Turns a kernel "permission.asked" event into an AGENT_PERMISSION_ASK chat message. The payload
 * holds the tool name, mapped through a bundled JSON resource, the patterns, the call id, the
 * session hierarchy and optional metadata such as blacklist reason and sandbox type. After sending
 * it, the handler alerts the user with a system notification if the IDE window is minimized or
 * inactive, and an in-chat notify action otherwise. The mapping resource is read once into a
 * static field and reused by all instances.
 */
package com.huawei.snap.chat.agent.codeagent.handler.event.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.snap.chat.agent.codeagent.CodeAgentKernelService;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;
import com.huawei.snap.chat.agent.codeagent.entity.enums.AgentMessageType;
import com.huawei.snap.chat.agent.codeagent.handler.event.SessionEventHandler;
import com.huawei.snap.chat.agent.codeagent.vo.AgentMessage;
import com.huawei.snap.chat.agent.codeagent.vo.AgentPermissionAskVO;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 权限请求事件处理
 */
public class PermissionAskedEventHandler extends SessionEventHandler {
    private static final Logger log = LoggerFactory.getLogger(PermissionAskedEventHandler.class);

    private static final String KERNEL_TOOL_MAPPING_PATH = "/kernelToolMapping/kernelToolMapping.json";
    /**
     * Shared by all instances and filled on the first successful load. It stays null when the
     * resource is missing or fails to load, so the next call tries again.
     */
    private static JSONObject kernelToolMapping;

    /**
     * 从 JSON 文件加载工具名映射配置
     * 
     * @return 工具名映射配置
     */
    private JSONObject loadKernelToolMapping() {
        if (Objects.nonNull(kernelToolMapping)) {
            return kernelToolMapping;
        }
        // The absolute resource path is resolved through CodeAgentService's class.
        try (InputStream is = CodeAgentService.class.getResourceAsStream(KERNEL_TOOL_MAPPING_PATH)) {
            if (is == null) {
                log.warn("Tools JSON file not found: {}", KERNEL_TOOL_MAPPING_PATH);
                return new JSONObject();
            }

            StringBuilder content = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                // Lines are joined without separators, which keeps valid JSON valid because
                // newlines are only whitespace.
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
            }

            kernelToolMapping = JSONObject.parseObject(content.toString());
            if (Objects.isNull(kernelToolMapping)) {
                log.warn("Failed to parse tools JSON file:{}", KERNEL_TOOL_MAPPING_PATH);
                return new JSONObject();
            }

            return kernelToolMapping;
        } catch (Exception e) {
            log.error("Failed to parse tools JSON file:{}", e.getMessage(),e);
            return new JSONObject();
        }
    }

    @Override
    protected void doHandle(JSONObject jsonRes, ChatMessageManager chatMessageManager,
        CodeAgentKernelService kernelService) {

        // 权限申请
        JSONObject part = jsonRes.getJSONObject("properties");
        // sessionID
        String currentSessionId = part.getString("sessionID");
        // permission
        String toolName = part.getString("permission");
        // Every "blacklisted_" occurrence is removed, so the mapping lookup and the UI use the
        // bare tool name.
        if(toolName.contains("blacklisted_")) {
            toolName = toolName.replaceAll("blacklisted_", "");
        }
        JSONObject tool = part.getJSONObject("tool");
        // permission id
        String id = part.getString("id");
        String callID = tool.getString("callID");
        String rootSessionId = kernelService.getRootMainSessionId(currentSessionId);
        // 构建返回值
        JSONObject metadata = part.getJSONObject("metadata");
        AgentPermissionAskVO agentPermissionAskVO = new AgentPermissionAskVO();
        agentPermissionAskVO.setToolName(transportToolName(toolName));
        agentPermissionAskVO.setPatterns(part.getJSONArray("patterns"));
        agentPermissionAskVO.setAlways(part.getJSONArray("always"));
        agentPermissionAskVO.setToolCallId(callID);

        agentPermissionAskVO.setSelfSessionId(currentSessionId);
        // Own, direct parent and root main session ids are all sent, so a sub-agent's request can
        // be placed under its root conversation.
        agentPermissionAskVO.setParentId(kernelService.getParentSessionId(currentSessionId));

        // 根主 sessionId
        agentPermissionAskVO.setSessionId(rootSessionId);

        agentPermissionAskVO.setPermissionId(id);
        // Metadata is optional. Without it, the blacklist, warning, reason, sandbox and
        // dot-directory fields stay unset.
        if (metadata != null) {
            agentPermissionAskVO.setBlackListed(metadata.getJSONObject("blacklisted"));
            agentPermissionAskVO.setWarning(metadata.getString("warning"));
            agentPermissionAskVO.setReason(getReasonFromMetadata(metadata));
            agentPermissionAskVO.setSandboxBlockedType(metadata.getString("sandbox_blocked_type"));
            agentPermissionAskVO.setIsDotDirectory(metadata.getString("isDotDirectory"));
        }

        AgentMessage agentMessage = new AgentMessage();
        agentMessage.setSendId(kernelService.getOrCreateSendId());
        agentMessage.setPayload(agentPermissionAskVO);
        agentMessage.setType(AgentMessageType.AGENT_PERMISSION_ASK.getType());
        chatMessageManager.sendCodeAgentMessageAndDone(JSON.toJSONString(agentMessage), true, false);

        // 发送通知提醒（IDE 窗口最小化或失去焦点时使用系统通知）
        Project project = kernelService.getProject();
        // Without a project, the in-chat notify action is used.
        if (project != null && (chatMessageManager.isIdeaWindowMinimized(project)
                || chatMessageManager.isIdeWindowLostActive(project))) {
            chatMessageManager.showSystemNotification(I18nBundle.message("notification.approve.content"));
        } else {
            chatMessageManager.sendNotifyAction(I18nBundle.message("notification.approve.content"));
        }

        log.info("send permission ask message: {}", JSON.toJSONString(agentMessage));
    }

    private void sendUpdateSessionStatus(JSONObject jsonRes, CodeAgentKernelService kernelService, String status) {
        ChatMessage chatMessage = new ChatMessage();
        JSONObject jsonObject = new JSONObject();
        String chatId = jsonRes.getJSONObject("properties").getString("sessionID");
        jsonObject.put("chatId", chatId);
        JSONObject object = new JSONObject();
        object.put("type", status);
        jsonObject.put("status", object);

        // 在map缓存中的则需要添加临时的chatId用于前端渲染
        if (CodeAgentKernelService.getTemSessionIdMap().containsKey(chatId)) {
            jsonObject.put("tmpChatId", CodeAgentKernelService.getTemSessionIdMap().get(chatId));
        }

        chatMessage.setType(ChatMessagePostType.UPDATE_SESSION_STATUS.getType());
        chatMessage.setValue(jsonObject.toJSONString());
        ChatMessageManager.getInstance(kernelService.getProject()).sendCodeAgentMessage(JSON.toJSONString(chatMessage), false, false);
    }

    /**
     * The reason comes from metadata.blacklisted.reason, and it is null when there is no
     * blacklisted object.
     */
    private String getReasonFromMetadata(JSONObject metadata) {
        JSONObject blacklisted = metadata.getJSONObject("blacklisted");
        if (Objects.isNull(blacklisted)) {
            return null;
        }

        return blacklisted.getString("reason");
    }

    /**
     * Maps a kernel tool name to its mapping entry's "name". For example, an entry
     * {"foo":{"name":"Foo"}} turns "foo" into "Foo". Names without an entry, or loads that failed,
     * return the input unchanged.
     */
    private String transportToolName(String name) {
        JSONObject kernelToolMapping = loadKernelToolMapping();

        if (Objects.isNull(kernelToolMapping.getJSONObject(name))) {
            return name;
        }

        return kernelToolMapping.getJSONObject(name).getString("name");
    }

    /**
     * Registers this handler for "permission.asked".
     */
    @Override
    public Set<String> getEventType() {
        return Set.of("permission.asked");
    }

}
