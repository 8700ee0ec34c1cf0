/*
 * Turns a command sent from the chat webview, or an action id from inline chat, into an IDE action
 * run. executeChatAction first adjusts the command id through selectActionId, then finds the
 * matching ActionType and its AnAction. On the UI thread it copies the webview message fields into
 * the project's ChatMessageManager before executing, so the action can read them.
 * executeInlineChatAction skips ActionType lookup and runs the given action id directly.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ActionType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.playback.commands.ActionCommand;
import com.intellij.openapi.util.text.StringUtil;

import java.awt.event.InputEvent;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionUtil {
    private static final Logger log = LoggerFactory.getLogger(ActionUtil.class);

    private ActionUtil() {
    }

    /**
     * 执行agent菜单
     *
     * @param commandId 指令
     * @param jsonObjectMessage chat中提交的json对象
     */
    public static void executeChatAction(@NotNull Project project,
                                         String commandId,
                                         JSONObject jsonObjectMessage) {
        // selectActionId reads agentId from the message, so jsonObjectMessage must not be null.
        String finalCommandId = selectActionId(commandId, jsonObjectMessage);
        if (StringUtil.isEmptyOrSpaces(finalCommandId)) {
            log.error("Action ID is null. jsonObjectMessage={}", jsonObjectMessage);
            return;
        }
        // findAny picks any ActionType whose command id matches; no match ends the call with a log
        // entry.
        Optional<ActionType> actionTypeOptional = Stream.of(ActionType.values())
            .filter(actionType -> Objects.equals(finalCommandId, actionType.getCommandId()))
            .findAny();

        if (actionTypeOptional.isEmpty()) {
            log.error("Action ID not found. jsonObjectMessage={}", jsonObjectMessage);
            return;
        }

        String actionId = actionTypeOptional.get().getActionId();
        AnAction action = ActionManager.getInstance().getAction(actionId);
        if (action == null) {
            log.error("Action not found for actionId: {}", actionId);
            return;
        }
        // The input event is built on the calling thread, before the deferred block runs.
        InputEvent inputEvent = ActionCommand.getInputEvent(actionId);

        // Execution is deferred to the UI thread, so this method returns before the action runs.
        ApplicationManager.getApplication().invokeLater(() -> {
            ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);
            // The manager fields must be set before tryToExecute so the action sees them;
            // enterFromWebView is cleared once tryToExecute returns.
            chatMessageManager.setEnterFromWebView(true);
            chatMessageManager.setJsonObjectFromWebview(jsonObjectMessage);
            chatMessageManager.setMyAgentId(jsonObjectMessage.getString("agentId"));
            chatMessageManager.setMyModelId(jsonObjectMessage.getString("modelId"));
            chatMessageManager.setMyTaskSource(jsonObjectMessage.getString("taskSource"));
            chatMessageManager.setMyTask(finalCommandId);
            chatMessageManager.setSlash(true);
            // The final true asks for immediate execution, unlike the false used by the inline
            // path.
            ActionManager.getInstance().tryToExecute(action, inputEvent, null, null, true);
            chatMessageManager.setEnterFromWebView(false);
        });
    }

    /**
     * Only the agent id checked below is remapped, and only its UT_GENERATION command. For
     * example, that agent with UT_GENERATION's command id yields HARMONY_UT_GENERATION's. Any
     * other agent or command is returned unchanged. The same agent id is set on batch requests in
     * ArkTSBatchUtGenerateUtil.
     */
    private static String selectActionId(String commandId, JSONObject jsonObjectMessage) {
        String agentId = jsonObjectMessage.getString("agentId");
        // With the constant on the left, a missing agentId falls through to returning commandId.
        if (!"d99be661161f47369096126f5077e22e".equals(agentId)) {
            return commandId;
        }
        if (ActionType.UT_GENERATION.getCommandId().equals(commandId)) {
            return ActionType.HARMONY_UT_GENERATION.getCommandId();
        }
        return commandId;
    }

    public static void executeInlineChatAction(String actionId) {
        // Unlike the chat path, lookup and logging of a missing action happen inside the deferred
        // block.
        ApplicationManager.getApplication().invokeLater(() -> {
            AnAction action = ActionManager.getInstance().getAction(actionId);
            if (action == null) {
                log.error("Action not found for actionId: {}", actionId);
                return;
            }
            InputEvent inputEvent = ActionCommand.getInputEvent(actionId);
            ActionManager.getInstance().tryToExecute(action, inputEvent, null, null, false);
        });
    }
}
