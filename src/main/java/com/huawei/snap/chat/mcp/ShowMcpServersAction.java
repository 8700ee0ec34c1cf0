/*
 * Shows a chain of popups for browsing connected MCP servers: a server list, then a tools/prompts
 * menu, then the items of the chosen kind. A tool with no required parameters is called at once.
 * Otherwise a dialog collects each required parameter as text, converts it by its schema type and
 * then calls the tool. A prompt yields its user text messages. In each path the resulting text
 * goes to the clipboard and is pasted into the component that had focus when the action started,
 * or posted to the inline chat panel when that component is a browser view.
 */
package com.huawei.snap.chat.mcp;

import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.mcp.entities.ExtensionMessage;
import com.huawei.snap.chat.mcp.entities.McpPromptDao;
import com.huawei.snap.chat.mcp.repository.McpServerRegistry;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.playback.commands.ActionCommand;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.PopupStep;
import com.intellij.openapi.ui.popup.util.BaseListPopupStep;
import com.intellij.openapi.wm.impl.FocusManagerImpl;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBTextField;
import com.intellij.util.ui.FormBuilder;

import io.modelcontextprotocol.client.McpAsyncClient;
import io.modelcontextprotocol.spec.McpSchema;

import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.swing.JComponent;

import kotlin.Triple;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ShowMcpServersAction extends AnAction {
    /**
     * Set at the start of each actionPerformed and null before the first run; the nested steps and
     * the dialog read it later.
     */
    @Inject
    McpServerRegistry registry;

    public static final String TITLE = "MCP servers";
    public static final String TOOLS  = "tools";
    public static final String PROMPTS  = "prompts";
    public static final String[] MENU_ITEMS = {TOOLS,PROMPTS};
    /**
     * Captured before the popup is shown, so a paste targets the component the user was in, not
     * the popup.
     */
    private Component realFocusOwner;

    public class MenuPopupStep extends BaseListPopupStep<String> {
        private final ExtensionMessage.McpServerDAO serverDao;

        /**
         * The prompts entry is offered only when the server's prompts list is non-null; an empty
         * list still shows it.
         */
        public MenuPopupStep(ExtensionMessage.McpServerDAO server) {
            super(TITLE,
                    server.getPrompts() == null? new String[]{TOOLS} : MENU_ITEMS
            );
            this.serverDao = server;
        }

        @Override
        public @Nullable PopupStep<?> onChosen(String selectedValue, boolean finalChoice) {

            switch (selectedValue) {
                case TOOLS:
                    List<ExtensionMessage.McpToolDao> tools = serverDao.getTools();
                    return new BaseListPopupStep<>(TOOLS, tools) {
                        @Override
                        public @Nullable PopupStep<?> onChosen(ExtensionMessage.McpToolDao selectedValue, boolean finalChoice) {
                            // A tool whose schema lists no required parameters is called with an
                            // empty argument map, even if it has optional properties, and no
                            // dialog is shown.
                            if (selectedValue.inputSchema().required() == null || selectedValue.inputSchema().required().isEmpty()) {
                                McpAsyncClient client = registry.getClient(project, serverDao.getId());
                                // Without a client the popup closes and nothing is called.
                                if (client == null) {
                                    return null;
                                }
                                McpSchema.CallToolRequest callToolRequest = new McpSchema.CallToolRequest(selectedValue.name(), Map.of());
                                // Runs the tool call in the background and pastes its result on the UI thread.
                                client.callTool(callToolRequest).subscribe(callToolResult -> ApplicationManager.getApplication().invokeLater(() -> {
                                // Only the first text content of the result is pasted; other
                                // content types and later text blocks are ignored. The cast relies
                                // on content of type text being a TextContent.
                                if (callToolResult != null) {
                                    Optional<McpSchema.Content> mayBeFirst = callToolResult.content()
                                            .stream()
                                            .filter(content -> content.type().equals("text"))
                                            .findFirst();
                                    if (mayBeFirst.isPresent()) {
                                        McpSchema.TextContent content = (McpSchema.TextContent) mayBeFirst.get();
                                        simplePaste(content.text(), realFocusOwner, project);
                                    }
                                }
                                }));
                                // Returning null closes the popup chain at once while the call is
                                // still running.
                                return null;
                            }
                            List<String> requiredParameterNames = selectedValue.inputSchema().required();
                            Map<String, Object> allProperties = selectedValue.inputSchema().properties();


                            // Builds one control per required parameter: a label "name:", an empty
                            // text field and the property's schema type. Optional properties get
                            // no field and are never sent.
                            @NotNull List<Triple<JBLabel, JBTextField, String>> controls = requiredParameterNames.stream().map(name -> {
                                HashMap<String, String> params = (HashMap<String, String>) allProperties.get(name);
                                String type = params.get("type");

                                JBTextField text = new JBTextField();
                                JBLabel label = new JBLabel(name + ":");
                                return new Triple<>(label, text, type);
                            }).collect(Collectors.toList());

                            // doFinalStep runs the dialog only after the popup has closed.
                            return doFinalStep(
                                    () -> new ToolDialogWrapper(project, controls, selectedValue.name(), serverDao).show()
                            );
                        }

                        // Labels a tool as name(key:type,...) from all its properties, required or
                        // not; for example, properties a:string and b:integer give
                        // tool(a:string,b:integer). The trailing comma is cut off by substring,
                        // which is why the no-property case returns early. Property order follows
                        // the map's iteration order.
                        @Override
                        public @NotNull String getTextFor(ExtensionMessage.McpToolDao value) {
                            Map<String, Object> properties = value.inputSchema().properties();
                            if (properties.isEmpty()) {
                                return value.name();
                            }

                            AtomicReference<String> paramText = new AtomicReference<>("");
                            properties.forEach((key, valMap) -> {
                                HashMap<String, Object> mapValue = (HashMap<String, Object>) valMap;
                                String type = (String) mapValue.get("type");
                                paramText.set(paramText.get() + key + ":" + type + ",");
                            });
                            String realParam = paramText.get();
                            return value.name() + "(" + realParam.substring(0, realParam.length() - 1) + ")";
                        }
                    };

                case PROMPTS:
                    return new BaseListPopupStep<>(PROMPTS, serverDao.getPrompts()) {
                        @Override
                        public @NotNull String getTextFor(McpPromptDao value) {
                            return value.getName();
                        }

                        @Override
                        public @Nullable PopupStep<?> onChosen(McpPromptDao selectedValue, boolean finalChoice) {
                            // Only user-role messages are kept, joined with newlines, and only
                            // text contents are used.
                            List<McpSchema.PromptMessage> userMessages = selectedValue.getResult().messages().stream().filter(promptMessage -> promptMessage.role() == McpSchema.Role.USER).toList();
                            // For example, user messages A and B with an assistant message between
                            // them yield "A\nB". If no message qualifies, an empty string is
                            // pasted.
                            String finalMessage = userMessages.stream().filter(promptMessage -> promptMessage.content() instanceof McpSchema.TextContent).map(promptMessage -> ((McpSchema.TextContent) promptMessage.content()).text()).collect(Collectors.joining("\n"));
                            simplePaste(finalMessage, realFocusOwner, project);
                            return null;
                        }
                    };
                default:
                    return super.onChosen(selectedValue, finalChoice);
            }
        }
    }

    /**
     * Taken from the event on each invocation and may be null when the event carries no project.
     */
    @Nullable
    private Project project;

    public ShowMcpServersAction() {
        super(TITLE);
    }
    @Override
    public void actionPerformed(@NotNull AnActionEvent event) {
        // Injection runs on every invocation rather than in the constructor, so the registry is
        // set before the server list is read.
        Injector.getInstance().getAppComponent().inject(this);
        realFocusOwner = FocusManagerImpl.getInstance().getFocusOwner();
        project = event.getData(PlatformDataKeys.PROJECT);
        BaseListPopupStep<ExtensionMessage.McpServerDAO> step = new BaseListPopupStep<>(
                "MCP Servers", registry.getConnectedServers(project)) {

            @Override
            public @NotNull PopupStep<?> onChosen(ExtensionMessage.McpServerDAO selectedValue, boolean finalChoice) {
                return new MenuPopupStep(selectedValue);
            }

            @Override
            public @NotNull String getTextFor(ExtensionMessage.McpServerDAO value) {
                return value.getId();
            }
        };
        JBPopupFactory factory = JBPopupFactory.getInstance();
        factory.createListPopup(step).showInFocusCenter();
    }


    /**
     * Always overwrites the system clipboard with the text first. If the target's toString
     * mentions CefBrowser, the text is posted to the inline chat panel as a text message instead
     * of running the IDE paste. Otherwise the $Paste action runs against the target with an input
     * event built for that action. The target must be non-null because its toString is read.
     */
    public static void simplePaste(String text, Component realFocusOwner, Project project) {
        CopyPasteManager.getInstance().setContents(new StringSelection(text));

        ActionManager instance = ActionManager.getInstance();
        String actionId = "$Paste";
        AnAction anAction = instance.getAction(actionId);
        InputEvent event = ActionCommand.getInputEvent(actionId);
        if (realFocusOwner.toString().contains("CefBrowser")) {
            InlineChatService.getInstance(project).getPanel()
                    .postMessage("text", text);
        }else {
            instance.tryToExecute(anAction, event, realFocusOwner, null, false);
        }
    }

    public class ToolDialogWrapper extends DialogWrapper {
        // 弹窗内参数标签、输入框、参数类型
        @NotNull
        private final List<Triple<JBLabel, JBTextField, String>> controls;

        private final String toolName;
        private final ExtensionMessage.McpServerDAO server;

        public ToolDialogWrapper(@Nullable Project project, @NotNull List<Triple<JBLabel, JBTextField, String>> controls, String toolName, ExtensionMessage.McpServerDAO server ) {
            super(project);
            this.controls = controls;
            this.toolName = toolName;
            this.server = server;
            setTitle("Function");

            // init must follow the field assignments, because it builds the panel from controls.
            init();
        }

        @Override
        protected void doOKAction() {
            // The dialog closes first; the call then runs with values read from the text fields,
            // which still exist.
            super.doOKAction();
            // Argument names are the label texts with colons removed, so label "count:" gives
            // count. String-typed fields are sent as typed; every other type goes through
            // parseParameter.
            Map<String, Object> results = controls.stream().collect(Collectors.toMap(
                    triple -> triple.getFirst().getText().replaceAll(":", ""),
                    triple -> triple.getThird().equals("string") ? triple.getSecond().getText() : parseParameter(
                            triple.getThird(), triple.getSecond().getText())
                    )
            );
            McpAsyncClient client = registry.getClient(ShowMcpServersAction.this.project, server.getId());
            // With no client, OK just closes the dialog and no call is made.
            if(client!=null){
                McpSchema.CallToolRequest callToolRequest = new McpSchema.CallToolRequest(toolName, results);
                client.callTool(callToolRequest).subscribe(callToolResult -> ApplicationManager.getApplication().invokeLater(() -> {
                if (callToolResult != null) {
                    Optional<McpSchema.Content> mayBeFirst = callToolResult.content()
                            .stream()
                            .filter(content -> content.type().equals("text"))
                            .findFirst();
                    if (mayBeFirst.isPresent()) {
                        McpSchema.TextContent content = (McpSchema.TextContent) mayBeFirst.get();
                        simplePaste(content.text(), realFocusOwner, ShowMcpServersAction.this.project);
                    }
                }
                }));
            }
        }

        /**
         * Converts integer with Integer.valueOf and number with Double.valueOf; a number that
         * fails to parse falls back to the raw text, so integer "abc" stays "abc". For boolean,
         * any case of "true" gives true and anything else, such as "yes", gives false. Any other
         * type, such as array or object, is sent as the raw string.
         */
        private Object parseParameter(String type, String text) {
            try {
                if ("integer".equals(type)) {
                    return Integer.valueOf(text);
                }
                if ("number".equals(type)) {
                    return Double.valueOf(text);
                }
            } catch (NumberFormatException e) {
                return text;
            }
            return "boolean".equals(type) ? (Object) Boolean.valueOf(text) : text;
        }

        @Nullable
        @Override
        protected JComponent createCenterPanel() {
            FormBuilder builder = FormBuilder.createFormBuilder().setVertical(true);
            builder.setVertical(true);
            // Adds one labeled row per required parameter, in the order of the schema's required
            // list.
            controls.forEach(pair -> builder.addLabeledComponent(
                    pair.getFirst(), pair.getSecond()
            ));
            return builder.getPanel();
        }
    }
}
