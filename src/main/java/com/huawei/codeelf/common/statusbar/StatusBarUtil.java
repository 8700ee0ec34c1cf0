/*
 * Builds entries for a status-bar popup menu. The feedback entry shows the theme-matched feedback
 * icon and a label that includes the plugin name, and clicking it opens the public feedback URL
 * from CommonBundle in the browser.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;

import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusBarUtil {

    private static final Logger log = LoggerFactory.getLogger(StatusBarUtil.class);

    public static void addHiCodeDoc(JPopupMenu menu, JMenuItem viewdoc) 
    {
    }

    public static void addLoginActions(Project project, JPopupMenu menu, PluginStatus status) 
    {
    }

    public static void addFeedBackItem(JPopupMenu menu)
    {
        // The plugin name is passed as the message argument, so the label names the plugin.
        JMenuItem feedbackPluginIssues = new JMenuItem(
                I18nBundle.message("feedback.widget", PluginInfoUtils.getPluginName()),
                IconProvider.getFeedbackIcon());
        // If the bundle URL is malformed, an error is logged and the click opens nothing.
        feedbackPluginIssues.addActionListener(e -> {
            try {
                BrowserUtil.browse(new URI(CommonBundle.message("public.feedback.url")));
            } catch (URISyntaxException exception) {
                log.error("Browse url error", exception);
            }
        });
        menu.add(feedbackPluginIssues);
    }
}
