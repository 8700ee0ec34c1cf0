/*
 * Shows a dialog with a disclaimer page. It picks a Chinese or English HTML resource from the
 * dutyfree folder by IDE locale and fills its placeholders with the plugin name and bundle
 * messages. It then displays the result read-only in a scrolling editor pane whose links open in
 * the system browser.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.I18nUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.UiUtils;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.util.ResourceUtil;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DutyFreeDialog extends DialogWrapper {
    private static final Logger log = LoggerFactory.getLogger(DutyFreeDialog.class);

    /**
     * DutyFreeDialog construction method
     */
    public DutyFreeDialog() {
        super(true);
        // DialogWrapper needs init() in the constructor to build its UI, which calls
        // createCenterPanel. The title is set after that.
        init();
        setTitle(I18nBundle.message("duty.declare.title"));
    }


    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane jsp = new JScrollPane();
        panel.setBounds(100, 100, 250, 200);
        panel.add(jsp, BorderLayout.CENTER);
        // English is the default, so any locale other than zh falls back to DutyFree_en.html.
        String name = "DutyFree_en.html";
        switch (I18nUtil.getLocaleLanguage()) {
            case "zh":
                name = "DutyFree_zh.html";
                break;
            case "en":
                name = "DutyFree_en.html";
                break;
            default:
                break;
        }
        String html = null;
        try {
            ClassLoader cl = DutyFreeDialog.class.getClassLoader();
            InputStream in = ResourceUtil.getResourceAsStream(cl, "dutyfree", name);
            html = ResourceUtil.loadText(in);
            // Each placeholder is matched as literal {key} text with escaped braces. The
            // replacement text goes through replaceAll's replacement syntax, where $ and backslash
            // have special meaning.
            html = html.replaceAll("\\{pluginName\\}", PluginInfoUtils.getPluginName());
            html = html.replaceAll("\\{duty.free.dialog.produce.sa.cua.computing\\}", CommonBundle.message(
                    "duty.free.dialog.produce.sa.cua.computing"));
            html = html.replaceAll("\\{duty.free.dialog.produce.sa.cua.computing.en\\}", CommonBundle.message(
                    "duty.free.dialog.produce.sa.cua.computing.en"));
            html = html.replaceAll("\\{duty.free.dialog.sa.prp\\}",
                    CommonBundle.message("duty.free.dialog.sa.prp"));
            html = html.replaceAll("\\{duty.free.dialog.sa.prp.en\\}",
                    CommonBundle.message("duty.free.dialog.sa.prp.en"));
            html = html.replaceAll("\\{duty.free.dialog.sa.dpa\\}",
                    CommonBundle.message("duty.free.dialog.sa.dpa"));
            html = html.replaceAll("\\{duty.free.dialog.sa.dpa.en\\}",
                    CommonBundle.message("duty.free.dialog.sa.dpa.en"));
        } catch (IOException e) {
            // On a read failure the error is logged and html stays null or partly filled. The
            // dialog still opens with whatever text was reached.
            log.error("Load DutyFree.html fail: ", e);
        }
        JEditorPane contentPane = new JEditorPane();
        contentPane.setContentType("text/html");
        contentPane.setText(html);
        contentPane.setEditable(false);
        contentPane.setPreferredSize(new Dimension(800, 800));
        contentPane.addHyperlinkListener(e -> {
            // Only link clicks (ACTIVATED) open the browser; hover events are ignored.
            if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.browse(e.getURL().toURI());
                } catch (Exception ex) {
                    log.error("Jump to browser fail: ", ex);
                }
            }
        });
        jsp.setViewportView(contentPane);
        // Moves the caret to the start so the scroll view opens at the top of the page, not
        // wherever setText left it.
        UiUtils.invokeOnEdt(() -> contentPane.setCaretPosition(0));
        return panel;
    }
}
