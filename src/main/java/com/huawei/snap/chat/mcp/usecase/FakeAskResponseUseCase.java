/*
 * Answers chat commands typed in the webview with scripted replies: "show mcp" opens the MCP view
 * and loads servers, "list servers" lists registry ids, "<server>.tools" describes a server's
 * tools, and "<server>.<tool>" calls a tool with no arguments. Every reply appends ClineMessage
 * entries to the shared ExtensionState from ExtensionState.getCurrent() and emits that whole state
 * through the parent's safeEmit, so the webview redraws the full conversation each time.
 * makeAskSayPair is the common ending that echoes the user's text and appends one answer.
 */
package com.huawei.snap.chat.mcp.usecase;

import com.huawei.snap.chat.mcp.entities.ClineAsk;
import com.huawei.snap.chat.mcp.entities.ClineMessage;
import com.huawei.snap.chat.mcp.entities.ClineSay;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.ExtensionState;
import com.huawei.snap.chat.mcp.entities.WebviewMessage;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.intellij.openapi.project.Project;

import io.modelcontextprotocol.client.McpAsyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;

import reactor.core.publisher.Sinks;

public class FakeAskResponseUseCase extends HandleWebviewMessageUseCase {

    /**
     * Per-project source of loaded servers, their tool lists and their clients.
     */
    @Inject
    McpServerRegistry mcpServerRegistry;

    /**
     * Gets this handler's sink before loading, so whatever it emits reaches the same subscribers.
     */
    @Inject
    LoadServersFromConfigurationUseCase loadServers;

    /**
     * Left empty because both dependencies are set by field injection after construction, so they
     * are still null here.
     */
    @Inject
    public FakeAskResponseUseCase() {

    }

    /**
     * Appends a SAY echo of the user's text, then an ASK of type PLAN_MODE_RESPONSE carrying the
     * answer, emits the state and returns that same message. Both timestamps are read in that
     * order, so the answer's timestamp is never earlier than the echo's.
     */
    public ExtensionMessage makeAskSayPair(String ask, String answer, Sinks.Many<ExtensionMessage> updates, Project project) {
        ExtensionMessage reply = new ExtensionMessage();
        reply.setProject(project.getBasePath());
        ClineMessage sayMessage = new ClineMessage();
        sayMessage.setText(ask);
        sayMessage.setTs(System.currentTimeMillis());
        sayMessage.setType(ClineMessage.ClineMessageType.SAY);
        sayMessage.setSay(ClineSay.TEXT);

        ClineMessage replyMessage = new ClineMessage();
        replyMessage.setType(ClineMessage.ClineMessageType.ASK);
        replyMessage.setAsk(ClineAsk.PLAN_MODE_RESPONSE);
        replyMessage.setTs(System.currentTimeMillis());
        replyMessage.setText(answer);


        // The state object is shared, so these entries persist across calls and each emission
        // carries the whole history so far.
        ExtensionState current = ExtensionState.getCurrent();
        current.getClineMessages().add(sayMessage);
        current.getClineMessages().add(replyMessage);
        reply.setType(ExtensionMessage.MessageType.STATE);
        reply.setState(current);
        safeEmit(reply);
        return reply;
    }

