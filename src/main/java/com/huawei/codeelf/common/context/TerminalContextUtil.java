package com.huawei.codeelf.common.context;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.terminal.JBTerminalWidget;
import com.intellij.terminal.TerminalUtils;
import com.intellij.ui.content.Content;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.terminal.TerminalView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Terminal window context tool class
 */
public class TerminalContextUtil {
    private static final Logger log = LoggerFactory.getLogger(TerminalContextUtil.class);

    /**
     * Gets last command content.
     *
     * @param project the project
     * @return the last command content
     */
    public static String getLastCommandContent(Project project) {
        // When no terminal widget is selected, the content is null and is treated as empty text.
        String widgetContent = getCurrentActiveWidgetContent(project);
        String allContent = widgetContent == null ? "" : widgetContent.trim();
        String[] lines = allContent.split("\n");
        // With two lines or fewer, the whole trimmed text is treated as the last command.
        if (lines.length <= 2) {
            return allContent;
        }
        // last command line
        String lastLine = lines[lines.length - 1];
        StringBuilder sb = new StringBuilder();
        // Walks backwards and prepends each line until one starts with that prompt. The result
        // excludes the final prompt line and includes the line where the command was typed.
        for (int i = lines.length - 2; i >= 0; i--) {
            String curLine = lines[i];
            sb.insert(0, curLine + "\n");
            // A line starting with the same prompt as the last line marks the start of the last command
            if (curLine.startsWith(lastLine)) {
                return sb.toString();
            }
        }
        // If no earlier line shares the prompt, the whole content is returned.
        return allContent;
    }

    /**
     * Return terminal tip string.
     *
     * @param project the project
     * @return the string
     */
    public static String returnTerminalTips(Project project) {
        // Check for content entered by the Terminal
        String terminalText = getCurrentActiveWidgetContent(project);
        // Null means there is no Terminal tool window, no selected tab, or no widget for it.
        if (terminalText == null) {
            log.info("[Terminal] No opened terminal");
            return I18nBundle.message("context.terminal.open.tip");
        }
        // An empty string means a widget exists but holds no text.
        if ("".equals(terminalText)) {
            log.info("[Terminal] Current terminal is unusable");
            return I18nBundle.message("context.terminal.unusable.tip");
        }
        // Null tells the caller that no tip is needed.
        return null;
    }

    /**
     * Get current active widget content string.
     *
     * @param project the project
     * @return the string
     */
    public static String getCurrentActiveWidgetContent(Project project) {
        JBTerminalWidget widget = getCurrentActiveWidget(project);
        if (widget == null) {
            return null;
        }
        return TerminalUtils.getTextInTerminal(widget.getTerminalPanel());
    }

    /**
     * Get the terminal JBTerminalWidget content of interest
     *
     * @param project the project
     * @return the current active widget
     */
    @Nullable
    public static JBTerminalWidget getCurrentActiveWidget(Project project) {
        // The tool window is looked up by the id "Terminal"; a missing window gives null rather
        // than an error.
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Terminal");
        if (toolWindow == null) {
            return null;
        }
        Content content = toolWindow.getContentManager().getSelectedContent();
        if (content == null) {
            return null;
        }
        return TerminalView.getWidgetByContent(content);
    }
}
