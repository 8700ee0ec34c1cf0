package com.huawei.snap.chat.jcefseries.browser.local;

import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.ide.IdeTooltip;
import com.intellij.ide.IdeTooltipManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandlerAdapter;

/**
 * Carries cursor and tooltip changes from the web page onto the IDE Swing components of the chat
 * panel.
 */
public class LocalDisplayHandlerAdapter extends CefDisplayHandlerAdapter {
    private Project project;

    /**
     * Tooltip margin left
     **/
    private static final int TOOLTIP_MARGIN_LEFT = 4;

    /**
     * Tooltip font
     */
    private static final Font TOOLTIP_FONT = new Font(null, Font.PLAIN, 12);

    LocalDisplayHandlerAdapter(Project project) {
        this.project = project;
    }

    /**
     * Applies the cursor requested by the browser to the chat tool window panel.
     *
     * @param browser    the parameter
     * @param cursorType the parameter
     * @return boolean
     */
    @Override
    public boolean onCursorChange(CefBrowser browser, int cursorType) {
        // only update the cursor when its type changed
        if (ChatMessageManager.getInstance(project).getChatToolWindowPanel().getCursor().getType() != cursorType) {
            ApplicationManager.getApplication().invokeLater(
                    () -> ChatMessageManager.getInstance(project).getChatToolWindowPanel().setCursor(new Cursor(cursorType)));
        }
        return false;
    }

    /**
     * Shows the browser tooltip in IDE style.
     *
     * @param browser the parameter
     * @param text    the parameter
     * @return boolean
     */
    @Override
    public boolean onTooltip(CefBrowser browser, String text) {
        if (StringUtils.isBlank(text)) {
            return true;
        }

        Point point = browser.getUIComponent().getMousePosition();
        if (point == null) {
            return true;
        }

        // Shifted 4 px right of the pointer, e.g. a mouse at (100, 50) places the tooltip at (104,
        // 50).
        IdeTooltip customTooltip =
                new IdeTooltip(browser.getUIComponent(), new Point(point.x + TOOLTIP_MARGIN_LEFT, point.y), new JLabel(text));
        customTooltip.setFont(TOOLTIP_FONT).setPreferredPosition(Balloon.Position.atRight);
        IdeTooltipManager.getInstance().show(customTooltip, false);
        return true;
    }
}