    @Override
    public ExtensionMessage handle(WebviewMessage message, Project project) throws Exception {
        String command = message.getText();
        if (command != null) {
            switch (command) {
                case "show mcp" -> {
                    // Show MCP view
                    ExtensionMessage mcp = new ExtensionMessage();
                    mcp.setProject(project.getBasePath());
                    // The view-switch action is emitted before the servers load, so it comes ahead
                    // of anything load emits.
                    mcp.setType(ExtensionMessage.MessageType.ACTION);
                    mcp.setAction(ExtensionMessage.ActionType.MCP_BUTTON_CLICKED);
                    safeEmit(mcp);

                    //Emit servers
                    loadServers.setUpdates(this.updates);
                    // Relies on setUpdates just above having pointed loadServers at this handler's
                    // sink; calling load first would send its output elsewhere.
                    loadServers.load(project);

                    //Tell the user the MCP view is being opened
                    makeAskSayPair(command, "Ok, opening MCP view", this.updates, project);
                    // Returns the action message rather than the state emitted by makeAskSayPair,
                    // so a caller sees only the view switch.
                    return mcp;
                }
                case "list servers" -> {
                    // List available mcp servers back into the UI
                    List<ExtensionMessage.McpServerDAO> servers = mcpServerRegistry.getServers(project);
                    // AtomicReference lets the forEach lambda rebuild the string, since a lambda
                    // cannot reassign a local. Servers with ids a and b yield "a\nb\n".
                    AtomicReference<String> text = new AtomicReference<>("");
                    if (servers.isEmpty()) {
                        text.set("I have no MCP servers loaded. Use \"show mcp\" command to load them");
                    } else {
                        servers.forEach(mcpServerDAO -> {
                            text.set(text.get() + mcpServerDAO.getId() + "\n");
                        });
                    }
                    return makeAskSayPair(command, text.get(),updates, project);
                }
                // Any text containing "tools" is taken as a tools listing, and this is checked
                // before the dot rule, so "fs.tools" lists the tools of fs instead of calling a
                // tool named tools.
                default -> {
                    AtomicReference<String> answer = new AtomicReference<>("");
                    if (command.contains("tools")){
                        // List available tools for server
                        String[] split = command.split("\\.");

                        if (split.length != 2) {
                            answer.set("To list server tools, use <servername>.tools command and nothing else");
                        }
                        // Splitting "fs.tools" on the escaped dot gives ["fs", "tools"], so the
                        // server id is fs.
                        String serverName = split[0];
                        List<ExtensionMessage.McpServerDAO> servers = mcpServerRegistry.getServers(project);
                        if (servers.isEmpty()) {
                            answer.set("No servers loaded. Use show mcp command to load them");
                        } else {
                            ExtensionMessage.McpServerDAO server = mcpServerRegistry.getServerById(project, serverName);
                            if (server == null) {
                                answer.set("No such server found. USe list servers to show available servers");
                            } else {
                                var tools = server.getTools();
                                // Each tool adds a level-four markdown heading with its name, then
                                // its input schema and description, with a blank line after each
                                // tool.
                                answer.set("The following tools are here:\n");
                                tools.forEach(mcpToolDao -> {
                                    answer.set(answer.get() + "#### " + mcpToolDao.name() + "\n" + mcpToolDao.inputSchema() + "\n" +mcpToolDao.description() + "\n\n");
                                });
                            }
                        }

                    } else if (command.contains(".")) {
                        // Invoke tool
                        String[] split = command.split("\\.");
                        // Exactly one dot is required: "fs.read" gives server fs and tool read,
                        // while "a.b.c" splits into three parts and gets the usage hint.
                        if (split.length == 2) {
                            String server = split[0];
                            String tool = split[1];
                            try {
                                // Instead of one ask/say pair, this branch emits the same reply
                                // object four or five times, appending one entry before each emit,
                                // so the webview shows each step as it happens.
                                ExtensionState extensionState = ExtensionState.getCurrent();
                                ExtensionMessage reply = new ExtensionMessage();
                                reply.setProject(project.getBasePath());
                                reply.setType(ExtensionMessage.MessageType.STATE);

                                ClineMessage sayMessage = new ClineMessage();
                                sayMessage.setText(command);
                                sayMessage.setTs(System.currentTimeMillis());
                                sayMessage.setType(ClineMessage.ClineMessageType.SAY);
                                sayMessage.setSay(ClineSay.TEXT);
                                extensionState.getClineMessages().add(sayMessage);
                                reply.setState(extensionState);
                                safeEmit(reply);

                                // Ask permissions
                                ClineMessage useTool = new ClineMessage();
                                useTool.setTs(System.currentTimeMillis());
                                useTool.setAsk(ClineAsk.USE_MCP_SERVER);
                                useTool.setType(ClineMessage.ClineMessageType.ASK);
                                // JSON the webview renders as a tool-use request; server and tool
                                // names are spliced in as typed, and arguments holds an empty
                                // object as a string.
                                useTool.setText("{\"type\":\"use_mcp_tool\",\"serverName\":\"" + server + "\",\"toolName\":\"" + tool + "\",\"arguments\":\"{\\n}\"}");

                                extensionState.getClineMessages().add(useTool);
                                reply.setState(extensionState);
                                safeEmit(reply);

                                // Report that the request has started
                                ClineMessage requestStart = new ClineMessage();
                                requestStart.setTs(System.currentTimeMillis());
                                requestStart.setType(ClineMessage.ClineMessageType.SAY);
                                requestStart.setSay(ClineSay.MCP_SERVER_REQUEST_STARTED);
                                requestStart.setText(null);
                                extensionState.getClineMessages().add(requestStart);
                                reply.setState(extensionState);

                                safeEmit(reply);

                                // Pause before calling the tool
                                Thread.sleep(5000);



                                // Reached after a five-second pause; with no client for this
                                // server the call is skipped and only the follow-up question is
                                // added.
                                McpAsyncClient client = mcpServerRegistry.getClient(project, server);
                                if (client != null) {
                                    McpSchema.CallToolRequest clientRequest = new McpSchema.CallToolRequest(tool, Map.of());
                                    // block() waits on the current thread for the asynchronous
                                    // call; handleAsync runs handle on boundedElastic, so this
                                    // wait stays off the caller's thread.
                                    McpSchema.CallToolResult callToolResult = client.callTool(clientRequest).block();
                                    if (callToolResult != null) {
                                        // Each content item is cast to TextContent and the texts
                                        // are joined by newlines; braces are then removed, so
                                        // {"a":1} is shown as "a":1.
                                        String toolOutput = callToolResult.content().stream().map(content -> ((McpSchema.TextContent) content).text()).collect(Collectors.joining("\n"));
                                        answer.set(toolOutput.replaceAll("\\{", "").replaceAll("}", ""));
                                        ClineMessage mcpMessage = new ClineMessage();
                                        mcpMessage.setType(ClineMessage.ClineMessageType.SAY);
                                        mcpMessage.setSay(ClineSay.MCP_SERVER_RESPONSE);
                                        mcpMessage.setTs(System.currentTimeMillis());
                                        mcpMessage.setConversationHistoryIndex(7);
                                        mcpMessage.setText(answer.get());
                                        // Appends the tool output as an MCP_SERVER_RESPONSE entry.
                                        extensionState.getClineMessages().add(ClineMessage.builder()
                                                .type(ClineMessage.ClineMessageType.SAY)
                                                .say(ClineSay.MCP_SERVER_RESPONSE)
                                                .ts(System.currentTimeMillis())
                                                .conversationHistoryIndex(7)
                                                .text(answer.get())
                                                .build());
                                        reply.setState(extensionState);
                                        safeEmit(reply);
                                    }
                                }

                                // Last message so we could get new input
                                ClineMessage lastAskMessage = new ClineMessage();
                                // A FOLLOWUP ask ends the sequence so the webview expects another
                                // command.
                                lastAskMessage.setType(ClineMessage.ClineMessageType.ASK);
                                lastAskMessage.setAsk(ClineAsk.FOLLOWUP);
                                lastAskMessage.setTs(System.currentTimeMillis());
                                lastAskMessage.setText( "Done! What else do you want to do?");

                                extensionState.getClineMessages().add(lastAskMessage);
                                reply.setState(extensionState);
                                safeEmit(reply);
                                return reply;

                            } catch (Throwable e) {
                                // Any failure, such as an interrupted sleep or a failed cast,
                                // becomes the answer; entries appended before it stay in the
                                // state, and makeAskSayPair below appends the command echo a
                                // second time.
                                answer.set("Exception when calling tool: " + e.getMessage());
                            }
                        } else {
                            answer.set("To invoke the tool write <server>.<toolname>. No parameters are accepted for now.");
                        }
                    } else {
                        answer.set("I don't understand this command");
                    }
                    // Every default path that did not return earlier ends here with the echo and
                    // the answer.
                    return makeAskSayPair(command, answer.get(), updates, project);
                }
            }

        }
        return null;
    }

}
