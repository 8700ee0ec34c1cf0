/*
 * Starts a new chat task: appends an echo of the user's text and a canned help reply to the shared
 * ExtensionState, records a HistoryItem whose task is that text, and emits the whole state once
 * through safeEmit. A null text returns null and emits nothing.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.entities.ClineAsk;
import com.huawei.snap.chat.mcp.entities.ClineMessage;
import com.huawei.snap.chat.mcp.entities.ClineSay;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.ExtensionState;
import com.huawei.snap.chat.mcp.entities.HistoryItem;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.intellij.openapi.project.Project;

import javax.inject.Inject;

public class FakeNewTaskUseCase extends HandleWebviewMessageUseCase {

    @Inject
    McpServerRegistry mcpServerRegistry;

    @Inject
    public FakeNewTaskUseCase() {

    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        String command = message.getText();
        if (command != null) {
                ExtensionMessage reply = new ExtensionMessage();
                reply.setProject(project.getBasePath());
                ClineMessage sayMessage = new ClineMessage();
                sayMessage.setText(command);
                sayMessage.setType(ClineMessage.ClineMessageType.SAY);
                sayMessage.setTs(System.currentTimeMillis());
                sayMessage.setSay(ClineSay.TEXT);

                ClineMessage partialMessage = new ClineMessage();
                partialMessage.setType(ClineMessage.ClineMessageType.ASK);
                partialMessage.setAsk(ClineAsk.PLAN_MODE_RESPONSE);
                // The help text lists the commands FakeAskResponseUseCase recognises: list
                // servers, show mcp, servername.tools and servername.toolname.
                partialMessage.setText("""
                    Ok, I've made new task. What do you want me to do?
                    I'm a fake model living in a single class to showcase you real MCP servers
                    I can **list servers**, **show mcp**, list tools using\s
                    **servername.tools** command and invoke tool without a parameter using
                    **servername.toolname** command
                    Vertical scroll doesn't work by they way (that's a bug).""");

                partialMessage.setTs(System.currentTimeMillis());

                ExtensionState current = ExtensionState.getCurrent();
                current.getClineMessages().add(sayMessage);
                current.getClineMessages().add(partialMessage);

                // Only the task text and timestamp come from the call; id, size and work tree are
                // fixed, and setCurrentTaskItem replaces whatever item the shared state held.
                HistoryItem currentTaskItem = new HistoryItem();
                currentTaskItem.setId("asdfasdfasdfasdfasdfasd");
                currentTaskItem.setTask(command);
                currentTaskItem.setTs(System.currentTimeMillis());
                currentTaskItem.setSize(7090);
                currentTaskItem.setShadowGitConfigWorkTree("D:/Projects/");
                current.setCurrentTaskItem(currentTaskItem);

                // The same object is emitted and returned, so callers of handle and subscribers of
                // updates() see one message.
                reply.setType(ExtensionMessage.MessageType.STATE);
                reply.setState(current);
                safeEmit(reply);
                return reply;
            }
        return null;
    }

}
